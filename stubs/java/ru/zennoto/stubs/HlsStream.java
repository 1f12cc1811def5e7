/*
 * Stand-in for a live HLS origin. Under the path prefix it is mounted on, any path ending .m3u8
 * gets a live media playlist of four 2 s segments whose media sequence moves on with the clock,
 * and any path ending .ts gets the bytes of stubs/media/stream.ts with its timestamps and packet
 * counters moved on by the segment's number of copies of it, so the segments follow on from one
 * another as one stream. Three channel folders
 * break rules a recorder checks: master/index.m3u8 is a master playlist naming variant/index.m3u8,
 * encrypted/ segments are AES-128 encrypted with the key at encrypted/key, and gap/ loses segments
 * (its media sequence moves on five for every segment's duration).
 */
package ru.zennoto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HlsStream implements HttpHandler {
    /** The duration of stubs/media/stream.ts. */
    private static final int SEGMENT_SECONDS = 2;
    /** Channel folders (such as ntv-ru) whose origin answers with this status instead. */
    public static final Map<String, Integer> OUTAGES = new ConcurrentHashMap<>();
    private static final byte[] KEY = "stand-in aes key".getBytes(StandardCharsets.US_ASCII);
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
        if (path.startsWith(prefix) && path.endsWith("/master/index.m3u8")) {
            StandIns.send(exchange, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-STREAM-INF:"
                    + "BANDWIDTH=214000,RESOLUTION=320x180\nvariant/index.m3u8\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(prefix) && path.endsWith(".m3u8")) {
            long sequence = System.currentTimeMillis() / 1000L / SEGMENT_SECONDS * (path.contains("/gap/") ? 5 : 1);
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                    .append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n')
                    .append(path.contains("/encrypted/") ? "#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n" : "");
            for (long segment = sequence; segment < sequence + 4; segment++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\nseg-").append(segment).append(".ts\n");
            }
            StandIns.send(exchange, 200, "application/vnd.apple.mpegurl",
                    playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(prefix) && path.endsWith("/encrypted/key")) {
            StandIns.send(exchange, 200, "application/octet-stream", KEY);
        } else if (path.startsWith(prefix) && path.endsWith(".ts")) {
            long segment = path.matches(".*/seg-\\d+\\.ts") ? Long.parseLong(path.replaceAll(".*/seg-|\\.ts$", "")) : 0;
            byte[] body = shift(Files.readAllBytes(Paths.get("stubs/media/stream.ts")), segment);
            if (path.contains("/encrypted/")) {
                try {
                    // Without an IV attribute the IV is the segment's media sequence number.
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                            new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, segment).array()));
                    body = cipher.doFinal(body);
                } catch (GeneralSecurityException failure) {
                    throw new IOException(failure);
                }
            }
            StandIns.send(exchange, 200, "video/mp2t", body);
        } else {
            StandIns.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * Makes the 188-byte MPEG-TS packets of one segment the given segment of a stream of copies:
     * every PCR, PTS and DTS moves on by that many segment durations and each continuity counter
     * by that many copies' packets, so segments one after another follow on.
     */
    private static byte[] shift(byte[] packets, long segment) {
        long ticks = segment * SEGMENT_SECONDS * 90_000L;
        int[] carried = new int[8192];
        for (int at = 0; at + 188 <= packets.length; at += 188) {
            if ((packets[at + 3] & 0x10) != 0) carried[(packets[at + 1] & 0x1F) << 8 | packets[at + 2] & 255]++;
        }
        for (int at = 0; at + 188 <= packets.length; at += 188) {
            int control = packets[at + 3] >> 4 & 3, payload = at + 4;
            long counter = (packets[at + 3] & 15) + segment * carried[(packets[at + 1] & 0x1F) << 8 | packets[at + 2] & 255];
            packets[at + 3] = (byte) (packets[at + 3] & 0xF0 | counter & 15);
            if ((control & 2) != 0) {
                payload += 1 + (packets[at + 4] & 255);
                if ((packets[at + 4] & 255) > 0 && (packets[at + 5] & 0x10) != 0) {
                    long base = 0;
                    for (int index = 0; index < 4; index++) base = base << 8 | packets[at + 6 + index] & 255;
                    base = ((base << 1 | (packets[at + 10] & 255) >> 7) + ticks) & 0x1FFFFFFFFL;
                    for (int index = 0; index < 4; index++) packets[at + 6 + index] = (byte) (base >> 25 - 8 * index);
                    packets[at + 10] = (byte) (packets[at + 10] & 0x7F | (base & 1) << 7);
                }
            }
            if ((packets[at + 1] & 0x40) != 0 && (control & 1) != 0 && payload + 19 <= at + 188
                    && packets[payload] == 0 && packets[payload + 1] == 0 && packets[payload + 2] == 1
                    && (packets[payload + 3] & 0xF0) >= 0xC0 && (packets[payload + 3] & 0xF0) <= 0xE0) {
                int flags = (packets[payload + 7] & 255) >> 6;
                if (flags >= 2) stamp(packets, payload + 9, ticks);
                if (flags == 3) stamp(packets, payload + 14, ticks);
            }
        }
        return packets;
    }

    /** A PES timestamp: 33 bits in five bytes with marker bits, the first byte's top nibble kept. */
    private static void stamp(byte[] bytes, int at, long ticks) {
        long time = ((bytes[at] >> 1 & 7L) << 30 | (bytes[at + 1] & 255L) << 22 | (bytes[at + 2] >> 1 & 127L) << 15
                | (bytes[at + 3] & 255L) << 7 | (bytes[at + 4] >> 1 & 127L)) + ticks & 0x1FFFFFFFFL;
        bytes[at] = (byte) (bytes[at] & 0xF1 | (time >> 30 & 7) << 1);
        bytes[at + 1] = (byte) (time >> 22);
        bytes[at + 2] = (byte) ((time >> 15 & 127) << 1 | 1);
        bytes[at + 3] = (byte) (time >> 7);
        bytes[at + 4] = (byte) ((time & 127) << 1 | 1);
    }
}
