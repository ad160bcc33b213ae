/*
 * Tests the theme market activity: its grid fills from the test server, a downloaded theme is
 * extracted to the files directory, and rows are written for the theme and its house images. The
 * download helper here drives a download through the action button and returns the open market.
 * OnlinePreviewTest uses this helper together with themeList to open the preview of a downloaded
 * theme.
 */
package com.welrerio.se.download.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.GridView;

import com.welrerio.se.R;
import com.welrerio.se.TestSupport;
import com.welrerio.se.home3d.SEHomeDataBaseHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeMarketTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpMarket();
        mContext = RuntimeEnvironment.getApplication();
    }

    static GridView themeList(ThemeMarket market) throws Exception {
        // The market shows one GridFragment in the activity's content view, not a pager.
        GridFragment fragment = (GridFragment) market.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Waits until the grid, its adapter and every child view exist before any cell is looked
        // up by tag.
        TestSupport.waitFor(() -> fragment.getGridView() != null && fragment.getGridView().getAdapter() != null
                && fragment.getGridView().getChildCount() == fragment.getGridView().getAdapter().getCount());
        return fragment.getGridView();
    }

    static String action(GridView grid, String name) {
        // Cells are tagged with SERVER_URL + "themes/" + name + ".zip", which is the same tag
        // scheme as object cells.
        return ((Button) ObjectMarketTest.cell(grid, "themes/" + name + ".zip").findViewById(R.id.resource_action))
                .getText().toString();
    }

    /** Downloads a theme through the theme market; returns the market, its cell reading "Downloaded". */
    public static ThemeMarket download(String name) throws Exception {
        ThemeMarket market = Robolectric.setupActivity(ThemeMarket.class);
        GridView grid = themeList(market);
        // Fails early if the theme is already downloaded, since the click would then not start a
        // new download.
        assertEquals("Download", action(grid, name));
        ObjectMarketTest.cell(grid, "themes/" + name + ".zip").findViewById(R.id.resource_action).performClick();
        TestSupport.waitFor(() -> "Downloaded".equals(action(grid, name)));
        return market;
    }

    @Test
    public void unreachableServerShowsTheError() throws Exception {
        TestSupport.stopServer();
        Robolectric.setupActivity(ThemeMarket.class);
        // The error toast comes after a delay, so the test waits for it rather than checking once
        // after setup.
        TestSupport.waitFor(() -> mContext.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadedThemeGetsItsThemeAndImageRows() throws Exception {
        ThemeMarket market = download("Wood");
        assertEquals(2, themeList(market).getAdapter().getCount());
        String localPath = mContext.getFilesDir() + "/Wood";
        assertTrue(new File(localPath, "floor.jpg").exists());

        SQLiteDatabase db = SEHomeDataBaseHelper.getInstance(mContext).getReadableDatabase();
        Cursor theme = db.query("Theme", null, "name='Wood'", null, null, null, null);
        assertTrue(theme.moveToFirst());
        assertEquals(GridFragment.Category.THEME.ordinal(), theme.getInt(theme.getColumnIndexOrThrow("type")));
        assertEquals(localPath, theme.getString(theme.getColumnIndexOrThrow("file_path")));
        // A new theme row starts with is_apply 0; it is set only when the theme is applied.
        assertEquals(0, theme.getInt(theme.getColumnIndexOrThrow("is_apply")));
        assertEquals("Lamp:true", theme.getString(theme.getColumnIndexOrThrow("config")));
        theme.close();

        // image_info joins model_info on _id and is limited to House models in the home8 scene
        // with the Wood theme. Sorting by imageName makes "floor" the first row.
        Cursor images = db.rawQuery("SELECT image_info.imageName, image_info.imagePath FROM image_info, model_info"
                + " WHERE image_info._id = model_info._id AND model_info.type = 'House'"
                + " AND model_info.sceneName = 'home8' AND themeName = 'Wood' ORDER BY imageName", null);
        // The Wood theme supplies 9 house images.
        assertEquals(9, images.getCount());
        images.moveToFirst();
        assertEquals("floor", images.getString(0));
        assertEquals("/data/data/com.welrerio.se/files/Wood/floor.jpg", images.getString(1));
        images.close();
    }
}
