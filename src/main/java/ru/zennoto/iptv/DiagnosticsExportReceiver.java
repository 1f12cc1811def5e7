/*
 * Answers a diagnostics export broadcast with a page of playback events, and optionally pending
 * repairs and library settings, as one Base64-encoded JSON string in the broadcast result.
 * onReceive checks the action and clamps the paging extras, then reads everything on a separate
 * thread while goAsync keeps the broadcast open. Result code 0 carries the payload and 1 carries
 * the failing exception's class name. pending.finish is always called once, after the cursor and
 * database are closed. Callers page by sending the returned next_seq back as after_seq.
 */
package ru.zennoto.iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticsExportReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!"ru.zennoto.iptv.EXPORT_DIAGNOSTICS"
                .equals(intent.getAction())) {
            return;
        }
        // A negative after_seq becomes 0, and limit is clamped to 1–100, so 500 gives 100 and 0
        // gives 1.
        long afterSequence = Math.max(0L, intent.getLongExtra("after_seq", 0L));
        int requestedLimit = Math.max(1, Math.min(100,
                intent.getIntExtra("limit", 100)));
        // The broadcast stays pending until finish, so the database reads can run off the main
        // thread.
        PendingResult pending = goAsync();
        File databaseFile = context.getDatabasePath("playback-diagnostics.db");
        new Thread(() -> {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                JSONObject data = new JSONObject();
                JSONArray rows = new JSONArray();
                // Starts at after_seq, so an empty page returns the same next_seq and the caller
                // does not skip ahead.
                long latest = afterSequence;
                // With no database file the page is empty and no repairs are added, since database
                // stays null.
                if (databaseFile.isFile()) {
                    database = SQLiteDatabase.openDatabase(
                            databaseFile.getAbsolutePath(), null,
                            SQLiteDatabase.OPEN_READONLY);
                    cursor = database.query("events",
                            new String[] { "seq", "at_ms", "kind",
                                    "channel", "detail" },
                            "seq>?", new String[] {
                                    Long.toString(afterSequence) },
                            null, null, "seq ASC",
                            Integer.toString(requestedLimit));
                    while (cursor.moveToNext()) {
                        // Rows come in ascending seq, so the last row read sets next_seq to the
                        // page's highest seq.
                        latest = cursor.getLong(0);
                        String detail = cursor.getString(4);
                        // Each detail is cut to its first 1024 characters.
                        if (detail.length() > 1024) {
                            detail = detail.substring(0, 1024);
                        }
                        rows.put(new JSONObject()
                                .put("seq", latest)
                                .put("at_ms", cursor.getLong(1))
                                .put("kind", cursor.getString(2))
                                .put("channel", cursor.getString(3))
                                .put("detail", detail));
                    }
                }
                data.put("events", rows).put("next_seq", latest)
                        .put("retention_limit", 2000);
                // Repairs need the database to be open, so they are skipped when the file is
                // missing.
                if (intent.getBooleanExtra("include_repairs", false)
                        && database != null) {
                    JSONArray pendingRepairs = new JSONArray();
                    // At most 100 repair rows, oldest first failure first; try-with-resources
                    // closes this cursor.
                    try (Cursor repair = database.query("repair_outbox",
                            new String[] { "channel", "route", "event_id",
                                    "generation", "first_failure_ms",
                                    "last_failure_ms", "failures", "reason",
                                    "state", "version" }, null, null, null,
                            null, "first_failure_ms ASC", "100")) {
                        while (repair.moveToNext()) {
                            pendingRepairs.put(new JSONObject()
                                    .put("channel", repair.getString(0))
                                    .put("route", repair.getString(1))
                                    .put("event_id", repair.getString(2))
                                    .put("generation", repair.getString(3))
                                    .put("first_failure_ms", repair.getLong(4))
                                    .put("last_failure_ms", repair.getLong(5))
                                    .put("failures", repair.getInt(6))
                                    .put("reason", repair.getString(7))
                                    .put("state", repair.getString(8))
                                    .put("version", repair.getInt(9)));
                        }
                    }
                    data.put("repairs", pendingRepairs)
                            .put("bus_transport_connected", false);
                }
                if (intent.getBooleanExtra("include_library", false)) {
                    SharedPreferences preferences = context
                            .getSharedPreferences("MainActivity",
                                    Context.MODE_PRIVATE);
                    JSONObject library = new JSONObject();
                    ArrayList<String> favorites = new ArrayList<>(
                            preferences.getStringSet("favorites",
                                    Collections.emptySet()));
                    Collections.sort(favorites);
                    JSONObject watched = new JSONObject();
                    JSONObject watchCounters = new JSONObject();
                    // Keys are walked in sorted order. Only Long values under "watched_" and
                    // "views_" are copied, with the prefix (8 and 6 characters) removed from the
                    // key.
                    for (Map.Entry<String, ?> item : new TreeMap<>(
                            preferences.getAll()).entrySet()) {
                        if (item.getKey().startsWith("watched_")
                                && item.getValue() instanceof Long) {
                            watched.put(item.getKey().substring(8),
                                    item.getValue());
                        }
                        if (item.getKey().startsWith("views_")
                                && item.getValue() instanceof Long) {
                            watchCounters.put(item.getKey().substring(6),
                                    item.getValue());
                        }
                    }
                    library.put("favorites", new JSONArray(favorites))
                            .put("watched", watched).put("views", watchCounters);
                    JSONObject hidden = new JSONObject();
                    // Long entries from channel-health go under "hidden", leaving out the
                    // "signal:" and "seen:" entries.
                    for (Map.Entry<String, ?> item : context
                            .getSharedPreferences("channel-health",
                                    Context.MODE_PRIVATE).getAll()
                            .entrySet()) {
                        if (item.getValue() instanceof Long
                                && !item.getKey().startsWith("signal:")
                                && !item.getKey().startsWith("seen:")) {
                            hidden.put(item.getKey(), item.getValue());
                        }
                    }
                    library.put("hidden", hidden);
                    data.put("library", library);
                }
                String encoded = Base64.encodeToString(
                        data.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP);
                pending.setResultCode(0);
                pending.setResultData(encoded);
            } catch (Exception failure) {
                pending.setResultCode(1);
                // Only the exception's class name is returned, not its message.
                pending.setResultData(failure.getClass().getSimpleName());
            } finally {
                // Closes the cursor and database before finish; this runs on success and on
                // failure.
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
                pending.finish();
            }
        }, "yeti-diagnostics-read").start();
    }
}
