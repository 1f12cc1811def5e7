/*
 * Stand-in for a USB drive plugged into the TV box. Robolectric keeps the app's external files
 * folder under one directory of this machine; mount makes that directory a mounted, removable
 * storage volume through Robolectric's storage shadows, so the app finds it as a drive, and eject
 * takes the drive out again.
 */
package ru.zennoto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

public final class UsbDrive {
    private UsbDrive() {}

    public static void mount(Context context) {
        File root = Environment.getExternalStoragePublicDirectory(null);
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume.Builder(
                "usb", root, "USB-накопитель", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setRemovable(true).build());
    }

    public static void eject(Context context) {
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStoragePublicDirectory(null),
                Environment.MEDIA_REMOVED);
        shadowOf(context.getSystemService(StorageManager.class)).resetStorageVolumeList();
    }
}
