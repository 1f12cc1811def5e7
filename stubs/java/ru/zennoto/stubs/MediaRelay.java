/*
 * Stand-in for the media relay (iptv.relay.example). A request without a bearer token that
 * IdentityService issued and that is still live gets 401. The channels are those of the app's
 * shipped channels.json: routes.json gives each live one a route to its HLS under
 * /media/live/<folder>/ (served by HlsStream), catalogue.json the state of each, LIVE or, for COLD
 * until it is demanded, NEEDS_START. A demand POSTed for a cold channel is QUEUED; its next GET
 * finds it LIVE and the channel routed; DELETE drops the demand.
 */
package ru.zennoto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaRelay implements HttpHandler {
    private static final String API = "/api/v1/media/";
    /** The channel the relay starts only when a viewer demands it. */
    private static final String COLD = "Almaty.kz";
    private final HlsStream stream = new HlsStream("/media/live/");
    /** Channel ids by demand request id. */
    private final Map<String, String> demands = new ConcurrentHashMap<>();
    private final Set<String> started = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Object answer;
        try {
            answer = !bearer.startsWith("Bearer ") || !IdentityService.live(bearer.substring(7)) ? 401
                    : path.startsWith("/media/live/") ? (Object) path.split("/")[3]
                    : "GET".equals(method) && path.equals(API + "routes.json") ? routes()
                    : "GET".equals(method) && path.equals(API + "catalogue.json") ? catalogue()
                    : "POST".equals(method) && path.equals(API + "demands") ? demand(new JSONObject(
                            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                    : path.startsWith(API + "demands/") ? status(path.substring(API.length() + 8), method)
                    : (Object) 404;
        } catch (Exception malformed) {
            answer = 400;
        }
        if (answer instanceof String) {
            boolean routed = false;
            for (String id : channels()) {
                routed |= live(id) && folder(id).equals(answer);
            }
            if (routed) {
                stream.handle(exchange);
            } else {
                StandIns.send(exchange, 404, "text/plain", new byte[0]);
            }
        } else if (answer instanceof Integer) {
            StandIns.send(exchange, (Integer) answer, "text/plain", new byte[0]);
        } else {
            StandIns.send(exchange, 200, "application/json; charset=utf-8",
                    answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String[] channels() throws IOException {
        try {
            JSONArray shipped = new JSONArray(new String(Files.readAllBytes(
                    Paths.get("src/main/assets/channels.json")), StandardCharsets.UTF_8));
            String[] ids = new String[shipped.length()];
            for (int item = 0; item < ids.length; item++) {
                ids[item] = shipped.getJSONObject(item).getString("id");
            }
            return ids;
        } catch (Exception malformed) {
            throw new IOException(malformed);
        }
    }

    private boolean live(String id) {
        return !COLD.equals(id) || started.contains(id);
    }

    private static String folder(String id) {
        return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    private JSONObject routes() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        JSONArray routes = new JSONArray();
        for (String id : channels()) {
            String url = "https://iptv.relay.example/media/live/" + folder(id) + "/index.m3u8";
            if (live(id)) {
                routes.put(new JSONObject().put("id", id).put("url", url)
                        .put("checked_at", Instant.ofEpochSecond(now).toString()).put("verification_sha256",
                                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)))));
            }
        }
        return new JSONObject().put("schema", 1).put("relay_only", true)
                .put("expires_at", Instant.ofEpochSecond(now + 600).toString()).put("routes", routes);
    }

    private JSONObject catalogue() throws Exception {
        JSONArray states = new JSONArray();
        for (String id : channels()) {
            states.put(new JSONObject().put("id", id).put("state", live(id) ? "LIVE" : "NEEDS_START"));
        }
        return new JSONObject().put("schema", "yeti3.media.catalogue/v1").put("revision_sha256", HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(states.toString().getBytes(StandardCharsets.UTF_8))))
                .put("expires_at", Instant.ofEpochSecond(System.currentTimeMillis() / 1000L + 60).toString())
                .put("channels", states);
    }

    /** Queues a demand for a channel that is cold in the current catalogue revision; 409 otherwise. */
    private Object demand(JSONObject body) throws Exception {
        String id = body.getString("channel_id");
        if (live(id)
                || !catalogue().getString("revision_sha256").equals(body.getString("catalogue_revision_sha256"))) {
            return 409;
        }
        demands.put(body.getString("request_id"), id);
        return new JSONObject().put("request_id", body.getString("request_id")).put("channel_id", id).put("state", "QUEUED");
    }

    private Object status(String request, String method) throws Exception {
        String id = "DELETE".equals(method) ? demands.remove(request) : demands.get(request);
        if (id == null || !"GET".equals(method)) {
            return id == null ? 404 : 204;
        }
        started.add(id);
        return new JSONObject().put("request_id", request).put("channel_id", id).put("state", "LIVE");
    }
}
