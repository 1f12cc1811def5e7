package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zennoto.stubs.HlsStream;
import ru.zennoto.stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static final String RUSSIA1 = "https://hls.iptv-stream.example/live/russia1-ru/index.m3u8";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void directMode() {
        StandIns.start();
        HlsStream.OUTAGES.clear();
        context.getSharedPreferences("playback-connection", 0).edit().putString("mode", "direct").commit();
        PlaybackConnection.attach(context);
    }

    @Test
    public void transientFailuresAndStatusesThePlayerRetries() {
        for (String reason : new String[] {"first_frame_timeout", "buffer_timeout", "resolve_timeout",
                "player_error_1_2001", "player_error_-429_2004"})
            assertTrue(reason, ConnectionPolicy.transientFailure(reason));
        assertFalse(ConnectionPolicy.transientFailure("player_error_1_4001"));
        assertFalse(ConnectionPolicy.transientFailure("player_error_-5030_2004"));
        DataSpec spec = new DataSpec(Uri.parse(RUSSIA1));
        for (int status : new int[] {401, 403, 404, 410, 429, 503}) {
            LoadErrorInfo error = new LoadErrorInfo(new LoadEventInfo(1, spec, 0), new MediaLoadData(C.DATA_TYPE_MEDIA),
                    new HttpDataSource.InvalidResponseCodeException(status, "", null, Collections.emptyMap(), spec, null), 2);
            assertEquals(String.valueOf(status), status == 503,
                    new ConnectionPolicy().getRetryDelayMsFor(error) != C.TIME_UNSET);
        }
    }

    @Test
    public void recoveryLimitsBackoffAndFinalStatuses() {
        PlaybackRecovery live = new PlaybackRecovery();
        for (long delay : new long[] {1_500, 3_000, 6_000, 12_000, 20_000}) {
            assertTrue(live.recover(0, 503, true, 0));
            assertEquals(delay, live.delayMs());
        }
        assertFalse(live.recover(0, 503, true, 0));
        live.ready(1_000);
        assertFalse(live.recover(0, 503, true, 60_999));
        live.ready(2_000);
        assertTrue(live.recover(0, 503, true, 62_000));
        assertEquals(1_500, live.delayMs());

        int io = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        for (int status : new int[] {401, 403, 410, 429})
            assertFalse(String.valueOf(status), new PlaybackRecovery().recover(io, status, true, 0, true));
        assertTrue(new PlaybackRecovery().recover(0, 404, true, 0, true));
        assertFalse(new PlaybackRecovery().recover(io, 404, true, 0, false));
        assertTrue(new PlaybackRecovery().recover(io, 0, true, 0));
        assertFalse(new PlaybackRecovery().recover(PlaybackException.ERROR_CODE_DECODING_FAILED, 0, true, 0));
    }

    @Test
    public void hiddenChannelsAreProbedTwoAtATimeAndRestoresCountUntilSeen() throws Exception {
        long old = System.currentTimeMillis() - 180_000;
        context.getSharedPreferences("channel-health", 0).edit().putLong("A", old).putLong("B", old)
                .putLong("C", old).putLong("D", old).putString("reason:D", "player_error_100_0").commit();
        ChannelHealth health = new ChannelHealth(context);
        assertFalse(health.hidden("D"));
        JSONArray catalogue = new JSONArray();
        for (String id : new String[] {"A", "B", "C", "D"}) catalogue.put(new JSONObject().put("id", id));
        assertEquals(2, health.due(catalogue).size());
        assertEquals("C", health.due(catalogue).get(0).optString("id"));
        assertTrue(health.due(catalogue).isEmpty());

        health.restore("A");
        assertEquals(1, health.signalCount());
        health.markSeen("A");
        assertEquals(0, health.signalCount());

        HlsStream.OUTAGES.put("russia1-ru", 503);
        assertFalse(ChannelHealth.sourceResponds(new JSONObject().put("url", RUSSIA1)));
    }

    @Test
    public void directAddressesAndCredentialsStayOut() throws Exception {
        for (String refused : new String[] {"https://iptv.relay.example/live/a.m3u8",
                "https://user:secret@hls.iptv-stream.example/a.m3u8", RUSSIA1 + "#start", "ftp://hls.iptv-stream.example/a",
                RUSSIA1 + "?pad=" + "a".repeat(4096)})
            assertThrows(refused, IOException.class, () -> PlaybackRoutes.validate(refused, false));
        Request[] sent = new Request[1];
        PlaybackRoutes.mediaTransport(RUSSIA1).newBuilder().addInterceptor(chain -> {
            sent[0] = chain.request();
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("")
                    .body(ResponseBody.create(new byte[0], null)).build();
        }).build().newCall(new Request.Builder().url(RUSSIA1).header("Authorization", "Bearer token")
                .header("Cookie", "session=1").build()).execute().close();
        assertNull(sent[0].header("Authorization"));
        assertNull(sent[0].header("Cookie"));
    }

    @Test
    public void catalogueKeepsOnlyFreshlyVouchedSources() throws Exception {
        @SuppressWarnings("unchecked") // the stand-ins' route table, to put the true list back
        Map<String, Object> routes = (Map<String, Object>) System.getProperties().get("ru.zennoto.stubs.routes");
        Object vouching = routes.get("iptv.provider.example");
        long now = System.currentTimeMillis() / 1000;
        try {
            for (long[] refused : new long[][] {{2, now, now + 60}, {1, now - 60, now}, {1, now, now + 91}}) {
                answer(new JSONObject().put("schema", refused[0]).put("generated_at", refused[1])
                        .put("expires_at", refused[2]).put("direct", new JSONObject()));
                assertEquals("AVAILABILITY_EXPIRED",
                        assertThrows(IOException.class, DirectCatalogue::availability).getMessage());
            }
            answer(new JSONObject().put("schema", 1).put("generated_at", now).put("expires_at", now + 60)
                    .put("direct", new JSONObject().put("ChannelOne.ru", new JSONArray().put(sha(RUSSIA1)))
                            .put("Russia1.ru", new JSONArray().put("0".repeat(64)).put(sha(RUSSIA1)))
                            .put("NTV.ru", new JSONArray().put(sha(RUSSIA1.replace("russia1", "ntv"))))));
            DirectCatalogue.attach(context);
            JSONArray listed = DirectCatalogue.catalogue(new JSONArray()
                    .put(new JSONObject().put("id", "ChannelOne.ru"))
                    .put(new JSONObject().put("id", "Russia1.ru"))
                    .put(new JSONObject().put("id", "NTV.ru").put("category", "Эротика")));
            assertEquals(1, listed.length());
            assertEquals(RUSSIA1, listed.getJSONObject(0).getString("url"));
        } finally {
            routes.put("iptv.provider.example", vouching);
        }
    }

    private static String sha(String url) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)));
    }

    private static void answer(JSONObject body) {
        StandIns.route("iptv.provider.example", exchange -> {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        });
    }
}
