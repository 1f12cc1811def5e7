/*
 * Downloads the gzipped Russian programme guide and streams the unpacked data into the guide's
 * merge, returning its result. The first reply is either the archive itself, recognised by its
 * gzip signature, or a small HTML page whose link to the archive is fetched next. Any status other
 * than 200, an oversized or unmatched page, or a stream error ends in an exception, and every
 * connection is disconnected on the way out.
 */
package ru.zennoto.iptv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class GuideDownload {
    static int update(ProgrammeGuide guide) throws Exception {
        HttpURLConnection primary = (HttpURLConnection) new URL(
                "https://iptv-epg.org/files/epg-ru.xml.gz").openConnection();
        primary.setConnectTimeout(4_000);
        primary.setReadTimeout(8_000);
        // Redirects are not followed, so a 3xx reply fails the 200 check; the HTML link is the
        // only indirection accepted.
        primary.setInstanceFollowRedirects(false);
        primary.setUseCaches(false);
        try {
            if (primary.getResponseCode() != 200) {
                throw new IOException("EPG HTTP " + primary.getResponseCode());
            }
            try (BufferedInputStream input = new BufferedInputStream(primary.getInputStream())) {
                // Marking before peeking two bytes and resetting lets the gzip or HTML reader see
                // the stream from its start.
                input.mark(2);
                int first = input.read();
                int second = input.read();
                input.reset();
                // Gzip magic bytes: the guide itself was served directly.
                if (first == 0x1f && second == 0x8b) {
                    try (InputStream archive = new GZIPInputStream(input)) {
                        return guide.merge(archive);
                    }
                }
                // Otherwise a small HTML page links to the actual archive.
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the page buffer never holds more than 8 KiB.
                    if (html.size() + read > 8 * 1024) {
                        throw new IOException("Invalid EPG redirect");
                    }
                    html.write(buffer, 0, read);
                }
                // Only an https link on the same host, with a 32-character lowercase hex folder,
                // is accepted; the first match is used.
                Matcher matcher = Pattern.compile(
                        "href=\"(https://iptv-epg\\.org/files/[a-f0-9]{32}/epg-ru\\.xml\\.gz)\"")
                        .matcher(html.toString("UTF-8"));
                if (!matcher.find()) {
                    throw new IOException("Invalid EPG response");
                }
                HttpURLConnection secondary = (HttpURLConnection) new URL(matcher.group(1))
                        .openConnection();
                secondary.setConnectTimeout(4_000);
                secondary.setReadTimeout(8_000);
                secondary.setInstanceFollowRedirects(false);
                try {
                    if (secondary.getResponseCode() != 200) {
                        throw new IOException("EPG redirect unavailable");
                    }
                    try (InputStream archive = new GZIPInputStream(secondary.getInputStream())) {
                        return guide.merge(archive);
                    }
                } finally {
                    secondary.disconnect();
                }
            }
        } finally {
            // Runs even when merge returns from inside the try.
            primary.disconnect();
        }
    }
}
