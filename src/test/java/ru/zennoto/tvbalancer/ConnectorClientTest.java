package ru.zennoto.tvbalancer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zennoto.stubs.ConnectorApp;

@RunWith(RobolectricTestRunner.class)
public class ConnectorClientTest {
    @Test
    public void dropsRepliesForAnEndedSession() {
        ConnectorApp.install();
        List<String> heard = new ArrayList<>();
        ConnectorClient client = new ConnectorClient(RuntimeEnvironment.getApplication(), heard::add);
        client.bind();
        shadowOf(Looper.getMainLooper()).idle();
        client.command(1);
        shadowOf(Looper.getMainLooper()).idle();
        client.command(2);
        client.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CONTROL_READY", "PENDING"), heard);
    }
}
