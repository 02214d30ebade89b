/*
 * Finds junk in one blocking pass and keeps the result for later reads. scan walks shared storage,
 * skipping the app's own cache folders, then walks those folders with each file counted as app
 * cache. Hits go into fresh local lists, which replace the five published lists only after both
 * walks. Status texts reach the callback between phases, ending with "a".
 */
package util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Walks shared storage and the app's own cache folders. A file under a folder named like an ad
 * cache or a cache (the nearest such folder decides) is sorted by that folder; any other file by
 * its extension (.apk, .log). Directories with no entries are empty folders. The walk roots
 * themselves are never counted.
 */
public class DefaultJunkScanner implements JunkScanner {

    private static final Set<String> CACHE_DIR_NAMES = new HashSet<>(Arrays.asList("cache", ".cache"));
    private static final Set<String> AD_DIR_NAMES = new HashSet<>(Arrays.asList(
            "ad", ".ad", "ads", ".ads", "adcache", ".adcache", "ad_cache", "ads_cache"));

    private static final int NONE = 0;
    private static final int APP_CACHE = 1;
    private static final int AD_CACHE = 2;

    private final Context context;

    /**
     * Volatile so lists published by scan on one thread are seen whole by getters on another; each
     * is empty until a scan finishes.
     */
    private volatile List<File> appCacheFiles = new ArrayList<>();
    private volatile List<File> adCacheFiles = new ArrayList<>();
    private volatile List<File> apkFiles = new ArrayList<>();
    private volatile List<File> logFiles = new ArrayList<>();
    private volatile List<File> emptyFolders = new ArrayList<>();

    public DefaultJunkScanner(Context context) {
        this.context = context;
    }

    @Override
    public void scan(ScanCallback callback) {
        List<File> appCache = new ArrayList<>();
        List<File> adCache = new ArrayList<>();
        List<File> apks = new ArrayList<>();
        List<File> logs = new ArrayList<>();
        List<File> empty = new ArrayList<>();

        List<File> ownCacheDirs = new ArrayList<>();
        // A missing cache dir is left out, so it is neither skipped nor walked.
        if (context.getCacheDir() != null) ownCacheDirs.add(context.getCacheDir());
        if (context.getExternalCacheDir() != null) ownCacheDirs.add(context.getExternalCacheDir());

        callback.onStatus("Scanning storage");
        walk(Environment.getExternalStorageDirectory(), NONE, ownCacheDirs, appCache, adCache, apks, logs, empty);

        callback.onStatus("Scanning app cache");
        for (File dir : ownCacheDirs) {
            // Starting at APP_CACHE counts every file here as app cache, unless a nested ad-named
            // folder turns it into ad cache.
            walk(dir, APP_CACHE, null, appCache, adCache, apks, logs, empty);
        }

        callback.onStatus("Sorting results");
        // A scan that throws partway leaves the previous results in place, since nothing is
        // published before this point.
        appCacheFiles = appCache;
        adCacheFiles = adCache;
        apkFiles = apks;
        logFiles = logs;
        emptyFolders = empty;

        callback.onStatus("a");
    }

    /** Sorts the entries of dir; the app's own cache dirs are skipped here (they are walked on their own). */
    private void walk(File dir, int kind, List<File> skip, List<File> appCache, List<File> adCache,
                      List<File> apks, List<File> logs, List<File> empty) {
        // A null dir, or one that listFiles cannot read, ends this branch.
        File[] entries = dir == null ? null : dir.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            // skip is handed down unchanged, so the own cache dirs are excluded at any depth,
            // matched by File equality.
            if (skip != null && skip.contains(entry)) continue;
            if (entry.isDirectory()) {
                String[] children = entry.list();
                // If list() fails it returns null, so the folder is not counted as empty and the
                // recursive walk finds nothing in it.
                if (children != null && children.length == 0) {
                    empty.add(entry);
                } else {
                    // The nearest named folder decides: Download/ads/cache/x.bin is app cache,
                    // while Download/cache/ads/x.bin is ad cache.
                    walk(entry, kindOf(entry, kind), skip, appCache, adCache, apks, logs, empty);
                }
            } else if (kind == AD_CACHE) {
                adCache.add(entry);
            } else if (kind == APP_CACHE) {
                appCache.add(entry);
            } else {
                // Lowercased first, so PHOTO.APK counts as an APK; files with neither suffix are
                // ignored.
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (name.endsWith(".apk")) {
                    apks.add(entry);
                } else if (name.endsWith(".log")) {
                    logs.add(entry);
                }
            }
        }
    }

    private static int kindOf(File dir, int outer) {
        String name = dir.getName().toLowerCase(Locale.ROOT);
        if (AD_DIR_NAMES.contains(name)) return AD_CACHE;
        if (CACHE_DIR_NAMES.contains(name)) return APP_CACHE;
        return outer;
    }

    @Override
    public long getTotalSize(List<File> files) {
        // An empty list gives 0, and a file that no longer exists adds 0.
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        return total;
    }

    @Override
    public List<File> getAppCacheFiles() {
        return appCacheFiles;
    }

    @Override
    public List<File> getAdCacheFiles() {
        return adCacheFiles;
    }

    @Override
    public List<File> getApkFiles() {
        return apkFiles;
    }

    @Override
    public List<File> getLogFiles() {
        return logFiles;
    }

    @Override
    public List<File> getEmptyFolders() {
        return emptyFolders;
    }
}
