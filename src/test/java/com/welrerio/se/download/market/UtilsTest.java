/*
 * Checks how download progress turns into a fraction and a percent label, and how a file's
 * download status is read from the provider row keyed by its local path.
 */
package com.welrerio.se.download.market;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.welrerio.se.TestSupport;
import com.welrerio.se.home3d.ProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void percentageIsThePartDoneAndZeroWithoutASize() {
        // The total size comes first and the bytes done second, so 50 of 200 gives 0.25.
        assertEquals(0.25f, Utils.percentage(200, 50), 0);
        // A total of 0 or less gives 0 instead of a quotient.
        assertEquals(0f, Utils.percentage(0, 50), 0);
        assertEquals(0f, Utils.percentage(-1, 50), 0);
        // 0.259 gives "25%", so the label drops the fraction of a percent instead of rounding up
        // to 26.
        assertEquals("25%", Utils.converPercentage(0.259f));
        assertEquals("100%", Utils.converPercentage(1f));
    }

    @Test
    public void downloadStatusIsReadByLocalPath() throws Exception {
        TestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(-1, Utils.queryDownloadStatus(context, "/files/Chair"));
        ContentValues values = new ContentValues();
        values.put("name", "url");
        values.put("local_path", "/files/Chair");
        context.getContentResolver().insert(ProviderUtils.FileURLInfoColumns.CONTENT_URI, values);
        // A row inserted without download_status reads back as 0, not -1.
        assertEquals(0, Utils.queryDownloadStatus(context, "/files/Chair"));
        values.put("download_status", 1);
        context.getContentResolver().update(ProviderUtils.FileURLInfoColumns.CONTENT_URI, values, null, null);
        assertEquals(1, Utils.queryDownloadStatus(context, "/files/Chair"));
        // A path that has no row still gives -1.
        assertEquals(-1, Utils.queryDownloadStatus(context, "/files/Lamp"));
    }
}
