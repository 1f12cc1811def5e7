/*
 * Stand-in for the viewer sign-in service (id.iptv-viewer.example) and its approval page
 * (id-portal.example). device/start keeps a device code with its proof-key challenge and answers
 * with the issuer, the client registration, a user code and the page's address; device/poll stays
 * pending until that user code is approved on the page, then issues a grant with a 900 s bearer
 * token and a refresh token; refresh rotates both; device/revoke ends the grant. live() tells the
 * media relay stand-in whether a bearer token is one issued here and still valid.
 */
package ru.zennoto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class IdentityService {
    private static final String API = "/api/network/v1/native/media-viewer/";
    private static final String PAGE = "https://id-portal.example" + API + "device/approve";
    private static final String USER_CODE = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();
    /** Sign-ins waiting for approval by device code, and issued grants by refresh token. */
    private static final Map<String, JSONObject> pending = new HashMap<>();
    private static final Map<String, JSONObject> grants = new HashMap<>();
    /** User codes the viewer approved on the page. */
    private static final Set<String> approved = new HashSet<>();

    private IdentityService() {
    }

    static void register() {
        StandIns.route("id.iptv-viewer.example", IdentityService::api);
        StandIns.route("id-portal.example", IdentityService::page);
    }

    static synchronized boolean live(String token) {
        for (JSONObject grant : grants.values()) {
            if (grant.optString("access_token").equals(token)
                    && grant.optLong("expires_at") * 1000L > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    /** Approves in the viewer's place, as the page at a verification address does: its fragment is the code. */
    static void approve(String address) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(address.replaceFirst("#.*", "")).openConnection();
        page.setDoOutput(true);
        page.getOutputStream().write(("user_code=" + address.replaceFirst(".*#", "")).getBytes(StandardCharsets.UTF_8));
        if (page.getResponseCode() != 200) {
            throw new IOException("APPROVAL_REFUSED_" + page.getResponseCode());
        }
    }

    private static void page(HttpExchange exchange) throws IOException {
        String code = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                .replaceFirst("^user_code=", "");
        boolean known = false;
        synchronized (IdentityService.class) {
            for (JSONObject sign : pending.values()) {
                known |= code.equals(sign.optString("user_code"));
            }
            known &= "POST".equals(exchange.getRequestMethod())
                    && (API + "device/approve").equals(exchange.getRequestURI().getPath());
            if (known) {
                approved.add(code);
            }
        }
        StandIns.send(exchange, known ? 200 : 404, "text/plain; charset=utf-8",
                (known ? "Телевизор подключён" : "Код не найден").getBytes(StandardCharsets.UTF_8));
    }

    private static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (IdentityService.class) {
                answer = !"POST".equals(exchange.getRequestMethod()) ? 405
                        : path.equals(API + "device/start") ? start(body)
                        : path.equals(API + "device/poll") ? poll(body)
                        : path.equals(API + "refresh") ? issue(grants.remove(body.optString("refresh_token")))
                        : path.equals(API + "device/revoke") ? revoke(grants.remove(body.optString("refresh_token")))
                        : (Object) 404;
            }
        } catch (Exception malformed) {
            answer = 400;
        }
        if (answer instanceof Integer) {
            StandIns.send(exchange, (Integer) answer, "text/plain", new byte[0]);
        } else {
            StandIns.send(exchange, 200, "application/json; charset=utf-8",
                    answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Object start(JSONObject body) throws Exception {
        if (!"iptv-native-ru-android".equals(body.optString("client_id"))) {
            return 412;
        }
        if (!body.optString("device_id").matches("[a-f0-9]{32}")
                || !body.optString("code_challenge").matches("[A-Za-z0-9_-]{43}")) {
            return 400;
        }
        StringBuilder user = new StringBuilder();
        while (user.length() < 10) {
            user.append(USER_CODE.charAt(random.nextInt(USER_CODE.length())));
        }
        String device = hex(32);
        pending.put(device, new JSONObject().put("device_id", body.getString("device_id"))
                .put("code_challenge", body.getString("code_challenge")).put("user_code", user)
                .put("until", System.currentTimeMillis() + 300_000L));
        return registration("issuer").put("verification_required", true).put("client", registration("issuer"))
                .put("device_code", device).put("user_code", user).put("verification_uri", PAGE + "#" + user)
                .put("expires_in", 300).put("interval", 5);
    }

    private static Object poll(JSONObject body) throws Exception {
        JSONObject sign = pending.get(body.optString("device_code"));
        byte[] proof = MessageDigest.getInstance("SHA-256").digest(body.optString("code_verifier").getBytes(StandardCharsets.US_ASCII));
        if (sign == null || sign.getLong("until") < System.currentTimeMillis()
                || !Base64.getUrlEncoder().withoutPadding().encodeToString(proof).equals(sign.getString("code_challenge"))) {
            return 400;
        }
        if (!approved.remove(sign.getString("user_code"))) {
            return new JSONObject().put("status", "pending").put("interval", 5);
        }
        pending.remove(body.getString("device_code"));
        String viewer = hex(16);
        String grant = hex(16);
        return issue(registration("iss").put("status", "authenticated").put("token_type", "Bearer")
                .put("device_id", sign.getString("device_id")).put("viewer_id", viewer).put("sub", "viewer:" + viewer)
                .put("grant_id", grant).put("producer_ref", grant).put("scopes", new JSONArray()
                        .put("media.catalogue.read").put("media.playlist.read").put("media.segment.read")));
    }

    /** Gives the grant a new bearer and refresh token for 900 s; a grant not known here gets 401. */
    private static Object issue(JSONObject grant) throws Exception {
        if (grant == null) {
            return 401;
        }
        grant.put("access_token", hex(32)).put("refresh_token", hex(32)).put("expires_in", 900)
                .put("expires_at", System.currentTimeMillis() / 1000L + 900);
        grants.put(grant.getString("refresh_token"), grant);
        return grant;
    }

    private static Object revoke(JSONObject grant) throws Exception {
        return grant == null ? 401 : new JSONObject().put("revoked", true).put("grant_id", grant.getString("grant_id"));
    }

    /** The registered release of the app, under the issuer's name key ("issuer" or "iss"). */
    private static JSONObject registration(String issuerKey) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return new JSONObject().put(issuerKey, "https://id-issuer.example").put("aud", "iptv-native-ru")
                .put("tenant_id", "iptv-native-ru").put("region", "russia").put("package_name", "ru.zennoto.iptv")
                .put("app_id", "ru.zennoto.iptv.tv").put("attestation", "registered_release_metadata_not_hardware_attestation")
                .put("metadata_provenance_sha256", HexFormat.of().formatHex(sha.digest("release 0.2 metadata".getBytes(StandardCharsets.UTF_8))))
                .put("signing_lineage_sha256", new JSONArray().put(HexFormat.of().formatHex(sha.digest("release signing key".getBytes(StandardCharsets.UTF_8)))));
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }
}
