/*
 * Runs ConnectorClient on Robolectric's main looper, against the ConnectorApp stub or against a
 * service that cannot be bound. Replies reach the test only through the listener. Each idle()
 * delivers the queued binder traffic, so the order of idle, command and close decides which
 * replies belong to a live session.
 */
package ru.zennoto.tvbalancer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.zennoto.stubs.ConnectorApp;

@RunWith(RobolectricTestRunner.class)
public class ConnectorClientTest {
    @Test
    public void dropsRepliesForAnEndedSession() {
        ConnectorApp.install();
        List<String> heard = new ArrayList<>();
        ConnectorClient client = new ConnectorClient(RuntimeEnvironment.getApplication(), heard::add);
        client.bind();
        // Idling delivers the bind's connection, which the listener hears as CONTROL_READY.
        shadowOf(Looper.getMainLooper()).idle();
        client.command(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The poll is queued but not yet handled, and close comes first. The stub's CONNECTED
        // answer therefore arrives for an ended session and must be dropped.
        client.command(2);
        client.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CONTROL_READY", "PENDING"), heard);
    }

    @Test
    public void aLateReplyRevivesNoAttemptTheControllerGaveUp() {
        // With the component unbindable, every bind to the Connector fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("ru.zennoto.connector.tv", "ru.zennoto.connector.BalanceControlService"));
        List<String> messages = new ArrayList<>();
        int[] reloads = {0};
        PlaybackController controller = new PlaybackController(RuntimeEnvironment.getApplication(),
                "https://hls.iptv-stream.example/live/channelone-ru/index.m3u8", new PlaybackController.Player() {
                    @Override public void message(String text) { messages.add(text); }
                    @Override public void reload() { reloads[0]++; }
                    @Override public boolean playing() { return false; }
                    @Override public int position() { return 0; }
                }, false);
        // no frame ever comes and the Connector can't be reached, so both reserve requests fail
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals("Канал не отвечает · выберите другой канал или повторите", messages.get(messages.size() - 1));
        // Reflection reaches the controller's private ConnectorClient and its listener, so replies
        // can be fed in as if from the Connector after the controller gave up.
        ConnectorClient.Listener late = ReflectionHelpers.getField(
                ReflectionHelpers.getField(controller, "connector"), "listener");
        late.result("PENDING");
        late.result("CONNECTED");
        // Neither the PENDING nor the CONNECTED reply may trigger a reload once the error has been
        // shown.
        assertEquals(0, reloads[0]);
        controller.close();
    }
}
