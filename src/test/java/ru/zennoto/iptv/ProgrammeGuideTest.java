/*
 * Tests ProgrammeGuide's XMLTV import and its queries against a Robolectric application context.
 * The helpers build a UTF-8 guide document that declares one channel and holds any number of
 * programme elements, each timed at a fixed +03:00 offset. The tests feed it to merge or
 * mergePublic, then read a channel's entries that overlap a millisecond window back as JSON
 * through programmes. Each test gets a fresh guide from the field initializer, and close runs
 * after it, so a test that reopens the guide must reassign the field for that close to reach the
 * live instance.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeGuideTest {
    private static final long HOUR = 3_600_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Integer division drops the partial hour, so 10:37:12 becomes 10:00:00. Start and stop values
     * then survive the seconds-only XMLTV timestamps and compare exactly with what programmes
     * returns.
     */
    private final long now = System.currentTimeMillis() / HOUR * HOUR;
    private ProgrammeGuide guide = new ProgrammeGuide(context);

    @After
    public void close() {
        guide.close();
    }

    /**
     * Writes the instant at UTC+3 in the pattern yyyyMMddHHmmss Z. For example, 12:00:00 UTC is
     * written as 150000 followed by +0300, and the offset lets the parser recover the same epoch
     * milliseconds.
     */
    private static String at(long millis) {
        return OffsetDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneOffset.ofHours(3))
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z"));
    }

    /**
     * Each programme carries two category elements in a fixed order, which the restart test reads
     * back as the genres array.
     */
    private static String programme(String channel, long start, long stop, String title) {
        return "<programme start=\"" + at(start) + "\" stop=\"" + at(stop) + "\" channel=\""
                + channel + "\"><title lang=\"ru\">" + title + "</title><desc>x</desc>"
                + "<category>Новости</category><category>Политика</category></programme>";
    }

    /**
     * Every document declares channel 146 and optionally starts with a DOCTYPE, so a test chooses
     * which document type the guide is given.
     */
    private static InputStream xml(String doctype, String body) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + (doctype == null ? "" : "<!DOCTYPE " + doctype + ">")
                + "<tv><channel id=\"146\"><display-name>1</display-name></channel>" + body
                + "</tv>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void publicGuideMapsChannelIds() throws Exception {
        // Only source id 146 has a mapping, so the programme on 999 is dropped and mergePublic
        // counts 1 rather than 2.
        Map<String, String> ids = Collections.singletonMap("146", "ChannelOne.ru");
        String body = programme("146", now, now + HOUR, "Время")
                + programme("999", now, now + HOUR, "Чужой");
        assertEquals(1, guide.mergePublic(xml(EPGServiceGuide.DOCUMENT_TYPE, body), ids, now));
        JSONArray items = guide.programmes("ChannelOne.ru", now - HOUR, now + 2 * HOUR);
        assertEquals(1, items.length());
        assertEquals("Время", items.getJSONObject(0).getString("title"));
        // The unmapped programme is not stored under its raw id either.
        assertEquals(0, guide.programmes("999", 0, Long.MAX_VALUE).length());
    }

    @Test
    public void mergedProgrammesSurviveRestartWithoutDuplicates() throws Exception {
        String body = programme("NTV.ru", now - 3 * 24 * HOUR, now - 2 * 24 * HOUR, "Давно")
                + programme("NTV.ru", now, now + HOUR, "Утро")
                + programme("NTV.ru", now + HOUR, now + 2 * HOUR, "Кино");
        // merge counts two of the three programmes, and the query starting four days back later
        // finds only two. So the programme that ended two days ago is not kept.
        assertEquals(2, guide.merge(xml("tv SYSTEM \"xmltv.dtd\"", body)));
        // A later guide retitles the second slot; the range is replaced, not appended to.
        assertEquals(2, guide.merge(xml(null, programme("NTV.ru", now, now + HOUR, "Новости")
                + programme("NTV.ru", now + HOUR, now + 2 * HOUR, "Сериал"))));
        // Closing the guide and building a new one checks that the data persists beyond the
        // in-memory instance. The field is reassigned so that the @After close acts on the
        // reopened guide.
        guide.close();

        guide = new ProgrammeGuide(context);
        JSONArray items = guide.programmes("NTV.ru", now - 4 * 24 * HOUR, now + 3 * HOUR);
        assertEquals(2, items.length());
        JSONObject first = items.getJSONObject(0);
        // The start and stop values come back as the same whole-hour milliseconds that were
        // written, because now was truncated.
        assertEquals(now, first.getLong("start"));
        assertEquals(now + HOUR, first.getLong("stop"));
        assertEquals("Новости", first.getString("title"));
        JSONArray genres = first.getJSONObject("details").getJSONArray("genres");
        assertEquals("Новости", genres.getString(0));
        assertEquals("Политика", genres.getString(1));
        assertEquals("Сериал", items.getJSONObject(1).getString("title"));
        // Only the window's overlap is returned.
        assertEquals(1, guide.programmes("NTV.ru", now + HOUR, now + 3 * HOUR).length());
    }
}
