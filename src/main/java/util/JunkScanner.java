package util;

import java.io.File;
import java.util.List;

/**
 * Finds junk files and sorts them into categories. The lists hold the result of the last scan.
 */
public interface JunkScanner {

    /** Hears the scan's progress statuses, then the literal "a" when the scan is done. */
    interface ScanCallback {
        void onStatus(String status);
    }

    void scan(ScanCallback callback);

    long getTotalSize(List<File> files);

    List<File> getAppCacheFiles();

    List<File> getAdCacheFiles();

    List<File> getApkFiles();

    List<File> getLogFiles();

    List<File> getEmptyFolders();
}
