/*
 * Exercises the preview activity for online objects, downloaded local objects, downloaded themes
 * and the built-in default theme. Each preview is opened either through a tap on a market cell or
 * from a hand-built intent, and it is used only after its loading view turns GONE. The tests then
 * check the page count, the title and which buttons are visible. Download, cancel, delete and
 * apply are then driven through the buttons and the confirmation dialog, and the results are read
 * back from the database, the files, the preferences, the download manager and the scene manager.
 */
package com.welrerio.se.download.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.welrerio.se.R;
import com.welrerio.se.TestSupport;
import com.welrerio.se.home3d.SEHomeDataBaseHelper;
import com.welrerio.se.home3d.SEHomeUtils;
import com.welrerio.se.home3d.SettingsActivity;
import com.welrerio.se.scene.SESceneManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlinePreviewTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpMarket();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * A preview is usable only once its loading view is GONE. Other tests call this to open or
     * reopen a preview.
     */
    public static OnlinePreview open(Intent intent) throws Exception {
        OnlinePreview preview = Robolectric.buildActivity(OnlinePreview.class, intent).setup().get();
        TestSupport.waitFor(() -> preview.findViewById(R.id.load_preview).getVisibility() == View.GONE);
        return preview;
    }

    /** The preview that a tap on the object's cell of the online page opens. */
    private OnlinePreview openOnline(String name) throws Exception {
        ObjectMarket market = Robolectric.setupActivity(ObjectMarket.class);
        GridView grid = ObjectMarketTest.onlineList(market);
        // Clicks the cell, not its action button, and then opens the activity that the click
        // started.
        ObjectMarketTest.cell(grid, "objects/" + name + ".zip").performClick();
        return open(shadowOf(market).getNextStartedActivity());
    }

    static int pages(OnlinePreview preview) {
        // The preview pages are the children of the pages layout; the tests compare this count.
        return ((LinearLayout) preview.findViewById(R.id.pages)).getChildCount();
    }

    static int visibility(OnlinePreview preview, int id) {
        return preview.findViewById(id).getVisibility();
    }

    private int rows(String table, String name) {
        // Counts the rows of the given table whose name matches exactly. The value is passed as a
        // query argument, so URLs need no quoting.
        Cursor cursor = SEHomeDataBaseHelper.getInstance(mContext).getReadableDatabase()
                .query(table, null, "name=?", new String[] { name }, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void onlinePreviewShowsServerImagesAndDownloads() throws Exception {
        TestSupport.startServer().setRate(2000);
        OnlinePreview preview = openOnline("Chair");
        assertEquals(2, pages(preview));
        Button download = (Button) preview.findViewById(R.id.download_or_apply);
        assertEquals("Download", download.getText().toString());

        download.performClick();
        // Right after the click, the download area replaces the download button.
        assertEquals(View.VISIBLE, visibility(preview, R.id.download));
        assertEquals(View.GONE, visibility(preview, R.id.download_or_apply));
        // The cancel or delete button appears once the download has finished.
        TestSupport.waitFor(() -> visibility(preview, R.id.cancel_or_delete) == View.VISIBLE);
        assertEquals(View.GONE, visibility(preview, R.id.download));
        assertEquals(1, ObjectMarketTest.downloadStatus(mContext, "Chair"));
    }

    @Test
    public void cancelStopsTheDownloadAndForgetsItsRow() throws Exception {
        TestSupport.startServer().setRate(500);
        OnlinePreview preview = openOnline("Lamp");
        preview.findViewById(R.id.download_or_apply).performClick();
        String url = Constant.SERVER_URL + "objects/Lamp.zip";
        // Waits until both the database row and bytes on disk exist, so the cancel below stops a
        // download that is under way.
        TestSupport.waitFor(() -> rows("FileURLInfo", url) == 1
                && new File(SEHomeUtils.SDCARD_PATH, "objects/Lamp.zip").length() > 0);

        preview.findViewById(R.id.cancel_or_delete).performClick();
        TestSupport.waitFor(() -> DownloadManager.getInstance().getDownloadTask(url) == null);
        // The first sleep lets writes already in progress finish. The size must then stay the same
        // across the second sleep, showing nothing writes after the cancel.
        Thread.sleep(700);
        long size = new File(SEHomeUtils.SDCARD_PATH, "objects/Lamp.zip").length();
        Thread.sleep(1000);
        TestSupport.waitFor(() -> true);
        assertEquals(size, new File(SEHomeUtils.SDCARD_PATH, "objects/Lamp.zip").length());
        // Cancelling deletes the FileURLInfo row.
        assertEquals(0, rows("FileURLInfo", url));
        assertEquals(View.VISIBLE, visibility(preview, R.id.download_or_apply));
        assertEquals(Downloader.DownloadStatus.NEED_DOWNLOAD,
                DownloadManager.getInstance().getDownloadStatusByUrl(mContext, "objects/Lamp.zip"));
    }

    @Test
    public void localObjectDeleteRemovesModelRowsAndFiles() throws Exception {
        ObjectMarketTest.download("Sofa");
        String localPath = mContext.getFilesDir() + "/Sofa";
        // The same extras that a tap on the local page sends, so a downloaded object opens without
        // going through the market.
        Intent intent = new Intent(mContext, OnlinePreview.class);
        intent.putExtra("local_path", localPath);
        intent.putExtra("location", GridFragment.Location.LOCAL.ordinal());
        intent.putExtra("category", GridFragment.Category.OBJECT.ordinal());
        OnlinePreview preview = open(intent);
        assertEquals(3, pages(preview));
        // A local object has no download or apply button; only the delete button acts.
        assertEquals(View.GONE, visibility(preview, R.id.download_or_apply));

        // Delete first shows a confirmation dialog; only its positive button removes anything.
        preview.findViewById(R.id.cancel_or_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !new File(localPath).exists());
        // Row removal is checked with its own wait, separate from the file removal.
        TestSupport.waitFor(() -> rows("model_info", "Sofa") == 0);
        assertTrue(preview.isFinishing());
        assertNull(SESceneManager.getInstance().getModel("Sofa"));
        assertEquals(-1, ObjectMarketTest.downloadStatus(mContext, "Sofa"));
        assertEquals(Downloader.DownloadStatus.NEED_DOWNLOAD,
                DownloadManager.getInstance().getDownloadStatusByUrl(mContext, "objects/Sofa.zip"));
        assertFalse(new File(localPath).exists());
    }

    /** The preview that a tap on a downloaded theme's cell opens. */
    private OnlinePreview openTheme(String name) throws Exception {
        // The theme must be downloaded first; the cell tap on the returned market's list opens its
        // preview.
        ThemeMarket market = ThemeMarketTest.download(name);
        ObjectMarketTest.cell(ThemeMarketTest.themeList(market), "themes/" + name + ".zip").performClick();
        return open(shadowOf(market).getNextStartedActivity());
    }

    private int applied(String filePath) {
        Cursor cursor = SEHomeDataBaseHelper.getInstance(mContext).getReadableDatabase()
                .query("Theme", null, "file_path=?", new String[] { filePath }, null, null, null);
        // Returns the is_apply flag of the theme row with this file path, or -1 when no such row
        // exists.
        int applied = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("is_apply")) : -1;
        cursor.close();
        return applied;
    }

    @Test
    public void applyingADownloadedThemeSavesItAndMarksItInUse() throws Exception {
        OnlinePreview preview = openTheme("Wood");
        String localPath = mContext.getFilesDir() + "/Wood";
        assertEquals(4, pages(preview));
        assertEquals("Wood", preview.getActionBar().getTitle().toString());

        // Applying marks the title as in use and finishes the preview.
        preview.findViewById(R.id.download_or_apply).performClick();
        assertTrue(preview.getActionBar().getTitle().toString().contains("using"));
        assertTrue(preview.isFinishing());
        assertEquals(1, applied(localPath));
        // Exactly one theme row is in use: applying Wood clears the flag on the base/home8 row.
        assertEquals(0, applied("base/home8"));
        assertEquals("Wood", SettingsActivity.getThemeName(mContext));
        // The theme's config text is copied into the theme_config preference.
        assertEquals("Lamp:true", PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("theme_config", null));

        // Reopening with the same intent shows "Wood(using)" and hides the apply button, since the
        // theme is already in use.
        OnlinePreview again = open(preview.getIntent());
        assertEquals("Wood(using)", again.getActionBar().getTitle().toString());
        assertEquals(View.GONE, visibility(again, R.id.download_or_apply));
    }

    @Test
    public void deletingTheThemeInUseFallsBackToTheDefault() throws Exception {
        OnlinePreview preview = openTheme("Stone");
        String localPath = mContext.getFilesDir() + "/Stone";
        preview.findViewById(R.id.download_or_apply).performClick();
        // Stone is applied first, so the reopened preview shows the theme in use.
        OnlinePreview using = open(preview.getIntent());

        using.findViewById(R.id.cancel_or_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !new File(localPath).exists());
        // Deleting the theme in use resets the name to "default" and marks base/home8 as applied
        // again.
        assertEquals("default", SettingsActivity.getThemeName(mContext));
        assertEquals(1, applied("base/home8"));
        assertEquals(-1, applied(localPath));
        assertEquals(-1, Utils.queryDownloadStatus(mContext, localPath));
        // The image rows for the theme are removed by later work, so the test waits for them to
        // go.
        TestSupport.waitFor(() -> SEHomeDataBaseHelper.getInstance(mContext).getReadableDatabase()
                .query("image_info", null, "themeName='Stone'", null, null, null, null).getCount() == 0);
    }

    @Test
    public void deletingAThemeNotInUseKeepsTheCurrentTheme() throws Exception {
        // Sets another theme name first, so Wood is downloaded but not in use when it is deleted.
        SettingsActivity.saveThemeName(mContext, "white", "");
        OnlinePreview preview = openTheme("Wood");
        preview.findViewById(R.id.cancel_or_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !new File(mContext.getFilesDir(), "Wood").exists());
        assertEquals("white", SettingsActivity.getThemeName(mContext));
        // The base/home8 row keeps is_apply 1, since Wood was never applied.
        assertEquals(1, applied("base/home8"));
    }

    @Test
    public void defaultThemeShowsAssetImagesAndAppliesItsValue() throws Exception {
        Intent intent = new Intent(mContext, OnlinePreview.class);
        // The local path of a default theme names an asset folder, not a file under the files
        // directory.
        intent.putExtra("local_path", "base/home8/darkTexture");
        intent.putExtra("location", GridFragment.Location.LOCAL.ordinal());
        intent.putExtra("category", GridFragment.Category.DEFAULT_THEME.ordinal());
        OnlinePreview preview = open(intent);
        assertEquals(4, pages(preview));
        assertEquals("Dark", preview.getActionBar().getTitle().toString());
        // A default theme cannot be deleted, so its delete button is hidden.
        assertEquals(View.GONE, visibility(preview, R.id.cancel_or_delete));

        preview.findViewById(R.id.download_or_apply).performClick();
        // The saved name is "dark", in lower case, while the title reads "Dark".
        assertEquals("dark", SettingsActivity.getThemeName(mContext));
        assertEquals(1, applied("base/home8/darkTexture"));
        // Applying darkTexture clears the flag on the base/home8 row.
        assertEquals(0, applied("base/home8"));

        intent.putExtra("local_path", "base/home8");
        // The apply button shows only for the default theme that is not in use. For example,
        // base/home8 shows it while darkTexture, now applied, hides it.
        assertEquals(View.VISIBLE, visibility(open(intent), R.id.download_or_apply));
        intent.putExtra("local_path", "base/home8/darkTexture");
        assertEquals(View.GONE, visibility(open(intent), R.id.download_or_apply));
    }
}
