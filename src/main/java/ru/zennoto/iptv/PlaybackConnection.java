/*
 * Stores whether playback goes through the media relay or directly, keeping the choice in private
 * shared preferences and a volatile flag. attach must run before select, and relay is the default
 * when nothing is stored.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistent playback route choice: direct connection or through the media relay. */
final class PlaybackConnection {
  private static SharedPreferences preferences;
  private static volatile boolean relay;

  private PlaybackConnection() {}

  static synchronized void attach(Context context) {
    preferences = context.getApplicationContext()
        .getSharedPreferences("playback-connection", Context.MODE_PRIVATE);
    // Any stored value other than relay, including direct, gives direct mode.
    relay = "relay".equals(preferences.getString("mode", "relay"));
  }

  static boolean relay() {
    return relay;
  }

  static String label() {
    return relay ? "Через медиарелей" : "Прямое подключение";
  }

  static synchronized void select(boolean useRelay) {
    if (preferences == null) throw new IllegalStateException("Playback connection not attached");
    // Re-selecting the current mode returns early, so no write is made and
    // StableHttp.networkChanged is not called.
    if (relay == useRelay) return;
    relay = useRelay;
    preferences.edit().putString("mode", useRelay ? "relay" : "direct").apply();
    StableHttp.networkChanged();
  }
}
