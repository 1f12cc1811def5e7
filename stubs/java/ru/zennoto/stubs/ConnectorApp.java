/*
 * Stand-in for the Connector app (ru.zennoto.connector.tv), another program on the TV box: its
 * BalanceControlService as a Messenger service, which install() registers with Robolectric for that
 * component (StandIns.start() does so for the start and every test). Each command is answered on
 * its replyTo Messenger with the command's session and a result: a reserve request (1) gives
 * PENDING, a poll (2) after it CONNECTED (NO_RESERVE without one) and a release (3) ends the
 * reserve with RELEASED.
 */
package ru.zennoto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

public final class ConnectorApp {
    private ConnectorApp() {}

    public static void install() {
        Set<String> reserves = new HashSet<>();
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message command) {
                String session = command.getData().getString("session");
                String result = "UNKNOWN_COMMAND";
                if (command.what == 1) result = reserves.add(session) ? "PENDING" : "CONNECTED";
                else if (command.what == 2) result = reserves.contains(session) ? "CONNECTED" : "NO_RESERVE";
                else if (command.what == 3) result = reserves.remove(session) ? "RELEASED" : "NO_RESERVE";
                Bundle reply = new Bundle();
                reply.putString("session", session);
                reply.putString("result", result);
                Message answer = Message.obtain();
                answer.setData(reply);
                try {
                    command.replyTo.send(answer);
                } catch (RemoteException gone) {
                    reserves.remove(session);
                }
            }
        };
        ComponentName component = new ComponentName("ru.zennoto.connector.tv",
                "ru.zennoto.connector.BalanceControlService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, new Messenger(service).getBinder());
        // As on a device, unbinding does not report the connection lost.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
