/*
 * Wraps a Media3 ExoPlayer in a FrameLayout that offers a MediaPlayer-style API of listeners and
 * play, pause and seek calls, and renders into a full-size SurfaceView. setVideoURI releases any
 * previous player and builds a new one. The new player uses OkHttp transport, a memory-capped load
 * control, bitrate-capped adaptive track selection and live offset targets, and its events are
 * routed into the prepared, info, error and completion callbacks. A recoverable error schedules a
 * delayed re-prepare instead of an error report. A five-second tick lets the adaptive policy lift
 * the bitrate cap.
 */
package ru.zennoto.iptv;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;

class ExoVideo extends FrameLayout {
    interface Prepared { void onPrepared(ExoVideo player); }
    interface Error { boolean onError(ExoVideo player, int what, int extra); }
    interface Info { boolean onInfo(ExoVideo player, int what, int extra); }
    interface Completion { void onCompletion(ExoVideo player); }
    interface RecoveryListener { void onRecovery(int attempt, long delayMillis, int status); }
    interface AdaptiveListener { void onAdaptive(String event, String reason); }

    private final SurfaceView surface;
    private ExoPlayer player;
    private Prepared prepared;
    private Error error;
    private Info info;
    private Completion completion;
    private DefaultAllocator allocator;
    private DefaultBandwidthMeter bandwidthMeter;
    private AdaptivePlaybackPolicy adaptation;
    private Runnable adaptiveTick;
    /**
     * Bytes the load control may hold: 24 MiB on low-RAM devices or a memory class of 128 MB or
     * less, otherwise 48 MiB. The value is also reported in adaptive log lines.
     */
    private int bufferMemoryCap;
    /**
     * Set on the first READY state or the first rendered frame, whichever comes first, so
     * onPrepared fires once per stream.
     */
    private boolean ready;
    /**
     * Set by the first rendered frame. Until then BUFFERING is not treated as a stall, and the
     * value is passed to the recovery rules.
     */
    private boolean rendered;
    /**
     * True between a BUFFERING_START and its BUFFERING_END, so each is sent only once per stall.
     */
    private boolean buffering;
    /**
     * Set by pauseForLifecycle and cleared by start. While set, the adaptive tick returns early
     * and a pending restart is held without being posted.
     */
    private boolean lifecyclePaused;
    /**
     * Play intent. It gates the adaptive tick and the recovery restart, and pause and stopPlayback
     * clear it.
     */
    private boolean wantsStart;
    private int vw;
    private int vh;
    /**
     * Maximum video height in pixels, where MAX_VALUE means no limit. It is applied when a player
     * is built, re-applied by applyAdaptive, and used to filter the renditions collected in
     * onTracksChanged.
     */
    private int qualityHeight = Integer.MAX_VALUE;
    private PlaybackRecovery recoveryRules = new PlaybackRecovery();
    /**
     * Retry-after hint in seconds from the latest player error. It stays 30 until an error
     * supplies another value.
     */
    private int lastRetryAfterSeconds = 30;
    private RecoveryListener recoveryListener;
    private AdaptiveListener adaptiveListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Restart scheduled after a recoverable error. It stays set while lifecycle-paused so start()
     * can post it later.
     */
    private Runnable pendingRecoveryStart;

