/*
 * Drives the diagnostics export broadcast the way another app would and checks the Base64-encoded
 * JSON it answers with: repairs, library state, paging of events by sequence number and the limits
 * on page size and detail length. Before each test StandIns is started, TvHost.decoders is called,
 * HlsStream.OUTAGES is emptied and the playback-connection mode is set to direct, so routes in the
 * results read direct. The first test plays two channels in the activity, one of them failing, and
 * then reads what that run recorded.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zennoto.stubs.HlsStream;
import ru.zennoto.stubs.StandIns;
import ru.zennoto.stubs.StartApp;
import ru.zennoto.stubs.TvHost;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsExportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void directMode() {
        StandIns.start();
        TvHost.decoders();
        HlsStream.OUTAGES.clear();
        // commit writes synchronously, so the mode is stored before the activity or the broadcast
        // reads it.
        context.getSharedPreferences("playback-connection", 0).edit().putString("mode", "direct").commit();
    }

    /** Sends the ordered broadcast as another app would and decodes the data it returns. */
    private JSONObject export(long after, int limit) {
        // result[0] takes the result code and result[1] the result data; a null code means no
        // answer yet, which runUntil waits on.
        Object[] result = new Object[2];
        Intent intent = new Intent("ru.zennoto.iptv.EXPORT_DIAGNOSTICS").putExtra("after_seq", after)
                .putExtra("limit", limit).putExtra("include_repairs", true).putExtra("include_library", true);
        // The final receiver of an ordered broadcast runs after the others, so getResultCode and
        // getResultData give what the export receiver set.
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override public void onReceive(Context receiver, Intent answer) {
                result[0] = getResultCode();
                result[1] = getResultData();
            }
        }, null, -1, null, null);
        assertTrue(TvHost.runUntil(null, 10_000, () -> result[0] != null));
        // A non-zero result code fails with the returned data as the message.
        assertEquals(String.valueOf(result[1]), 0, result[0]);
        try {
            // Flags 0 is Base64.DEFAULT.
            return new JSONObject(new String(Base64.decode((String) result[1], 0), StandardCharsets.UTF_8));
        } catch (JSONException failure) {
            throw new AssertionError(failure);
        }
    }

    /**
     * Flattens each event to a line of kind, channel and detail, so a test can search a run's
     * events with contains.
     */
    private static String events(JSONObject data) {
        StringBuilder text = new StringBuilder();
        JSONArray events = data.optJSONArray("events");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            text.append(event.optString("kind")).append(' ').append(event.optString("channel")).append(' ')
                    .append(event.optString("detail")).append('\n');
        }
        return text.toString();
    }

    @Test
    public void exportReturnsWhatARunWrote() throws Exception {
        // A 503 outage on russia1-ru makes the second channel fail, which the repair and the
        // playback_failed event assert below.
        HlsStream.OUTAGES.put("russia1-ru", 503);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = StartApp.find(activity.getWindow().getDecorView(), ListView.class);
        assertTrue(TvHost.runUntil(activity.getWindow().getDecorView(), 30_000, () -> list.getCount() > 2));
        // Playing item 0 gives ChannelOne.ru its single view and the first_frame event.
        list.performItemClick(null, 0, 0);
        assertTrue(TvHost.runUntil(activity.getWindow().getDecorView(), 30_000,
                () -> StartApp.text(activity.getWindow().getDecorView()).contains("Смотрим: Первый канал")));
        // The long click on item 0 makes ChannelOne.ru the only favorite.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 1 is Russia1.ru, later asserted as watched and hidden.
        list.performItemClick(null, 1, 0);
        JSONObject[] first = new JSONObject[1];
        // Polls with limit 1 until a repair appears, so first holds exactly one event.
        assertTrue(TvHost.runUntil(activity.getWindow().getDecorView(), 30_000,
                () -> (first[0] = export(0, 1)).optJSONArray("repairs").length() > 0));

        JSONObject repair = first[0].getJSONArray("repairs").getJSONObject(0);
        assertEquals("Russia1.ru direct player_error_-503_2004 pending_transport", repair.getString("channel") + " "
                + repair.getString("route") + " " + repair.getString("reason") + " " + repair.getString("state"));
        JSONObject library = first[0].getJSONObject("library");
        assertEquals("[\"ChannelOne.ru\"]", library.getJSONArray("favorites").toString());
        assertEquals(1, library.getJSONObject("views").getLong("ChannelOne.ru"));
        assertTrue(library.getJSONObject("watched").getLong("Russia1.ru") > 0);
        assertTrue(library.getJSONObject("hidden").has("Russia1.ru"));
        assertEquals(1, first[0].getJSONArray("events").length());
        long next = first[0].getLong("next_seq");
        // With a single event on the page, next_seq equals that event's seq, and passing it as
        // after_seq returns only later events.
        assertEquals(first[0].getJSONArray("events").getJSONObject(0).getLong("seq"), next);

        JSONObject rest = export(next, 100);
        assertTrue(rest.getJSONArray("events").getJSONObject(0).getLong("seq") > next);
        // Both pages together must hold the first frame and the failure, wherever the split
        // between them falls.
        String all = events(first[0]) + events(rest);
        assertTrue(all, all.contains("first_frame ChannelOne.ru route=direct"));
        assertTrue(all, all.contains("playback_failed Russia1.ru reason=player_error_-503_2004 route=direct"));
    }

    @Test
    public void limitIsKeptWithinOneToHundredAndDetailsAreCut() throws Exception {
        // Before any event is written, the export returns an empty array and next_seq 0.
        JSONObject none = export(0, 100);
        assertEquals(0, none.getJSONArray("events").length());
        assertEquals(0, none.getLong("next_seq"));
        PlaybackDiagnostics diagnostics = new PlaybackDiagnostics(context);
        diagnostics.getWritableDatabase(); // an export while the writer creates the tables fails
        // One 2000-character detail and then 100 short events make 101 events in all.
        diagnostics.event("long", "ChannelOne.ru", "x".repeat(2000));
        for (int index = 0; index < 100; index++) diagnostics.event("short", "ChannelOne.ru", "n=" + index);
        // Polls until an export after seq 100 with limit 1 returns one event.
        assertTrue(TvHost.runUntil(null, 10_000, () -> export(100, 1).optJSONArray("events").length() == 1));
        // A limit of 500 is cut to 100, so only 100 of the 101 events come back.
        assertEquals(100, export(0, 500).getJSONArray("events").length());
        // A limit of 0 is raised to 1, returning the earliest event, the long one, with its detail
        // cut to 1024 characters.
        JSONArray one = export(0, 0).getJSONArray("events");
        assertEquals(1, one.length());
        assertEquals(1024, one.getJSONObject(0).getString("detail").length());
        diagnostics.close();
    }
}
