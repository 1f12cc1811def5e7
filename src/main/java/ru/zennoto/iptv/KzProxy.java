/*
 * Routes selected IPTV channels through a fixed HTTPS proxy that first has to admit the client
 * through a two-step challenge/authorize knock. targeted decides which channel ids take this
 * route. prepare loads and checks the stored profile, builds one shared Session and runs the knock
 * before it returns the media client. The Session holds two OkHttp clients: control posts the
 * knock requests through KzRelaySocketFactory, and media carries channel traffic to the proxy,
 * re-running the knock from an interceptor so admission never gets older than 240 s. Plain HTTP
 * requests skip OkHttp's proxy path and go over a separate TLS socket, and reset drops the session
 * so the next prepare reloads the profile.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zennoto.connector.IpTvProxyProfiles;

final class KzProxy {
    static final String HOST = "203.0.113.10";
    static final int PORT = 1082;

    /**
     * Exact ids checked by targeted. Unlike the TNT prefixes, each must match the whole string
     * including the part after '@', which is why "FREEDOM.ua" and "FREEDOM.ua@SD" are listed
     * separately.
     */
    private static final Set<String> UA_IDS = new HashSet<>(Arrays.asList(
            "Trofei.ua@SD", "ATR.ua@SD", "Nauka.ua@SD", "100NEWS.ua@SD",
            "FREEDOM.ua", "FREEDOM.ua@SD", "ObshchestvennoeNezavisimoeTelevidenie.ua@SD",
            "RadaTV.ua@SD", "Fauna.ua@SD", "Dacha.ua@SD", "RAZ3International.ua@SD",
            "Terra.ua@SD", "KvartalTV.ua@SD", "NovyiChannel.ua@SD", "QuizTV.ua@SD",
            "RAZ1.ua@SD", "RAZ2.ua@SD", "SetantaSportsPlusUkraine.ua@SD", "Sport1Baltic.ua@SD",
            "FilmUADrama.ua@SD", "Kino1.ua@SD", "Kino2.ua@SD", "NasheLubimoeKinoUkraine.ua@SD",
            "ViasatKino.ua@SD", "ViasatKinoAction.ua@SD", "ViasatKinoComedy.ua@SD",
            "ViasatKinoWorld.ua@SD", "ViasatSerial.ua@HD", "BlackSeaTV.ua@SD",
            "eQtv.ua@Russian", "Lugansk24.ua", "Lugansk24.ua@SD",
            "PervyygorodskoyOdessa.ua", "PervyygorodskoyOdessa.ua@SD", "Simon.ua@SD"));

    /**
     * Shared by prepare, prepared and reset. It is volatile so that prepared, which is not
     * synchronized, reads the latest reference written under the class lock.
     */
    private static volatile Session session;

    /**
     * Two families match by prefix, so any variant such as "TNTInternational.ru@HD" qualifies;
     * every other id needs exact membership in UA_IDS. A null id throws NullPointerException.
     */
    static boolean targeted(String id) {
        return id.startsWith("TNTInternational.ru@") || id.startsWith("TNT4International.ru@") || UA_IDS.contains(id);
    }

    /**
     * Only checks that a "record" key exists and never parses it, so a true result can still be
     * followed by a failing prepare.
     */
    static boolean configured(Context context) {
        return context.getSharedPreferences("connector-profiles", Context.MODE_PRIVATE).contains("record");
    }

    /**
     * Evicting the old media client's pooled connections stops later requests from reusing a
     * connection opened under the dropped session. Calls already in flight keep running.
     */
    static synchronized void reset() {
        Session old = session;
        session = null;
        if (old != null) old.media.connectionPool().evictAll();
    }

    /**
     * Synchronized so that concurrent callers build at most one Session. A failed ensure leaves
     * the Session in place, so a retry repeats only the knock and not the profile validation.
     */
    static synchronized OkHttpClient prepare(Context context) throws Exception {
        try {
            if (session == null) {
                JSONObject config = IpTvProxyProfiles.load(context);
                if (config == null) throw new IOException("KZ_PROFILE_REQUIRED");
                session = new Session(validate(config));
            }
            session.ensure();
            return session.media;
        } catch (Exception e) {
            // Only log exception class names and our own KZ_* codes, never arbitrary messages.
            StringBuilder diagnostic = new StringBuilder();
            // Walks the whole cause chain and appends a message only when it matches the KZ_ code
            // pattern. For example, a 403 from post logs "IOException:KZ_ADMISSION_HTTP_403 ",
            // while any other message shows up as its class name alone.
            for (Throwable current = e; current != null; current = current.getCause()) {
                diagnostic.append(current.getClass().getSimpleName());
                String message = current.getMessage();
                if (message != null && message.matches("KZ_[A-Z_0-9]{1,80}")) diagnostic.append(':').append(message);
                diagnostic.append(' ');
            }
            Log.w("YetiIPTV", "kz_prepare_failed=" + diagnostic);
            // Every failure, including a missing profile, is rethrown under this one code with the
            // original kept as the cause.
            throw new IOException("KZ_PROFILE_OR_ADMISSION_UNAVAILABLE", e);
        }
    }

    /**
     * Does not knock; the interceptor on the returned client does that per request. Throws until
     * prepare has built a session, and again after reset.
     */
    static OkHttpClient prepared() {
        Session current = session;
        if (current == null) throw new IllegalStateException("KZ_PROFILE_REQUIRED");
        return current.media;
    }

    /**
     * Accepts only a profile aimed at HOST:PORT with protocol HttpsProxy and username IPTV, no
     * corporate entry, knocking on, insecure mode off and no custom CA. The secret must be 1 to
     * 4096 characters with no CR, LF or NUL, because it later goes into a Basic header and a hash.
     * Missing keys throw JSONException from the getters. Reserializing returns a separate copy, so
     * later changes to the caller's object do not reach the Session.
     */
    static JSONObject validate(JSONObject config) throws Exception {
        JSONObject profile = config.getJSONObject("profile");
        JSONObject options = profile.optJSONObject("protocol_options");
        String secret = config.getString("secret");
        if (!HOST.equals(profile.getString("host")) || profile.getInt("port") != PORT
                || !"HttpsProxy".equals(profile.getString("protocol"))
                || !"IPTV".equals(profile.getString("username")) || secret.isEmpty() || secret.length() > 4096
                || secret.indexOf('\r') >= 0 || secret.indexOf('\n') >= 0 || secret.indexOf('\0') >= 0
                || !profile.isNull("corporate") || options == null || !options.optBoolean("knocking", false)
                || options.optBoolean("allow_insecure", false)
                || !options.optString("ca_certificate", "").isEmpty()) {
            throw new IOException("KZ_PROFILE_UNSUPPORTED");
        }
        return new JSONObject(config.toString());
    }

    static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        // Writes two lowercase hex digits per byte, so 32 bytes give the 64 characters that proof
        // expects for a nonce. Masking with 0xff turns byte -1 into "ff" instead of a
        // sign-extended value.
        for (byte b : value) output.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return output.toString();
    }

    // HMAC-SHA256 over the newline-joined challenge fields, keyed with SHA-256 of the secret.
    static String proof(JSONObject challenge, String username, String secret, String nonce) throws Exception {
        // Rejects a challenge whose echoed username, target or port differs from what was sent, or
        // whose id and nonce are not 32 and 64 lowercase hex digits. The local nonce must also be
        // 64 hex digits, as produced by hex.
        if (challenge.optInt("version") != 1 || !username.equals(challenge.optString("username"))
                || !HOST.equals(challenge.optString("target")) || challenge.optInt("port") != PORT
                || !challenge.optString("id").matches("[0-9a-f]{32}")
                || !challenge.optString("nonce").matches("[0-9a-f]{64}")
                || !nonce.matches("[0-9a-f]{64}")) {
            throw new IOException("KZ_CHALLENGE_MISMATCH");
        }

        // The ip field has no format check, so the line-break scan below is what stops it from
        // shifting field boundaries in the joined message. The server has to join these eight
        // fields in the same order; a missing ip throws JSONException.
        String[] parts = {
                "yeti3-knock-v1", challenge.getString("id"), challenge.getString("nonce"),
                challenge.getString("ip"), username, HOST, Integer.toString(PORT), nonce
        };
        for (String part : parts) {
            if (part.indexOf('\r') >= 0 || part.indexOf('\n') >= 0 || part.indexOf('\0') >= 0) {
                throw new IOException("KZ_CHALLENGE_INVALID");
            }
        }

        // The digest gives a 32-byte key whatever the secret's length, and the finally block
        // zeroes that key array once the MAC is computed.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hex(mac.doFinal(String.join("\n", parts).getBytes("UTF-8")));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * One admission context: the credentials from the validated profile, the control client for
     * knocking, the media client for channel traffic, a socket tracker and the time of the last
     * successful knock.
     */
    static final class Session {
        final String user;
        final String password;
        final OkHttpClient control;
        final OkHttpClient media;
        /**
         * Serves as the media client's event listener, and send also registers and releases its
         * own hand-made sockets with it, keyed by Call.
         */
        final ProxyOwnedSockets owned = new ProxyOwnedSockets();
        /**
         * elapsedRealtime milliseconds of the last admission, -1 until the first one. That clock
         * keeps running through sleep and ignores wall-clock changes.
         */
        long admitted = -1;

        Session(JSONObject config) throws Exception {
            user = config.getJSONObject("profile").getString("username");
            password = config.getString("secret");
            // The control client uses no system proxy and gets sockets diverted to the relay by
            // KzRelaySocketFactory. It makes no retries or redirects, and the 20 s call cap keeps
            // a stuck knock from holding prepare's lock indefinitely.
            control = StableHttp.media().newBuilder()
                    .proxy(Proxy.NO_PROXY)
                    .socketFactory(new KzRelaySocketFactory())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .callTimeout(20, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();
            media = StableHttp.media().newBuilder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .eventListener(owned)
                    .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(HOST, PORT)))
                    .socketFactory(new ProxyTlsSocketFactory(true))
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .proxyAuthenticator((route, response) -> {
                        // Answers a 407 only for the fixed proxy route and only once. If the
                        // failed request already carried Proxy-Authorization, returning null stops
                        // OkHttp from retrying with credentials that were just rejected.
                        if (route != null && route.proxy().type() == Proxy.Type.HTTP
                                && new InetSocketAddress(HOST, PORT).equals(route.proxy().address())
                                && response.request().header("Proxy-Authorization") == null) {
                            return response.request().newBuilder()
                                    .header("Proxy-Authorization", Credentials.basic(user, password))
                                    .build();
                        }
                        return null;
                    })
                    .addInterceptor((Interceptor.Chain chain) -> {
                        try {
                            // ensure holds the Session lock, so parallel requests wait for a
                            // single knock instead of each posting their own.
                            ensure();
                        } catch (Exception e) {
                            IOException denied = new IOException("KZ_ADMISSION_FAILED");
                            denied.initCause(e);
                            throw denied;
                        }
                        return forward(chain);
                    })
                    .build();
        }

        /**
         * Because redirects are disabled on the client, every hop comes back through send, which
         * picks the transport for each URL's scheme. The canceled check lets ProxyRedirects stop
         * between hops.
         */
        Response forward(Interceptor.Chain chain) throws IOException {
            return ProxyRedirects.follow(chain.request(), request -> send(chain, request),
                    () -> chain.call().isCanceled());
        }

        Response send(Interceptor.Chain chain, Request request) throws IOException {
            // HTTPS URLs use OkHttp's normal HTTP-proxy path, which tunnels through the configured
            // proxy with CONNECT.
            if (request.url().isHttps()) return chain.proceed(request);
            // Plain HTTP requests are tunnelled over our own TLS connection to the proxy.
            ProxyTlsSocketFactory factory = new ProxyTlsSocketFactory(true);
            Socket socket = factory.createSocket();
            Call call = chain.call();
            // Registered before connecting. It is released either when the response body closes or
            // in the catch below, so each registration is paired with a release.
            owned.register(call, socket);
            try {
                // Checking for cancellation before and after the blocking connect avoids starting
                // an exchange for a call the caller has already abandoned.
                if (call.isCanceled()) throw new IOException("KZ_REQUEST_CANCELED");
                socket.setSoTimeout(10000);
                socket.connect(new InetSocketAddress(HOST, PORT), 10000);
                if (call.isCanceled()) throw new IOException("KZ_REQUEST_CANCELED");
                // Credentials are passed in directly as a Basic value, because this path bypasses
                // OkHttp's proxy handling and its proxyAuthenticator.
                Response response = TlsProxyExchange.execute(control, socket, request,
                        Credentials.basic(user, password), call::isCanceled);
                ResponseBody body = response.body();
                // The socket has to stay registered while the body is being read, so release waits
                // for the body's close. The finally block releases even when closing the upstream
                // source throws.
                BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            owned.release(call, socket);
                        }
                    }
                });
                // Keeps the original body's type and length but swaps in the wrapped source, so
                // that closing the body triggers the release.
                return response.newBuilder().body(new ResponseBody() {
                    @Override public MediaType contentType() { return body.contentType(); }
                    @Override public long contentLength() { return body.contentLength(); }
                    @Override public BufferedSource source() { return source; }
                }).build();
            } catch (IOException | RuntimeException e) {
                // No body exists yet to release the socket later, so it is released and closed
                // here. Close errors are ignored so the original exception is what surfaces.
                owned.release(call, socket);
                try { socket.close(); } catch (IOException ignored) {}
                throw e;
            }
        }

        JSONObject post(String action, JSONObject body) throws Exception {
            // The URL names HOST on the default HTTPS port 443, which is the only endpoint the
            // control client's KzRelaySocketFactory accepts.
            Request request = new Request.Builder()
                    .url("https://" + HOST + "/api/knock/v1/" + action)
                    .post(RequestBody.create(MediaType.get("application/json"), body.toString()))
                    .build();
            try (Response response = control.newCall(request).execute()) {
                // A 200 without a body gives KZ_ADMISSION_EMPTY. Any other status, for example
                // 403, gives KZ_ADMISSION_HTTP_403.
                if (response.code() != 200 || response.body() == null) {
                    throw new IOException(response.code() == 200 ? "KZ_ADMISSION_EMPTY"
                            : "KZ_ADMISSION_HTTP_" + response.code());
                }
                try (InputStream input = response.body().byteStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Caps the reply at 65536 bytes. With 65000 bytes already read, a further
                        // 1024-byte chunk makes 66024 and fails before it is written.
                        if (output.size() + count > 65536) throw new IOException("KZ_ADMISSION_OVERSIZE");
                        output.write(buffer, 0, count);
                    }
                    // A reply that is not a JSON object throws JSONException.
                    return new JSONObject(output.toString("UTF-8"));
                }
            }
        }

        // Performs the challenge/authorize knock unless the last admission is younger than 240 s.
        synchronized void ensure() throws Exception {
            long now = SystemClock.elapsedRealtime();
            // Example: after admission at 1000000 ms, a call at 1239999 returns at once, while one
            // at 1240000 knocks again.
            if (admitted >= 0 && now - admitted < 240000) return;
            JSONObject challenge = post("challenge", new JSONObject()
                    .put("username", user).put("target", HOST).put("port", PORT));
            // 32 random bytes become the 64-hex-digit client nonce that proof requires.
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            String nonce = hex(raw);
            JSONObject authorized = post("authorize", new JSONObject()
                    .put("id", challenge.getString("id")).put("client_nonce", nonce)
                    .put("proof", proof(challenge, user, password, nonce)));
            // The expected pipeline id is the SHA-256 hex of a JSON array holding HOST and PORT,
            // so the server has to echo the id for this exact target.
            String pipeline = hex(MessageDigest.getInstance("SHA-256").digest(
                    new JSONArray().put(HOST).put(PORT).toString().getBytes("UTF-8")));
            // On any mismatch, admitted is left unchanged, so the next request knocks again.
            if (!authorized.optBoolean("authorized", false) || authorized.optInt("version") != 1
                    || !pipeline.equals(authorized.optString("pipeline_id"))) {
                throw new IOException("KZ_ADMISSION_DENIED");
            }
            // The timestamp is taken after success, so the 240 s window counts from admission
            // rather than from when the knock started.
            admitted = SystemClock.elapsedRealtime();
            Log.i("YetiIPTV", "route_admission=KZ_PROXY transport=AM_FIXED_TCP scope=IPTV ttl=300");
        }
    }
}