    ExoVideo(Context context) {
        super(context);
        surface = new SurfaceView(context);
        addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    int getRetryAfterSeconds() { return lastRetryAfterSeconds; }
    /**
     * Takes effect for the next player built by setVideoURI or at the next applyAdaptive call,
     * which re-applies qualityHeight.
     */
    void setQualityPreference(String value) { qualityHeight = AdaptivePlaybackPolicy.qualityHeight(value); }
    void setOnAdaptiveListener(AdaptiveListener value) { adaptiveListener = value; }
    void setOnRecoveryListener(RecoveryListener value) { recoveryListener = value; }
    void setOnCompletionListener(Completion listener) { completion = listener; }
    void setOnErrorListener(Error listener) { error = listener; }
    void setOnInfoListener(Info listener) { info = listener; }
    void setOnPreparedListener(Prepared listener) { prepared = listener; }

    void setVideoPath(String path) { setVideoURI(Uri.fromFile(new File(path))); }

    void setVideoURI(Uri uri) { setVideoURI(uri, null); }

    /** A given route client carries the stream instead of the transport PlaybackRoutes builds. */
    void setVideoURI(Uri uri, OkHttpClient route) {
        // Releasing the old player first makes its listener see player != owned, so it goes
        // silent.
        stopPlayback();
        // Each stream gets fresh recovery rules, captured by the listener and the restart closure,
        // so attempt counts never carry over between streams.
        final PlaybackRecovery streamRecovery = new PlaybackRecovery();
        recoveryRules = streamRecovery;
        ready = false;
        rendered = false;
        buffering = false;
        lifecyclePaused = false;
        vw = 0;
        vh = 0;
        // True for an http(s) URI containing m3u8 while relay mode is off. Its only use is as an
        // argument to the recovery rules.
        final boolean directLiveHls = !PlaybackConnection.relay() && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && uri.toString().toLowerCase(Locale.ROOT).contains("m3u8");
        OkHttpClient transport = route != null ? route : PlaybackRoutes.transport();
        if (route == null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            // If the media transport cannot be built, the error listener receives MEDIA_ERROR_UNKNOWN
            // with extra ERROR_CODE_IO_BAD_HTTP_STATUS (2004) and no player is created, so player
            // stays null.
            try { transport = PlaybackRoutes.mediaTransport(uri.toString()); }
            catch (IOException error) {
                if (this.error != null) this.error.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
                return;
            }
        }
        OkHttpDataSource.Factory upstream = new OkHttpDataSource.Factory(transport)
                .setUserAgent("YETI3-IPTV/0.2 Media3");
        DefaultDataSource.Factory data = new DefaultDataSource.Factory(getContext(), upstream);
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // For example, a memory class of 128 gives 24 MiB (25,165,824 bytes) and 192 gives 48 MiB
        // unless the device reports low RAM. A null ActivityManager also yields 48 MiB.
        bufferMemoryCap = activityManager != null && (activityManager.isLowRamDevice() || activityManager.getMemoryClass() <= 128)
                ? 24 * 1024 * 1024
                : 48 * 1024 * 1024;
        adaptation = new AdaptivePlaybackPolicy();
        // Kept in a field so stopPlayback can trim it after the player is released.
        allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        AdaptiveLoadControl load = new AdaptiveLoadControl(allocator, adaptation, bufferMemoryCap);
        // Starts at 1.5 Mbit/s until measurements arrive. The same meter drives track selection
        // and feeds the adaptive policy's samples and stall checks.
        bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext())
                .setInitialBitrateEstimate(1_500_000L)
                .build();
        // The arguments require 20 s of buffer before switching up and 5 s before switching down,
        // retain 25 s after a discard, and use 65% of the bandwidth estimate.
        DefaultTrackSelector tracks = new DefaultTrackSelector(getContext(),
                new AdaptiveTrackSelection.Factory(20_000, 5_000, 25_000, 0.65f));
        // Each rebuffer raises the live target offset by 2 s. When the stream gives no speed
        // limits, playback speed stays between 0.98x and 1.01x while chasing the offset.
        player = new ExoPlayer.Builder(getContext(),
                MpegLayerAudio.factory(getContext()))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(data)
                        .setLoadErrorHandlingPolicy(new ConnectionPolicy()))
                .setLoadControl(load)
                .setTrackSelector(tracks)
                .setBandwidthMeter(bandwidthMeter)
                .setLivePlaybackSpeedControl(new DefaultLivePlaybackSpeedControl.Builder()
                        .setTargetLiveOffsetIncrementOnRebufferMs(2_000)
                        .setFallbackMinPlaybackSpeed(0.98f)
                        .setFallbackMaxPlaybackSpeed(1.01f)
                        .build())
                .setReleaseTimeoutMs(1_000)
                .build();
        // Every callback and runnable compares this instance with the field, so a stale player's
        // events need no unregistering.
        final ExoPlayer owned = player;
        // Only the height limit is set here. The bitrate cap stays unset until applyAdaptive
        // writes the policy's cap.
        owned.setTrackSelectionParameters(owned.getTrackSelectionParameters().buildUpon()
                .setMaxVideoSize(Integer.MAX_VALUE, qualityHeight)
                .setForceHighestSupportedBitrate(false)
                .build());
        owned.setVideoSurfaceView(surface);
        // The true argument lets the player manage audio focus itself.
        owned.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        owned.addListener(new Player.Listener() {
            // Collects the bitrates of supported video tracks within qualityHeight. For example,
            // tracks of 800 kbit/s at 360p, 2.5 Mbit/s at 720p and 5 Mbit/s at 1080p with
            // qualityHeight 720 give the renditions [800000, 2500000].
            @Override public void onTracksChanged(Tracks groups) {
                if (player != owned) return;
                ArrayList<Integer> values = new ArrayList<>();
                for (Tracks.Group group : groups.getGroups()) {
                    for (int index = 0; index < group.length; index++) {
                        Format format = group.getTrackFormat(index);
                        // A track whose height is unknown (0 or less) is kept rather than
                        // excluded.
                        boolean playableVideo = group.getType() == C.TRACK_TYPE_VIDEO
                                && group.isTrackSupported(index)
                                && (format.height <= 0 || format.height <= qualityHeight);
                        int bitrate = formatBitrate(format);
                        if (playableVideo && bitrate > 0) values.add(bitrate);
                        Log.i("YetiPlayer", "track mime=" + format.sampleMimeType
                                + " supported=" + group.isTrackSupported(index)
                                + " selected=" + group.isTrackSelected(index));
                    }
                }
                int[] renditions = new int[values.size()];
                for (int index = 0; index < renditions.length; index++) renditions[index] = values.get(index);
                // Hands the policy the new bitrate ladder, then applies its cap immediately.
                adaptation.renditions(renditions);
                applyAdaptive(owned, "stream_profile", "tracks");
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                if (player != owned) return;
                // Width is scaled by the pixel aspect ratio, so 1440x1080 with a ratio of 1.333
                // reports 1920x1080.
                vw = Math.round(size.width * size.pixelWidthHeightRatio);
                vh = size.height;
                requestLayout();
                notifyAdaptive(owned, "stream_profile", "size");
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (player != owned) return;
                if (state == Player.STATE_READY) {
                    // After the first frame, each return to READY tells the recovery rules the
                    // stream is flowing again. Before the first frame, onRenderedFirstFrame does
                    // this instead.
                    if (rendered) streamRecovery.ready(SystemClock.elapsedRealtime());
                    if (!ready) {
                        ready = true;
                        if (prepared != null) prepared.onPrepared(ExoVideo.this);
                    }
                    if (buffering) {
                        buffering = false;
                        if (info != null) info.onInfo(ExoVideo.this, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                    }
                } else if (state == Player.STATE_BUFFERING && rendered && !buffering) {
                    buffering = true;
                    adjustForStall(owned, "buffering");
                    streamRecovery.interrupted(SystemClock.elapsedRealtime(), true);
                    if (info != null) info.onInfo(ExoVideo.this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                } else if (state == Player.STATE_ENDED && completion != null) {
                    completion.onCompletion(ExoVideo.this);
                }
            }
            @Override public void onRenderedFirstFrame() {
                if (player != owned) return;
                if (!ready) {
                    ready = true;
                    if (prepared != null) prepared.onPrepared(ExoVideo.this);
                }
                rendered = true;
                streamRecovery.ready(SystemClock.elapsedRealtime());
                if (info != null) info.onInfo(ExoVideo.this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
            @Override public void onPlayerError(PlaybackException value) {
                if (player != owned) return;
                Log.e("YetiPlayer", "media3_error code=" + value.errorCode
                        + " type=" + value.getErrorCodeName());
                int status = ConnectionPolicy.status(value);
                lastRetryAfterSeconds = ConnectionPolicy.retrySeconds(value, 30, System.currentTimeMillis());
                Log.i("YetiPlayer", "source_failure http_status=" + status);
                // When the rules accept the error, playback is treated as a stall and restarted
                // after delayMs instead of reporting an error.
                if (streamRecovery.recover(value.errorCode, status, rendered,
                        SystemClock.elapsedRealtime(), directLiveHls)) {
                    // Only a failure after the first frame lowers the bitrate cap. A failure
                    // before it just retries.
                    if (rendered) adjustForStall(owned, "http_" + status);
                    if (!buffering) {
                        buffering = true;
                        if (info != null) info.onInfo(ExoVideo.this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                    }
                    long delay = streamRecovery.delayMs();
                    if (recoveryListener != null) {
                        recoveryListener.onRecovery(streamRecovery.attempts(), delay, status);
                    }
                    Log.i("YetiPlayer", "network_recovery attempt=" + streamRecovery.attempts()
                            + " delay_ms=" + delay + " code=" + value.errorCode);
                    // A newer error replaces any restart still queued, so at most one is pending.
                    if (pendingRecoveryStart != null) handler.removeCallbacks(pendingRecoveryStart);
                    pendingRecoveryStart = () -> {
                        if (player != owned) {
                            pendingRecoveryStart = null;
                            return;
                        }
                        // Stay pending while paused so start() can run it later.
                        if (lifecyclePaused || !wantsStart) return;
                        pendingRecoveryStart = null;
                        // After an error the player is idle, so it jumps to the default (live
                        // edge) position and is prepared again before playing.
                        owned.seekToDefaultPosition();
                        owned.prepare();
                        owned.play();
                    };
                    // While lifecycle-paused the runnable is stored but not posted, and start()
                    // posts it.
                    if (!lifecyclePaused) handler.postDelayed(pendingRecoveryStart, delay);
                    return;
                }
                // HTTP statuses are reported negated; error codes 4000-4999 map to MEDIA_ERROR_SERVER_DIED.
                if (error != null) error.onError(ExoVideo.this,
                        status > 0 ? -status : value.errorCode >= 4000
                                && value.errorCode < 5000
                                ? MediaPlayer.MEDIA_ERROR_SERVER_DIED
                                : MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        value.errorCode);
            }
        });
        // Relay streams sit further behind live: a 20 s target within 12 to 60 s, versus a 9 s
        // target within 3 to 30 s for direct streams.
        boolean relay = PlaybackConnection.relay() && "iptv.relay.example".equals(uri.getHost());
        MediaItem.LiveConfiguration live = new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(relay ? 20_000 : 9_000)
                .setMinOffsetMs(relay ? 12_000 : 3_000)
                .setMaxOffsetMs(relay ? 60_000 : 30_000)
                .build();
        MediaItem item = new MediaItem.Builder().setUri(uri).setLiveConfiguration(live).build();
        // Any URI containing m3u8 is built as HLS with chunkless preparation off, so preparation
        // loads segments to learn track formats. Other URIs go through the default factory.
        if (uri.toString().toLowerCase(Locale.ROOT).contains("m3u8")) {
            HlsMediaSource source = new HlsMediaSource.Factory(data)
                    .setLoadErrorHandlingPolicy(new ConnectionPolicy())
                    .setAllowChunklessPreparation(false)
                    .createMediaSource(item);
            owned.setMediaSource(source);
        } else {
            owned.setMediaItem(item);
        }
        owned.prepare();
        // stopPlayback cleared wantsStart at the top of this method, so the new stream always
        // stays paused until start().
        owned.setPlayWhenReady(wantsStart);
        // The tick is only defined here, and start() schedules it. Each run samples playing state,
        // buffered duration and the bandwidth estimate, applies the new cap when sample returns
        // true, then reschedules itself 5 s later.
        adaptiveTick = () -> {
            if (player != owned || lifecyclePaused || !wantsStart) return;
            if (adaptation.sample(SystemClock.elapsedRealtime(), owned.isPlaying(),
                    owned.getTotalBufferedDuration(), bandwidthMeter.getBitrateEstimate())) {
                applyAdaptive(owned, "adaptive_quality", "stable_recovery");
            }
            handler.postDelayed(adaptiveTick, 5_000);
        };
    }

    /**
     * Clears play intent and unposts any pending restart, which stays for start() to run. The tick
     * stays defined so a later start() resumes it.
     */
    void pause() {
        wantsStart = false;
        if (adaptiveTick != null) handler.removeCallbacks(adaptiveTick);
        if (pendingRecoveryStart != null) {
            handler.removeCallbacks(pendingRecoveryStart);
        }
        if (player != null) player.pause();
    }

    /**
     * Unlike pause, this keeps wantsStart and only unposts the tick and the pending restart, so
     * start() can resume both.
     */
    void pauseForLifecycle() {
        lifecyclePaused = true;
        if (adaptiveTick != null) handler.removeCallbacks(adaptiveTick);
        if (pendingRecoveryStart != null) handler.removeCallbacks(pendingRecoveryStart);
        if (player != null) player.pause();
    }

    /**
     * A pending restart is posted at once rather than after its original delay, and its own play()
     * replaces the plain play() below.
     */
    void start() {
        lifecyclePaused = false;
        wantsStart = true;
        if (adaptiveTick != null) {
            handler.removeCallbacks(adaptiveTick);
            handler.postDelayed(adaptiveTick, 5_000);
        }
        if (pendingRecoveryStart != null) {
            handler.removeCallbacks(pendingRecoveryStart);
            handler.post(pendingRecoveryStart);
        } else if (player != null) player.play();
    }

    /**
     * Prefers the average bitrate, then the peak, then the plain bitrate. For example, an average
     * of 0 and a peak of 3,000,000 return 3,000,000. A null format returns NO_VALUE.
     */
    private static int formatBitrate(Format format) {
        return format == null ? Format.NO_VALUE : format.averageBitrate > 0
                ? format.averageBitrate
                : format.peakBitrate > 0 ? format.peakBitrate : format.bitrate;
    }

    /**
     * Asks the policy whether this stall, given the bandwidth estimate and the current video
     * bitrate, calls for a lower cap, and applies the cap if so.
     */
    private void adjustForStall(ExoPlayer owned, String reason) {
        if (player != owned || adaptation == null) return;
        if (adaptation.stalled(SystemClock.elapsedRealtime(),
                bandwidthMeter.getBitrateEstimate(), formatBitrate(owned.getVideoFormat()))) {
            applyAdaptive(owned, "adaptive_quality", reason);
        }
    }

    /**
     * Rewrites track selection only when the bitrate cap or the height limit differs from the
     * current parameters, but always logs and notifies the event.
     */
    private void applyAdaptive(ExoPlayer owned, String event, String reason) {
        if (player != owned || adaptation == null) return;
        TrackSelectionParameters parameters = owned.getTrackSelectionParameters();
        int cap = adaptation.bitrateCap();
        if (parameters.maxVideoBitrate != cap || parameters.maxVideoHeight != qualityHeight) {
            owned.setTrackSelectionParameters(parameters.buildUpon()
                    .setMaxVideoBitrate(cap)
                    .setMaxVideoSize(Integer.MAX_VALUE, qualityHeight)
                    .setForceHighestSupportedBitrate(false)
                    .build());
        }
        notifyAdaptive(owned, event, reason);
    }

    /**
     * Builds one key=value summary of the adaptive state for logcat and the listener. It returns
     * silently before any player has been built.
     */
    private void notifyAdaptive(ExoPlayer owned, String event, String reason) {
        if (player != owned || adaptation == null || bandwidthMeter == null) return;
        String detail = "cause=" + reason
                + " variants=" + adaptation.renditionCount()
                + " selected_bps=" + formatBitrate(owned.getVideoFormat())
                + " bandwidth_estimate_bps=" + bandwidthMeter.getBitrateEstimate()
                + " buffered_ms=" + owned.getTotalBufferedDuration()
                + " buffer_target_ms=" + adaptation.minBufferMs()
                + " buffer_max_ms=" + adaptation.maxBufferMs()
                + " rebuffer_ms=" + adaptation.resumeBufferMs()
                + " cap_bps=" + adaptation.bitrateCap()
                + " memory_cap_bytes=" + bufferMemoryCap;
        Log.i("YetiPlayer", event + " " + detail);
        if (adaptiveListener != null) adaptiveListener.onAdaptive(event, detail);
    }
    int getCurrentPosition() {
        // Clamps to the range 0 to Integer.MAX_VALUE and returns 0 when there is no player.
        return player == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.max(0, player.getCurrentPosition()));
    }

    int getDuration() {
        // An unknown duration (TIME_UNSET) is reported as 0.
        return player == null || player.getDuration() == C.TIME_UNSET ? 0
                : (int) Math.min(Integer.MAX_VALUE, Math.max(0, player.getDuration()));
    }

    int getVideoHeight() { return vh; }
    int getVideoWidth() { return vw; }
    boolean isPlaying() { return player != null && player.isPlaying(); }
    void seekTo(int position) { if (player != null) player.seekTo(position); }
    /**
     * Applies only to the current player. A player built later by setVideoURI starts with the
     * library's default repeat mode.
     */
    void setLooping(boolean value) { if (player != null) player.setRepeatMode(value ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF); }
    void setVideoScalingMode(int mode) { }
    /**
     * Cancels scheduled work and play intent, then detaches the player and allocator fields before
     * release, so the old listener ignores anything it receives meanwhile.
     */
    void stopPlayback() {
        if (adaptiveTick != null) {
            handler.removeCallbacks(adaptiveTick);
            adaptiveTick = null;
        }
        if (pendingRecoveryStart != null) {
            handler.removeCallbacks(pendingRecoveryStart);
            pendingRecoveryStart = null;
        }
        wantsStart = false;
        ExoPlayer owned = player;
        player = null;
        ready = false;
        rendered = false;
        buffering = false;
        vw = 0;
        vh = 0;
        DefaultAllocator released = allocator;
        allocator = null;
        if (owned != null) {
            long releaseStarted = SystemClock.elapsedRealtime();
            // Allocated bytes are logged before and after release, and a second trim runs 500 ms
            // later to log what remains.
            int allocatedBefore = released == null ? 0 : released.getTotalBytesAllocated();
            owned.stop();
            owned.clearMediaItems();
            owned.clearVideoSurfaceView(surface);
            owned.release();
            if (released != null) {
                released.reset();
                released.trim();
            }
            Log.i("YetiPlayer", "player_released ms=" + (SystemClock.elapsedRealtime() - releaseStarted)
                    + " buffer_before=" + allocatedBefore
                    + " buffer_after=" + (released == null ? 0 : released.getTotalBytesAllocated()));
            if (released != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    released.trim();
                    Log.i("YetiPlayer", "player_release_drained buffer_bytes="
                            + released.getTotalBytesAllocated());
                }, 500L);
            }
        }
    }
}
