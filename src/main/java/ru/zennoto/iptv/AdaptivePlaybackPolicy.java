/*
 * Quality and buffer rules for ExoVideo. A stall lowers the bitrate cap to the rung of the
 * rendition ladder below the selected bitrate (or below the bandwidth estimate when no format is
 * known) and lengthens the buffers. Thirty seconds of playing with at least 3 s buffered lift the
 * cap one rung, if the bandwidth estimate covers that rung, and the stretch then starts over.
 * The main thread drives it while the playback thread reads the buffer figures, so every method
 * is synchronized.
 */
package ru.zennoto.iptv;

import java.util.Arrays;

final class AdaptivePlaybackPolicy {
    private static final long STABLE_MS = 30_000;
    private static final long HEALTHY_BUFFER_MS = 3_000;

    private int[] ladder = new int[0];
    private int cap = Integer.MAX_VALUE;
    private long stableSince = -1;
    private int minBuffer = 15_000;
    private int resumeBuffer = 5_000;

    /** "720" gives 720; "auto", null and anything else give no limit. */
    static int qualityHeight(String value) {
        try {
            int height = Integer.parseInt(value.trim());
            return height > 0 ? height : Integer.MAX_VALUE;
        } catch (RuntimeException error) {
            return Integer.MAX_VALUE;
        }
    }

    synchronized void renditions(int[] bitrates) {
        ladder = bitrates.clone();
        Arrays.sort(ladder);
    }

    synchronized int renditionCount() { return ladder.length; }

    synchronized boolean stalled(long now, long bandwidth, int selectedBitrate) {
        stableSince = -1;
        minBuffer = Math.min(minBuffer + 5_000, 30_000);
        resumeBuffer = Math.min(resumeBuffer + 2_500, 10_000);
        long rate = Math.min(cap, selectedBitrate > 0 ? selectedBitrate : bandwidth);
        int lower = -1;
        for (int rung : ladder) if (rung < rate) lower = rung;
        if (lower < 0) return false;
        cap = lower;
        return true;
    }

    synchronized boolean sample(long now, boolean playing, long bufferedMs, long bandwidth) {
        if (cap == Integer.MAX_VALUE || !playing || bufferedMs < HEALTHY_BUFFER_MS) {
            stableSince = -1;
            return false;
        }
        if (stableSince < 0) stableSince = now;
        if (now - stableSince < STABLE_MS) return false;
        int higher = Integer.MAX_VALUE;
        for (int rung : ladder) if (rung > cap && rung < higher) higher = rung;
        if (higher != Integer.MAX_VALUE && bandwidth < higher) return false;
        cap = higher;
        stableSince = now;
        return true;
    }

    synchronized int bitrateCap() { return cap; }
    synchronized int minBufferMs() { return minBuffer; }
    int maxBufferMs() { return 50_000; }
    synchronized int resumeBufferMs() { return resumeBuffer; }
}
