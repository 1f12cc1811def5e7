/*
 * Stores downloaded media objects as files named by the SHA-256 of their URL. It prefers a mounted
 * removable volume whose UUID matches expectedUuid and otherwise uses the app's internal cache
 * directory. directory is recomputed on every call, so status, get and put each see the currently
 * admitted location. put writes through a temporary file, evicts the oldest files to stay under a
 * per-location quota and commits by rename. get returns whole files up to a caller limit and
 * reports every failure as null.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class MediaStorage {
    private final Context context;
    private final String expectedUuid;

    MediaStorage(Context context, String expectedUuid) {
        this.context = context.getApplicationContext();
        this.expectedUuid = expectedUuid;
    }

    /**
     * Walks the app-specific external dirs and takes the first that is mounted, on a removable
     * volume with the expected UUID, writable and with at least 512 MiB free. Otherwise the
     * internal cache directory must be writable with at least 128 MiB free; if neither qualifies,
     * the call throws.
     */
    private File directory() throws IOException {
        StorageManager manager = context.getSystemService(StorageManager.class);
        for (File candidate : context.getExternalFilesDirs("media-cache")) {
            if (candidate == null || !Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState(candidate))) continue;
            StorageVolume volume = manager.getStorageVolume(candidate);
            if (volume == null || !volume.isRemovable()
                    || !expectedUuid.equalsIgnoreCase(volume.getUuid())) continue;
            if ((candidate.isDirectory() || candidate.mkdirs()) && candidate.canWrite()
                    && candidate.getUsableSpace() >= 512L << 20) return candidate;
        }
        File fallback = new File(context.getCacheDir(), "media-cache");
        if ((fallback.isDirectory() || fallback.mkdirs()) && fallback.canWrite()
                && fallback.getUsableSpace() >= 128L << 20) return fallback;
        throw new IOException("No admitted cache storage");
    }

    /**
     * Returns a user-facing label: the removable volume with its UUID, the internal limited cache,
     * or unavailable caching when directory throws.
     */
    String status() {
        try {
            File root = directory();
            StorageVolume volume = context.getSystemService(StorageManager.class).getStorageVolume(root);
            if (volume != null && volume.isRemovable()) {
                return "Флешка · " + volume.getUuid() + " · медиакеш";
            }
            return "Внутренняя память · ограниченный кеш";
        } catch (IOException error) {
            return "Медиакеш недоступен · поток без кеша";
        }
    }

    /**
     * Lowercase hex of the 32-byte digest, always 64 characters, which is the pattern put uses to
     * recognise cache entries.
     */
    private static String key(String rawUrl) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(rawUrl.getBytes("UTF-8"));
        StringBuilder output = new StringBuilder();
        for (byte item : digest) output.append(String.format(Locale.ROOT, "%02x", item & 255));
        return output.toString();
    }

    /**
     * A missing file, a size over maxBytes and any read error all return null, so callers treat
     * failures the same as an absent entry.
     */
    synchronized byte[] get(String rawUrl, int maxBytes) {
        try {
            File file = new File(directory(), key(rawUrl) + ".bin");
            if (!file.isFile() || file.length() > maxBytes) return null;
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                input.readFully(data);
            }
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized File put(String rawUrl, InputStream input) throws Exception {
        File root = directory();
        StorageVolume volume = context.getSystemService(StorageManager.class).getStorageVolume(root);
        // Removable storage allows 256 MiB and internal storage 32 MiB; each keeps 8 MiB of
        // headroom, which is the largest object put accepts.
        long quota = volume != null && volume.isRemovable() ? 256L << 20 : 32L << 20;
        // Only files named with 64 hex characters plus .bin are counted or evicted, so pending
        // .part files and other files are left alone.
        File[] snapshot = root.listFiles(item -> item.isFile() && item.getName().matches("[0-9a-f]{64}\\.bin"));
        long total = 0L;
        if (snapshot != null) {
            // Evict oldest entries until there is room for one more object, both in bytes and
            // within 256 entries.
            Arrays.sort(snapshot, Comparator.comparingLong(File::lastModified));
            for (File item : snapshot) total += item.length();
            int count = snapshot.length;
            for (File item : snapshot) {
                // Under the internal quota, 30 MiB of entries must drop to at most 24 MiB, so the
                // oldest files are deleted until that holds. A failed delete does not reduce the
                // total.
                if (total <= quota - (8L << 20) && count < 256) break;
                long length = item.length();
                if (item.delete()) { total -= length; count--; }
            }
            if (count >= 256) throw new IOException("Cache entry limit");
        }
        // Reached when deletions failed; the write is refused rather than letting the quota be
        // exceeded.
        if (total > quota - (8L << 20)) throw new IOException("Cache quota unavailable");
        File target = new File(root, key(rawUrl) + ".bin");
        File temporary = File.createTempFile("pending-", ".part", root);
        long copied = 0L;
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) != -1;) {
                    copied += read;
                    // Aborts once more than 8 MiB has been read, which matches the headroom
                    // reserved above.
                    if (copied > (8L << 20)) throw new IOException("Cache object limit");
                    output.write(buffer, 0, read);
                }
                // Forces the data to disk before the file gets its final name by rename.
                output.getFD().sync();
            }
            if (!temporary.renameTo(target)) throw new IOException("Cache commit failed");
        } finally {
            // Removes the partial file after any failure; after a successful rename it no longer
            // exists under the temporary name.
            if (temporary.exists()) temporary.delete();
        }
        return target;
    }
}
