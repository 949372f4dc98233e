/*
 * Lists the device's storage volumes as a path plus an emulated flag, with the primary external
 * storage placed first. getStorageVolumes picks one of two strategies by platform version. On
 * KitKat and later, it derives each volume root from the app's per-volume external files
 * directories. On older versions, it parses the kernel mount table. SafPaths matches file paths
 * against the volume paths in this list.
 */
package app.log;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.mirilin.lib.utils.VersionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageVolumes {
    public static class StorageVolume {
        public final String path;
        public final boolean emulated;

        /**
         * Only path and emulated are stored. The readonly and additional arguments are accepted
         * but not kept.
         */
        StorageVolume(String path, boolean emulated, boolean readonly, int additional) {
            this.path = path;
            this.emulated = emulated;
        }
    }

    public static List<StorageVolume> getStorageVolumes(Context context) {
        if (VersionUtil.isKitKatOrLater()) {
            return getKitKatVolumes(context);
        }
        else {
            return getLegacyVolumes();
        }
    }

    private static List<StorageVolume> getLegacyVolumes() {
        HashSet<String> devicePaths = new HashSet<String>();
        List<StorageVolume> volumes = null;
        volumes = new ArrayList<StorageVolume>();
        BufferedReader reader = null;

        // These values describe the primary external storage. They are used when it shows up in
        // /proc/mounts, and also when it is absent from the table but mounted.
        String DEFAULT_STORAGE = Environment.getExternalStorageDirectory().getPath();
        boolean internal_emulated = !Environment.isExternalStorageRemovable();
        boolean internal_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean default_present = true;
        String default_state = Environment.getExternalStorageState();
        if (!default_state.equals(Environment.MEDIA_MOUNTED) && !default_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
            default_present = false;

        int additional = 1;

        try {
            // Each /proc/mounts line reads "device mountpoint fstype options ...". Lines are
            // filtered by FAT-family filesystems or a /mnt path.
            reader = new BufferedReader(new FileReader("/proc/mounts"));

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("vfat") || line.contains("exfat") ||
                        line.contains("/mnt")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken();
                    String mount_point = tokens.nextToken();
                    // devicePaths prevents the same mount point from being added twice when it
                    // appears on several lines.
                    if (devicePaths.contains(mount_point)) {
                        continue;
                    }

                    // Skips the filesystem type so that the next token is the comma-separated
                    // mount options, where "ro" marks a read-only mount.
                    tokens.nextToken();
                    List<String> flags = Arrays.asList(tokens.nextToken().split(","));
                    boolean readonly = flags.contains("ro");

                    if (mount_point.equals(DEFAULT_STORAGE)) {
                        devicePaths.add(DEFAULT_STORAGE);
                        volumes.add(0, new StorageVolume(DEFAULT_STORAGE, internal_emulated, readonly, -1));
                    }
                    else if (line.contains("/dev/block/vold")) {
                        // Keeps only vold-managed block devices and excludes the secure, asec,
                        // obb, device-mapper and tmpfs mounts.
                        if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") &&
                                !line.contains("/mnt/obb") && !line.contains("/dev/mapper") &&
                                !line.contains("tmpfs")) {
                            devicePaths.add(mount_point);
                            volumes.add(new StorageVolume(mount_point, false, readonly, additional++));
                        }
                    }
                }
            }

            // If the primary storage never appeared in the table but its state is mounted, it is
            // still inserted at index 0.
            if (!devicePaths.contains(DEFAULT_STORAGE) && default_present) {
                volumes.add(0, new StorageVolume(DEFAULT_STORAGE, internal_emulated, internal_readonly, -1));
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    // Ignore
                }
            }
        }

        return volumes;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static List<StorageVolume> getKitKatVolumes(Context context) {
        List<StorageVolume> volumes = new ArrayList<StorageVolume>();
        int additional = 1;

        String DEFAULT_STORAGE = Environment.getExternalStorageDirectory().getPath();
        boolean internal_emulated = !Environment.isExternalStorageRemovable();
        boolean internal_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        String internalStoragePath = "";

        AppLog.debugTagged("StorageUtil", "getKitKatStorage(): default path= " + DEFAULT_STORAGE);
        // The system returns one app-specific directory per volume. The entry on primary storage
        // comes first and is used to learn the suffix that the code strips from the later entries.
        File[] dirs = context.getExternalFilesDirs(null);
        for (File file : dirs) {
            // An entry can be null when its volume is unavailable. The resulting exception is
            // caught below, and that entry is skipped.
            try {
                String ePath = file.getAbsolutePath();
                if (ePath.startsWith(DEFAULT_STORAGE + File.separator)) {
                    // For "/storage/emulated/0/Android/data/pkg/files", the suffix kept is
                    // "/Android/data/pkg/files".
                    internalStoragePath = ePath.substring(DEFAULT_STORAGE.length());
                    AppLog.debugTagged("StorageUtil", "internal: " + internalStoragePath);
                    volumes.add(0, new StorageVolume(DEFAULT_STORAGE, internal_emulated, internal_readonly, -1));
                }
                else {
                    // Removes that suffix to get the volume root, so
                    // "/storage/X/Android/data/pkg/files" becomes "/storage/X". If no primary
                    // entry came first, the suffix is empty and the full path is kept.
                    String externalStoragePath = ePath.substring(0, ePath.length() - internalStoragePath.length());
                    AppLog.debugTagged("StorageUtil", "extternal: " + externalStoragePath);
                    volumes.add(new StorageVolume(externalStoragePath, false, false, additional++));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return volumes;
    }
}
