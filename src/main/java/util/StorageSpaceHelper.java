/*
 * Reads size figures for the default storage volume from the storage stats service; both calls can
 * throw IOException.
 */
package util;

import android.app.usage.StorageStatsManager;
import android.os.storage.StorageManager;

import java.io.IOException;

/** Size and use of the default (internal) storage volume. */
public class StorageSpaceHelper {

    public static long getTotalBytes(StorageManager storageManager, StorageStatsManager storageStatsManager)
            throws IOException {
        return storageStatsManager.getTotalBytes(StorageManager.UUID_DEFAULT);
    }

    public static long getUsedBytes(StorageManager storageManager, StorageStatsManager storageStatsManager, long total)
            throws IOException {
        // Used space is derived: 128 GB total with 40 GB free gives 88 GB used. The total comes
        // from the caller.
        return total - storageStatsManager.getFreeBytes(StorageManager.UUID_DEFAULT);
    }
}
