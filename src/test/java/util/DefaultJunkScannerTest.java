/*
 * Checks how the junk scanner sorts files under external storage and the app's cache directory
 * into app cache, ad cache, APK, log and empty-folder lists, and what it reports while scanning.
 * Each test first writes real 3-byte files, so sizes and list contents can be asserted exactly.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DefaultJunkScannerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    @Test
    public void nearestMarkedFolderDecides_thenTheExtension() throws IOException {
        // The nearest marked folder decides: ads inside cache counts as ad cache, cache inside .ad
        // as app cache, and a .log inside .cache stays app cache rather than log.
        File adInCache = write(new File(root, "app/cache/ads/a.bin"));
        File logInCache = write(new File(root, "app/.cache/x.log"));
        File cacheInAd = write(new File(root, "game/.ad/cache/c.bin"));
        // Outside marked folders the extension decides, and the upper-case .APK still counts.
        File apk = write(new File(root, "dl/Setup.APK"));
        File log = write(new File(root, "dl/run.log"));
        // A plain .txt outside any marked folder lands in no list.
        write(new File(root, "docs/note.txt"));
        File own = write(new File(context.getCacheDir(), "own.tmp"));
        File emptyLeaf = new File(root, "a/b/c");
        // Only the deepest folder is listed, because a and a/b each hold a folder.
        assertTrue(emptyLeaf.mkdirs());

        DefaultJunkScanner scanner = new DefaultJunkScanner(context);
        scanner.scan(status -> { });

        assertEquals(Set.of(logInCache, cacheInAd, own), new HashSet<>(scanner.getAppCacheFiles()));
        assertEquals(List.of(adInCache), scanner.getAdCacheFiles());
        assertEquals(List.of(apk), scanner.getApkFiles());
        assertEquals(List.of(log), scanner.getLogFiles());
        assertEquals(List.of(emptyLeaf), scanner.getEmptyFolders());
        // Two files of 3 bytes each sum to 6.
        assertEquals(6, scanner.getTotalSize(List.of(apk, log)));
    }

    @Test
    public void threeStatusesThenTheLiteralA_andARescanReplacesTheLists() throws IOException {
        File log = write(new File(root, "run.log"));
        DefaultJunkScanner scanner = new DefaultJunkScanner(context);
        List<String> statuses = new ArrayList<>();
        scanner.scan(statuses::add);

        assertEquals(4, statuses.size());
        // assertSame passes only if the scanner hands over the literal itself, since equal
        // literals share one interned instance.
        assertSame("a", statuses.get(3));
        assertFalse(statuses.subList(0, 3).contains("a"));
        assertEquals(List.of(log), scanner.getLogFiles());

        assertTrue(log.delete());
        // The second scan must replace the lists from the first, not add to them.
        scanner.scan(status -> { });
        assertTrue(scanner.getLogFiles().isEmpty());
    }

    private static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three zero bytes, so every written file has size 3.
            out.write(new byte[3]);
        }
        return file;
    }
}
