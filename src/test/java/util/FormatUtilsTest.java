package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilsTest {

    @Test
    public void bytesBelowOneKibAreWhole_largerSizesTakeOneDecimalOfTheNextUnit() {
        assertEquals("0 B", FormatUtils.formatSize(0));
        assertEquals("1023 B", FormatUtils.formatSize(1023));
        assertEquals("1.0 KB", FormatUtils.formatSize(1024));
        assertEquals("1.5 KB", FormatUtils.formatSize(1536));
        // 3355443 bytes is 3.1999... MiB, which rounds to 3.2.
        assertEquals("3.2 MB", FormatUtils.formatSize(3355443));
        assertEquals("2.0 GB", FormatUtils.formatSize(2L << 30));
    }
}
