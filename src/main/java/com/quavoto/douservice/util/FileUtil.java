package com.quavoto.douservice.util;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存文件的大小和清理
 */
public class FileUtil {

    public static final int SIZETYPE_B = 1;
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    /**
     * Glide 的磁盘缓存目录
     */
    public static String getImageCachePath(Context context) {
        return new File(context.getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR).getPath();
    }

    /**
     * 文件或目录（含子目录）的大小，sizeType 1 B、2 KB、3 MB、4 GB，保留两位小数
     */
    public static double getFileOrFilesSize(String path, int sizeType) {
        double size = getSize(new File(path));
        switch (sizeType) {
            case SIZETYPE_KB:
                size = size / 1024;
                break;
            case SIZETYPE_MB:
                size = size / (1024 * 1024);
                break;
            case SIZETYPE_GB:
                size = size / (1024 * 1024 * 1024);
                break;
        }
        return new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private static long getSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getSize(f);
            }
        }
        return size;
    }

    /**
     * 删除目录下的所有文件，目录本身保留
     */
    public static void deleteFilesByDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFilesByDirectory(f);
                }
                f.delete();
            }
        }
    }
}
