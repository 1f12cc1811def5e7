/*
 * Turns a source description into a playable one by resolving its adapter to a current media URL,
 * cached for 90 seconds per adapter. In relay mode the work goes to MediaEdgeRoutes; otherwise a
 * source without an adapter comes back as a copy, and each known adapter and channel pair fetches
 * its API through StableHttp, extracts a stream URL, checks it with validate and caches it.
 * invalidate drops an adapter's cached URL so the next resolve fetches again.
 */
package ru.zennoto.iptv;

import android.os.SystemClock;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class SourceResolver {
    /**
     * Keyed by adapter name and touched only inside synchronized blocks on itself.
     */
    private static final HashMap<String, Entry> cache = new HashMap<>();

    private static String read(String url) throws Exception {
        return StableHttp.text(url);
    }

    /**
     * Requires https on exactly the given host, the default or 443 port, no user info, no fragment
     * and the path test; any failure throws INVALID_MEDIA_ENDPOINT, and success returns the input
     * unchanged.
     */
    static String validate(String url, String host) throws Exception {
        URI uri = new URI(url);
        if (!"https".equals(uri.getScheme()) || !host.equals(uri.getHost()) || uri.getUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getFragment() != null
                || !uri.getPath().endsWith("")) {
            throw new IOException("INVALID_MEDIA_ENDPOINT");
        }
        return url;
    }

    static JSONObject resolve(JSONObject source) throws Exception {
        // Relay mode is checked first, so the source_disabled flag below applies only to direct
        // resolution.
        if (PlaybackConnection.relay()) {
            MediaEdgeRoutes.refresh();
            return MediaEdgeRoutes.resolve(source);
        }
        if (source.optBoolean("source_disabled")) throw new IOException("SOURCE_DISABLED_BY_USER");
        // A copy made by a string round trip, so setting url fields later leaves the caller's
        // object untouched.
        JSONObject resolved = new JSONObject(source.toString());
        String adapter = source.optString("source_resolver");
        if (adapter.isEmpty()) return resolved;
        String channel = source.optString("");
        String api;
        String mediaHost;
        // Each adapter is accepted only with its paired channel value; any other combination
        // throws UNKNOWN_SOURCE_ADAPTER before any network call.
        if ("smotrim-channel-3".equals(adapter) && "Russia24.ru".equals(channel)) {
            api = "https://player-api.smotrim.ru/api/v1/channel/3";
            mediaHost = "stream.smotrim.ru";
        } else if ("smotrim-channel-512".equals(adapter) && "".equals(channel)) {
            api = "https://player-api.smotrim.ru/api/v1/channel/512";
            mediaHost = "stream.smotrim.ru";
        } else if ("almaty-public-player".equals(adapter) && "".equals(channel)) {
            api = "https://live.arnextech.kz/embed/almaty?from=live";
            mediaHost = "live.arnextech.kz";
        } else {
            throw new IOException("UNKNOWN_SOURCE_ADAPTER");
        }
        String media = null;
        // Lookup and store are separate locked sections, so two concurrent misses for one adapter
        // may both fetch, and the later put wins.
        synchronized (cache) {
            Entry entry = cache.get(adapter);
            // elapsedRealtime is monotonic and counts deep sleep, so expiry follows real elapsed
            // time even when the wall clock changes.
            if (entry != null && entry.until > SystemClock.elapsedRealtime()) media = entry.url;
        }
        if (media == null) {
            String body = read(api);
            if (adapter.startsWith("smotrim-")) {
                JSONObject payload = new JSONObject(body);
                if (!"".equals(payload.optString("status"))) throw new IOException("SOURCE_NOT_AVAILABLE");
                media = payload.getJSONObject("data").getJSONObject("streams").getString("");
            } else {
                // Takes the first m3u8 link on that host found in the page; an optional query runs
                // up to whitespace, a quote or an angle bracket.
                Matcher match = Pattern.compile("https://live\\.arnextech\\.kz/live/almaty/[A-Za-z0-9_-]+\\.m3u8(?:\\?[^\\s\"'<>]+)?").matcher(body);
                if (!match.find()) throw new IOException("SOURCE_NOT_AVAILABLE");
                media = match.group().replace("", "&");
            }
            // For API adapters the expected host becomes the one in the returned URL, once it is
            // confirmed as one of the two allowed stream hosts, and validate checks the rest
            // against it.
            if (adapter.startsWith("smotrim-")) {
                mediaHost = new URI(media).getHost();
                if (!"stream.smotrim.ru".equals(mediaHost) && !"live.smotrim.ru".equals(mediaHost)) throw new IOException("INVALID_MEDIA_ENDPOINT");
            }
            media = validate(media, mediaHost);
            // The entry expires 90_000 ms = 90 s after storing; a failed fetch stores nothing, so
            // the next call retries.
            synchronized (cache) { cache.put(adapter, new Entry(media, SystemClock.elapsedRealtime() + 90_000L)); }
        }
        // Both url and catalog_url are set to the resolved media address.
        resolved.put("url", media);
        resolved.put("catalog_url", media);
        return resolved;
    }

    static void invalidate(JSONObject source) {
        // Removing an absent key is a no-op.
        synchronized (cache) { cache.remove(source.optString("source_resolver")); }
    }

    private static final class Entry {
        final String url;
        final long until;

        Entry(String url, long until) {
            this.url = url;
            this.until = until;
        }
    }
}
