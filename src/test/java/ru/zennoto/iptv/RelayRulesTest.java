/*
 * Tests MediaIdentityClient's refresh and revocation states and MediaEdgeRoutes' URL rules without
 * a device or network. client() wires the client to in-memory parts. Its transport answers only
 * the refresh path, and only when refresh is set; any other call throws OFFLINE. Its store is the
 * saved field, its sink appends each installed value (with "" for clear), and its clock reads wall
 * and elapsed. saved outlives any client, so building a second client acts as a restart that sees
 * the state the first one left.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayRulesTest {
    /**
     * Two 64-character tokens, the current one and its rotated successor.
     */
    private static final String OLD = "1".repeat(64);
    private static final String NEW = "2".repeat(64);
    /**
     * The wall clock in milliseconds and a separate elapsed clock. Tests advance both together.
     */
    private long wall = 1_800_000_000_000L;
    private long elapsed = 1_000;
    /**
     * The test starts in the ready state, holding a grant for OLD that expires 30 s after wall.
     */
    private Map<String, Object> saved = MediaIdentityClient.map("version", 1L, "state", "ready",
            "grant", grant(OLD, wall + 30_000), "accepted_wall", wall);
    private MediaIdentityClient.Reply refresh;
    private final List<String> installed = new ArrayList<>();

    private MediaIdentityClient client() throws IOException {
        return new MediaIdentityClient((path, body) -> {
            if (!"refresh".equals(path) || refresh == null) throw new IOException("OFFLINE");
            return refresh;
        }, new MediaIdentityClient.Store() {
            @Override public Map<String, Object> load() { return saved; }
            @Override public void save(Map<String, Object> value) { saved = value; }
        }, new MediaIdentityClient.Sink() {
            @Override public void accept(String header, String value, long expiry, String producer) { installed.add(value); }
            @Override public void clear() { installed.add(""); }
        }, new MediaIdentityClient.Clock() {
            @Override public long wall() { return wall; }
            @Override public long elapsed() { return elapsed; }
        });
    }

    /**
     * expires_at is in seconds: (1_800_000_000_000 + 30_000) / 1000 gives 1_800_000_030. id is 32
     * characters, so each hash field is 64.
     */
    private static Map<String, Object> grant(String token, long expiresAt) {
        String id = "ab".repeat(16);
        return MediaIdentityClient.map("iss", MediaIdentityClient.ISSUER, "aud", "iptv-native-ru",
                "tenant_id", "iptv-native-ru", "region", "russia", "package_name", MediaIdentityClient.PACKAGE,
                "app_id", "tv", "attestation", "registered_release_metadata_not_hardware_attestation",
                "metadata_provenance_sha256", id + id, "signing_lineage_sha256", List.of(id + id),
                "token_type", "Bearer", "device_id", id, "viewer_id", id, "grant_id", id, "producer_ref", id,
                "sub", "viewer", "scopes", MediaIdentityClient.SCOPES, "access_token", token, "refresh_token", token,
                "expires_in", 900L, "expires_at", expiresAt / 1000);
    }

    private static String code(ThrowingRunnable action) {
        // Returns the Failure's code and fails the test if the action does not throw Failure.
        return assertThrows(MediaIdentityClient.Failure.class, action).code;
    }

    @Test
    public void aGrantNearItsEndIsRefreshedAndOnlyARotatedTokenIsTaken() throws IOException {
        MediaIdentityClient client = client();
        refresh = new MediaIdentityClient.Reply(200, grant(NEW, wall + 900_000));
        // The stored grant has 30 s left, so ensureFresh refreshes it and installs the NEW token.
        client.ensureFresh();
        assertEquals("Bearer " + NEW, installed.get(installed.size() - 1));
        // Moving both clocks forward 870 s leaves 30 s of NEW's 900 s. The refresh reply still
        // carries NEW rather than a newer token, so ensureFresh fails with ROTATION_REQUIRED, and
        // the stored state becomes unknown.
        wall += 870_000;
        elapsed += 870_000;
        assertEquals("ROTATION_REQUIRED", code(client::ensureFresh));
        assertEquals("unknown", client.status());
        assertEquals("unknown", saved.get("state"));
    }

    @Test
    public void anInterruptedRefreshOrRevokeIsRememberedAcrossRestarts() throws IOException {
        // revoke cannot reach the service, so the outcome is unknown and is recorded in saved.
        assertEquals("REVOCATION_OUTCOME_UNKNOWN", code(() -> client().revoke()));
        MediaIdentityClient restarted = client();
        // A new client on the same saved map reports revoke_pending, and begin is refused.
        assertEquals("revoke_pending", restarted.status());
        assertEquals("REVOCATION_PENDING", code(restarted::begin));
        // A stored refreshing state makes the next client demand sign-in instead of retrying.
        saved.put("state", "refreshing");
        assertEquals("SIGN_IN_REQUIRED", code(() -> client().ensureFresh()));
    }

    @Test
    public void relayRequestsStayOnTheRelayAndWithinTheirChannel() throws IOException {
        String channel = "https://iptv.relay.example/media/live/channelone-ru/index.m3u8";
        // An HTTPS playlist URL under /media/live on the relay host is returned unchanged.
        assertEquals(channel, MediaEdgeRoutes.validate(channel, false));
        // These are refused: plain http, another host, a query string, and a path outside
        // /media/live.
        for (String refused : new String[] {"http://iptv.relay.example/media/live/a/x.ts",
                "https://relay.example/media/live/a/x.ts", channel + "?token=1", "https://iptv.relay.example/api/x.ts"})
            assertThrows(IOException.class, () -> MediaEdgeRoutes.validate(refused, false));
        // A segment in another channel's folder is refused when it is checked against this
        // channel's playlist.
        assertThrows(IOException.class, () -> MediaEdgeRoutes.validateWithin(
                "https://iptv.relay.example/media/live/ntv-ru/seg-1.ts", channel));
        // validateRequest refuses the POST even though its URL passes validate.
        assertThrows(IOException.class, () -> MediaEdgeRoutes.validateRequest(
                new Request.Builder().url(channel).post(RequestBody.create(new byte[0])).build()));
    }
}
