package ru.zennoto.iptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class RecordingService extends Service {
    static volatile String activeId = "", status = "";
    private final AtomicBoolean cancel = new AtomicBoolean();
    private Thread worker; private File disk; private long written, quota, deadline;
    private JSONObject meta; private volatile Call connection; private String routeBase;
    private boolean recordingRelay;
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if ("stop".equals(intent.getAction())) { cancel.set(true); Call c = connection; if (c != null) c.cancel(); return START_NOT_STICKY; }
        if (worker != null && worker.isAlive()) return START_NOT_STICKY;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("recording", "Запись эфира", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, RecordingService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(420, new Notification.Builder(this, "recording").setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("YETI³ IPTV · запись эфира").setContentText(intent.getStringExtra("name"))
                .setOngoing(true).addAction(new Notification.Action.Builder(null, "Остановить", stop).build()).build());
        cancel.set(false); activeId = intent.getStringExtra("id"); status = "Начинаем запись";
        worker = new Thread(() -> record(intent), "yeti-single-recorder"); worker.start();
        return START_NOT_STICKY;
    }
    private Response open(String url) throws Exception {
        if (recordingRelay != PlaybackConnection.relay()) throw new java.io.IOException("playback_mode_changed");
        PlaybackRoutes.validateWithin(url, routeBase);
        connection = PlaybackRoutes.mediaTransport(routeBase).newCall(new Request.Builder().url(url).build());
        Response r = connection.execute();
        if (r.code() != 200 || r.body() == null) { int code = r.code(); r.close(); throw new java.io.IOException("source_http_" + code); }
        return r;
    }
    private String manifest(String url) throws Exception {
        try (Response r = open(url); InputStream in = r.body().byteStream();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096];
            for (int n; (n = in.read(data)) != -1; ) {
                if (buffer.size() + n > 262144) throw new java.io.IOException("manifest_limit");
                buffer.write(data, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally { connection = null; }
    }
    private void budget() throws java.io.IOException {
        if (cancel.get()) throw new java.io.IOException("stopped");
        if (android.os.SystemClock.elapsedRealtime() >= deadline) throw new java.io.IOException("duration_limit");
        if (written >= quota) throw new java.io.IOException("size_limit");
        if (!disk.isDirectory() || disk.getUsableSpace() <= RecordingStore.reserve(disk) + (1L << 20))
            throw new java.io.IOException("disk_reserve_or_removed");
    }
    private void segment(String url, FileOutputStream out) throws Exception {
        budget(); long committed = written;
        try (Response r = open(url); InputStream in = r.body().byteStream()) {
            // the first two TS packets must both start with the 0x47 sync byte
            byte[] first = new byte[376]; new java.io.DataInputStream(in).readFully(first);
            if ((first[0] & 0xff) != 0x47 || (first[188] & 0xff) != 0x47)
                throw new java.io.IOException("unsupported_media_not_mpegts");
            budget(); if (written + first.length > quota) throw new java.io.IOException("size_limit");
            out.write(first); written += first.length; long segment = first.length;
            byte[] buffer = new byte[32768];
            for (int n; (n = in.read(buffer)) != -1; ) {
                budget(); segment += n;
                if (segment > 32L << 20 || written + n > quota) throw new java.io.IOException("size_limit");
                out.write(buffer, 0, n); written += n;
            }
        } catch (Exception e) { out.getChannel().truncate(committed); out.getChannel().position(committed); written = committed; throw e; }
        finally { connection = null; }
    }
    private void record(Intent intent) {
        String reason = "", state = "completed";
        try {
            String wanted = intent.getStringExtra("disk");
            for (File d : RecordingStore.disks(this)) if (d.getCanonicalPath().equals(wanted)) disk = d;
            if (disk == null) throw new java.io.IOException("disk_unavailable");
            quota = Math.max(64L << 20, Math.min(2L << 30, intent.getLongExtra("quota", 1024L << 20)));
            deadline = android.os.SystemClock.elapsedRealtime() + Math.max(60000, Math.min(7200000, intent.getLongExtra("duration", 1800000)));
            if (disk.getUsableSpace() < RecordingStore.reserve(disk) + (64L << 20))
                throw new java.io.IOException("disk_reserve");
            String key = UUID.randomUUID().toString();
            File target = new File(disk, key + ".ts");
            meta = new JSONObject().put("key", key).put("channel", intent.getStringExtra("id"))
                .put("name", intent.getStringExtra("name")).put("programme", intent.getStringExtra("programme"))
                .put("started", System.currentTimeMillis()).put("path", target.getAbsolutePath())
                .put("state", "recording").put("bytes", 0);
            RecordingStore.save(this, meta);
            Log.i("YetiRecorder", "started disk=" + disk.getAbsolutePath());
            String base = intent.getStringExtra("url"); recordingRelay = PlaybackConnection.relay(); routeBase = PlaybackRoutes.validate(base, false);
            String variant = base;
            if (base.toLowerCase(Locale.ROOT).contains("m3u8")) {
                String text = manifest(base);
                // follow master playlists to their first variant, at most three levels deep
                for (int depth = 0; text.contains("#EXT-X-STREAM-INF") && depth < 3; depth++) {
                    boolean next = false; String found = null;
                    for (String line : text.split("\\r?\\n")) {
                        line = line.trim();
                        if (line.startsWith("#EXT-X-STREAM-INF")) next = true;
                        else if (next && !line.isEmpty() && !line.startsWith("#")) { found = new URL(new URL(variant), line).toString(); break; }
                    }
                    if (found == null) throw new java.io.IOException("master_missing_variant");
                    variant = found;
                    text = manifest(variant);
                }
                try (FileOutputStream out = new FileOutputStream(target)) {
                    long lastSequence = -1;
                    while (!cancel.get()) {
                        budget(); String playlist = text;
                        for (String line : playlist.split("\\r?\\n")) if (line.startsWith("#EXT-X-KEY:") && !line.matches(".*METHOD=NONE(?:,.*)?")) throw new java.io.IOException("encrypted_source_not_recordable");
                        if (playlist.contains("#EXT-X-MAP") || playlist.contains("#EXT-X-BYTERANGE")) throw new java.io.IOException("unsupported_fragmented_source");
                        long sequence = 0;
                        for (String line : playlist.split("\\r?\\n")) if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) sequence = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
                        java.util.List<String> segments = new java.util.ArrayList<>();
                        java.util.List<Boolean> discontinuities = new java.util.ArrayList<>();
                        boolean discontinuity = false;
                        for (String line : playlist.split("\\r?\\n")) {
                            line = line.trim();
                            if (line.equals("#EXT-X-DISCONTINUITY")) discontinuity = true;
                            else if (!line.isEmpty() && !line.startsWith("#")) {
                                segments.add(new URL(new URL(variant), line).toString());
                                discontinuities.add(discontinuity); discontinuity = false;
                            }
                        }
                        if (segments.isEmpty()) throw new java.io.IOException("empty_media_playlist");
                        // on the first pass start near the live edge
                        int start = lastSequence < 0 ? Math.max(0, segments.size() - 2) : 0;
                        boolean progressed = false;
                        for (int i = start; i < segments.size(); i++) {
                            long seq = sequence + i; if (seq <= lastSequence) continue;
                            if (lastSequence >= 0 && seq > lastSequence + 1) throw new java.io.IOException("source_gap");
                            if (lastSequence >= 0 && discontinuities.get(i)) throw new java.io.IOException("source_discontinuity");
                            segment(segments.get(i), out); lastSequence = seq; progressed = true;
                        }
                        if (progressed) { status = "Запись · " + (written / (1 << 20)) + " МБ"; meta.put("bytes", written); RecordingStore.save(this, meta); }
                        if (playlist.contains("#EXT-X-ENDLIST")) break;
                        Thread.sleep(2000); text = manifest(variant);
                    }
                    out.getFD().sync();
                }
            } else throw new java.io.IOException("hls_required");
        } catch (Exception e) {
            reason = cancel.get() ? "stopped" : e.getMessage();
            state = written > 0 ? "saved_partial" : "failed";
            Log.w("YetiRecorder", "finished reason=" + reason + " bytes=" + written);
        } finally {
            try { if (meta != null) RecordingStore.save(this, meta.put("state", state).put("reason", reason).put("bytes", written).put("ended", System.currentTimeMillis())); }
            catch (Exception ignored) {}
            status = written > 0 ? "Запись сохранена · " + (written / (1 << 20)) + " МБ" : "Запись не началась · " + reason;
            activeId = ""; stopForeground(true); stopSelf();
        }
    }
    @Override public void onDestroy() { cancel.set(true); Call c = connection; if (c != null) c.cancel(); super.onDestroy(); }
}
