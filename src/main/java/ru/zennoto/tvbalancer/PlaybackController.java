/*
 * Moves a player between a reserve route managed by the connector service and a direct physical
 * network. A one-second tick on the main thread asks PlaybackPolicy what to do while no frame is
 * shown, forwards reserve requests and polls to ConnectorClient, and judges a pending direct
 * handoff. controlResult turns the service's status strings into policy acknowledgements and
 * player reloads. While on the reserve, a single-thread executor fetches the source manifest over
 * the physical network every 15 s and posts the verdict back to the main thread. The player must
 * call rendered() and buffering() as frames appear or stall, and close() at the end.
 */
package ru.zennoto.tvbalancer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Switches playback between the direct network and the Connector reserve based on playback health. */
public final class PlaybackController {
    /**
     * position() must advance by at least 1000 after the first frame of a handoff for the direct
     * route to be kept.
     */
    public interface Player {
        void message(String text);
        void reload();
        boolean playing();
        int position();
    }

    private final boolean directOnly;
    private final String source;
    private final Player player;
    private final PlaybackPolicy policy = new PlaybackPolicy();
    private final ConnectivityManager networks;
    private final ConnectorClient connector;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Token from this controller's own policy.begin(); every policy call passes it, so stale calls
     * are ignored.
     */
    private final long generation;
    /**
     * Physical network picked for direct playback; it is compared with the process-bound network
     * to confirm that a handoff really took effect.
     */
    private Network direct;
    private boolean reserve;
    private boolean connecting;
    private boolean rendered;
    private boolean everFrame;
    private boolean handoff;
    /**
     * Set when a probe is queued and cleared only in the main-thread block that probe posts, so at
     * most one probe is pending at a time.
     */
    private boolean probeBusy;
    private boolean closed;
    /**
     * Because elapsedRealtime is never negative, starting at -15000 makes the first reserve probe
     * due on the first eligible tick.
     */
    private long lastProbe = -15_000;
    private long handoffAt;
    private int handoffPosition;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            long now = SystemClock.elapsedRealtime();
            // The policy is consulted only while no frame is on screen; everFrame selects the
            // longer allowance before the first frame.
            if (!rendered) {
                PlaybackPolicy.Action action = policy.waiting(generation, now, !everFrame);
                if (action == PlaybackPolicy.Action.REQUEST_RESERVE) {
                    connecting = true;
                    player.message("Проверяем резервный маршрут…");
                    // request the reserve route
                    connector.command(1);
                } else if (action == PlaybackPolicy.Action.SHOW_ERROR) {
                    // release the reserve route
                    connector.command(3);
                    reserve = false; connecting = false;
                    player.message("Канал не отвечает · выберите другой канал или повторите");
                    // Returning without reposting ends the tick loop; the policy is now terminal
                    // and would only answer NONE.
                    return;
                }
            }
            // poll the Connector while the reserve is being set up
            if (connecting) connector.command(2);
            // A handoff is judged 3 s after its first direct frame: direct must still be the bound
            // network, the player must be playing, and position must have advanced by at least
            // 1000; otherwise playback returns to the reserve.
            if (handoff && rendered && now - handoffAt >= 3_000) {
                boolean activeDirect = direct != null && direct.equals(
                        networks.getBoundNetworkForProcess()) && player.playing()
                        && player.position() - handoffPosition >= 1_000;
                if (activeDirect) {
                    policy.directHandoffAcknowledged(generation, true);
                    connector.command(3);
                    reserve = false; handoff = false;
                    player.message("Прямой эфир восстановлен · резерв отключается");
                } else rollbackHandoff();
            }
            // Probes run only while settled on the reserve with no handoff under way; with
            // lastProbe at 40000, the next probe starts on the first tick at or after 55000.
            if (reserve && !handoff && !probeBusy && now - lastProbe >= 15_000) {
                // The tick time is passed as scheduledAt, so the policy's 30 s checks measure from
                // when the probe started, not when it finished.
                lastProbe = now; probeBusy = true; io.execute(() -> probe(now));
            }
            // The loop reposts itself only while something is pending; once direct playback
            // renders with no reserve, it stops until buffering() or a probe posts it again.
            if (!rendered || connecting || reserve || handoff) main.postDelayed(this, 1_000);
        }
    };

    /** Direct-only playback without the reserve route. */
    public PlaybackController(Context context, String source, Player player) {
        this(context, source, player, true);
    }

    public PlaybackController(Context context, String source, Player player,
                       boolean directOnly) {
        this.directOnly = directOnly; this.source = source; this.player = player;
        networks = context.getSystemService(ConnectivityManager.class);
        generation = policy.begin(SystemClock.elapsedRealtime());
        connector = new ConnectorClient(context, this::controlResult);
        // Direct-only mode pins the whole process to a validated non-VPN network and throws if
        // none binds; otherwise it binds the connector and starts the tick loop.
        if (directOnly) {
            direct = physical();
            if (direct == null || !networks.bindProcessToNetwork(direct))
                throw new IllegalStateException("Direct network unavailable");
            Log.i("YetiIPTV", "route=DIRECT network=" + direct);
        } else { connector.bind(); main.post(tick); }
    }

    private void controlResult(String status) {
        if (closed) return;
        // CONNECTED counts only while a request is outstanding, so one arriving after the tick has
        // given up changes nothing.
        if ("CONNECTED".equals(status) && connecting) {
            connecting = false; reserve = true;
            policy.reserveAcknowledged(generation,
                    SystemClock.elapsedRealtime(), true);
            // Clearing the process binding drops any pinned physical network before the reload.
            networks.bindProcessToNetwork(null);
            player.message("Резерв подключён · восстанавливаем эфир");
            player.reload();
        } else if ("PENDING".equals(status)) {
            // Leaves connecting as the tick set it, so once the tick has given up a late PENDING
            // does not revive the attempt for a CONNECTED that follows.
        }
        else if (status.equals("PROFILE_OR_START_UNAVAILABLE")
                || status.equals("VPN_CONSENT_REQUIRED")
                || status.equals("CONNECTOR_UNAVAILABLE")
                || status.equals("SIGNATURE_DENIED")
                || status.equals("DENIED")
                || status.startsWith("BUSY")
                || status.equals("FAILED")) {
            // These statuses end the attempt with a failed acknowledgement; the next waiting()
            // call then requests again or shows an error, depending on the attempt count and 60 s
            // spacing. Statuses not listed, such as CONTROL_READY, change nothing here.
            connecting = false;
            policy.reserveAcknowledged(generation,
                    SystemClock.elapsedRealtime(), false);
            player.message("Резерв пока недоступен · " + status);
        }
    }

    public void rendered() {
        // everFrame stays true for the controller's life, so later stalls get the shorter
        // allowance.
        if (closed) return; rendered = true; everFrame = true;
        policy.rendered(generation, SystemClock.elapsedRealtime());
        // During a handoff, the 3 s check and the position baseline start from the first frame on
        // the direct route.
        if (handoff) { handoffAt = SystemClock.elapsedRealtime();
            handoffPosition = player.position(); }
    }
    /**
     * Ignored in direct-only mode, where no tick loop runs.
     */
    public void buffering() { if (closed || directOnly) return; rendered = false;
        policy.buffering(generation, SystemClock.elapsedRealtime());
        if (handoff) rollbackHandoff();
        // Removing before posting keeps a single tick chain rather than two running side by side.
        main.removeCallbacks(tick); main.post(tick); }

    /**
     * Abandons a direct handoff: the process binding is cleared, the policy records a failure and
     * keeps its reserve, and the player reloads.
     */
    private void rollbackHandoff() { handoff = false;
        networks.bindProcessToNetwork(null);
        policy.directHandoffAcknowledged(generation, false);
        player.message("Прямой маршрут ещё нестабилен · остаёмся в резерве");
        player.reload(); }

    /**
     * Returns the first Ethernet network that is validated and not a VPN; otherwise the last other
     * such network in getAllNetworks order, or null when none qualify.
     */
    private Network physical() {
        Network fallback = null;
        for (Network candidate : networks.getAllNetworks()) {
            NetworkCapabilities caps = networks.getNetworkCapabilities(candidate);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return candidate;
            fallback = candidate;
        }
        return fallback;
    }

    /**
     * Runs on the io thread; only the network lookup and HTTP check happen here, and every state
     * change waits for the posted main-thread block.
     */
    private void probe(long scheduledAt) {
        Network candidate = physical();
        boolean healthy = candidate != null && manifestHealthy(candidate);
        main.post(() -> { probeBusy = false; if (closed) return;
            if (policy.directSample(generation, scheduledAt, healthy)
                    == PlaybackPolicy.Action.REQUEST_DIRECT_HANDOFF) {
                direct = candidate;
                // The handoff is dropped, and the policy told it failed, when the bind fails or
                // the bound network does not read back as the candidate.
                if (direct == null || !networks.bindProcessToNetwork(direct)
                        || !direct.equals(networks.getBoundNetworkForProcess())) {
                    policy.directHandoffAcknowledged(generation, false); return;
                }
                // Clearing rendered makes the tick consult waiting() again until the direct route
                // shows a frame.
                handoff = true; rendered = false;
                handoffAt = SystemClock.elapsedRealtime();
                player.message("Проверяем воспроизведение через основной маршрут…");
                player.reload(); main.removeCallbacks(tick); main.post(tick); } });
    }

    private boolean manifestHealthy(Network candidate) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(source);
            // Only http and https sources can be probed; any other scheme counts as unhealthy.
            if (!"https".equals(url.getProtocol()) && !"http".equals(url.getProtocol())) return false;
            long started = SystemClock.elapsedRealtime(); conn = (HttpURLConnection)
                    candidate.openConnection(url);
            conn.setConnectTimeout(2_000); conn.setReadTimeout(2_000);
            // Redirects are not followed, so a 3xx response fails the HTTP_OK check.
            conn.setInstanceFollowRedirects(false); conn.setUseCaches(false);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            byte[] prefix = new byte[2048];
            try (InputStream input = conn.getInputStream()) {
                // A single read of up to 2048 bytes must begin with the #EXTM3U header, and the
                // whole check must finish within 2.5 s; count > 7 requires more bytes than that
                // header alone.
                int count = input.read(prefix);
                return count > 7 && new String(prefix, 0, count, "UTF-8")
                        .startsWith("#EXTM3U")
                        && SystemClock.elapsedRealtime() - started < 2_500;
            }
        } catch (Exception ignored) { return false;
        } finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Idempotent: it cancels queued ticks and posted probe results, interrupts a running probe,
     * stops the generation, closes the connector and clears the process network binding.
     */
    public void close() { if (closed) return; closed = true; main.removeCallbacksAndMessages(null);
        io.shutdownNow(); policy.stop(generation); connector.close();
        networks.bindProcessToNetwork(null); }
}
