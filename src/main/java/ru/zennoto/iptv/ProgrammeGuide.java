/*
 * Keeps the programme guide in a small SQLite table so it survives a restart: channel, start and
 * stop in epoch milliseconds, title and the XMLTV categories as a JSON array of genres. merge reads
 * XMLTV whose channel ids are already the catalogue's; mergePublic maps the public guide's ids
 * through a table, skips unmapped channels and refuses any DOCTYPE but the expected one, without
 * fetching a DTD. Each contiguous run of one channel's programmes replaces what was stored for that
 * channel in the run's time range, programmes that ended over a day ago are dropped, and both
 * return how many programmes were taken. programmes gives the array ProgrammeTimeline draws.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class ProgrammeGuide extends SQLiteOpenHelper {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
    private static final long KEEP = TimeUnit.DAYS.toMillis(1);

    ProgrammeGuide(Context context) {
        super(context, "programme-guide.db", null, 1);
        // Lookups from the UI read a snapshot instead of waiting for a long merge to commit.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE programme(channel TEXT NOT NULL, start INTEGER NOT NULL,"
                + " stop INTEGER NOT NULL, title TEXT NOT NULL, genres TEXT NOT NULL)");
        database.execSQL("CREATE INDEX programme_channel ON programme(channel, start)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    int merge(InputStream stream) throws Exception {
        return merge(stream, null, System.currentTimeMillis());
    }

    int mergePublic(InputStream stream, Map<String, String> channels, long now) throws Exception {
        return merge(stream, channels, now);
    }

    /** Programmes of one channel overlapping [from, to), by start time. */
    JSONArray programmes(String channelId, long from, long to) throws JSONException {
        JSONArray result = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT start, stop, title, genres"
                        + " FROM programme WHERE channel=? AND stop>? AND start<? ORDER BY start",
                new String[]{channelId, Long.toString(from), Long.toString(to)})) {
            while (cursor.moveToNext()) {
                result.put(new JSONObject().put("start", cursor.getLong(0))
                        .put("stop", cursor.getLong(1)).put("title", cursor.getString(2))
                        .put("details", new JSONObject()
                                .put("genres", new JSONArray(cursor.getString(3)))));
            }
        }
        return result;
    }

    /** A null channel table means the ids are the catalogue's and any DOCTYPE is accepted. */
    private int merge(InputStream stream, Map<String, String> channels, long now)
            throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        SQLiteDatabase database = getWritableDatabase();
        List<Object[]> run = new ArrayList<>();
        String doctype = null;
        boolean root = true;
        Object[] current = null;
        int taken = 0;
        database.beginTransaction();
        try {
            for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.nextToken()) {
                if (event == XmlPullParser.DOCDECL) {
                    doctype = parser.getText().trim();
                } else if (event == XmlPullParser.START_TAG) {
                    if (root && channels != null
                            && !EPGServiceGuide.DOCUMENT_TYPE.equals(doctype)) {
                        throw new IOException("Unexpected EPG document type: " + doctype);
                    }
                    root = false;
                    String name = parser.getName();
                    if (name.equals("programme")) {
                        String id = parser.getAttributeValue(null, "channel");
                        String channel = channels == null ? id : channels.get(id);
                        long start = time(parser.getAttributeValue(null, "start"));
                        long stop = time(parser.getAttributeValue(null, "stop"));
                        current = channel == null || start == 0 || stop <= start
                                || stop < now - KEEP ? null
                                : new Object[]{channel, start, stop, "", new JSONArray()};
                    } else if (current != null && name.equals("title") && "".equals(current[3])) {
                        current[3] = parser.nextText().trim();
                    } else if (current != null && name.equals("category")) {
                        ((JSONArray) current[4]).put(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && current != null
                        && parser.getName().equals("programme")) {
                    if (!run.isEmpty() && !run.get(0)[0].equals(current[0])) {
                        store(database, run);
                    }
                    run.add(current);
                    current = null;
                    taken++;
                }
            }
            store(database, run);
            database.execSQL("DELETE FROM programme WHERE stop<?", new Object[]{now - KEEP});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return taken;
    }

    private static long time(String value) {
        try {
            return OffsetDateTime.parse(value.trim(), TIME).toInstant().toEpochMilli();
        } catch (RuntimeException unreadable) {
            return 0;
        }
    }

    /** Replaces the channel's stored programmes in the run's time range with the run. */
    private static void store(SQLiteDatabase database, List<Object[]> run) {
        if (run.isEmpty()) {
            return;
        }
        long from = Long.MAX_VALUE, to = Long.MIN_VALUE;
        for (Object[] row : run) {
            from = Math.min(from, (Long) row[1]);
            to = Math.max(to, (Long) row[2]);
        }
        database.execSQL("DELETE FROM programme WHERE channel=? AND start<? AND stop>?",
                new Object[]{run.get(0)[0], to, from});
        for (Object[] row : run) {
            database.execSQL("INSERT INTO programme VALUES(?,?,?,?,?)",
                    new Object[]{row[0], row[1], row[2], row[3], row[4].toString()});
        }
        run.clear();
    }
}
