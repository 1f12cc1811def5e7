/*
 * Drives guide updates against the GuideServers stubs, whose static request list, doctype and
 * reply each test resets first. The UI tests launch MainActivity and let TvHost run it until a
 * condition holds. The other tests call EPGServiceGuide and GuideDownload directly on a
 * ProgrammeGuide and check the requests made, the counts returned and the errors thrown.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zennoto.stubs.GuideServers;
import ru.zennoto.stubs.StandIns;
import ru.zennoto.stubs.StartApp;
import ru.zennoto.stubs.TvHost;

@RunWith(RobolectricTestRunner.class)
public class GuideUpdateTest {
    private static final long HOUR = 3_600_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests write success_at and clear next_attempt in this file to decide whether a service
     * guide update is due.
     */
    private final SharedPreferences epgOne = context.getSharedPreferences("epg-one", 0);
    private View screen;

    @Before
    public void standIns() {
        StandIns.start();
        TvHost.decoders();
        GuideServers.REQUESTS.clear();
        // These stub fields are static, so each test starts from the expected doctype and the
        // archive reply whatever an earlier test left.
        GuideServers.doctype = EPGServiceGuide.DOCUMENT_TYPE;
        GuideServers.reply = GuideServers.Reply.ARCHIVE;
        context.getSharedPreferences("playback-connection", 0).edit().putString("mode", "direct").commit();
    }

    private void launch() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    /**
     * TvHost.runUntil gives up after 30 s, so a false result here fails the caller's assertTrue
     * instead of hanging.
     */
    private boolean run(BooleanSupplier done) {
        return TvHost.runUntil(screen, 30_000, done);
    }

    /**
     * The timeline's private entries array is read by reflection, and a missing field becomes an
     * AssertionError.
     */
    private JSONArray shown(ProgrammeTimeline timeline) {
        try {
            Field entries = ProgrammeTimeline.class.getDeclaredField("entries");
            entries.setAccessible(true);
            return (JSONArray) entries.get(timeline);
        } catch (ReflectiveOperationException unreadable) {
            throw new AssertionError(unreadable);
        }
    }

    @Test
    public void guideFromStartShowsOnThePlayingChannelsTimelineAndShifts() throws Exception {
        launch();
        ListView list = StartApp.find(screen, ListView.class);
        assertTrue(run(() -> list.getCount() > 0));
        // Clicking the ChannelOne.ru row plays that channel, so the timeline found next shows its
        // guide.
        for (int index = 0; index < list.getCount(); index++)
            if (((JSONObject) list.getItemAtPosition(index)).optString("id").equals("ChannelOne.ru"))
                list.performItemClick(null, index, 0);
        ProgrammeTimeline timeline = StartApp.find(screen, ProgrammeTimeline.class);
        assertTrue(run(() -> shown(timeline).length() > 0));
        // Launching alone requests only the service guide.
        assertEquals(Arrays.asList("ru.epg.one/epg.xml"), GuideServers.REQUESTS);
        long first = shown(timeline).getJSONObject(0).getLong("start");
        for (int press = 0; press < 3; press++)
            timeline.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        JSONObject shifted = shown(timeline).getJSONObject(0);
        // After three right presses the first shown programme starts later, but it still ends
        // after the hour before the new centre.
        assertTrue(shifted.getLong("start") > first);
        assertTrue(shifted.getLong("stop") > timeline.centerTime() - HOUR);
    }

    @Test
    public void refreshButtonBringsInBothGuides() {
        // A fresh success_at keeps launch from fetching, so the request list holds only the two
        // fetches made by the refresh.
        epgOne.edit().putLong("success_at", System.currentTimeMillis()).commit();
        launch();
        ArrayList<View> buttons = new ArrayList<>();
        screen.findViewsWithText(buttons, "Обновить программу", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // Both counts in "N + M" must be nonzero, and (?s) lets the match run across the lines
        // around the status.
        assertTrue(run(() -> StartApp.text(screen).matches("(?s).*Программ получено: [1-9]\\d* \\+ [1-9]\\d*\n.*")));
        assertEquals(Arrays.asList("ru.epg.one/epg.xml", "iptv-epg.org/files/epg-ru.xml.gz"), GuideServers.REQUESTS);
    }

    @Test
    public void serviceGuideIsFetchedOnlyWhenDueAndARefusedDocumentIsNoSuccess() throws Exception {
        ProgrammeGuide guide = new ProgrammeGuide(context);
        GuideServers.doctype = "tv SYSTEM \"xmltv.dtd\"";
        assertThrows(IOException.class, () -> EPGServiceGuide.update(context, guide, true));
        // The failed attempt holds off even an asked-for update for a while.
        assertEquals(-1, EPGServiceGuide.update(context, guide, true));
        epgOne.edit().remove("next_attempt").commit();
        GuideServers.doctype = EPGServiceGuide.DOCUMENT_TYPE;
        // With next_attempt cleared and the expected doctype, an update that was not asked for
        // still runs, because no success is recorded.
        assertTrue(EPGServiceGuide.update(context, guide, false) > 0);
        epgOne.edit().remove("next_attempt").commit();
        // Right after that success the update is not due, so it returns -1 without a request,
        // leaving two requests in all.
        assertEquals(-1, EPGServiceGuide.update(context, guide, false));
        assertEquals(2, GuideServers.REQUESTS.size());
        guide.close();
    }

    @Test
    public void archiveLinkOnAPageIsFollowedAndAPageWithoutItFails() throws Exception {
        ProgrammeGuide guide = new ProgrammeGuide(context);
        GuideServers.reply = GuideServers.Reply.PAGE;
        assertTrue(GuideDownload.update(guide) > 0);
        // The second request follows the page's archive link, whose path carries 32 hex digits.
        assertTrue(GuideServers.REQUESTS.get(1).matches("iptv-epg\\.org/files/[0-9a-f]{32}/epg-ru\\.xml\\.gz"));
        assertTrue(guide.programmes("Almaty.kz", 0, Long.MAX_VALUE).length() > 0);
        GuideServers.reply = GuideServers.Reply.PAGE_WITHOUT_LINK;
        assertEquals("Invalid EPG response", assertThrows(IOException.class, () -> GuideDownload.update(guide)).getMessage());
        // The page without a link adds one request and no archive fetch.
        assertEquals(3, GuideServers.REQUESTS.size());
        guide.close();
    }
}
