/*
 * Tracks channels marked as failed and hidden, keeping each failure time in memory and in
 * SharedPreferences under the channel id. Related keys prefixed "reason:", "failed_receipt:",
 * "signal:", "seen:" and "played:" hold the failure reason, a receipt taken when it failed, the
 * time of restore, the last restore time the user has seen, and whether playback worked after
 * restore. Failures come from fail calls and relay reconciliation, and recovery comes from restore
 * or confirmed playback. due and sourceResponds let a caller re-probe hidden channels slowly. All
 * methods that touch the maps are synchronized on the instance.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelHealth {
    private final SharedPreferences prefs;
    private final HashMap<String, Long> hidden = new HashMap<>();
    private final HashMap<String, Long> checked = new HashMap<>();

    ChannelHealth(Context context) {
        prefs = context.getSharedPreferences("channel-health", 0);
        // Only Long values whose keys are bare ids are failure times; signal and seen times are
        // also Long, so they are excluded by prefix.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
            if (entry.getValue() instanceof Long && !entry.getKey().startsWith("signal:") && !entry.getKey().startsWith("seen:")) hidden.put(entry.getKey(), (Long) entry.getValue());
        // On load, failures recorded with the reason "player_error_100_0" are dropped, so those
        // channels come back visible.
        for (String id : new ArrayList<>(hidden.keySet()))
            if ("player_error_100_0".equals(prefs.getString("reason:" + id, "")))
                clearClientFailure(id);
    }
    synchronized int hiddenCount() {
        int count = 0;
        for (String id : hidden.keySet()) if (hidden(id)) count++;
        return count;
    }
    synchronized void clearClientFailure(String id) {
        hidden.remove(id); checked.remove(id);
        prefs.edit().remove(id).remove("reason:" + id).apply();
    }
    synchronized void clearStaleTimeout(String id) {
        List<String> stale = Arrays.asList("first_frame_timeout", "buffer_timeout", "resolve_timeout");
        // Only the three timeout reasons count as stale; any other or missing reason leaves the
        // channel hidden.
        if (!stale.contains(prefs.getString("reason:" + id, ""))) return;
        hidden.remove(id); checked.remove(id);
        prefs.edit().remove(id).remove("reason:" + id).apply();
    }
    synchronized boolean hidden(String id) { return hidden.containsKey(id); }
    synchronized void fail(String id) {
        // A channel that is already hidden keeps its first failure time and receipt, so repeated
        // failures don't restart the due timer.
        if (!hidden.containsKey(id)) {
            long now = System.currentTimeMillis();
            hidden.put(id, now); checked.put(id, now);
            prefs.edit().putLong(id, now)
                    .putString("failed_receipt:" + id, MediaEdgeRoutes.receipt(id))
                    .remove("signal:" + id).apply();
        }
    }
    synchronized void restore(String id) {
        if (hidden.remove(id) != null) {
            checked.remove(id);
            prefs.edit().remove(id)
                    .putLong("signal:" + id, System.currentTimeMillis())
                    .putBoolean("played:" + id, false).apply();
        }
    }
    synchronized long restoredAt(String id) { return prefs.getLong("signal:" + id, 0); }
    synchronized boolean unread(String id) {
        return prefs.getLong("signal:" + id, 0) > prefs.getLong("seen:" + id, 0);
    }
    synchronized void fail(String id, String reason) {
        fail(id);
        // The reason is written even when the channel was already hidden, so the latest reason
        // replaces the earlier one.
        if (!reason.equals(prefs.getString("reason:" + id, ""))) prefs.edit().putString("reason:" + id, reason).apply();
    }
    synchronized boolean signalled(String id) { return prefs.getLong("signal:" + id, 0) > 0; }
    synchronized boolean played(String id) { return prefs.getBoolean("played:" + id, false); }
    synchronized void confirmPlayback(String id) {
        // Restoring first sets signal and clears played, so the next check always marks played
        // true for a hidden channel.
        if (hidden.containsKey(id)) restore(id);
        if (signalled(id) && !played(id)) prefs.edit().putBoolean("played:" + id, true).apply();
    }
    synchronized int signalCount() {
        int count = 0;
        for (String key : prefs.getAll().keySet())
            if (key.startsWith("signal:") && prefs.getLong(key, 0) > prefs.getLong("seen:" + key.substring(7), 0)) count++;
        return count;
    }
    synchronized void markSeen(String id) {
        long signal = prefs.getLong("signal:" + id, 0);
        if (signal > prefs.getLong("seen:" + id, 0)) prefs.edit().putLong("seen:" + id, signal).apply();
    }
    synchronized void reconcileRelay(JSONArray previous, JSONArray active) {
        HashSet<String> live = new HashSet<>();
        for (int index = 0; index < active.length(); index++) {
            JSONObject item = active.optJSONObject(index);
            // Ids in the active relay list are taken as live; everything else is checked against
            // this set below.
            if (item != null) live.add(item.optString("id"));
        }
        for (int index = 0; index < previous.length(); index++) {
            JSONObject item = previous.optJSONObject(index);
            // A channel present in the previous list but missing from the active one is hidden
            // with reason server_unavailable.
            if (item != null && !live.contains(item.optString("id"))) fail(item.optString("id"), "server_unavailable");
        }
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
            // Restored channels that are no longer live are hidden again, even if the previous
            // list did not include them.
            if (key.startsWith("signal:") && !live.contains(key.substring(7))) fail(key.substring(7), "server_unavailable");
        }
        // Iterates over a copy because restore removes entries from hidden during the loop.
        for (String id : new ArrayList<>(hidden.keySet()))
            if (live.contains(id) && RelayRecoveryPolicy.canRestore(
                    hidden.get(id), prefs.getString("failed_receipt:" + id, ""),
                    MediaEdgeRoutes.checkedAt(id), MediaEdgeRoutes.receipt(id))) restore(id);
    }
    // Picks at most two hidden channels whose last check is at least two minutes old.
    synchronized ArrayList<JSONObject> due(JSONArray channels) {
        ArrayList<JSONObject> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int index = 0; index < channels.length() && result.size() < 2; index++) {
            JSONObject channel = channels.optJSONObject(index);
            String id = channel.optString("id");
            // With no check yet, the failure time is used instead: a channel hidden at t=0 is
            // first due at t=120000 and, once checked, next at t=240000.
            if (hidden.containsKey(id) && now - checked.getOrDefault(id, hidden.get(id)) >= 120000) {
                // Recording the check now stops the same channel from being picked again for the
                // next two minutes.
                checked.put(id, now);
                result.add(channel);
            }
        }
        return result;
    }

    // Accepts an HLS playlist with entries, or MPEG-TS data with sync bytes at 0 and 188.
    static boolean sourceResponds(JSONObject channel) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(channel.getString("url")).openConnection();
            connection.setConnectTimeout(2000); connection.setReadTimeout(2000);
            // Redirects are not followed, so a 3xx answer fails the check.
            connection.setInstanceFollowRedirects(false);
            // Asks only for the first 4 KiB; a server that ignores Range still passes with 200,
            // and at most one buffer is read.
            connection.setRequestProperty("Range", "bytes=0-4095");
            int code = connection.getResponseCode();
            if (code != 200 && code != 206) return false;
            byte[] buffer = new byte[4096]; int read;
            // One read call may return fewer bytes than the server sent, so the checks below see
            // only that first chunk.
            try (InputStream input = connection.getInputStream()) { read = input.read(buffer); }
            if (read < 8) return false;
            String text = new String(buffer, 0, read, "UTF-8").trim();
            // A playlist header alone is not enough; it must list at least one segment or variant
            // stream.
            if (text.startsWith("#EXTM3U")) return text.contains("#EXTINF") || text.contains("#EXT-X-STREAM-INF");
            // read > 188 makes sure index 188 was actually filled before checking the second
            // packet's sync byte.
            return (buffer[0] & 0xff) == 0x47 && read > 188 && (buffer[188] & 0xff) == 0x47;
        } catch (Exception ignored) { return false; }
        finally { if (connection != null) connection.disconnect(); }
    }
}
