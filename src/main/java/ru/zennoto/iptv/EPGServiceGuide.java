/*
 * Downloads an XMLTV programme guide and merges it into a ProgrammeGuide, throttling how often
 * that happens through the "epg-one" preferences. due allows an update after the retry pause, and
 * then only if it is manual, six hours have passed since the last success, or the calendar day has
 * changed in UTC+3. update writes the next retry time before connecting, fetches with short
 * timeouts and no redirects, and hands the stream and the CHANNELS map to mergePublic. It records
 * success only once that merge returns, and returns -1 when not due, otherwise the count
 * mergePublic gives.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class EPGServiceGuide {
    private static final String SOURCE = "http://ru.epg.one/epg.xml";
    static final String DOCUMENT_TYPE =
            "tv SYSTEM \"http://epg.it999.ru/xmltv.dtd\"";
    /**
     * Three hours, used to compare calendar days in UTC+3 rather than UTC.
     */
    private static final long MOSCOW_OFFSET = TimeUnit.HOURS.toMillis(3);
    /**
     * Fixed map of numeric keys to dotted names, passed unchanged to mergePublic; it cannot be
     * modified.
     */
    private static final Map<String, String> CHANNELS;
    static {
        Map<String, String> channels = new HashMap<>();
        String[][] pairs = {
                {"146", "ChannelOne.ru"}, {"711", "Russia1.ru"},
                {"2051", "Match.ru"}, {"162", "NTV.ru"},
                {"427", "5Kanal.ru"}, {"187", "RussiaK.ru"},
                {"1683", "Russia24.ru"}, {"740", "Karusel.ru"},
                {"1000", "OTR.ru"}, {"649", "TVCentr.ru"},
                {"18", "RENTV.ru"}, {"2141", "TelekanalSpas.ru"},
                {"79", "STS.ru"}, {"304", "Domashniy.ru"},
                {"698", "TV3.ru"}, {"1003", "Pyatnitsa.ru"},
                {"405", "TelekanalZvezda.ru"}, {"726", "Mir.ru"},
                {"353", "TNT.ru"}, {"897", "MuzTV.ru"},
                {"1649", "TNT4.ru"},
                {"325", "DiscoveryChannel.ru"},
                {"102", "NationalGeographic.ru"}
        };
        for (String[] pair : pairs) {
            channels.put(pair[0], pair[1]);
        }
        CHANNELS = Collections.unmodifiableMap(channels);
    }

    private EPGServiceGuide() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("epg-one", Context.MODE_PRIVATE);
    }

    static boolean due(Context context, boolean manual) {
        long now = System.currentTimeMillis();
        SharedPreferences values = prefs(context);
        long success = values.getLong("success_at", 0);
        // The retry pause applies even to manual calls. With no success yet, success_at is 0 and
        // six hours have long passed. A success at 23:00 UTC+3 followed by a call at 01:00 is due
        // after only 2 hours, because the day number differs.
        return now >= values.getLong("next_attempt", 0)
                && (manual || now - success >= TimeUnit.HOURS.toMillis(6)
                || TimeUnit.MILLISECONDS.toDays(now + MOSCOW_OFFSET)
                != TimeUnit.MILLISECONDS.toDays(success + MOSCOW_OFFSET));
    }

    static int update(Context context, ProgrammeGuide target, boolean manual)
            throws Exception {
        if (!due(context, manual)) {
            return -1;
        }
        long now = System.currentTimeMillis();
        SharedPreferences values = prefs(context);
        // Written before connecting, so a failed or thrown attempt still blocks the next one for 5
        // minutes.
        values.edit().putLong("next_attempt",
                now + TimeUnit.MINUTES.toMillis(5)).apply();
        HttpURLConnection connection =
                (HttpURLConnection) new URL(SOURCE).openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(12_000);
        // Redirects are not followed, so a 3xx reply counts as a non-200 failure.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("EPG HTTP " + status);
            }
            try (InputStream stream = connection.getInputStream()) {
                int imported = target.mergePublic(stream, CHANNELS, now);
                // success_at is saved only after mergePublic returns, so a failed merge leaves the
                // six-hour and day checks unchanged.
                values.edit().putLong("success_at", now).apply();
                return imported;
            }
        } finally {
            // Runs on every path, including the non-200 throw.
            connection.disconnect();
        }
    }
}
