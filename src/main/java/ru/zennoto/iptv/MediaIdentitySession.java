/*
 * Builds, on first use, one shared MediaIdentityClient wired to four adapters: a JSON POST
 * transport limited to four sign-in operations, a Store kept through IpTvMediaViewerSession, a
 * Sink that hands issued headers to MediaViewerAuth or clears them, and a wall-plus-monotonic
 * Clock. attach must run before get, and get must run off the main thread. A rejection reported
 * through accessRejected is applied lazily, because the next get calls forget on the client and
 * clears the flag. Server JSON is converted into plain maps and lists before the client sees it.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CacheControl;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zennoto.connector.IpTvMediaViewerSession;

final class MediaIdentitySession {
    private static final String PREFIX = "https://id.iptv-viewer.example/api/network/v1/native/media-viewer/";
    private static final Set<String> OPERATIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "device/start", "device/poll", "refresh", "device/revoke")));
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Set from any thread by accessRejected without the lock; volatile makes the write visible to
     * the next synchronized get, which consumes it.
     */
    private static volatile boolean rejected;
    /**
     * Created once inside get under the class lock and reused afterwards; context is the
     * application context captured by attach.
     */
    private static MediaIdentityClient client;
    private static Context context;

    private MediaIdentitySession() {}

    static synchronized void attach(Context owner) { context = owner.getApplicationContext(); }

    static void accessRejected() { rejected = true; }

    static void ensureFresh() throws IOException { get().ensureFresh(); }

    /**
     * Synchronized so that concurrent first calls build only one client. The thread and attach
     * checks run on every call, so a main-thread caller fails even after the client exists.
     */
    static synchronized MediaIdentityClient get() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("VIEWER_BACKGROUND_REQUIRED");
        if (context == null) throw new IOException("VIEWER_NOT_ATTACHED");
        if (client == null) {
            client = new MediaIdentityClient(MediaIdentitySession::post,
                    new MediaIdentityClient.Store() {
                        @Override public Map<String, Object> load() throws IOException {
                            try {
                                JSONObject record = IpTvMediaViewerSession.load(context);
                                // A missing record yields null rather than an empty map. Any
                                // failure, including malformed JSON, is reported only as
                                // VIEWER_STORE_UNAVAILABLE.
                                return record == null ? null : object(record);
                            } catch (Exception error) {
                                throw new IOException("VIEWER_STORE_UNAVAILABLE");
                            }
                        }

                        @Override public void save(Map<String, Object> state) throws IOException {
                            try {
                                // A null state is passed through to replace as null, so the client
                                // can clear the stored session with save(null).
                                IpTvMediaViewerSession.replace(context,
                                        state == null ? null : new JSONObject(state));
                            } catch (Exception error) {
                                throw new IOException("VIEWER_STORE_UNAVAILABLE");
                            }
                        }
                    },
                    new MediaIdentityClient.Sink() {
                        @Override public void accept(String header, String value,
                                                     long expiresAt, String producer) throws IOException {
                            MediaViewerAuth.accept(header, value, expiresAt, producer);
                        }

                        @Override public void clear() throws IOException {
                            MediaViewerAuth.disconnect();
                        }
                    },
                    new MediaIdentityClient.Clock() {
                        @Override public long wall() { return System.currentTimeMillis(); }
                        @Override public long elapsed() {
                            return SystemClock.elapsedRealtime();
                        }
                    });
        }
        // The flag is checked after construction, so a rejection reported before the first get
        // still makes the new client forget once.
        if (rejected) {
            client.forget();
            rejected = false;
        }
        return client;
    }

    private static MediaIdentityClient.Reply post(String operation, Map<String, Object> body)
            throws IOException {
        // Only the four fixed operation paths are ever appended to PREFIX, so no caller-supplied
        // string can select another URL.
        if (!OPERATIONS.contains(operation)) throw new IOException("VIEWER_ENDPOINT_REJECTED");
        String text = new JSONObject(body).toString();
        // Counts characters of the serialized JSON rather than UTF-8 bytes; an oversized body
        // fails before any network call.
        if (text.length() > 4096) throw new IOException("VIEWER_REQUEST_TOO_LARGE");
        Request request = new Request.Builder().url(PREFIX + operation)
                .header("Accept", "application/json")
                .header("User-Agent", "YETI3-IPTV/MediaViewer-0.1.1")
                .cacheControl(new CacheControl.Builder().noStore().build())
                .post(RequestBody.create(text, JSON_TYPE))
                .build();
        try (Response response = Transport.http.newCall(request).execute()) {
            // A non-200 status is not an error here: the client receives the code with a null body
            // and decides what it means.
            if (response.code() != 200) return new MediaIdentityClient.Reply(response.code(), null);
            // Media-type parameters are dropped and the case is folded, so "Application/JSON;
            // charset=utf-8" becomes "application/json". A missing header becomes the empty string
            // and is rejected.
            String type = response.header("Content-Type", "").split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!"application/json".equals(type)) throw new IOException("VIEWER_RESPONSE_TYPE");
            ResponseBody responseBody = response.body();
            // contentLength is -1 when the length is unknown, which passes this check; the
            // streaming loop below then enforces the same 16384-byte cap.
            if (responseBody == null || responseBody.contentLength() > 16384)
                throw new IOException("VIEWER_RESPONSE_SIZE");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = responseBody.byteStream()) {
                byte[] buffer = new byte[2048];
                for (;;) {
                    int read = input.read(buffer);
                    if (read == -1) break;
                    // Checked after each chunk, so a cancelled worker stops reading instead of
                    // finishing the body.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (output.size() + read > 16384) throw new IOException("VIEWER_RESPONSE_SIZE");
                    output.write(buffer, 0, read);
                }
            }
            String responseText = output.toString("UTF-8");
            // The text goes through checkJsonNesting before org.json parses it. A parse failure
            // surfaces as VIEWER_RESPONSE_INVALID rather than as a JSONException.
            MediaIdentityClient.checkJsonNesting(responseText);
            try {
                return new MediaIdentityClient.Reply(200, object(new JSONObject(responseText)));
            } catch (JSONException error) {
                throw new IOException("VIEWER_RESPONSE_INVALID");
            }
        }
    }

    /**
     * Copies a JSONObject into a LinkedHashMap in the object's key iteration order, converting
     * every value recursively through convert.
     */
    private static Map<String, Object> object(JSONObject input) throws JSONException {
        Map<String, Object> output = new LinkedHashMap<>();
        Iterator<String> keys = input.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            output.put(key, convert(input.get(key)));
        }
        return output;
    }

    /**
     * JSONObject.NULL becomes null, nested objects become maps and arrays become ArrayLists;
     * strings, numbers and booleans are returned unchanged. For example, {"a":[1,null]} becomes
     * {a=[1, null]}.
     */
    private static Object convert(Object value) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return object((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> output = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) output.add(convert(array.get(index)));
            return output;
        }
        return value;
    }

    private static final class Transport {
        /**
         * Held in a nested class so that the HTTP client is built only when post first runs. It
         * connects directly, with no proxy, redirects, cookies, authenticators, cache or retries,
         * and keeps at most one idle connection for 30 seconds. Each call is bounded to 3 s to
         * connect, 5 s per read and 8 s overall.
         */
        private static final OkHttpClient http = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .dns(Dns.SYSTEM)
                .followRedirects(false)
                .followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .cache(null)
                .connectionPool(new ConnectionPool(1, 30, TimeUnit.SECONDS))
                .build();
    }
}
