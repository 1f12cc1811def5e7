/*
 * Tracks one playback generation as a small state machine: time spent waiting since the last
 * frame, stable time since rendering resumed, whether a reserve is held, and whether a request
 * awaits acknowledgement. waiting() escalates from NONE to REQUEST_RESERVE to SHOW_ERROR.
 * directSample() counts healthy direct probes toward REQUEST_DIRECT_HANDOFF, and the
 * acknowledgement methods settle the outstanding request. Every entry point first checks the token
 * and the watching flag, and all times are elapsed values supplied by the caller.
 */
package ru.zennoto.tvbalancer;

/** Deterministic playback policy; emits actions instead of binding networks.
 *  The controller forwards actions to the Connector service.
 *  A monotonically increasing generation lets a late Connector ACK or direct sample reject
 *  itself if the user has already changed/stopped playback.
 */
public final class PlaybackPolicy {
    public enum Action { NONE, REQUEST_RESERVE, REQUEST_DIRECT_HANDOFF, SHOW_ERROR,
        STOP_OWNED_RESERVE }

    private long generation;
    private boolean watching;
    private boolean requestPending;
    private boolean reserve;
    private boolean terminal;
    private long waitingSince, stableSince = -1, reserveSince = -1,
            lastAttempt = -60_000;
    private int attempts, directSuccesses;

    public long begin(long elapsed) {
        // lastAttempt is not reset here, so the 60 s spacing between reserve requests carries
        // across generations.
        generation++; watching = true; waitingSince = elapsed; stableSince = reserveSince = -1;
        reserve = requestPending = terminal = false; attempts = directSuccesses = 0;
        return generation;
    }

    public Action waiting(long token, long now, boolean firstFrameNotReached) {
        if (token != generation || !watching || terminal) return Action.NONE;
        // Grace period before acting: 8 s before the first frame, 4 s for a later stall.
        long allowance = firstFrameNotReached ? 8_000 : 4_000;
        if (waitingSince < 0) waitingSince = now; if (now - waitingSince < allowance) return Action.NONE;
        // With a reserve held or a request outstanding, waiting lasts up to 20 s in total; a stall
        // from 10000 yields SHOW_ERROR at 30000 or later.
        if (reserve || requestPending) {
            if (now - waitingSince < 20_000) return Action.NONE;
            terminal = true; return Action.SHOW_ERROR;
        }
        // At most two reserve requests per generation, at least 60 s apart; after a request at
        // 8000 fails, a stall reaching its allowance at 50000 ends in SHOW_ERROR.
        if (attempts >= 2 || now - lastAttempt < 60_000) {
            terminal = true; return Action.SHOW_ERROR;
        }
        attempts++; lastAttempt = now; requestPending = true; return Action.REQUEST_RESERVE;
    }

    public void rendered(long token, long now) {
        // Clearing waitingSince stops the waiting clock, while stableSince keeps the first frame
        // time until buffering() resets it.
        if (token != generation || !watching) return; waitingSince = -1;
        if (stableSince < 0) stableSince = now;
    }

    public void buffering(long token, long now) {
        if (token != generation || !watching) return;
        // A stall also restarts the count of consecutive healthy direct samples.
        if (waitingSince < 0) waitingSince = now; stableSince = -1; directSuccesses = 0;
    }

    public void reserveAcknowledged(long token, long now, boolean connected) {
        if (token != generation || !watching || !requestPending) return;
        requestPending = false; reserve = connected; reserveSince = connected ? now : -1;
    }

    public Action directSample(long token, long now, boolean manifestHealthy) {
        if (token != generation || !watching || !reserve || terminal || requestPending)
            return Action.NONE;
        if (!manifestHealthy) { directSuccesses = 0; return Action.NONE; }
        directSuccesses++;
        // A handoff needs three consecutive healthy samples, 30 s of rendering and 30 s on the
        // reserve. With the reserve acknowledged at 10000, frames from 12000 and samples at 15000,
        // 30000 and 45000, the third sample qualifies.
        if (directSuccesses < 3 || stableSince < 0
                || now - stableSince < 30_000 || now - reserveSince < 30_000)
            return Action.NONE;
        // requestPending makes later samples return NONE until directHandoffAcknowledged settles
        // it.
        requestPending = true; return Action.REQUEST_DIRECT_HANDOFF;
    }

    public void directHandoffAcknowledged(long token, boolean success) {
        if (token != generation || !watching || !requestPending) return;
        requestPending = false;
        // On failure the reserve stays held, so probing and sampling resume.
        if (success) { reserve = false; reserveSince = -1; directSuccesses = 0; }
    }

    /**
     * Ends the generation and reports STOP_OWNED_RESERVE while a reserve is still held.
     */
    public Action stop(long token) {
        if (token != generation || !watching) return Action.NONE;
        watching = false; requestPending = false;
        return reserve ? Action.STOP_OWNED_RESERVE : Action.NONE;
    }

    public long generation() { return generation; }
}
