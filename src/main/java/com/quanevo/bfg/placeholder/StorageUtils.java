/*
 * Lists the mounted storage volumes by reading /proc/mounts and combining it with the primary
 * external storage reported by Environment. getStorageList puts the primary storage at index 0
 * with display number -1, appends other vold-backed mounts numbered from 1, and skips repeated
 * mount points. StorageInfo holds each entry and builds its label. I/O errors are printed, and
 * whatever list was built so far is returned.
 */
package com.quanevo.bfg.placeholder;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageUtils
{
    private static final String TAG = "StorageUtils";

    public static class StorageInfo
    {
        public final String path;
        public final boolean internal;
        public final boolean readonly;
        public final int display_number;

        StorageInfo(String path, boolean internal, boolean readonly, int display_number)
        {
            this.path = path;
            this.internal = internal;
            this.readonly = readonly;
            this.display_number = display_number;
        }

        /**
         * Examples: internal gives "Internal SD card"; external with number 2 and read-only gives
         * "SD card 2 (Read only)"; external with number 1 or -1 gives "SD card".
         */
        public String getDisplayName()
        {
            StringBuilder res = new StringBuilder();
            if (internal)
            {
                res.append("Internal SD card");
            }
            else if (display_number > 1)
            {
                res.append("SD card " + display_number);
            }
            else
            {
                res.append("SD card");
            }
            if (readonly)
            {
                res.append(" (Read only)");
            }
            return res.toString();
        }
    }

    public static List<StorageInfo> getStorageList()
    {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        String def_path = Environment.getExternalStorageDirectory().getPath();
        boolean def_path_removable = Environment.isExternalStorageRemovable();
        String def_path_state = Environment.getExternalStorageState();
        // Mounted read-write or read-only both count as available; the read-only flag separates
        // the two.
        boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED)
                || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        // Only secondary volumes take numbers, starting at 1 and counting up in the order they
        // appear in the file.
        int cur_display_number = 1;

        BufferedReader buf_reader = null;
        try
        {
            HashSet<String> paths = new HashSet<String>();
            // Each line holds space-separated fields: device, mount point, file system type, then
            // comma-separated options.
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            Log.d(TAG, "/proc/mounts");
            while ((line = buf_reader.readLine()) != null)
            {
                Log.d(TAG, line);
                // Only lines containing "vfat" or "/mnt" anywhere are parsed; all other lines are
                // skipped.
                if (line.contains("vfat") || line.contains("/mnt"))
                {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); // device
                    String mount_point = tokens.nextToken(); // mount point
                    // The first line for a mount point wins; later lines for the same point are
                    // skipped before their flags are read.
                    if (paths.contains(mount_point))
                    {
                        continue;
                    }
                    tokens.nextToken(); // file system
                    List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
                    // The "ro" option marks the mount as read-only.
                    boolean readonly = flags.contains("ro");

                    if (mount_point.equals(def_path))
                    {
                        paths.add(def_path);
                        // The primary storage goes to the front, internal when Environment says it
                        // is not removable, and read-only as /proc/mounts reports it.
                        list.add(0, new StorageInfo(def_path, !def_path_removable, readonly, -1));
                    }
                    else if (line.contains("/dev/block/vold"))
                    {
                        // Among vold block devices, mounts matching /mnt/secure, /mnt/asec,
                        // /mnt/obb, /dev/mapper or tmpfs are left out.
                        if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb") && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs"))
                        {
                            paths.add(mount_point);
                            // Example: two qualifying mounts are numbered 1 and 2.
                            list.add(new StorageInfo(mount_point, false, readonly, cur_display_number++));
                        }
                    }
                }
            }
            // Fallback for a primary storage that /proc/mounts did not list, using Environment's
            // read-only state instead; it is skipped if reading the file failed.
            if (!paths.contains(def_path) && def_path_available)
            {
                list.add(0, new StorageInfo(def_path, !def_path_removable, def_path_readonly, -1));
            }
        }
        catch (FileNotFoundException ex)
        {
            // A missing /proc/mounts leaves the list empty, which is what gets returned.
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (buf_reader != null)
            {
                try {
                    // A failure to close is ignored, so it cannot replace the list being returned.
                    buf_reader.close();
                } catch (IOException ex) {
                }
            }
        }

        return list;
    }

}
