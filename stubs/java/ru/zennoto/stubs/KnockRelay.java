/*
 * Stand-in for the relay's knock service, which admits a client to the Kazakhstan HTTPS proxy. It
 * listens with TLS on 127.0.0.1 at the relay's control port 2445 (KzRelaySocketFactory.CONTROL).
 * POST /api/knock/v1/challenge answers version 1, the username, target and port asked for, a fresh
 * id and nonce and the caller's ip. POST /api/knock/v1/authorize takes that id, the client's nonce
 * and an HMAC-SHA256 proof over the eight joined challenge fields, keyed with the SHA-256 of the
 * account's secret; a matching proof admits the caller's ip (HttpsProxy reads ADMITTED) and answers
 * authorized with the pipeline id, the SHA-256 of the JSON array [target, port]. Anything else: 403.
 */
package ru.zennoto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KnockRelay {
    /** The account the relay knows: user IPTV and this secret. */
    public static final String USER = "IPTV";
    public static final String SECRET = "kz-route-secret";
    /** Caller ip to the time of its last admission, kept where every sandbox's copy finds it. */
    @SuppressWarnings("unchecked")
    public static final Map<String, Long> ADMITTED = (Map<String, Long>) System.getProperties()
            .computeIfAbsent("ru.zennoto.stubs.admitted", key -> new ConcurrentHashMap<String, Long>());
    private static final Map<String, JSONObject> challenges = new ConcurrentHashMap<>();

    private KnockRelay() {
    }

    public static void start() {
        if (System.getProperties().putIfAbsent("ru.zennoto.stubs.relay", "bound") != null) {
            return;
        }
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 2445), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/api/knock/v1/", KnockRelay::knock);
            server.start();
        } catch (Exception failure) {
            throw new IllegalStateException("KNOCK_RELAY_NOT_STARTED", failure);
        }
    }

    /** The stand-ins' key and certificate from stubs/tls/standins.p12. */
    static SSLContext tls() throws Exception {
        char[] password = "standins".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/tls/standins.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    static String hex(byte[] value) {
        return HexFormat.of().formatHex(value);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return hex(value);
    }

    private static void knock(HttpExchange exchange) throws IOException {
        try (exchange) {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            String path = exchange.getRequestURI().getPath();
            JSONObject asked = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer = null;
            if (path.endsWith("/challenge") && USER.equals(asked.optString("username"))) {
                answer = new JSONObject().put("version", 1).put("username", asked.getString("username"))
                        .put("target", asked.getString("target")).put("port", asked.getInt("port"))
                        .put("id", random(16)).put("nonce", random(32)).put("ip", ip);
                challenges.put(answer.getString("id"), answer);
            } else if (path.endsWith("/authorize")) {
                JSONObject challenge = challenges.remove(asked.optString("id"));
                if (challenge != null && ip.equals(challenge.getString("ip"))
                        && proof(challenge, asked.optString("client_nonce")).equals(asked.optString("proof"))) {
                    ADMITTED.put(ip, System.currentTimeMillis());
                    String pipeline = new JSONArray().put(challenge.getString("target")).put(challenge.getInt("port")).toString();
                    answer = new JSONObject().put("version", 1).put("authorized", true).put("pipeline_id",
                            hex(MessageDigest.getInstance("SHA-256").digest(pipeline.getBytes(StandardCharsets.UTF_8))));
                }
            }
            if (answer == null) {
                StandIns.send(exchange, 403, "text/plain", new byte[0]);
            } else {
                StandIns.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IOException(failure);
        }
    }

    private static String proof(JSONObject challenge, String clientNonce) throws Exception {
        String message = String.join("\n", "yeti3-knock-v1", challenge.getString("id"), challenge.getString("nonce"),
                challenge.getString("ip"), challenge.getString("username"), challenge.getString("target"),
                Integer.toString(challenge.getInt("port")), clientNonce);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(SECRET.getBytes(StandardCharsets.UTF_8)), "HmacSHA256"));
        return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }
}
