/*
 * Tests playback recovery in direct mode. It covers the reserve route taking over a stalled
 * channel and a short stall asking for no reserve. It also covers a restart held while paused,
 * replay after a network change, and pinning the process to a physical network. setUp clears
 * HlsStream.OUTAGES, which maps a channel folder to an HTTP status such as 503, and selects direct
 * mode. Most tests play Первый канал through watchChannelOne and read the status line. host builds
 * networks through Robolectric's ConnectivityManager shadow.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import ru.zennoto.stubs.HlsStream;
import ru.zennoto.stubs.StandIns;
import ru.zennoto.stubs.StartApp;
import ru.zennoto.stubs.TvHost;
import ru.zennoto.tvbalancer.PlaybackController;

@RunWith(RobolectricTestRunner.class)
public class ReserveRouteTest {
    /**
     * The playlist URL that PlaybackController is built for in the pinning test.
     */
    private static final String CHANNEL_ONE = "https://hls.iptv-stream.example/live/channelone-ru/index.m3u8";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager networks = context.getSystemService(ConnectivityManager.class);
    private MainActivity activity;
    private TextView status;

    @Before
    public void directMode() {
        StandIns.start();
        TvHost.decoders();
        HlsStream.OUTAGES.clear();
        context.getSharedPreferences("playback-connection", 0).edit().putString("mode", "direct").commit();
    }

    private boolean run(BooleanSupplier done) {
        return TvHost.runUntil(activity.getWindow().getDecorView(), 30_000, done);
    }

    private String message() {
        String text = status.getText().toString();
        // Only the status view's last line is compared. For "a\nСмотрим: X" the result is
        // "Смотрим: X"; with no newline, lastIndexOf gives -1 and the whole text is kept.
        return text.substring(text.lastIndexOf('\n') + 1);
    }

    /** Launches the app and plays Первый канал to its first frame. */
    private void watchChannelOne() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = StartApp.find(activity.findViewById(android.R.id.content), ListView.class);
        // The first TextView under the content view is taken as the status line.
        status = StartApp.find(activity.findViewById(android.R.id.content), TextView.class);
        assertTrue(run(() -> list.getCount() > 0));
        // Clicks every row whose id is ChannelOne.ru, then waits until the last status line begins
        // with "Смотрим:".
        for (int index = 0; index < list.getCount(); index++)
            if ("ChannelOne.ru".equals(((JSONObject) list.getItemAtPosition(index)).optString("id")))
                list.performItemClick(null, index, 0);
        assertTrue(run(() -> message().startsWith("Смотрим:")));
    }

    /** The status line's messages from now on, each also handed to seen as it comes. */
    private List<String> messages(Consumer<String> seen) {
        List<String> messages = new ArrayList<>();
        // Each text change appends the current last line, then passes it to seen inside the same
        // callback. A test can therefore change the outage map the moment a message appears.
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                messages.add(message());
                seen.accept(message());
            }
        });
        return messages;
    }

    /** Makes a validated non-VPN network of the given type the host's default network. */
    private Network host(int type, int transport) {
        // Registers a connected network of the given type as active, then gives it the transport
        // plus VALIDATED and NOT_VPN capabilities.
        Network network = ShadowNetwork.newInstance(type);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(networks).addNetwork(network, info);
        shadowOf(networks).setActiveNetworkInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(networks).setNetworkCapabilities(network, capabilities);
        return network;
    }

    @Test
    public void stalledDirectChannelReloadsOnTheConnectorReserve() {
        watchChannelOne();
        List<String> messages = messages(message -> {
            // the reserve route reaches the origin the direct one lost
            if (message.startsWith("Резерв подключён")) HlsStream.OUTAGES.clear();
        });
        // The outage is set after the listener is registered. The listener clears it once the
        // reserve reports connected, which lets the reload succeed.
        HlsStream.OUTAGES.put("channelone-ru", 503);
        assertTrue(run(() -> messages.contains("Смотрим: Первый канал")));
        // The whole message list is compared, so any extra or reordered status line fails the
        // test.
        assertEquals(List.of("Проверяем резервный маршрут…", "Резерв подключён · восстанавливаем эфир",
                "Смотрим: Первый канал"), messages);
    }

    @Test
    public void stallThatEndsAsksForNoReserve() {
        watchChannelOne();
        List<String> messages = messages(message -> {});
        ExoVideo video = StartApp.find(activity.findViewById(android.R.id.content), ExoVideo.class);
        // The private info listener is read by reflection, so buffering events can be fed to it
        // directly.
        ExoVideo.Info info = ReflectionHelpers.getField(video, "info");
        // held still, the stream makes no stall of its own while the player's stall is told
        video.pause();
        // Reports a stall that ends after about 500 ms of simulated time.
        info.onInfo(video, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        TvHost.runUntil(video, 500, () -> false);
        info.onInfo(video, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        // the reserve is asked for once a stall lasts 4 s
        assertFalse(TvHost.runUntil(video, 6_000, () -> messages.contains("Проверяем резервный маршрут…")));
    }

    @Test
    public void restartPendingWhilePausedRunsOnStart() {
        watchChannelOne();
        ExoVideo video = StartApp.find(activity.findViewById(android.R.id.content), ExoVideo.class);
        HlsStream.OUTAGES.put("channelone-ru", 503);
        // Waits until the error has set pendingRecoveryStart. The test then pauses, ends the
        // outage and starts again.
        assertTrue(run(() -> ReflectionHelpers.getField(video, "pendingRecoveryStart") != null));
        video.pause();
        HlsStream.OUTAGES.clear();
        video.start();
        // The player is read by reflection to watch its playback state.
        ExoPlayer player = ReflectionHelpers.getField(video, "player");
        // the errored player is idle until the restart prepares it again
        assertTrue(TvHost.runUntil(video, 1_000, () -> player.getPlaybackState() != Player.STATE_IDLE));
    }

    @Test
    public void networkChangeClearsStaleTimeoutsAndPlaysTheChannelAgain() {
        // Records a first_frame_timeout against another channel, which the network change must
        // clear.
        context.getSharedPreferences("channel-health", 0).edit().putLong("Karusel.ru", System.currentTimeMillis())
                .putString("reason:Karusel.ru", "first_frame_timeout").commit();
        watchChannelOne();
        host(ConnectivityManager.TYPE_ETHERNET, NetworkCapabilities.TRANSPORT_ETHERNET);
        // A views count of 2 means the channel was played once more after the new default network
        // appeared.
        assertTrue(run(() -> activity.getPreferences(0).getLong("views_ChannelOne.ru", 0) == 2));
        assertFalse(context.getSharedPreferences("channel-health", 0).contains("Karusel.ru"));
        assertTrue(run(() -> message().startsWith("Смотрим:")));
    }

    @Test
    public void directOnlyPinsTheProcessToThePhysicalNetwork() {
        // With no validated physical network present, construction throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new PlaybackController(context, CHANNEL_ONE, null));
        Network ethernet = host(ConnectivityManager.TYPE_ETHERNET, NetworkCapabilities.TRANSPORT_ETHERNET);
        PlaybackController direct = new PlaybackController(context, CHANNEL_ONE, null);
        // Once ethernet is the default network, constructing the controller binds the process to
        // that network. close is called at the end.
        assertEquals(ethernet, networks.getBoundNetworkForProcess());
        direct.close();
    }
}
