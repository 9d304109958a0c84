/*
 * Formats byte counts as readable sizes and checks sizes against a megabyte limit.
 */
package com.brivitor.tw.util;

import java.math.BigDecimal;

public class FormatUtils {
    /**
     * Each step divides by 1024, and the first unit under 1024 is used, rounded half-up to two
     * places: 1536 gives "1.50KB", while 500 stays in bytes as "500.0B" because the double is
     * concatenated unformatted.
     */
    public static String formatFileSize(double bytes) {
        String fileSizeString;
        double kb = bytes / 1024.0;
        if (kb < 1.0) {
            fileSizeString = bytes + "B";
        } else {
            double mb = kb / 1024.0;
            if (mb < 1.0) {
                fileSizeString = new BigDecimal(Double.toString(kb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            } else {
                double gb = mb / 1024.0;
                if (gb < 1.0) {
                    fileSizeString = new BigDecimal(Double.toString(mb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
                } else {
                    double tb = gb / 1024.0;
                    fileSizeString = tb < 1.0
                            ? new BigDecimal(Double.toString(gb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB"
                            : new BigDecimal(tb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
                }
            }
        }
        return fileSizeString;
    }

    public static boolean exceedsMegabytes(long bytes, int mb) {
        // The comparison is strictly greater, so exactly 1048576 bytes with mb 1 returns false.
        return bytes > 1024 * 1024 * mb;
    }
}
