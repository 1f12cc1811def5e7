/*
 * Stand-in for the remote servers the app calls by fixed host names (stubs/hosts leads them all
 * to this machine). start() binds HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80 and hands each
 * request to the handler route() registered for its Host header; other hosts get 404. It registers
 * DNS-over-HTTPS (every A record is 127.0.0.1), the provider's channel availability list, live HLS
 * streams, channel logos, the Rekvio schedule and the player APIs that SourceResolver reads, and
 * through the other stand-ins in this folder the guides, the sign-in service, the media relay, the
 * protected route's knock service and proxy, and the Connector app.
 * stubs/tls/standins.p12 (password standins) holds the key and, as a trust anchor, its certificate:
 *   SAN=$(awk '!/^#/{printf "dns:%s,", $2}' stubs/hosts)ip:127.0.0.1,ip:203.0.113.10,ip:203.0.113.20
 *   keytool -genkeypair -keystore standins.p12 -storetype PKCS12 -storepass standins -alias standins
 *       -keyalg RSA -keysize 2048 -validity 3650 -startdate -1y -dname CN=standins -ext SAN=$SAN
 *   keytool -exportcert -keystore standins.p12 -storepass standins -alias standins -rfc -file s.pem
 *   keytool -importcert -noprompt -keystore standins.p12 -storepass standins -alias standins-trust -file s.pem
 */
