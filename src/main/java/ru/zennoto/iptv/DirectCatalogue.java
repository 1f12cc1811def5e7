/*
 * Keeps the registry of direct stream sources and filters a channel catalogue down to the sources
 * that are registered, allowed and confirmed by a fresh availability document. attach loads the
 * registry once from the bundled asset into a static map. Until it succeeds, catalogue finds no
 * listings and returns an empty array. catalogue fetches availability on every call, overlays
 * registry fields onto copies of the input channels, and keeps a channel only if the SHA-256 of
 * its final URL is listed for its id. attach and catalogue both hold the class lock, so they never
 * run at the same time.
 */
package ru.zennoto.iptv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectCatalogue {
    private static final HashMap<String, JSONObject> sources = new HashMap<>();

    private DirectCatalogue() {
    }

    /**
     * Does nothing once the registry is filled, so later calls skip the asset read.
     */
    static synchronized void attach(Context context) throws Exception {
        if (!sources.isEmpty()) {
            return;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets()
                .open("direct-sources.json")) {
            byte[] buffer = new byte[4_096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so the asset may be at most 1 MiB (1,048,576 bytes).
                if (output.size() + read > 1_048_576) {
                    throw new IOException("DIRECT_CATALOGUE_TOO_LARGE");
                }
                output.write(buffer, 0, read);
            }
        }
        JSONArray registrations = new JSONArray(output.toString("UTF-8"));
        // Filled apart and added whole, so a failure partway leaves the catalogue empty for the
        // next attach.
        HashMap<String, JSONObject> parsed = new HashMap<>();
        for (int index = 0; index < registrations.length(); index++) {
            JSONObject registration = registrations.getJSONObject(index);
            String id = registration.getString("id");
            // A repeated id fails the whole load, and nothing is added.
            if (parsed.containsKey(id)) {
                throw new IOException("DIRECT_DUPLICATE_CHANNEL");
            }
            parsed.put(id, registration);
        }
        sources.putAll(parsed);
    }

    /**
     * Accepts only schema 1 issued no later than now, not yet expired, and valid for at most 90 s,
     * all in epoch seconds. For example generated 1000, expires 1060, now 1030 passes; expires
     * 1100 fails because 100 > 90.
     */
    static JSONObject availability() throws Exception {
        JSONObject response = new JSONObject(StableHttp.text(
                "https://iptv.provider.example/api/v1/channel-availability.json"));
        long now = System.currentTimeMillis() / 1000L;
        long generated = response.getLong("generated_at");
        long expires = response.getLong("expires_at");
        if (response.getInt("schema") != 1 || generated > now
                || expires <= now || expires - generated > 90L) {
            throw new IOException("AVAILABILITY_EXPIRED");
        }
        return response;
    }

    static synchronized JSONArray catalogue(JSONArray catalog)
            throws Exception {
        // The "direct" object maps each channel id to an array of URL hashes; the network fetch
        // and its checks run on every call.
        JSONObject availability = availability().getJSONObject("direct");
        JSONArray result = new JSONArray();
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject source = catalog.getJSONObject(index);
            JSONObject listing = sources.get(source.optString("id"));
            // Channels missing from the registry, disabled there, or blocked by FamilyPolicy are
            // left out.
            if (listing == null || listing.optBoolean("source_disabled")
                    || FamilyPolicy.blocked(source)) {
                continue;
            }
            // A copy made through toString, so the caller's catalogue is not changed.
            JSONObject candidate = new JSONObject(source.toString());
            // Registry values replace the channel's own url, source_revision and source_resolver
            // when present.
            for (String field : new String[] { "url", "source_revision",
                    "source_resolver" }) {
                if (listing.has(field)) {
                    candidate.put(field, listing.get(field));
                }
            }
            // Checked against the URL after the overlay, so the registry URL is the one that must
            // be listed.
            if (verifiedSource(availability.optJSONArray(source.optString("id")),
                    candidate.optString("url"))) {
                // catalog_url records the verified URL next to url.
                candidate.put("catalog_url", candidate.getString("url"));
                result.put(candidate);
            }
        }
        return result;
    }

    /**
     * Builds the 64-character lower-case hex SHA-256 of the UTF-8 URL and compares it exactly with
     * each listed entry. A missing list or an empty URL is never verified.
     */
    private static boolean verifiedSource(JSONArray hashes, String url)
            throws Exception {
        if (hashes == null || url.isEmpty()) {
            return false;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder(64);
        for (byte value : digest) {
            int item = value & 255;
            text.append(Character.forDigit(item >>> 4, 16))
                    .append(Character.forDigit(item & 15, 16));
        }
        for (int index = 0; index < hashes.length(); index++) {
            if (text.toString().equals(hashes.optString(index))) {
                return true;
            }
        }
        return false;
    }
}
