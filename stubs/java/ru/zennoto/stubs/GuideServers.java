/*
 * Stand-in for the two public programme guide servers. ru.epg.one answers /epg.xml over plain
 * HTTP with XMLTV under the DOCTYPE that names its DTD, the channels under the service's numeric
 * ids. iptv-epg.org answers /files/epg-ru.xml.gz with the gzipped XMLTV for the ids of the app's
 * channels.json, or, as reply says, with a small HTML page that links to the day's copy under
 * /files/<32 hex>/epg-ru.xml.gz or only tells that the archive is away. Both list hour-long
 * programmes with a category from two hours before the current hour to six hours after it, in
 * Moscow time. Every request's host and path go to REQUESTS.
 */
package ru.zennoto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public final class GuideServers {
    /** What iptv-epg.org/files/epg-ru.xml.gz answers with. */
    public enum Reply { ARCHIVE, PAGE, PAGE_WITHOUT_LINK }

    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    public static volatile String doctype = "tv SYSTEM \"http://epg.it999.ru/xmltv.dtd\"";
    public static volatile Reply reply = Reply.ARCHIVE;
    private static final ZoneOffset MOSCOW = ZoneOffset.ofHours(3);
    private static final long HOUR = 3_600_000L;
    private static final List<String> SERVICE_IDS = Arrays.asList("146", "711", "2051", "162", "427",
            "187", "1683", "740", "1000", "649", "18", "2141", "79", "304", "698", "1003", "405", "726",
            "353", "897", "1649", "325", "102");
    private static final String[][] SHOWS = { { "Новости", "Новости" }, { "Художественный фильм", "Кино" },
            { "Мультфильмы", "Детям" }, { "Вечернее шоу", "Развлечения" },
            { "Документальный фильм", "Познавательные" } };

    private GuideServers() {
    }

    static void service(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        REQUESTS.add("ru.epg.one" + path);
        if (path.equals("/epg.xml")) {
            StandIns.send(exchange, 200, "application/xml", xmltv(doctype, SERVICE_IDS));
        } else {
            StandIns.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    static void archive(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        REQUESTS.add("iptv-epg.org" + path);
        String copy = "/files/" + folder() + "/epg-ru.xml.gz";
        if (path.equals(copy) || path.equals("/files/epg-ru.xml.gz") && reply == Reply.ARCHIVE) {
            List<String> ids = new ArrayList<>();
            try {
                JSONArray channels = new JSONArray(new String(Files.readAllBytes(
                        Paths.get("src/main/assets/channels.json")), StandardCharsets.UTF_8));
                for (int index = 0; index < channels.length(); index++) {
                    ids.add(channels.getJSONObject(index).getString("id"));
                }
            } catch (JSONException unreadable) {
                throw new IOException(unreadable);
            }
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write(xmltv("tv SYSTEM \"xmltv.dtd\"", ids));
            }
            StandIns.send(exchange, 200, "application/gzip", packed.toByteArray());
        } else if (path.equals("/files/epg-ru.xml.gz")) {
            String body = reply == Reply.PAGE ? "<p>Свежая программа: <a href=\"https://iptv-epg.org" + copy
                    + "\">epg-ru.xml.gz</a></p>" : "<p>Архив программы обновляется, зайдите позже.</p>";
            StandIns.send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head>"
                    + "<meta charset=\"utf-8\"><title>EPG</title></head><body>" + body + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            StandIns.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The day's folder: a name-based UUID of the date, as 32 lowercase hex digits. */
    private static String folder() {
        return UUID.nameUUIDFromBytes(LocalDate.now(MOSCOW).toString().getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
    }

    private static byte[] xmltv(String doctype, List<String> ids) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE ")
                .append(doctype).append(">\n<tv generator-info-name=\"stand-in\">\n");
        for (String id : ids) {
            xml.append("<channel id=\"").append(id).append("\"><display-name>").append(id)
                    .append("</display-name></channel>\n");
        }
        for (int channel = 0; channel < ids.size(); channel++) {
            for (int slot = -2; slot < 6; slot++) {
                String[] show = SHOWS[Math.floorMod(channel + slot, SHOWS.length)];
                xml.append("<programme start=\"")
                        .append(OffsetDateTime.ofInstant(Instant.ofEpochMilli(hour + slot * HOUR), MOSCOW).format(format))
                        .append("\" stop=\"")
                        .append(OffsetDateTime.ofInstant(Instant.ofEpochMilli(hour + (slot + 1) * HOUR), MOSCOW)
                                .format(format))
                        .append("\" channel=\"").append(ids.get(channel)).append("\"><title lang=\"ru\">")
                        .append(show[0]).append("</title><category lang=\"ru\">").append(show[1])
                        .append("</category></programme>\n");
            }
        }
        return xml.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