package ru.zennoto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIns {
    private static final String JSON = "application/json; charset=utf-8";
    // Robolectric may load this class once per sandbox while the ports are bound once per JVM, so
    // the route table is kept where every copy finds it.
    @SuppressWarnings("unchecked")
    private static final Map<String, HttpHandler> routes = (Map<String, HttpHandler>) System.getProperties()
            .computeIfAbsent("ru.zennoto.stubs.routes", key -> new ConcurrentHashMap<String, HttpHandler>());
    private static boolean started;

    private StandIns() {
    }

    public static void route(String host, HttpHandler handler) {
        routes.put(host, handler);
    }

    public static synchronized void start() {
        // Robolectric forgets registered services after each test, so the Connector app comes on every call.
        ConnectorApp.install();
        if (started) {
            return;
        }
        try {
            if (System.getProperties().putIfAbsent("ru.zennoto.stubs.bound", "true") == null) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
                https.setHttpsConfigurator(new HttpsConfigurator(KnockRelay.tls()));
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
                http.setExecutor(Executors.newFixedThreadPool(8));
                https.setExecutor(http.getExecutor());
                for (HttpServer server : new HttpServer[] { https, http }) {
                    server.createContext("/", StandIns::dispatch);
                    server.start();
                }
            }
        } catch (Exception failure) {
            throw new IllegalStateException("STAND_INS_NOT_STARTED", failure);
        }
        route("cloudflare-dns.com", at("/dns-query", "application/dns-message", StandIns::dns));
        route("dns.google", at("/dns-query", "application/dns-message", StandIns::dns));
        route("iptv.provider.example", at("/api/v1/channel-availability.json", JSON, StandIns::availability));
        route("hls.iptv-stream.example", new HlsStream("/live/"));
        route("stream.smotrim.ru", new HlsStream("/"));
        route("logo.iptv-stream.example", at("/.+\\.png", "image/png", StandIns::logo));
        route("rekvio.ru", at("/api/schedule", JSON, StandIns::schedule));
        route("player-api.smotrim.ru", at("/api/v1/channel/(3|512)", JSON, StandIns::player));
        HttpHandler almaty = new HlsStream("/live/");
        HttpHandler embed = at("/embed/almaty", "text/html; charset=utf-8", StandIns::embed);
        route("live.arnextech.kz", exchange -> (exchange.getRequestURI().getPath().startsWith("/live/")
                ? almaty : embed).handle(exchange));
        route("ru.epg.one", GuideServers::service);
        route("iptv-epg.org", GuideServers::archive);
        KnockRelay.start();
        HttpsProxy.start();
        IdentityService.register();
        route("iptv.relay.example", new MediaRelay());
        started = true;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        try {
            HttpHandler handler = routes.get(host);
            if (handler == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                handler.handle(exchange);
            }
        } catch (IOException | RuntimeException failure) {
            failure.printStackTrace();
            throw failure;
        } finally {
            exchange.close();
        }
    }

    private interface Body {
        /** A byte array is sent as it is, anything else as its UTF-8 text. */
        Object of(HttpExchange exchange) throws Exception;
    }

    /** Answers the paths that match pattern with what body makes, others with 404. */
    private static HttpHandler at(String pattern, String type, Body body) {
        return exchange -> {
            if (!exchange.getRequestURI().getPath().matches(pattern)) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            Object answer;
            try {
                answer = body.of(exchange);
            } catch (IOException failure) {
                throw failure;
            } catch (Exception failure) {
                throw new IOException(failure);
            }
            send(exchange, 200, type, answer instanceof byte[] ? (byte[]) answer
                    : answer.toString().getBytes(StandardCharsets.UTF_8));
        };
    }

    /** RFC 8484 wire format: the question comes back with one A record for 127.0.0.1, TTL 60. */
    private static Object dns(HttpExchange exchange) throws IOException {
        byte[] query = "POST".equals(exchange.getRequestMethod()) ? exchange.getRequestBody().readAllBytes()
                : Base64.getUrlDecoder().decode(exchange.getRequestURI().getRawQuery()
                        .replaceFirst("^(?:.*&)?dns=([^&]*).*$", "$1"));
        int end = 12;
        while (query[end] != 0) {
            end += (query[end] & 255) + 1;
        }
        end += 5;
        boolean address = query[end - 4] == 0 && query[end - 3] == 1;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(query, 0, 2);
        answer.write(new byte[] { (byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) (address ? 1 : 0), 0, 0, 0, 0 });
        answer.write(query, 12, end - 12);
        if (address) {
            answer.write(new byte[] { (byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1 });
        }
        return answer.toByteArray();
    }

    /** Vouches for the url of every entry in the app's direct-sources.json. */
    private static Object availability(HttpExchange exchange) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        JSONArray sources = new JSONArray(new String(Files.readAllBytes(
                Paths.get("src/main/assets/direct-sources.json")), StandardCharsets.UTF_8));
        JSONObject direct = new JSONObject();
        for (int item = 0; item < sources.length(); item++) {
            String url = sources.getJSONObject(item).optString("url");
            if (!url.isEmpty()) {
                direct.put(sources.getJSONObject(item).getString("id"), new JSONArray().put(HexFormat.of()
                        .formatHex(MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)))));
            }
        }
        return new JSONObject().put("schema", 1).put("generated_at", now).put("expires_at", now + 60)
                .put("direct", direct);
    }

    /** A rounded square in a colour taken from the path, with the name's first letters on it. */
    private static Object logo(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String letters = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.png$|[^\\p{L}\\p{N}]", "")
                .toUpperCase(Locale.ROOT);
        letters = letters.substring(0, Math.min(2, letters.length()));
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        canvas.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, .65f, .55f));
        canvas.fillRoundRect(0, 0, 96, 96, 24, 24);
        canvas.setColor(Color.WHITE);
        canvas.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        FontMetrics metrics = canvas.getFontMetrics();
        canvas.drawString(letters, (96 - metrics.stringWidth(letters)) / 2,
                (96 - metrics.getHeight()) / 2 + metrics.getAscent());
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Two free live channels and one paid event, with programmes around the current hour. */
    private static Object schedule(HttpExchange exchange) throws Exception {
        long now = System.currentTimeMillis();
        long hour = now - now % 3_600_000L;
        JSONArray programme = new JSONArray();
        for (int slot = 0; slot < 3; slot++) {
            programme.put(new JSONObject().put("title", "Эфир " + (slot + 1))
                    .put("start", hour + slot * 3_600_000L).put("stop", hour + (slot + 1) * 3_600_000L));
        }
        return new JSONObject().put("items", new JSONArray()
                .put(broadcast("c4f1a2", "Городские новости", "channel", 0, "Новости", "12+", programme))
                .put(broadcast("9b7e30", "Мультфильмы", "channel", 0, "Детям", "0+", programme))
                .put(broadcast("e15d88", "Концерт вечером", "event", 49_900, "Музыка", "16+", new JSONArray())
                        .put("scheduled_at", Instant.ofEpochMilli(hour + 3_600_000L).toString())));
    }

    private static JSONObject broadcast(String uid, String title, String mode, int price, String category,
            String age, JSONArray programme) throws Exception {
        return new JSONObject().put("uid", uid).put("title", title).put("visibility", "public")
                .put("mode", mode).put("live", true).put("category", category)
                .put("genres", new JSONArray().put(category.toLowerCase(Locale.ROOT))).put("price_kopecks", price)
                .put("age_rating", age).put("moderation_status", "approved")
                .put("thumbnail_url", "https://logo.iptv-stream.example/rekvio-" + uid + ".png")
                .put("programme", programme);
    }

    private static Object player(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1);
        return new JSONObject().put("status", "ok").put("data", new JSONObject().put("id", Integer.parseInt(id))
                .put("live", true).put("streams", new JSONObject()
                        .put("hls", "https://stream.smotrim.ru/live/" + id + "/index.m3u8")));
    }

    /** A player page whose config names a signed playlist URL, escaped as HTML. */
    private static Object embed(HttpExchange exchange) {
        long expires = System.currentTimeMillis() / 1000L + 3600;
        String token = Long.toHexString(ThreadLocalRandom.current().nextLong() >>> 1);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Алматы</title></head><body>"
                + "<div id=\"player\" data-config='{\"source\":\"https://live.arnextech.kz/live/almaty/" + token
                + ".m3u8?e=" + expires + "&amp;s=" + Integer.toHexString((token + expires).hashCode())
                + "\",\"autoplay\":true}'></div><script src=\"/static/player.js\"></script></body></html>";
    }
}
