/*
 * Sums and clears the app's internal cache directory, and also its external cache directory when
 * external storage is mounted; both walks recurse through subdirectories.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 应用缓存目录（内部与外部cache）的大小统计与清理
 */
public class CacheUtils {

    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) return 0;
        // A plain file contributes its length, and a directory whose listing fails contributes 0.
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    /**
     * Deletes depth first, so each directory is empty before its own delete. The directory passed
     * in is kept, and failed deletes are ignored.
     */
    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            deleteContents(f);
            f.delete();
        }
    }

    /**
     * e.g. 0 -> "0K", 1258291 -> "1.2M"
     */
    private static String getFormatSize(long size) {
        double kb = size / 1024d;
        if (kb < 1) return "0K";
        String[] units = {"K", "M", "G", "T"};
        int i = 0;
        // Divides by 1024 per step and stops at T. 1048576 bytes gives 1024K, then 1, which is
        // formatted as "1M" once the trailing zero is stripped; 512 bytes gives "0K".
        while (kb >= 1024 && i < units.length - 1) {
            kb /= 1024;
            i++;
        }
        return new BigDecimal(kb).setScale(1, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + units[i];
    }
}
