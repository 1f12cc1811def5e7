/*
 * Holds the single credential header that media requests are signed with, persisted through
 * IpTvMediaCredentials and restored lazily on first use. MediaIdentitySession's sink calls accept
 * and disconnect. authorize stamps an outgoing request with the header and tags it with the exact
 * Credential object. verify and rejected later compare that tag by identity with current, so a
 * request signed before a replacement is refused and its rejection cannot clear the newer
 * credential. Every change notifies MediaEdgeRoutes after the lock is released, and attach must
 * run before any of this.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.Request;

import org.json.JSONObject;

import ru.zennoto.connector.IpTvMediaCredentials;

final class MediaViewerAuth {
    private static Context context;
    private static Credential current;
    /**
     * Bumped for each accepted or restored credential, so each Credential carries a distinct
     * number.
     */
    private static long generation;
    /**
     * False until the store has been read once. accept, disconnect and rejected set it, so a later
     * credential() never reloads over in-memory state.
     */
    private static boolean restored;

    private MediaViewerAuth() {}

    static synchronized void attach(Context owner) { context = owner.getApplicationContext(); }

    private static IOException unavailable() { return new IOException("RELAY_SIGN_IN_REQUIRED"); }

    static void accept(String header, String value, long expiresAtMs, String producerRef)
            throws IOException {
        synchronized (MediaViewerAuth.class) {
            if (context == null) throw unavailable();
            // Built with generation + 1 but committed to the fields only after the store write
            // succeeds, so a failed write leaves the current credential and counter unchanged. The
            // constructor itself rejects invalid or already expired input.
            Credential replacement = new Credential(header, value, expiresAtMs, producerRef, generation + 1L);
            try {
                IpTvMediaCredentials.replace(context, replacement.record());
            } catch (Exception error) {
                throw new IOException("RELAY_CREDENTIAL_STORE_UNAVAILABLE");
            }
            generation = replacement.generation;
            current = replacement;
            restored = true;
        }
        MediaEdgeRoutes.credentialsChanged();
    }

    /**
     * Clears memory first, so the credential is gone even if the store write then fails, and the
     * routes hear of it either way; with no attached context, only memory is cleared.
     */
    static void disconnect() throws IOException {
        IOException failure = null;
        synchronized (MediaViewerAuth.class) {
            current = null;
            restored = true;
            try {
                if (context != null) IpTvMediaCredentials.replace(context, null);
            } catch (Exception error) {
                failure = new IOException("RELAY_CREDENTIAL_STORE_UNAVAILABLE");
            }
        }
        MediaEdgeRoutes.credentialsChanged();
        if (failure != null) throw failure;
    }

    /**
     * Reads the stored record once. A record that is not version 1 or lacks fields leaves no
     * credential but still marks restoration done, so later calls fail without rereading. An
     * absent or stale credential raises RELAY_SIGN_IN_REQUIRED.
     */
    private static synchronized Credential credential() throws IOException {
        if (context == null) throw unavailable();
        if (!restored) {
            try {
                JSONObject item = IpTvMediaCredentials.load(context);
                if (item != null) {
                    if (item.optInt("version") != 1) throw unavailable();
                    current = new Credential(item.getString("header_name"), item.getString("header_value"),
                            item.getLong("expires_at_ms"), item.getString("producer_ref"), ++generation);
                }
                restored = true;
            } catch (Exception error) {
                current = null;
                restored = true;
                throw unavailable();
            }
        }
        if (current == null || !current.fresh()) throw unavailable();
        return current;
    }

    /**
     * ensureFresh goes through MediaIdentitySession.get, so this must not run on the main thread.
     * Route validation happens before the credential is read.
     */
    static Request authorize(Request request) throws IOException {
        MediaIdentitySession.ensureFresh();
        MediaEdgeRoutes.validateRequest(request);
        Credential item = credential();
        // All four identity headers are stripped before the credential's own header is set, so
        // only one of Authorization or Cookie remains.
        return request.newBuilder()
                .removeHeader("Authorization").removeHeader("Cookie")
                .removeHeader("X-Yeti-Viewer-Id").removeHeader("Proxy-Authorization")
                .header(item.name, item.value)
                .tag(Credential.class, item)
                .build();
    }

    static void verify(Request request) throws IOException {
        MediaEdgeRoutes.validateRequest(request);
        Credential actual = request.tag(Credential.class);
        Credential expected = credential();
        // Fails unless the tag is the very object currently held and is still fresh, and its
        // header carries exactly its value. The request must also carry no viewer-id or proxy
        // header, and not both Authorization and Cookie.
        if (actual != expected || !actual.fresh() || !actual.value.equals(request.header(actual.name))
                || request.header("X-Yeti-Viewer-Id") != null || request.header("Proxy-Authorization") != null
                || (request.header("Authorization") != null && request.header("Cookie") != null)) {
            throw unavailable();
        }
    }

    /**
     * Acts only when the rejected request was signed with the current credential; a rejection of
     * an older one is ignored. Otherwise it clears memory and store and flags MediaIdentitySession
     * to forget on its next get. Store errors are swallowed. The routes hear of it after the lock
     * is left, as with accept and disconnect.
     */
    static void rejected(Request request) {
        Credential actual = request.tag(Credential.class);
        synchronized (MediaViewerAuth.class) {
            if (actual == null || actual != current) return;
            MediaIdentitySession.accessRejected();
            current = null;
            restored = true;
            try {
                if (context != null) IpTvMediaCredentials.replace(context, null);
            } catch (Exception ignored) {}
        }
        MediaEdgeRoutes.credentialsChanged();
    }

    private static final class Credential {
        final String name;
        final String value;
        final long expiresAt;
        final String producer;
        final long generation;
        final long acceptedWall;
        final long acceptedElapsed;

        Credential(String name, String value, long expiresAt, String producer, long generation)
                throws IOException {
            // Only Authorization or Cookie may carry the credential.
            if (!("Authorization".equals(name) || "Cookie".equals(name))) throw unavailable();
            if (value == null || value.isEmpty() || !value.equals(value.trim())
                    || value.length() > 8192 || producer == null || producer.isEmpty()
                    || producer.length() > 512) throw unavailable();
            for (int index = 0; index < value.length(); index++) {
                // The value must be printable ASCII, where space is allowed, with no leading or
                // trailing spaces. The producer must be printable ASCII without spaces.
                if (value.charAt(index) < 32 || value.charAt(index) > 126) throw unavailable();
            }
            for (int index = 0; index < producer.length(); index++) {
                if (producer.charAt(index) < 33 || producer.charAt(index) > 126)
                    throw unavailable();
            }
            long now = System.currentTimeMillis();
            if (expiresAt <= now) throw unavailable();
            this.name = name;
            this.value = value;
            this.expiresAt = expiresAt;
            this.producer = producer;
            this.generation = generation;
            acceptedWall = now;
            acceptedElapsed = SystemClock.elapsedRealtime();
        }

        // Guards against wall-clock rollback and against lifetimes outlasting monotonic time.
        boolean fresh() {
            // Accepted at wall 1,000,000 with expiresAt 4,600,000, a credential has a 3,600,000 ms
            // lifetime. Setting the clock back to 900,000 fails the 60 s tolerance, and after
            // 3,600,000 ms of elapsed realtime it is stale whatever the wall clock says.
            long wall = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime() - acceptedElapsed;
            return wall >= acceptedWall - 60_000L && wall < expiresAt
                    && elapsed >= 0L && elapsed < expiresAt - acceptedWall;
        }

        /**
         * Writes, under version 1, the same fields that credential() reads back on restore.
         */
        JSONObject record() throws Exception {
            return new JSONObject()
                    .put("version", 1)
                    .put("header_name", name)
                    .put("header_value", value)
                    .put("expires_at_ms", expiresAt)
                    .put("producer_ref", producer);
        }
    }
}
