/*
 * Pins down two image-size helpers: rounding a side up to a power of two, and choosing a decode
 * sample size from an image's bounds.
 */
package com.welrerio.se.home3d;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SEHomeUtilsTest {
    @Test
    public void higherPower2IsTheNextPowerOfTwo() {
        assertEquals(1, SEHomeUtils.higherPower2(1));
        assertEquals(256, SEHomeUtils.higherPower2(256));
        // 257 is just past 256 and rounds up to 512, while an exact power such as 256 stays as it
        // is.
        assertEquals(512, SEHomeUtils.higherPower2(257));
        assertEquals(1024, SEHomeUtils.higherPower2(1000));
    }

    /**
     * Only the bounds are set, as a decode with inJustDecodeBounds would leave them.
     */
    private static int sampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return SEHomeUtils.computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
    }

    @Test
    public void sampleSizeKeepsTheImageWithinThePixelBudget() {
        assertEquals(1, sampleSize(512, 512, -1, 262144));
        assertEquals(2, sampleSize(1024, 512, -1, 262144));
        // 2000x1500 is 3,000,000 pixels; dividing by 4*4 leaves 187,500, within 262,144, whereas 3
        // would leave about 333,333.
        assertEquals(4, sampleSize(2000, 1500, -1, 262144));
        assertEquals(1, sampleSize(4000, 3000, -1, -1));
        // 10 is the shorter side over the minimum side, 1000/100.
        assertEquals(10, sampleSize(1000, 2000, 100, -1));
        // 2,000,000/64 = 31,250 fits within 32,768, so 8 wins over the side-length limit.
        assertEquals(8, sampleSize(1000, 2000, 500, 32768));
    }
}
