/*
 * Wraps a MediaPlayer in a SurfaceView so that player creation, data source setup and release
 * happen on the supplied executor, while prepared, info, error and completion events are handed to
 * the caller's listeners on the main thread. A player is opened only when both a URI and a valid
 * surface exist, whichever arrives last. Every stop bumps the generation counter, and each
 * background task and posted callback carries the generation it started with, so work from a
 * replaced player is dropped. Playback control calls do nothing until the prepared callback has
 * set ready.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.concurrent.ExecutorService;

class AsyncVideo extends SurfaceView implements SurfaceHolder.Callback {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService io;
    private volatile MediaPlayer player;
    // Bumped on every stop so callbacks from an older player are ignored.
    private volatile int generation;
    private Uri uri;
    private boolean ready;
    private boolean wantsStart;
    private MediaPlayer.OnPreparedListener prepared;
    private MediaPlayer.OnInfoListener info;
    private MediaPlayer.OnErrorListener error;
    private MediaPlayer.OnCompletionListener completion;
    private int vw;
    private int vh;

    AsyncVideo(Context context, ExecutorService io) {
        super(context);
        this.io = io;
        // Registers for surface lifecycle callbacks; surfaceCreated is what opens a player when
        // setVideoURI ran before the surface existed.
        getHolder().addCallback(this);
        setFocusable(true);
    }

    int getVideoWidth() { return vw; }
    int getVideoHeight() { return vh; }
    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) { prepared = listener; }
    void setOnInfoListener(MediaPlayer.OnInfoListener listener) { info = listener; }
    void setOnErrorListener(MediaPlayer.OnErrorListener listener) { error = listener; }
    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) { completion = listener; }
    void setVideoPath(String path) { setVideoURI(Uri.fromFile(new File(path))); }

    void setVideoURI(Uri source) {
        Log.i("YetiPlayer", "set_source surface_available=" + getHolder().getSurface().isValid());
        // Stops any current player first, which also bumps the generation so the old player's
        // pending callbacks are ignored.
        stopPlayback();
        uri = source;
        wantsStart = true;
        Surface surface = getHolder().getSurface();
        // With no valid surface yet, uri stays stored and surfaceCreated later calls open with it.
        if (surface.isValid()) open(surface);
    }

    private void open(Surface surface) {
        // Guards against a second player when both setVideoURI and surfaceCreated reach here for
        // the same source.
        if (uri == null || player != null) return;
        // Captured so the background task and every posted callback can tell whether stopPlayback
        // ran in the meantime.
        int current = generation;
        Uri source = uri;
        io.execute(() -> {
            MediaPlayer next = null;
            try {
                // A stop queued before this task ran means it must not create a player. Checked
                // under the lock stopPlayback takes, so a stop either sees this player or is seen.
                synchronized (this) {
                    if (current != generation) return;
                    next = new MediaPlayer();
                    player = next;
                }
                next.setSurface(surface);
                // Prepared work is posted to the main thread, so ready, the video size and the
                // caller's listener are only touched there.
                next.setOnPreparedListener(mp -> ui.post(() -> {
                    if (current != generation) return;
                    ready = true;
                    vw = mp.getVideoWidth();
                    vh = mp.getVideoHeight();
                    requestLayout();
                    if (prepared != null) prepared.onPrepared(mp);
                    // wantsStart lets start() or pause() called during preparation decide whether
                    // playback begins once prepared.
                    if (wantsStart) mp.start();
                }));
                next.setOnInfoListener((mp, what, extra) -> {
                    ui.post(() -> { if (current == generation && info != null) info.onInfo(mp, what, extra); });
                    // Returning true marks the event as handled by this wrapper.
                    return true;
                });
                next.setOnErrorListener((mp, what, extra) -> {
                    ui.post(() -> { if (current == generation && error != null) error.onError(mp, what, extra); });
                    // Returning true also keeps MediaPlayer from calling the completion listener
                    // after an error.
                    return true;
                });
                next.setOnCompletionListener(mp -> ui.post(() -> {
                    if (current == generation && completion != null) completion.onCompletion(mp);
                }));
                next.setDataSource(getContext(), source);
                // A stop during setDataSource makes this player stale, so it is released instead
                // of prepared.
                if (current != generation) next.release();
                else next.prepareAsync();
            } catch (Exception e) {
                if (next != null) next.release();
                // Setup failures reach the caller's error listener with a null player, MEDIA_ERROR_UNKNOWN
                // and MEDIA_ERROR_IO.
                ui.post(() -> { if (current == generation && error != null) error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO); });
            }
        });
    }

    void start() {
        // Remembered even before preparation, so the prepared callback starts playback later.
        wantsStart = true;
        MediaPlayer active = player;
        // The player can be released on the executor at any moment, so a late
        // IllegalStateException is swallowed.
        if (ready && active != null) try { active.start(); } catch (IllegalStateException ignored) {}
    }

    void pause() {
        wantsStart = false;
        MediaPlayer active = player;
        if (ready && active != null) try { active.pause(); } catch (IllegalStateException ignored) {}
    }

    boolean isPlaying() {
        MediaPlayer active = player;
        // Reports false rather than throwing when the player is in a state that rejects the query.
        try { return ready && active != null && active.isPlaying(); } catch (IllegalStateException e) { return false; }
    }

    int getCurrentPosition() {
        MediaPlayer active = player;
        try { return ready && active != null ? active.getCurrentPosition() : 0; } catch (IllegalStateException e) { return 0; }
    }

    int getDuration() {
        MediaPlayer active = player;
        try { return ready && active != null ? active.getDuration() : 0; } catch (IllegalStateException e) { return 0; }
    }

    void seekTo(int position) {
        MediaPlayer active = player;
        if (ready && active != null) try { active.seekTo(position); } catch (IllegalStateException ignored) {}
    }

    synchronized void stopPlayback() {
        // Invalidates every task and callback captured under the previous generation.
        generation++;
        ready = false;
        wantsStart = false;
        // Clearing uri means a later surfaceCreated opens nothing until setVideoURI is called
        // again.
        uri = null;
        MediaPlayer stale = player;
        player = null;
        // Release runs on the executor, so the caller's thread never blocks on it.
        if (stale != null) io.execute(() -> {
            try { stale.release(); } catch (Exception ignored) {}
        });
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        Log.i("YetiPlayer", "surface_available");
        open(holder.getSurface());
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    /**
     * Losing the surface ends playback entirely, and it does not resume when the surface comes
     * back.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { stopPlayback(); }
}
