package ru.zennoto.iptv;

import androidx.media3.common.PlaybackException;

/**
 * Decides whether a playback error is retried and how long to wait, counting attempts until
 * playback has stayed ready for at least 60 seconds on a live stream.
 */
final class PlaybackRecovery {
  private static final int MAX_ATTEMPTS = 5;
  private static final long[] BACKOFF_MS = {1_500L, 3_000L, 6_000L, 12_000L, 20_000L};

  private int attempts;
  private long readySince = -1L;

  void ready(long now) {
    // Only the first ready time after an interruption is kept, so repeated calls do not restart
    // the 60-second window.
    if (readySince < 0L) readySince = now;
  }

  void interrupted(long now, boolean live) {
    if (live && readySince >= 0L && now - readySince >= 60_000L) {
      // Only a sustained recovery proves that the route is healthy again. A failure
      // immediately after reconnecting upgrades the previous backoff instead of
      // retrying as if it were a brand-new incident.
      attempts = 0;
    }
    readySince = -1L;
  }

  boolean recover(int errorCode, int httpStatus, boolean live, long now) {
    return recover(errorCode, httpStatus, live, now, false);
  }

  boolean recover(int errorCode, int httpStatus, boolean live, long now,
      boolean fallbackRoute) {
    interrupted(now, live);
    // A 404 is treated as transient only for a live stream on a fallback route; otherwise it stops
    // retries.
    boolean recreate404 = httpStatus == 404 && live && fallbackRoute;
    // Non-live content gets one retry, live content five.
    int maxAttempts = live ? MAX_ATTEMPTS : 1;
    if (attempts >= maxAttempts) return false;
    if (httpStatus == 401 || httpStatus == 403
        || (httpStatus == 404 && !recreate404)
        || httpStatus == 410 || httpStatus == 429) return false;
    boolean transientHttp = recreate404 || httpStatus == 408 || httpStatus == 425
        || (httpStatus >= 500 && httpStatus <= 599);
    boolean retryable = transientHttp
        || errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
        || errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    if (!retryable) return false;
    attempts++;
    return true;
  }

  long delayMs() {
    // The index is clamped to the table: attempts 1 gives 1500 ms, 0 also gives 1500 ms, and 7
    // gives 20000 ms.
    return BACKOFF_MS[Math.max(0, Math.min(BACKOFF_MS.length - 1, attempts - 1))];
  }

  int attempts() {
    return attempts;
  }
}
