/*
 * Exercises AdaptivePlaybackPolicy and AdaptiveLoadControl through their public calls: the quality
 * setting turned into a height limit, the bitrate cap stepping down on stalls and back up over
 * stable samples, and the load control's memory cap and start threshold. Each test builds its own
 * policy, so the order of calls inside a test is what the assertions depend on.
 */
package ru.zennoto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocation;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptivePlaybackPolicyTest {
    /**
     * Passed as the last argument of sample and the second of stalled; 10_000_000 is above every
     * rendition bitrate given here, so it never holds a step back.
     */
    private static final long FAST = 10_000_000;

    @Test public void qualityPreferenceMapsToHeightLimit() {
        assertEquals(720, AdaptivePlaybackPolicy.qualityHeight("720"));
        assertEquals(Integer.MAX_VALUE, AdaptivePlaybackPolicy.qualityHeight("auto"));
        assertEquals(Integer.MAX_VALUE, AdaptivePlaybackPolicy.qualityHeight(null));
    }

    @Test public void stallsStepDownAndStablePlaybackStepsBackUp() {
        AdaptivePlaybackPolicy policy = new AdaptivePlaybackPolicy();
        // The renditions are given unsorted, yet the caps asserted after each stall go 2_500_000
        // then 800_000, so the policy orders them itself.
        policy.renditions(new int[] {5_000_000, 800_000, 2_500_000});
        assertTrue(policy.stalled(0, FAST, 5_000_000));
        assertEquals(2_500_000, policy.bitrateCap());
        assertTrue(policy.stalled(0, FAST, 2_500_000));
        assertEquals(800_000, policy.bitrateCap());
        // At the lowest rendition a stall returns false and the cap stays at 800_000.
        assertFalse(policy.stalled(0, FAST, 800_000));
        assertEquals(800_000, policy.bitrateCap());

        assertFalse(policy.sample(0, true, 5_000, FAST));
        // The false sample at 25_000 breaks the stable span, so the first step up comes at 60_000,
        // 30 seconds after 30_000.
        assertFalse(policy.sample(25_000, false, 5_000, FAST));
        assertFalse(policy.sample(30_000, true, 5_000, FAST));
        assertFalse(policy.sample(55_000, true, 5_000, FAST));
        assertTrue(policy.sample(60_000, true, 5_000, FAST));
        assertEquals(2_500_000, policy.bitrateCap());
        assertFalse(policy.sample(65_000, true, 5_000, FAST));
        // With 3_000_000 passed, below the next rendition of 5_000_000, no step is taken even
        // after 25 seconds of stable samples.
        assertFalse(policy.sample(90_000, true, 5_000, 3_000_000));
        assertTrue(policy.sample(95_000, true, 5_000, FAST));
        assertEquals(5_000_000, policy.bitrateCap());
        // Stepping past the top rendition lifts the cap to Integer.MAX_VALUE.
        assertTrue(policy.sample(125_000, true, 5_000, FAST));
        assertEquals(Integer.MAX_VALUE, policy.bitrateCap());
    }

    @Test public void loadControlKeepsBufferWithinMemoryCap() {
        // Blocks of 1024 bytes against a 2048-byte cap mean two allocations reach the cap and
        // releasing one lets loading go on.
        DefaultAllocator allocator = new DefaultAllocator(true, 1024);
        AdaptivePlaybackPolicy policy = new AdaptivePlaybackPolicy();
        AdaptiveLoadControl load = new AdaptiveLoadControl(allocator, policy, 2048);
        assertTrue(load.shouldContinueLoading(parameters(1_000, false, C.TIME_UNSET)));
        Allocation first = allocator.allocate();
        allocator.allocate();
        assertFalse(load.shouldContinueLoading(parameters(1_000, false, C.TIME_UNSET)));
        allocator.release(first);
        assertTrue(load.shouldContinueLoading(parameters(1_000, false, C.TIME_UNSET)));
        // With memory free, a buffer of maxBufferMs still stops loading.
        assertFalse(load.shouldContinueLoading(parameters(policy.maxBufferMs(), false, C.TIME_UNSET)));

        // Two stalls step the policy down; after that 4_000 ms buffered while rebuffering is not
        // enough to start, but 4_500 ms with a live offset of 9_000_000 microseconds is.
        policy.stalled(0, FAST, 0);
        policy.stalled(0, FAST, 0);
        assertFalse(load.shouldStartPlayback(parameters(4_000, true, C.TIME_UNSET)));
        assertTrue(load.shouldStartPlayback(parameters(4_500, true, 9_000_000)));
    }

    private static LoadControl.Parameters parameters(long bufferedMs, boolean rebuffering, long liveOffsetUs) {
        return new LoadControl.Parameters(PlayerId.UNSET, Timeline.EMPTY,
                new MediaSource.MediaPeriodId(new Object()), 0, bufferedMs * 1000, 1f, true, rebuffering,
                liveOffsetUs, C.TIME_UNSET);
    }
}
