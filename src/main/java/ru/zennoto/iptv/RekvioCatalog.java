/*
 * Fetches a schedule JSON from the origin's API, filters and reshapes its items into a capped list
 * of channel entries, and maps one such entry into a playlist channel object. load opens one HTTPS
 * connection with no redirects, no cache and an empty cookie, reads at most 512 KiB, and keeps
 * only items that pass the uid, visibility, family-policy and live checks. channel then builds the
 * playlist row from an entry's uid and title. A non-200 reply surfaces as Unavailable carrying the
 * status, so callers can tell an HTTP refusal from other I/O errors.
 */
package ru.zennoto.iptv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class RekvioCatalog {
    static final String ORIGIN = "https://rekvio.ru";

    static JSONArray load() throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(ORIGIN + "/api/schedule").openConnection();
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(4000);
        // Redirects are not followed, so a 3xx reply lands in the non-200 branch below instead of
        // fetching another location.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Cookie", "");
        try {
            // getResponseCode sends the request, and everything after it sits inside the try, so
            // disconnect in finally runs on every path, including the thrown Unavailable.
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new Unavailable(code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int value; (value = in.read(buffer)) != -1;) {
                    // The check runs before writing, so the body never exceeds 512 * 1024 = 524288
                    // bytes; one byte more fails the whole load instead of parsing truncated JSON.
                    if (body.size() + value > 512 * 1024) {
                        throw new IOException("Schedule size limit");
                    }
                    body.write(buffer, 0, value);
                }
            }
            // A missing "items" array or malformed JSON throws JSONException out of load rather
            // than returning an empty list.
            JSONArray items = new JSONObject(body.toString("UTF-8")).getJSONArray("items");
            JSONArray channels = new JSONArray();
            // Only the first 200 items are examined, so skipped items shrink the result below 200
            // instead of pulling in later items.
            for (int i = 0; i < Math.min(200, items.length()) && channels.length() < 200; i++) {
                JSONObject item = items.getJSONObject(i);
                // An item is dropped unless the uid test passes and visibility is exactly "public"
                // and FamilyPolicy does not block it; because of the short-circuit, FamilyPolicy
                // only sees items that passed the first two tests.
                String uid = item.optString("uid");
                if (!uid.matches("")
                        || !"public".equals(item.optString("visibility"))
                        || FamilyPolicy.blocked(item)) {
                    continue;
                }
                String mode = item.optString("mode");
                boolean live = item.optBoolean("live");
                // Channel-mode items are kept only while live; items in any other mode pass
                // whatever their live flag.
                if ("channel".equals(mode) && !live) {
                    continue;
                }
                String title = item.optString("title", "");
                // A title over 200 characters is cut to its first 200 UTF-16 units.
                if (title.length() > 200) {
                    title = title.substring(0, 200);
                }
                // Missing genres or programme become empty arrays, and the thumbnail falls back to
                // cover_url; a live channel priced 0 gets tv_candidate true and requires_ticket
                // false, while the same channel priced 100 gets requires_ticket true and
                // tv_candidate false.
                JSONObject entry = new JSONObject()
                        .put("uid", uid)
                        .put("title", title)
                        .put("live", live)
                        .put("category", item.optString("category", "Без категории"))
                        .put("genres", item.optJSONArray("genres") == null ? new JSONArray() : item.optJSONArray("genres"))
                        .put("mode", mode)
                        .put("scheduled_at", item.optString("scheduled_at", ""))
                        .put("thumbnail_url", item.optString("thumbnail_url", item.optString("cover_url", "")))
                        .put("age_rating", item.optString("age_rating", ""))
                        .put("moderation_status", item.optString("moderation_status", "unreviewed"))
                        .put("requires_ticket", item.optLong("price_kopecks", 0) > 0)
                        .put("watch_url", ORIGIN + "/live/" + uid)
                        .put("programme", item.optJSONArray("programme") == null ? new JSONArray() : item.optJSONArray("programme"))
                        .put("tv_candidate", live && "channel".equals(mode) && item.optLong("price_kopecks", 0) == 0);
                // Known broadcasts without a category get a fixed topic
                if ((uid.equals("") || uid.equals(""))
                        && entry.optString("category").equals("Без категории")) {
                    // This runs only while category still equals the default placeholder, so a
                    // real category from the item is never overwritten.
                    entry.put("category", "").put("topic_source", "user_identified_cartoon_broadcasts");
                }
                channels.put(entry);
            }
            return channels;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * getString throws JSONException when uid or title is absent; the id carries a source prefix
     * and the url points at that uid's broadcast API, while category is fixed for every entry.
     */
    static JSONObject channel(JSONObject value) throws Exception {
        return new JSONObject()
                .put("age_rating", value.optString("age_rating"))
                .put("", "rekvio:" + value.getString("uid"))
                .put("name", value.getString("title"))
                .put("category", "Rekvio")
                .put("language", "")
                .put("url", ORIGIN + "/api/broadcasts/" + value.getString("uid") + "");
    }

    static final class Unavailable extends IOException {
        /**
         * HTTP status code that made load give up.
         */
        final int status;

        Unavailable(int status) {
            this.status = status;
        }
    }
}
