/*
 * Shows channel logos as a left compound drawable on TextViews, drawing a generated placeholder at
 * once and then loading the real image in the background. Each load tries the storage cache first,
 * downloads HTTPS logos up to 512 KiB when needed, decodes at a reduced sample size, and keeps the
 * bitmap in an in-memory LRU cache. The view tag holds the requested URL, so a result posted back
 * to the main thread is dropped if the view has been reused for another logo.
 */
package ru.zennoto.iptv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ChannelLogos {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4096) {
        // Sizes are counted in KiB, so the 4096 limit is about 4 MiB of bitmaps; the +1 makes even
        // tiny bitmaps count.
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount() / 1024 + 1; }
    };
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(
            1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(24),
            new ThreadPoolExecutor.DiscardPolicy());
    private final Handler main = new Handler(Looper.getMainLooper());
    volatile MediaStorage storage;

    void bind(TextView view, String url, String name) {
        bind(view, url, name, 64);
    }

    void bind(TextView view, String url, String name, int dp) {
        // The tag is checked again before the loaded bitmap is applied, because list rows can be
        // rebound before a load finishes.
        view.setTag(url);
        int size = (int) (dp * view.getResources().getDisplayMetrics().density);
        Bitmap bitmap = cache.get(url);
        view.setCompoundDrawablePadding(16);
        set(view, bitmap != null ? bitmap : placeholder(name), size);
        // Only https URLs are loaded; anything else keeps the placeholder.
        if (bitmap != null || !url.startsWith("https://")) return;
        io.execute(() -> {
            Bitmap loaded = null;
            HttpURLConnection connection = null;
            try {
                byte[] cached = storage == null ? null : storage.get("logo:" + url, 512 * 1024);
                // Only download when the logo is not in storage yet.
                boolean fresh = cached == null;
                if (fresh) {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(2500);
                    connection.setReadTimeout(2500);
                    connection.setInstanceFollowRedirects(false);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // A non-200 answer, and later an oversized body, return early; finally still
                    // disconnects and nothing is cached.
                    if (connection.getResponseCode() != 200) return;
                    try (InputStream input = connection.getInputStream()) {
                      byte[] buffer = new byte[4096];
                      for (int read; (read = input.read(buffer)) != -1; ) {
                        // Stops as soon as the body would exceed 512 KiB, so a large image is
                        // never fully buffered.
                        if (output.size() + read > 512 * 1024) return;
                        output.write(buffer, 0, read);
                      }
                    }
                    cached = output.toByteArray();
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The first decode reads only the dimensions, so undecodable data is rejected here
                // without allocating pixels.
                BitmapFactory.decodeByteArray(cached, 0, cached.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1) return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until both sides fit within 192px: a 1000x600 image goes
                // through 2 and 4 to 8, giving 125x75.
                while (bounds.outWidth / options.inSampleSize > 192
                        || bounds.outHeight / options.inSampleSize > 192) options.inSampleSize *= 2;
                loaded = BitmapFactory.decodeByteArray(cached, 0, cached.length, options);
                // Only freshly downloaded data that decoded into a bitmap is written to storage,
                // so bad data is never stored.
                if (loaded != null && fresh && storage != null) {
                    try {
                        storage.put("logo:" + url, new ByteArrayInputStream(cached));
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            if (loaded != null) {
                // The memory cache is filled even if the view has moved on, so the next bind for
                // this URL is instant.
                cache.put(url, loaded);
                Bitmap result = loaded;
                main.post(() -> { if (url.equals(view.getTag())) set(view, result, size); });
            }
        });
    }

    private Bitmap placeholder(String name) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xff19394e);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xff85d5ff);
        paint.setTextSize(24);
        paint.setTextAlign(Paint.Align.CENTER);
        // Uses up to two leading characters in upper case, or "TV" for an empty name.
        String text = name.isEmpty() ? "TV" : name.substring(0, Math.min(2, name.length())).toUpperCase();
        canvas.drawText(text, 32, 41, paint);
        return bitmap;
    }

    private void set(TextView view, Bitmap source, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Fits the source inside the square while keeping its aspect: a 128x64 bitmap into 64
        // scales by 0.5 to 64x32 and is centred 16px from the top.
        float scale = Math.min((float) size / source.getWidth(), (float) size / source.getHeight());
        float width = source.getWidth() * scale, height = source.getHeight() * scale;
        RectF target = new RectF((size - width) / 2, (size - height) / 2,
                (size + width) / 2, (size + height) / 2);
        canvas.drawBitmap(source, null, target, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), output);
        drawable.setBounds(0, 0, size, size);
        view.setCompoundDrawables(drawable, null, null, null);
    }

    void close() {
        // Interrupts the running load and drops queued ones, then removes pending main-thread
        // posts so no view is updated after close.
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
        cache.evictAll();
    }
}
