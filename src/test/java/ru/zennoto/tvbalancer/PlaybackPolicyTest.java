/*
 * Checks PlaybackPolicy's decisions against times in milliseconds. begin starts a generation and
 * returns its token, and every later call carries that token. The cases cover the first-frame and
 * stall deadlines, the limits on reserve requests, the handoff back to the direct route, and the
 * rejection of tokens from an older generation.
 */
package ru.zennoto.tvbalancer;

import static org.junit.Assert.assertEquals;
import static ru.zennoto.tvbalancer.PlaybackPolicy.Action.NONE;
import static ru.zennoto.tvbalancer.PlaybackPolicy.Action.REQUEST_DIRECT_HANDOFF;
import static ru.zennoto.tvbalancer.PlaybackPolicy.Action.REQUEST_RESERVE;
import static ru.zennoto.tvbalancer.PlaybackPolicy.Action.SHOW_ERROR;

import org.junit.Test;

public class PlaybackPolicyTest {
    private final PlaybackPolicy policy = new PlaybackPolicy();

    @Test
    public void waitsEightSecondsForTheFirstFrameAndFourForALaterStall() {
        long first = policy.begin(0);
        assertEquals(NONE, policy.waiting(first, 7_999, true));
        // With no frame, 8000 ms after begin is the first instant that asks for the reserve; 7999
        // ms is still NONE.
        assertEquals(REQUEST_RESERVE, policy.waiting(first, 8_000, true));
        PlaybackPolicy stalled = new PlaybackPolicy();
        long later = stalled.begin(0);
        stalled.rendered(later, 1_000);
        // The stall deadline runs 4000 ms from the buffering report: 10000 + 4000 = 14000 asks,
        // and 13999 does not.
        stalled.buffering(later, 10_000);
        assertEquals(NONE, stalled.waiting(later, 13_999, false));
        assertEquals(REQUEST_RESERVE, stalled.waiting(later, 14_000, false));
    }

    @Test
    public void asksForTheReserveTwiceAtMostAndSixtySecondsApart() {
        long token = policy.begin(0);
        assertEquals(REQUEST_RESERVE, policy.waiting(token, 8_000, true));
        policy.reserveAcknowledged(token, 9_000, false);
        // 68000 is exactly 60000 ms after the first request at 8000, so a second request is
        // allowed.
        assertEquals(REQUEST_RESERVE, policy.waiting(token, 68_000, true));
        policy.reserveAcknowledged(token, 69_000, false);
        // After two unsuccessful acknowledgements, the next wait gives the error rather than a
        // third request.
        assertEquals(SHOW_ERROR, policy.waiting(token, 200_000, true));
        PlaybackPolicy early = new PlaybackPolicy();
        token = early.begin(0);
        assertEquals(REQUEST_RESERVE, early.waiting(token, 8_000, true));
        early.reserveAcknowledged(token, 9_000, false);
        // At 67999, 1 ms short of the 60 s gap, the policy gives the error instead of an early
        // second request.
        assertEquals(SHOW_ERROR, early.waiting(token, 67_999, true));
    }

    @Test
    public void handsOffAfterThreeHealthySamplesAndThirtySecondsOfFrames() {
        long token = policy.begin(0);
        policy.waiting(token, 8_000, true);
        policy.reserveAcknowledged(token, 10_000, true);
        policy.rendered(token, 12_000);
        assertEquals(NONE, policy.directSample(token, 15_000, true));
        assertEquals(NONE, policy.directSample(token, 30_000, true));
        // Three healthy samples have been seen by 41999, but frames began at 12000, so only 29999
        // ms have passed.
        assertEquals(NONE, policy.directSample(token, 41_999, true));
        // At 42000 the 30 s has elapsed, but an unhealthy sample resets the count.
        assertEquals(NONE, policy.directSample(token, 42_000, false));
        assertEquals(NONE, policy.directSample(token, 43_000, true));
        assertEquals(NONE, policy.directSample(token, 44_000, true));
        // 45000 is the third healthy sample after the reset, with well over 30 s of frames, so
        // handoff is requested.
        assertEquals(REQUEST_DIRECT_HANDOFF, policy.directSample(token, 45_000, true));
    }

    @Test
    public void ignoresAStaleGeneration() {
        long stale = policy.begin(0);
        // The second begin makes the first token stale; both started at time 0.
        long current = policy.begin(0);
        assertEquals(NONE, policy.waiting(stale, 8_000, true));
        assertEquals(REQUEST_RESERVE, policy.waiting(current, 8_000, true));
        // An acknowledgement under the stale token is ignored, so stopping the current generation
        // yields NONE.
        policy.reserveAcknowledged(stale, 9_000, true);
        assertEquals(NONE, policy.stop(current));
    }
}
