/*
 * Keeps a small SQLite log of playback events and an outbox of repair records, written on one
 * background thread. event rows are capped at about 2000 by deleting the oldest, while repair
 * records are upserted per channel and route and capped at 4096. Both paths share one bounded
 * queue of 128 tasks; events stop being queued when fewer than 16 slots are free, leaving room for
 * repairs. close queues the database close behind pending writes and then stops the writer.
 */
package ru.zennoto.iptv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Small local log of playback events and pending repair records. */
final class PlaybackDiagnostics extends SQLiteOpenHelper {
  /**
   * A random identifier per instance tags every event row written by this helper.
   */
  private final String session = UUID.randomUUID().toString();
  /**
   * One thread with a 128-slot queue keeps writes in call order, and AbortPolicy rejects tasks
   * once the queue is full.
   */
  private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1,
      10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128),
      new ThreadPoolExecutor.AbortPolicy());

  PlaybackDiagnostics(Context context) {
    super(context, "playback-diagnostics.db", null, 1);
  }

  private void createRepairOutbox(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE IF NOT EXISTS repair_outbox("
        + "channel TEXT NOT NULL,"
        + "route TEXT NOT NULL,"
        + "event_id TEXT UNIQUE NOT NULL,"
        + "generation TEXT NOT NULL,"
        + "first_failure_ms INTEGER NOT NULL,"
        + "last_failure_ms INTEGER NOT NULL,"
        + "failures INTEGER NOT NULL,"
        + "reason TEXT NOT NULL,"
        + "state TEXT NOT NULL,"
        + "version INTEGER NOT NULL,"
        + "PRIMARY KEY(channel,route))");
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL("CREATE TABLE events("
        + "seq INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "event_id TEXT UNIQUE NOT NULL,"
        + "at_ms INTEGER NOT NULL,"
        + "session TEXT NOT NULL,"
        + "kind TEXT NOT NULL,"
        + "channel TEXT NOT NULL,"
        + "detail TEXT NOT NULL)");
    createRepairOutbox(database);
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Version 1 is the only schema; there is nothing to migrate.
  }

  @Override
  public void onOpen(SQLiteDatabase database) {
    super.onOpen(database);
    // CREATE TABLE IF NOT EXISTS makes this safe to repeat on every writable open, so the outbox
    // table is present even on an existing version 1 database.
    if (!database.isReadOnly()) createRepairOutbox(database);
  }

  void repair(String channel, String reason, String generation, String route) {
    // The time is taken on the caller's thread, so a delayed write still records when the failure
    // happened.
    long now = System.currentTimeMillis();
    try {
      writer.execute(() -> {
        try {
          SQLiteDatabase database = getWritableDatabase();
          // The existence check and the write share one transaction, so two queued repairs for the
          // same channel and route cannot both insert.
          database.beginTransaction();
          try {
            boolean exists;
            try (Cursor cursor = database.rawQuery(
                "SELECT 1 FROM repair_outbox WHERE channel=? AND route=?",
                new String[]{channel, route})) {
              exists = cursor.moveToFirst();
            }
            if (exists) {
              // An existing record keeps its first failure time and event id, while its count and
              // version each rise by one.
              database.execSQL("UPDATE repair_outbox SET last_failure_ms=?,"
                      + "failures=failures+1,reason=?,generation=?,version=version+1 "
                      + "WHERE channel=? AND route=?",
                  new Object[]{now, reason, generation, channel, route});
            } else {
              // Only new keys count against the 4096 cap; at the cap the thrown
              // SQLiteFullException is caught below and logged, and nothing is stored.
              if (DatabaseUtils.longForQuery(database,
                  "SELECT COUNT(*) FROM repair_outbox", null) >= 4096) {
                throw new SQLiteFullException("repair outbox capacity");
              }
              ContentValues values = new ContentValues();
              values.put("channel", channel);
              values.put("route", route);
              values.put("event_id", UUID.randomUUID().toString());
              values.put("generation", generation);
              values.put("first_failure_ms", now);
              values.put("last_failure_ms", now);
              values.put("failures", 1);
              values.put("reason", reason);
              values.put("state", "pending_transport");
              values.put("version", 1);
              database.insertOrThrow("repair_outbox", null, values);
            }
            database.setTransactionSuccessful();
          } finally {
            database.endTransaction();
          }
          Log.i("YetiDiagnostics", "repair_saved channel=" + channel
              + " route=" + route + " bus_delivered=false");
        } catch (Exception error) {
          Log.e("YetiDiagnostics", "repair_not_persisted channel=" + channel
              + " type=" + error.getClass().getSimpleName());
        }
      });
    } catch (RejectedExecutionException ignored) {
      // A full queue drops the repair with only a log line; it is not retried.
      Log.e("YetiDiagnostics", "repair_queue_full channel=" + channel);
    }
  }

  void event(String kind, String channel, String detail) {
    long now = System.currentTimeMillis();
    Log.i("YetiDiagnostics", kind + " channel=" + channel + " " + detail);
    // Keep queue slots free for repair records.
    if (writer.getQueue().remainingCapacity() < 16) {
      Log.w("YetiDiagnostics", "telemetry_skipped_repair_capacity_reserved");
      return;
    }
    try {
      writer.execute(() -> {
        try {
          ContentValues values = new ContentValues();
          values.put("event_id", UUID.randomUUID().toString());
          values.put("at_ms", now);
          values.put("session", session);
          values.put("kind", kind);
          // Null channel and detail become empty strings because both columns are NOT NULL.
          values.put("channel", channel == null ? "" : channel);
          values.put("detail", detail == null ? "" : detail);
          SQLiteDatabase database = getWritableDatabase();
          database.beginTransaction();
          try {
            long seq = database.insertOrThrow("events", null, values);
            // Pruning uses the new row's sequence number: inserting seq 2500 deletes every row up
            // to seq 500, keeping the last 2000.
            if (seq > 2000) database.delete("events", "seq<=?",
                new String[]{Long.toString(seq - 2000)});
            database.setTransactionSuccessful();
          } finally {
            database.endTransaction();
          }
        } catch (Exception ignored) {
          Log.w("YetiDiagnostics", "local_event_unavailable");
        }
      });
    } catch (RejectedExecutionException ignored) {
      Log.w("YetiDiagnostics", "local_queue_full event_not_persisted");
    }
  }

  @Override
  public void close() {
    try {
      // The close runs on the writer after any queued writes; shutdown still lets queued tasks
      // finish but refuses new ones.
      writer.execute(super::close);
    } catch (RejectedExecutionException ignored) {
      Log.w("YetiDiagnostics", "writer_close_deferred");
    }
    writer.shutdown();
  }
}
