/*
 * Tests the download manager against a test server by starting a download of the Table object
 * before each test, then pausing, resuming, stopping or finishing it and checking the task status,
 * the partial file and the database row. The listener records every callback as a word in mEvents,
 * so later checks can read the order of events. Task lookups use the full server URL, while
 * startDownload and getDownloadStatusByUrl take the server-relative path.
 */
package com.welrerio.se.download.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.welrerio.se.TestSupport;
import com.welrerio.se.home3d.SEHomeUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final String PATH = "objects/Table.zip";
    /**
     * The key for getDownloadTask, pauseDownloadTask and the database row's name column. For
     * example, the task for "objects/Table.zip" is stored under SERVER_URL followed by that path.
     */
    private static final String URL = Constant.SERVER_URL + PATH;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final DownloadManager mManager;
    private final StringBuilder mEvents = new StringBuilder();

    /**
     * JUnit builds a new instance for each test method, so the market is set up again and the
     * manager is fetched again before every test.
     */
    public DownloadManagerTest() throws Exception {
        TestSupport.setUpMarket();
        mManager = DownloadManager.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer().setRate(1000);
        mManager.startDownload(mContext, PATH, new Downloader.DownloaderListener() {
            public void onDownloadCompleted(String downloadURL) {
                mEvents.append("completed ");
            }

            public void onDownloadProgressChanged(String downloadURL, long fileSize, long downloadSize) {
                mEvents.append("progress ");
            }

            public void onDownloadFailed(String name, String downloadURL, int errorCode, String errorReason) {
                mEvents.append("failed ");
            }
        }, GridFragment.Category.OBJECT);
        // Each test therefore starts with a download that has already written bytes to the SD card
        // path.
        TestSupport.waitFor(() -> new File(SEHomeUtils.SDCARD_PATH, PATH).length() > 0);
    }

    /**
     * After stopAll removes the task, getDownloadTask returns null, so this helper would throw;
     * call it only while a task is registered.
     */
    private Downloader.DownloadStatus status() {
        return mManager.getDownloadTask(URL).getDownloadStatus();
    }

    @Test
    public void pauseStopsTheTaskAndResumeFinishesIt() throws Exception {
        mManager.pauseDownloadTask(URL);
        assertEquals(Downloader.DownloadStatus.PAUSED, status());
        // The first sleep lets in-flight writes settle. Equal sizes across the second sleep then
        // show that no writes go on after the pause.
        Thread.sleep(600);
        long size = new File(SEHomeUtils.SDCARD_PATH, PATH).length();
        Thread.sleep(600);
        assertEquals(size, new File(SEHomeUtils.SDCARD_PATH, PATH).length());
        Cursor cursor = Utils.query(mContext, "name='" + URL + "'");
        assertTrue(cursor.moveToFirst());
        // The saved threadInfos holds the byte count written so far, as text. For example, 4096
        // bytes on disk are stored as "4096".
        assertEquals(String.valueOf(size), cursor.getString(cursor.getColumnIndexOrThrow("threadInfos")));
        cursor.close();

        mManager.resumeDownloadTask(URL);
        assertEquals(Downloader.DownloadStatus.DOWNLOADING, status());
        TestSupport.waitFor(() -> mEvents.toString().contains("completed"));
        // The event log is the failure message, so a failure shows the whole callback order.
        assertTrue(mEvents.toString(), mEvents.toString().startsWith("progress"));
        assertTrue(new File(mContext.getFilesDir(), "Table/models_config.xml").exists());
        assertEquals(Downloader.DownloadStatus.COMPLETED, mManager.getDownloadStatusByUrl(mContext, PATH));
    }

    @Test
    public void resumeRightAfterPauseLeavesOneTaskWriting() throws Exception {
        mManager.pauseDownloadTask(URL);
        TestSupport.startServer().setRate(500);
        mManager.resumeDownloadTask(URL);
        // Waits for either ending so that a failed task ends the wait too; the assertion below
        // then tells the two apart.
        TestSupport.waitFor(() -> mEvents.toString().matches(".*(completed|failed).*"));
        assertEquals(mEvents.toString(), Downloader.DownloadStatus.COMPLETED,
                mManager.getDownloadStatusByUrl(mContext, PATH));
        assertTrue(new File(mContext.getFilesDir(), "Table/models_config.xml").exists());
    }

    @Test
    public void scheduleStopAndStopAllActOnTheTask() throws Exception {
        // No progress has been counted yet when setUp returns, so the text reads "0%".
        assertEquals("0%", mManager.getDownloadScheduleStringByTaskName(URL));
        TestSupport.waitFor(() -> mManager.getDownloadScheduleFloatByTaskName(URL) > 0);
        // One or two digits starting with 1 to 9, so the text can be neither "0%" nor "100%" at
        // this point.
        assertTrue(mManager.getDownloadScheduleStringByTaskName(URL).matches("[1-9][0-9]?%"));

        mManager.stopDownloadTask(URL);
        assertEquals(Downloader.DownloadStatus.NEED_DOWNLOAD, status());
        mManager.startDownloadTask(URL);
        assertEquals(Downloader.DownloadStatus.DOWNLOADING, status());

        mManager.pauseAll();
        assertEquals(Downloader.DownloadStatus.PAUSED, status());
        mManager.resumeDownloadTask(URL);
        // stopAll acts even on the task that has just been resumed: the task leaves the manager
        // and the status falls back to NEED_DOWNLOAD.
        mManager.stopAll();
        assertNull(mManager.getDownloadTask(URL));
        assertEquals(Downloader.DownloadStatus.NEED_DOWNLOAD, mManager.getDownloadStatusByUrl(mContext, PATH));
    }
}
