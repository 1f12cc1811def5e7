/*
 * Load control that follows the adaptive policy's buffer figures, read on every call so that
 * buffers lengthened after a stall apply at once. Loading always runs below the minimum buffer,
 * stops at the maximum and holds its last state in between, and the memory cap stops it in every
 * case. Playback starts at 2.5 s buffered, or the policy's resume buffer after a rebuffer, both
 * limited to half the live target offset; a full memory cap also starts it.
 */
package ru.zennoto.iptv;

import androidx.media3.common.C;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

final class AdaptiveLoadControl implements LoadControl {
    private final DefaultAllocator allocator;
    private final AdaptivePlaybackPolicy policy;
    private final int memoryCap;
    private boolean loading;

    AdaptiveLoadControl(DefaultAllocator allocator, AdaptivePlaybackPolicy policy, int memoryCapBytes) {
        this.allocator = allocator;
        this.policy = policy;
        memoryCap = memoryCapBytes;
    }

    @Override public Allocator getAllocator() { return allocator; }
    @Override public void onPrepared(PlayerId id) { reset(); }
    @Override public void onStopped(PlayerId id) { reset(); }
    @Override public void onReleased(PlayerId id) { reset(); }
    @Override public long getBackBufferDurationUs(PlayerId id) { return 0; }
    @Override public boolean retainBackBufferFromKeyframe(PlayerId id) { return false; }

    @Override public void onTracksSelected(Parameters parameters, TrackGroupArray groups,
            ExoTrackSelection[] selections) {
        allocator.setTargetBufferSize(memoryCap);
    }

    @Override public boolean shouldContinueLoading(Parameters parameters) {
        long bufferedMs = parameters.bufferedDurationUs / 1000;
        boolean full = allocator.getTotalBytesAllocated() >= memoryCap;
        if (bufferedMs < policy.minBufferMs()) loading = !full;
        else if (full || bufferedMs >= policy.maxBufferMs()) loading = false;
        return loading;
    }

    @Override public boolean shouldStartPlayback(Parameters parameters) {
        long needUs = (parameters.rebuffering ? policy.resumeBufferMs() : 2_500) * 1000L;
        if (parameters.targetLiveOffsetUs != C.TIME_UNSET) {
            needUs = Math.min(needUs, parameters.targetLiveOffsetUs / 2);
        }
        return parameters.bufferedDurationUs >= needUs
                || allocator.getTotalBytesAllocated() >= memoryCap;
    }

    private void reset() {
        loading = false;
        allocator.reset();
    }
}
