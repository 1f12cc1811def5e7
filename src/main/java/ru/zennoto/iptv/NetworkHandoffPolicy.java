/*
 * Pure rules for network changes: a route counts as changed whenever its identifier differs, and
 * playback resumes only when network, video surface and request are all present.
 */
package ru.zennoto.iptv;

/** Pure network transition rules. */
final class NetworkHandoffPolicy {
  private NetworkHandoffPolicy() {}

  /** Distinguishes a real path handoff from repeated callbacks for the same network. */
  static boolean routeChanged(long previous, long current) {
    return previous != current;
  }

  /** Playback resumes only when all three conditions hold. */
  static boolean shouldResume(boolean networkAvailable, boolean videoSurfaceAttached,
      boolean resumeRequested) {
    return networkAvailable && videoSurfaceAttached && resumeRequested;
  }
}
