/*
 * Stand-in for a live HLS origin. Under the path prefix it is mounted on, any path ending .m3u8
 * gets a live media playlist of four 2 s segments whose media sequence moves on with the clock,
 * and any path ending .ts gets the bytes of stubs/media/stream.ts. Every segment is that same file,
 * so its timestamps repeat and each segment is marked as a discontinuity.
 */
package ru.zennoto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HlsStream implements HttpHandler {
    /** The duration of stubs/media/stream.ts. */
    private static final int SEGMENT_SECONDS = 2;
    /** Channel folders (such as ntv-ru) whose origin answers with this status instead. */
    public static final Map<String, Integer> OUTAGES = new ConcurrentHashMap<>();
    private final String prefix;

    public HlsStream(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Map.Entry<String, Integer> outage : OUTAGES.entrySet()) {
            if (path.contains("/" + outage.getKey() + "/")) {
                StandIns.send(exchange, outage.getValue(), "text/plain", new byte[0]);
                return;
            }
        }
        if (path.startsWith(prefix) && path.endsWith(".m3u8")) {
            long sequence = System.currentTimeMillis() / 1000L / SEGMENT_SECONDS;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                    .append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(sequence)
                    .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(sequence).append('\n');
            for (long segment = sequence; segment < sequence + 4; segment++) {
                playlist.append("#EXT-X-DISCONTINUITY\n#EXTINF:").append(SEGMENT_SECONDS)
                        .append(".000,\nseg-").append(segment).append(".ts\n");
            }
            StandIns.send(exchange, 200, "application/vnd.apple.mpegurl",
                    playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(prefix) && path.endsWith(".ts")) {
            StandIns.send(exchange, 200, "video/mp2t", Files.readAllBytes(Paths.get("stubs/media/stream.ts")));
        } else {
            StandIns.send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
