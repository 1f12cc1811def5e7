/*
 * Binds by explicit component to a service in another package and exchanges Messenger messages
 * with it. Each outgoing command carries a random session string and a replyTo Messenger on the
 * main looper. Replies whose session field differs are dropped, so answers addressed to a session
 * that close() has ended are ignored. Every outcome, including bind failures and lost connections,
 * reaches the caller as a status string through the single Listener callback. Call bind() first;
 * command() reports CONNECTOR_UNAVAILABLE until onServiceConnected has set the remote Messenger.
 */
package ru.zennoto.tvbalancer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.UUID;

/** Binds to the Connector's balance control service and relays its replies for the current session. */
public final class ConnectorClient implements ServiceConnection {
    public interface Listener { void result(String status); }

    private final Context context;
    private final Listener listener;
    /**
     * Replaced in close(), so replies still tagged with the old value fail the handler's equality
     * check.
     */
    private String session = UUID.randomUUID().toString();
    private Messenger remote;
    /**
     * True while a bind is in effect; it stops bind() from binding twice and tells close() whether
     * unbindService is due.
     */
    private boolean binding;
    private final Messenger replies =
            new Messenger(new Handler(Looper.getMainLooper()) {
                // Runs on the main thread, so listener callbacks from replies arrive there; a
                // reply without a result field is reported as UNKNOWN.
                @Override public void handleMessage(Message message) {
                    Bundle data = message.getData();
                    if (session.equals(data.getString("session"))) {
                        listener.result(data.getString("result", "UNKNOWN"));
                    }
                }
            });

    public ConnectorClient(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void bind() {
        if (binding) return;
        try {
            binding = context.bindService(new Intent()
                    .setComponent(new ComponentName("ru.zennoto.connector.tv",
                            "ru.zennoto.connector.BalanceControlService")), this,
                    Context.BIND_AUTO_CREATE);
            // A false return leaves binding false, so a later bind() call tries again.
            if (!binding) listener.result("CONNECTOR_UNAVAILABLE");
        } catch (SecurityException error) {
            // The exception is thrown before binding is assigned, so it stays false and bind() can
            // be retried.
            listener.result("SIGNATURE_DENIED");
        }
    }

    public void command(int what) {
        if (remote == null) { listener.result("CONNECTOR_UNAVAILABLE"); return; }
        try {
            Message message = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putString("session", session);
            message.setData(data);
            message.replyTo = replies;
            remote.send(message);
        } catch (RemoteException error) {
            // Clearing remote makes later commands report CONNECTOR_UNAVAILABLE until
            // onServiceConnected runs again.
            remote = null;
            listener.result("CONNECTION_LOST");
        }
    }

    public void close() {
        // Command 3 is sent while the Messenger is still usable, before the unbind drops it.
        if (remote != null) command(3);
        if (binding) { context.unbindService(this); binding = false; }
        remote = null;
        session = UUID.randomUUID().toString();
    }

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
        remote = new Messenger(service);
        listener.result("CONTROL_READY");
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        remote = null; listener.result("CONNECTION_LOST");
    }
}
