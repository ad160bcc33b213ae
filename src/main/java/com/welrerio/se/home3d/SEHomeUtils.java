/*
 * Helpers for images: choosing a decode sample size, rounding sizes up to powers of two, and
 * writing a bitmap to a file.
 */
package com.welrerio.se.home3d;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SEHomeUtils {
    public static final boolean DEBUG = false;
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath() + "/3DHome";

    /**
     * The sample size that keeps the decoded image within maxNumOfPixels pixels and, unless
     * minSideLength is -1, no side under minSideLength.
     */
    public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // Example: a 2000x1500 image with maxNumOfPixels 750000 gives ceil(sqrt(4)) = 2; with
        // minSideLength 300 the upper bound is min(6, 5) = 5, so 5 is returned.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if (minSideLength == -1) {
            return lowerBound;
        }
        return upperBound;
    }

    /** The smallest power of two that is not less than n. */
    public static int higherPower2(int n) {
        int power = 1;
        while (power < n) {
            // Example: n = 100 gives 128; any n of 1 or less gives 1.
            power <<= 1;
        }
        return power;
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, CompressFormat format) {
        File file = new File(path);
        // Missing parent folders are made first; quality 100 is ignored by lossless formats such
        // as PNG.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
