/*
 * Drives the object market activity under Robolectric against the test server. The tests check the
 * tabs, the online and local pages, the progress shown in cells, the queue of concurrent
 * downloads, and how a failed or unfinished download is handled. Cells are found by their full
 * server URL tag, and each cell's action button text shows its state: "Download", "Waiting" or
 * "Downloaded". Its static helpers, above all onlineList, cell, action, downloadStatus and
 * download, are reused by OnlinePreviewTest and ThemeMarketTest.
 */
package com.welrerio.se.download.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;


import com.welrerio.se.R;
import com.welrerio.se.TestSupport;
import com.welrerio.se.home3d.ProviderUtils;
import com.welrerio.se.home3d.SEHomeUtils;
import com.welrerio.se.scene.SESceneManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObjectMarketTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpMarket();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * The pager's adapter returns a GridFragment for each page. Page 0 is the online list and page
     * 1 is the local list, as the tests below use them.
     */
    static GridView grid(ObjectMarket market, int page) {
        MarketViewPager pager = (MarketViewPager) market.findViewById(R.id.pagers);
        return ((GridFragment) ((ObjectAdapter) pager.getAdapter()).getItem(page)).getGridView();
    }

    static View cell(GridView grid, String path) {
        // Cells are tagged with the full server URL, so a path such as "objects/Lamp.zip" gets
        // SERVER_URL put in front of it.
        return grid.findViewWithTag(Constant.SERVER_URL + path);
    }

    static String action(GridView grid, String path) {
        return ((Button) cell(grid, path).findViewById(R.id.resource_action)).getText().toString();
    }

    static GridView onlineList(ObjectMarket market) throws Exception {
        // Waits until every adapter item has a child view. Otherwise findViewWithTag could miss
        // cells that are not yet laid out.
        TestSupport.waitFor(() -> grid(market, 0).getAdapter() != null
                && grid(market, 0).getChildCount() == grid(market, 0).getAdapter().getCount());
        return grid(market, 0);
    }

    static int downloadStatus(Context context, String name) {
        // Rows are matched by local_path, which is the files directory plus the object name, for
        // example filesDir + "/Chair".
        Cursor cursor = Utils.query(context, "local_path='" + context.getFilesDir() + "/" + name + "'");
        // Returns -1 when there is no row, so the tests can tell "never recorded or removed" apart
        // from a stored status of 0 or 1.
        int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("download_status")) : -1;
        cursor.close();
        return status;
    }

    @Test
    public void tabsAndPagesFollowEachOther() throws Exception {
        ObjectMarket market = Robolectric.setupActivity(ObjectMarket.class);
        ActionBar actionBar = market.getActionBar();
        MarketViewPager pager = (MarketViewPager) market.findViewById(R.id.pagers);
        assertEquals(2, actionBar.getTabCount());
        assertEquals(0, pager.getCurrentItem());

        actionBar.selectTab(actionBar.getTabAt(1));
        // Selecting tab 1 moves the pager, and moving the pager back selects tab 0, so the two
        // stay in step both ways.
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        assertEquals(0, actionBar.getSelectedNavigationIndex());
    }

    @Test
    public void onlineListShowsEveryObjectWithItsPreviewAndStatus() throws Exception {
        ActivityController<ObjectMarket> controller = Robolectric.buildActivity(ObjectMarket.class).setup();
        GridView grid = onlineList(controller.get());
        assertEquals(4, grid.getAdapter().getCount());
        for (String name : new String[] { "Chair", "Lamp", "Sofa", "Table" }) {
            assertEquals("Download", action(grid, "objects/" + name + ".zip"));
        }
        String preview = Constant.SERVER_URL + "objects/Lamp.png";
        TestSupport.waitFor(() -> cell(grid, "objects/Lamp.zip").findViewById(R.id.resource_preview)
                .getBackground() instanceof BitmapDrawable);
        // The preview image is cached under its own .png URL, not under the zip's URL.
        assertNotNull(AsyncImageOnLineLoader.getInstance().getCachedBitmap(preview));

        controller.pause().stop().destroy();
        // Destroying the activity empties that cache entry.
        assertNull(AsyncImageOnLineLoader.getInstance().getCachedBitmap(preview));
    }

    @Test
    public void downloadEndsInstalled() throws Exception {
        TestSupport.startServer().setRate(2000);
        GridView grid = onlineList(Robolectric.setupActivity(ObjectMarket.class));
        View cell = cell(grid, "objects/Chair.zip");
        cell.findViewById(R.id.resource_action).performClick();
        // The condition holds at once; the call sits between the click and the reads of the cell's
        // progress views.
        TestSupport.waitFor(() -> true);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.resource_download_progress).getVisibility());
        assertTrue(((TextView) cell.findViewById(R.id.download_percentage)).getText().toString().endsWith("%"));

        TestSupport.waitFor(() -> "Downloaded".equals(action(grid, "objects/Chair.zip")));
        assertTrue(new File(mContext.getFilesDir(), "Chair/models_config.xml").exists());
        // A download_status of 1 goes with an extracted, loaded object in the checks here.
        assertEquals(1, downloadStatus(mContext, "Chair"));
        assertNotNull(SESceneManager.getInstance().getModel("Chair"));
    }

    @Test
    public void noNetworkShowsTheErrorAndNoList() throws Exception {
        TestSupport.stopServer();
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the error toast is already showing when setup returns, so it is
        // checked without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        ObjectMarket market = Robolectric.setupActivity(ObjectMarket.class);
        assertEquals(mContext.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> grid(market, 0).getEmptyView() != null);
        // The empty view is set but no adapter is attached, so the page lists nothing.
        assertEquals(null, grid(market, 0).getAdapter());
    }

    @Test
    public void unreachableServerShowsTheErrorAndNoList() throws Exception {
        TestSupport.stopServer();
        ObjectMarket market = Robolectric.setupActivity(ObjectMarket.class);
        // Here the network is present but the server is down, so the error arrives later and the
        // test has to wait for the toast.
        TestSupport.waitFor(() -> mContext.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, grid(market, 0).getAdapter());
    }

    @Test
    public void fourthDownloadWaitsCancelsOnTapAndStartsWhenOneEnds() throws Exception {
        TestSupport.startServer().setRate(2000);
        GridView grid = onlineList(Robolectric.setupActivity(ObjectMarket.class));
        String[] names = { "Chair", "Lamp", "Sofa", "Table" };
        // Clicks are made in the order Chair, Lamp, Sofa, Table, each followed by a waitFor call.
        for (String name : names) {
            cell(grid, "objects/" + name + ".zip").findViewById(R.id.resource_action).performClick();
            TestSupport.waitFor(() -> true);
        }
        // The fourth click is queued while the third task is still downloading.
        assertEquals("Waiting", action(grid, "objects/Table.zip"));
        assertEquals(Downloader.DownloadStatus.DOWNLOADING,
                DownloadManager.getInstance().getDownloadStatusByUrl(mContext, "objects/Sofa.zip"));

        // Tapping a waiting cell cancels it: the button goes back to "Download" and the manager
        // reports NEED_DOWNLOAD.
        cell(grid, "objects/Table.zip").findViewById(R.id.resource_action).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals("Download", action(grid, "objects/Table.zip"));
        assertEquals(Downloader.DownloadStatus.NEED_DOWNLOAD,
                DownloadManager.getInstance().getDownloadStatusByUrl(mContext, "objects/Table.zip"));

        cell(grid, "objects/Table.zip").findViewById(R.id.resource_action).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals("Waiting", action(grid, "objects/Table.zip"));
        // The requeued Table finishes only after an earlier task ends; after that, all four
        // objects must have status 1.
        TestSupport.waitFor(() -> downloadStatus(mContext, "Table") == 1);
        for (String name : names) {
            assertEquals(1, downloadStatus(mContext, name));
        }
    }

    @Test
    public void unfinishedDownloadResumesWhenTheMarketOpens() throws Exception {
        byte[] zip = Files.readAllBytes(TestSupport.marketFile("objects/Sofa.zip").toPath());
        // Integer division. For example, a 10,001-byte zip gives 5000 bytes written on disk and
        // recorded below.
        int done = zip.length / 2;
        File partial = new File(SEHomeUtils.SDCARD_PATH, "objects/Sofa.zip");
        partial.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(zip, 0, done);
        }
        ContentValues values = new ContentValues();
        values.put("name", Constant.SERVER_URL + "objects/Sofa.zip");
        values.put("server_path", "objects/Sofa.zip");
        values.put("type", GridFragment.Category.OBJECT.ordinal());
        // threadInfos holds the byte count already on disk and download_status is 0. Together with
        // the partial file, this forms the unfinished download that opening the market picks up.
        values.put("threadInfos", String.valueOf(done));
        values.put("download_status", 0);
        mContext.getContentResolver().insert(ProviderUtils.FileURLInfoColumns.CONTENT_URI, values);

        Robolectric.setupActivity(ObjectMarket.class);
        // Only opening the market is done here; the test then waits for Sofa to be loaded as a
        // model.
        TestSupport.waitFor(() -> SESceneManager.getInstance().getModel("Sofa") != null);
        assertEquals(1, downloadStatus(mContext, "Sofa"));
        for (String file : new String[] { "models_config.xml", "1.png", "1.jpg", "2.jpg", "3.jpg" }) {
            assertTrue(file, new File(mContext.getFilesDir(), "Sofa/" + file).exists());
        }
    }

    /** Downloads an object through the market's online page, then closes the market. */
    static void download(String name) throws Exception {
        // Each call opens a new market activity and finishes it at the end, so callers can open
        // their own market afterwards.
        ObjectMarket market = Robolectric.setupActivity(ObjectMarket.class);
        GridView grid = onlineList(market);
        cell(grid, "objects/" + name + ".zip").findViewById(R.id.resource_action).performClick();
        TestSupport.waitFor(() -> "Downloaded".equals(action(grid, "objects/" + name + ".zip")));
        market.finish();
    }

    @Test
    public void localPageListsDownloadedObjectsAndOpensTheirPreview() throws Exception {
        ObjectMarket empty = Robolectric.setupActivity(ObjectMarket.class);
        // Before anything is downloaded, the local page shows the no_local_object text as its
        // empty view.
        assertEquals(mContext.getString(R.string.no_local_object),
                ((TextView) grid(empty, 1).getEmptyView()).getText().toString());
        empty.finish();

        download("Lamp");
        ObjectMarket market = Robolectric.setupActivity(ObjectMarket.class);
        // Tab 1 is the local page, and it now has the one downloaded object.
        market.getActionBar().selectTab(market.getActionBar().getTabAt(1));
        TestSupport.waitFor(() -> true);
        GridView local = grid(market, 1);
        assertEquals(1, local.getAdapter().getCount());
        View cell = local.getChildAt(0);
        assertEquals("Downloaded", ((Button) cell.findViewById(R.id.resource_action)).getText().toString());

        // A tap on the cell itself, not on its button, starts the preview activity. The extras
        // checked below are the contract that OnlinePreview reads.
        cell.performClick();
        Intent intent = shadowOf(market).getNextStartedActivity();
        assertEquals(OnlinePreview.class.getName(), intent.getComponent().getClassName());
        assertEquals(GridFragment.Location.LOCAL.ordinal(), intent.getIntExtra("location", -1));
        assertEquals(GridFragment.Category.OBJECT.ordinal(), intent.getIntExtra("category", -1));
        assertEquals(mContext.getFilesDir() + "/Lamp", intent.getStringExtra("local_path"));
    }

    @Test
    public void failedDownloadsPutTheCellBackToDownload() throws Exception {
        GridView grid = onlineList(Robolectric.setupActivity(ObjectMarket.class));
        File zip = TestSupport.marketFile("objects/Chair.zip");
        File moved = new File(zip.getPath() + ".away");
        // Moving the zip away makes the server lack the file. The finally block moves it back even
        // if the wait times out, so later tests see the file.
        assertTrue(zip.renameTo(moved));
        try {
            cell(grid, "objects/Chair.zip").findViewById(R.id.resource_action).performClick();
            TestSupport.waitFor(() -> "Download".equals(action(grid, "objects/Chair.zip"))
                    && DownloadManager.getInstance().getDownloadTask(Constant.SERVER_URL + "objects/Chair.zip") == null);
        } finally {
            moved.renameTo(zip);
        }
        assertFalse(new File(mContext.getFilesDir(), "Chair").exists());

        File sofa = TestSupport.marketFile("objects/Sofa.zip");
        byte[] sofaZip = Files.readAllBytes(sofa.toPath());
        // A file that is not a zip downloads but cannot be extracted; the original bytes are
        // written back in the finally block.
        Files.write(sofa.toPath(), "not a zip".getBytes());
        try {
            cell(grid, "objects/Sofa.zip").findViewById(R.id.resource_action).performClick();
            TestSupport.waitFor(() -> "Download".equals(action(grid, "objects/Sofa.zip"))
                    && DownloadManager.getInstance().getDownloadTask(Constant.SERVER_URL + "objects/Sofa.zip") == null);
        } finally {
            Files.write(sofa.toPath(), sofaZip);
        }
        // No status row stays after the failed extraction.
        assertEquals(-1, downloadStatus(mContext, "Sofa"));

        // With external storage marked removed, the Lamp download fails as well and leaves no
        // extracted folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        cell(grid, "objects/Lamp.zip").findViewById(R.id.resource_action).performClick();
        TestSupport.waitFor(() -> true);
        TestSupport.waitFor(() -> "Download".equals(action(grid, "objects/Lamp.zip"))
                && DownloadManager.getInstance().getDownloadTask(Constant.SERVER_URL + "objects/Lamp.zip") == null);
        assertFalse(new File(mContext.getFilesDir(), "Lamp").exists());
    }
}
