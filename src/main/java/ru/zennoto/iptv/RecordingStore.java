/*
 * Finds removable drives for recordings and keeps a small JSON index of recording jobs in
 * app-private storage. disks lists writable removable app directories with the most free space
 * first, and reserve gives the space to leave free on one. save writes each job to <key>.json
 * through a synced temporary file and a rename, and list reads the entries back newest first.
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
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

final class RecordingStore {
    /**
     * Returns only mounted, removable volumes whose recordings directory exists or can be created
     * and is writable, so non-removable volumes are left out.
     */
    static ArrayList<File> disks(Context context) {
        ArrayList<File> output = new ArrayList<>();
        StorageManager storage = context.getSystemService(StorageManager.class);
        for (File file : context.getExternalFilesDirs("recordings")) {
            if (file == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(file))) continue;
            StorageVolume volume = storage.getStorageVolume(file);
            if (volume == null || !volume.isRemovable() || (!file.isDirectory() && !file.mkdirs()) || !file.canWrite()) continue;
            output.add(file);
        }
        // Sorted by usable space in descending order, so index 0 is the drive with the most free
        // space.
        output.sort((left, right) -> Long.compare(right.getUsableSpace(), left.getUsableSpace()));
        return output;
    }

    static long reserve(File disk) {
        // Keeps the larger of 512 MiB and 5% of the disk: a 32 GiB card gives 1.6 GiB, while a 4
        // GiB stick gives 204.8 MiB and so falls back to 512 MiB.
        return Math.max(512L * 1024 * 1024, disk.getTotalSpace() / 20);
    }

    /**
     * Creates the index directory on every call; the mkdirs result is ignored because it is false
     * when the directory already exists.
     */
    static File index(Context context) {
        File value = new File(context.getFilesDir(), "recording-index");
        //noinspection ResultOfMethodCallIgnored
        value.mkdirs();
        return value;
    }

    static void save(Context context, JSONObject job) throws Exception {
        // The key becomes the file name, so saving a job with an existing key replaces that entry.
        File target = new File(index(context), job.getString("key") + ".json");
        File temporary = new File(index(context), job.getString("key") + ".pending");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(job.toString().getBytes("UTF-8"));
            // Syncing before the rename means the .json name only ever points at fully written
            // content.
            output.getFD().sync();
        }
        if (!temporary.renameTo(target)) throw new IOException("index_commit_failed");
    }

    static ArrayList<JSONObject> list(Context context) {
        ArrayList<JSONObject> output = new ArrayList<>();
        // Only committed .json files are read; leftover .pending files are ignored.
        File[] files = index(context).listFiles((directory, name) -> name.endsWith(".json"));
        if (files != null) for (File file : files) try {
            // Files over 16 KiB, and any that fail to read or parse, are skipped without error.
            if (file.length() > 16 * 1024) continue;
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                input.readFully(bytes);
            }
            output.add(new JSONObject(new String(bytes, "UTF-8")));
        } catch (Exception ignored) {
        }
        // Newest first by started; an entry without started counts as 0 and sorts last.
        output.sort((left, right) -> Long.compare(right.optLong("started"), left.optLong("started")));
        return output;
    }

    static String diskName(Context context, File disk) {
        StorageVolume volume = context.getSystemService(StorageManager.class).getStorageVolume(disk);
        // The label is the volume description, or USB when no volume is found, plus free space in
        // GiB to one decimal; for example 3,221,225,472 bytes shows as 3.0.
        return (volume == null ? "USB" : volume.getDescription(context))
                + " · " + String.format(Locale.ROOT, "%.1f ГБ свободно", disk.getUsableSpace() / (1024d * 1024 * 1024));
    }
}
