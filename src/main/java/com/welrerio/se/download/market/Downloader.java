/*
 * Downloads one resource archive over HTTP to external storage, resuming from a byte offset kept
 * in a content-provider row keyed by the full URL. After the download it unpacks the archive into
 * the app's files directory and registers the contents as a theme or an object model.
 * startDownload starts a DownloadTask thread, which reads or creates the provider row, streams the
 * bytes, and posts completion, progress or failure messages to mHandler. mHandler updates the
 * status and notifies the DownloadManager and the registered listeners. Status and the current
 * task are shared under the Downloader's monitor, and the worker checks both after every buffer so
 * that pause, stop or a restart end it.
 */
package com.welrerio.se.download.market;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;

import com.welrerio.se.XmlUtils;
import com.welrerio.se.home3d.ModelInfo;
import com.welrerio.se.home3d.ProviderUtils;
import com.welrerio.se.home3d.SEHomeDataBaseHelper;
import com.welrerio.se.home3d.SEHomeUtils;
import com.welrerio.se.scene.SESceneManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Downloader {
    /**
     * Message codes the worker thread posts to mHandler, which switches on exactly these three
     * values.
     */
    private static final int MSG_DOWNLOADER_FAIL = 0x10000;
    private static final int MSG_DOWNLOADER_COMPLETE = 0x1110;
    private static final int MSG_DOWNLOADER_UPDATE_SCHEDULE = 0x1111;

    /**
     * Error codes handed to listeners; the failure path in mHandler always passes
     * DOWNLOAD_ERROR_UNKNOWN.
     */
    private static final int DOWNLOAD_ERROR_NETWORK_ISSUE = 1;
    private static final int DOWNLOAD_ERROR_SDCARD_ISSUE = 2;
    private static final int DOWNLOAD_ERROR_UNKNOWN = 3;
    /**
     * startDownload sets DOWNLOADING, pauseDownload sets PAUSED, stopDownload sets NEED_DOWNLOAD,
     * and mHandler sets COMPLETED or DOWNLOAD_ERROR.
     */
    public enum DownloadStatus {
        NEED_DOWNLOAD, DOWNLOADING, PAUSED, STOPED, COMPLETED, WAITING, DOWNLOAD_ERROR
    }

    private String mName;
    private String mDownloadURL;
    private String mPath;
    private GridFragment.Category mCategory;

    private DownloadManager mDownloadManager;

    private Context mContext;
    /**
     * Last progress value passed to listeners; mHandler replaces it only when a new value is
     * larger by more than 0.05, which throttles progress callbacks.
     */
    private float mCompletePercentage;

    private List<DownloaderListener> mDownloaderListeners;

    /**
     * Local location of the downloaded archive; afterDownload derives the unpack folder name from
     * its last path segment without the extension.
     */
    private String mStorePath;

    private DownloadStatus mStatus = DownloadStatus.NEED_DOWNLOAD;

    /** The task that owns the download; one that an earlier pause or stop left running ends. */
    private DownloadTask mDownloadTask;

    public Downloader(Context context, String name, String path, GridFragment.Category category) {
        mContext = context;
        mName = name;
        mPath = path;
        // The full URL is also the key ("name") of the provider row and the value reported to
        // listeners.
        mDownloadURL = Constant.SERVER_URL + path;
        // The "test/" prefix stays in the URL but is dropped from the stored location, so path
        // "test/x.zip" is saved as SDCARD_PATH + "/x.zip".
        if(path.startsWith("test/")) {
            mStorePath = SEHomeUtils.SDCARD_PATH + "/" + path.substring(path.indexOf("/") + 1);
        }else {
            mStorePath = SEHomeUtils.SDCARD_PATH + "/" + path;
        }
        mCategory = category;
        mDownloadManager = DownloadManager.getInstance();
        mDownloaderListeners = new ArrayList<>();
    }

    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so a Downloader
     * must be created on a Looper thread; status changes and listener callbacks from the worker
     * run there.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
            case MSG_DOWNLOADER_COMPLETE:
                mStatus = DownloadStatus.COMPLETED;
                notifyDownloadCompleted(mName, mDownloadURL);
                break;
            case MSG_DOWNLOADER_UPDATE_SCHEDULE:
                // Progress messages that arrive after a pause or stop are dropped, because the
                // status is no longer DOWNLOADING.
                if (DownloadStatus.DOWNLOADING.equals(mStatus)) {
                    Bundle data = msg.getData();
                    long fileSize = data.getLong("file_size");
                    long downloadSize = data.getLong("download_size");
                    float percentage = Utils.percentage(fileSize, downloadSize);
                    // If the last reported value is 0.50, a new value must exceed 0.55 to be
                    // reported; smaller steps are skipped without updating mCompletePercentage.
                    if ((percentage - mCompletePercentage) > 0.05) {
                        mCompletePercentage = percentage;
                        notifyDownloadProgressChanged(mName, mDownloadURL, fileSize, downloadSize);
                    }
                }
                break;
            case MSG_DOWNLOADER_FAIL:
                // Leaving DOWNLOADING lets a later startDownload launch a new task.
                setDownloadStatus(DownloadStatus.DOWNLOAD_ERROR);
                notifyDownloadFailed(mName, mDownloadURL, DOWNLOAD_ERROR_UNKNOWN, "error");
                break;
            }
        }
    };

    /**
     * Tells the DownloadManager by URL, calls every listener, then clears the list, so callers
     * must register again before another download.
     */
    synchronized private void notifyDownloadCompleted(String name, String downloadURL) {
        mDownloadManager.sendMessageToDownloadManager(downloadURL, 4352);
        for (DownloaderListener item : mDownloaderListeners) {
            item.onDownloadCompleted(downloadURL);
        }
        clearAllDownLoaderListener();
    }

    synchronized public void notifyDownloadProgressChanged(String name, String downloadURL, long fileSize,
            long downloadSize) {
        for (DownloaderListener item : mDownloaderListeners) {
            item.onDownloadProgressChanged(downloadURL, fileSize, downloadSize);
        }
    }

    /**
     * Unlike the completion path, the DownloadManager is told with the name rather than the URL;
     * listeners are cleared afterwards here as well.
     */
    synchronized public void notifyDownloadFailed(String name, String downloadURL, int errorCode, String errorReason) {
        mDownloadManager.sendMessageToDownloadManager(name, 4113);
        for (DownloaderListener item : mDownloaderListeners) {
            item.onDownloadFailed(name, downloadURL, errorCode, errorReason);
        }
        clearAllDownLoaderListener();
    }

    public float getCompletePercentage() {
        return mCompletePercentage;
    }

    /**
     * Synchronized so that the worker's check inside the read loop sees each change made here.
     */
    synchronized public void setDownloadStatus(DownloadStatus status) {
        mStatus = status;
    }

    synchronized public DownloadStatus getDownloadStatus() {
        return mStatus;
    }

    /**
     * Duplicates are ignored by equals, so a listener that is added twice is still called once per
     * event.
     */
    synchronized public void addDownLoaderListener(DownloaderListener listener) {
        if (!mDownloaderListeners.contains(listener)) {
            mDownloaderListeners.add(listener);
        }
    }

    synchronized public void removeDownLoaderListener(DownloaderListener listener) {
        if (mDownloaderListeners.contains(listener)) {
            mDownloaderListeners.remove(listener);
        }
    }
    synchronized private void clearAllDownLoaderListener() {
        mDownloaderListeners.clear();
    }
    /*
     * singleThreadDownloader
     */

    synchronized public void startDownload() {
        // Does nothing while DOWNLOADING, so repeated calls never start a second thread. From any
        // other state, a new task replaces mDownloadTask, and an older thread still in its read
        // loop quits at its next check.
        if (!DownloadStatus.DOWNLOADING.equals(mStatus)) {
            mStatus = DownloadStatus.DOWNLOADING;
            mDownloadTask = new DownloadTask();
            mDownloadTask.start();
        }
    }

    synchronized public void pauseDownload() {
        // Only changes state. The running task sees this after its current buffer, saves the
        // offset with Utils.updateDownloadSize and returns without posting completion or failure.
        if (DownloadStatus.DOWNLOADING.equals(mStatus)) {
            mStatus = DownloadStatus.PAUSED;
        }
    }

    /**
     * Resume is a fresh start: the new task reads the saved offset from the provider row and sends
     * a Range request from there.
     */
    synchronized public void resumeDownload() {
        startDownload();
    }

    synchronized public void stopDownload() {
        // Sets NEED_DOWNLOAD from any state. A running task exits the same way it does on pause;
        // this method removes neither the partial file nor the row.
        mStatus = DownloadStatus.NEED_DOWNLOAD;
    }

    /**
     * One thread per startDownload call; its fields hold the progress of this attempt only.
     */
    private class DownloadTask extends Thread {
        /**
         * Offset of the next byte to write, loaded from the row and reset to 0 when the server
         * answers 200.
         */
        private long mDownloadedSize = 0;
        /**
         * Expected file length: the starting offset plus the Content-Length of this response.
         */
        private long mTotalSize = 0;

        public void run() {
            // Without mounted external storage the attempt fails at once, before any row is read
            // or written.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mHandler.sendEmptyMessage(MSG_DOWNLOADER_FAIL);
                return;
            } else {
                mPreTime = SystemClock.elapsedRealtime();
                Cursor cursor = null;
                try {
                    String selection = "name=?";
                    cursor = mContext.getContentResolver().query(
                            ProviderUtils.FileURLInfoColumns.CONTENT_URI, null, selection,
                            new String[] { mDownloadURL }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columIndex = cursor.getColumnIndexOrThrow("threadInfos");
                        String threadInfos = cursor.getString(columIndex);
                        // threadInfos is a comma-separated list of longs, and only the first one
                        // is used as the resume offset; "1024" resumes at byte 1024. An existing
                        // row with an empty value fails without any network request.
                        if (!TextUtils.isEmpty(threadInfos)) {
                            String[] downloadStatus = threadInfos.split(",");
                            long[] status = new long[downloadStatus.length];
                            int i = 0;
                            for (String str : downloadStatus) {
                                status[i++] = Long.parseLong(str.trim());
                            }
                            mDownloadedSize = status[0];
                        } else {
                            mHandler.sendEmptyMessage(MSG_DOWNLOADER_FAIL);
                            return;
                        }
                    } else {
                        // First attempt: a new row with length 0 and offset 0, so mDownloadedSize
                        // stays 0 and the request starts from byte 0.
                        ContentValues values = new ContentValues();
                        values.put("name", mDownloadURL);
                        values.put("server_path", mPath);
                        values.put("type", mCategory.ordinal());
                        values.put("fileLength", 0);
                        values.put("threadInfos", 0);
                        mContext.getContentResolver().insert(ProviderUtils.FileURLInfoColumns.CONTENT_URI, values);
                    }
                } finally {
                    // The cursor is closed before the network work, which can take a long time.
                    if (cursor != null) cursor.close();
                }

                // download() returns false on pause, stop, replacement or error; on error it has
                // already posted MSG_DOWNLOADER_FAIL, so nothing more is sent here.
                if (download()) {
                    ContentValues values = new ContentValues();
                    String selection = "name=?";
                    // Marks the row as downloaded and records the final offset, total length and
                    // unpack folder.
                    values.put("download_status", 1);
                    values.put("threadInfos", mDownloadedSize);
                    // The unpack folder is the files directory plus the archive name without its
                    // extension; ".../themes/blue.zip" gives filesDir + "/blue".
                    String localPath = mContext.getFilesDir() + File.separator
                            + mStorePath.substring(mStorePath.lastIndexOf("/") + 1, mStorePath.lastIndexOf("."));
                    values.put("local_path", localPath);
                    values.put("fileLength", mTotalSize);
                    mContext.getContentResolver().update(
                            ProviderUtils.FileURLInfoColumns.CONTENT_URI, values, selection,
                            new String[] { mDownloadURL });
                    // If unpacking or registration fails, Utils.delete is called with the URL and
                    // a failure is posted instead of completion.
                    if (afterDownload(localPath)) {
                        mHandler.sendEmptyMessage(MSG_DOWNLOADER_COMPLETE);
                    } else {
                        Utils.delete(mContext, mDownloadURL);
                        mHandler.sendEmptyMessage(MSG_DOWNLOADER_FAIL);
                    }
                }
            }
        }

        /**
         * Clears the target folder, unzips the archive into the files directory and deletes the
         * archive, then registers the contents by category. Returns the unzip result, or false
         * when an IO or XML exception is thrown.
         */
        private boolean afterDownload(String localPath) {
            try {
                // Removing the previous contents first keeps stale files from an earlier install
                // out of the unpacked folder.
                Utils.deleteAll(localPath);
                boolean unZipStatus = ZipUtil.unzipDataPartition(mStorePath, mContext.getFilesDir() + File.separator);

                if (unZipStatus) {
                    File file = new File(mStorePath);
                    // The archive is deleted only after a successful unzip; when unzipping fails
                    // it stays on external storage.
                    if (file.exists()) file.delete();
                    switch (mCategory) {
                    case THEME:
                        FileInputStream inputStream = new FileInputStream(localPath + "/models_config.xml");
                        ModelInfo.ImageInfo imageInfo = new ModelInfo.ImageInfo();
                        StringBuilder themeConfig = new StringBuilder();
                        try {
                            XmlPullParser pullParser = Xml.newPullParser();
                            pullParser.setInput(inputStream, "utf-8");
                            // A theme config has an imageInfos root with a themeName attribute.
                            // imageInfo and themeConfig children are read in order, and the first
                            // element with any other name ends the loop.
                            XmlUtils.beginDocument(pullParser, "imageInfos");
                            imageInfo.mThemeName = pullParser.getAttributeValue(null, "themeName");
                            while (true) {
                                XmlUtils.nextElement(pullParser);
                                if ("imageInfo".equals(pullParser.getName())) {
                                    ModelInfo.ImageItem imageItem = new ModelInfo.ImageItem();
                                    imageItem.mImageName = pullParser.getAttributeValue(null, "imageName");
                                    imageItem.mPath = pullParser.getAttributeValue(null, "imagePath");
                                    imageItem.mNewPath = imageItem.mPath;
                                    // Duplicates are found by ImageItem.equals and skipped, so
                                    // each image item is inserted once.
                                    if (!imageInfo.mImageItems.contains(imageItem)) {
                                        imageInfo.mImageItems.add(imageItem);
                                    }
                                } else if ("themeConfig".equals(pullParser.getName())) {
                                    // Builds "model:enable" pairs joined by ";", so two
                                    // themeConfig elements give, for example,
                                    // "desk:true;lamp:false".
                                    if (!TextUtils.isEmpty(themeConfig)) {
                                        themeConfig.append(";");
                                    }
                                    String name = pullParser.getAttributeValue(null, "modelName");
                                    String enable = pullParser.getAttributeValue(null, "enable");
                                    themeConfig.append(name + ":" + enable);
                                } else {
                                    break;
                                }
                            }
                        } finally {
                            inputStream.close();
                        }
                        ContentValues themeValues = new ContentValues();
                        themeValues.put("name", imageInfo.mThemeName);
                        themeValues.put("type", GridFragment.Category.THEME.ordinal());
                        themeValues.put("file_path", localPath);
                        // The theme is registered but not applied (is_apply 0).
                        themeValues.put("is_apply", 0);
                        themeValues.put("config", themeConfig.toString());
                        mContext.getContentResolver().insert(ProviderUtils.ThemeColumns.CONTENT_URI, themeValues);
                        final SQLiteDatabase db = SEHomeDataBaseHelper.getInstance(
                                SESceneManager.getInstance().getContext()).getWritableDatabase();
                        // Image rows are attached to the House model of scene home8. Every
                        // inserted row reuses that model's _id, and if no such model exists, no
                        // image_info rows are written.
                        String sql = "type='House' AND sceneName='home8'";
                        Cursor cursor = db.query("model_info", null, sql, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow("_id");
                            int modelId = cursor.getInt(columnIndex);
                            for (ModelInfo.ImageItem item : imageInfo.mImageItems) {
                                ContentValues values = new ContentValues();
                                values.put("_id", modelId);
                                values.put("themeName", imageInfo.mThemeName);
                                values.put("imagePath", item.mPath);
                                values.put("imageNewPath", item.mNewPath);
                                values.put("imageName", item.mImageName);
                                db.insert("image_info", null, values);
                            }
                        }
                        if (cursor != null) cursor.close();
                        break;
                    case OBJECT:
                        FileInputStream stream = new FileInputStream(localPath + "/models_config.xml");
                        final ModelInfo info;
                        try {
                            XmlPullParser parser = Xml.newPullParser();
                            parser.setInput(stream, "utf-8");
                            XmlUtils.beginDocument(parser, "config");
                            // The object's config root is parsed into a ModelInfo and saved to the
                            // database. The model is added to the scene only after the stream is
                            // closed.
                            info = ModelInfo.CreateFromXml(parser);
                            SQLiteDatabase base = SEHomeDataBaseHelper.getInstance(
                                    SESceneManager.getInstance().getContext()).getWritableDatabase();
                            info.saveToDB(base);
                        } finally {
                            stream.close();
                        }
                        SESceneManager.getInstance().addModelToScene(info);
                        break;
                    // Other categories are only unpacked.
                    default:
                        break;
                    }
                }
                return unZipStatus;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Sends a GET with a Range from mDownloadedSize. A 206 reply is appended at that offset,
         * while a 200 reply means the whole file was sent, so writing restarts at 0. Returns true
         * only when the body is read to its end.
         */
        private boolean download() {
            int respCode = 0;
            InputStream inputStream = null;
            RandomAccessFile threadFile = null;
            HttpURLConnection connection = null;
            boolean success = false;
            try {
                URL url = new URL(mDownloadURL);
                connection = (HttpURLConnection) url.openConnection();
                // Only a connect timeout is set, so a stalled read blocks until the connection
                // itself fails.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty(
                        "Accept",
                        "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                connection.setRequestProperty("Accept-Language", "zh-CN");
                connection.setRequestProperty("Referer", mDownloadURL);
                connection.setRequestProperty("Charset", "UTF-8");
                // "bytes=N-" asks for everything from byte N to the end; N is 0 on a first
                // attempt.
                connection.setRequestProperty("Range", "bytes=" + mDownloadedSize + "-");
                connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.connect();
                respCode = connection.getResponseCode();
                if (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_PARTIAL) {
                    inputStream = connection.getInputStream();
                    if (respCode == HttpURLConnection.HTTP_OK) {
                        mDownloadedSize = 0;
                    }
                    // With an offset of 1000 and a 206 reply of 4000 bytes, the total is 5000;
                    // getContentLength returns -1 when the length is unknown.
                    mTotalSize = mDownloadedSize + connection.getContentLength();
                    // create_file
                    File file = new File(mStorePath);
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    } else {
                        // On a fresh start an old file is deleted, and the RandomAccessFile below
                        // creates it again empty so no stale bytes remain. With a nonzero offset
                        // the existing bytes are kept.
                        if (mDownloadedSize == 0) file.delete();
                    }
                    byte[] buffer = new byte[4096];
                    int hasRead = 0;
                    // Mode "rwd" writes each file-content update synchronously to storage, so the
                    // bytes before a saved offset are already on disk.
                    threadFile = new RandomAccessFile(file, "rwd");
                    threadFile.seek(mDownloadedSize);
                    while ((hasRead = inputStream.read(buffer, 0, 4096)) != -1) {
                        threadFile.write(buffer, 0, hasRead);
                        mDownloadedSize += hasRead;
                        // Checked under the Downloader lock after each 4096-byte write, so pause,
                        // stop and restart take effect within one buffer.
                        synchronized (Downloader.this) {
                            // A replaced task exits without saving its offset and leaves the row
                            // to the newer task.
                            if (mDownloadTask != this) {
                                return false;
                            }
                            if (!DownloadStatus.DOWNLOADING.equals(mStatus)) {
                                // Saving the offset here is what lets resumeDownload continue from
                                // this point.
                                Utils.updateDownloadSize(mContext, mDownloadURL, mTotalSize, mDownloadedSize);
                                return false;
                            }
                        }
                        // Progress is posted at most once a second, and mHandler then filters it
                        // again by the 0.05 step.
                        long curTime = SystemClock.elapsedRealtime();
                        if (curTime - mPreTime > 1000) {
                            mPreTime = curTime;
                            Message msg = Message.obtain(mHandler, MSG_DOWNLOADER_UPDATE_SCHEDULE);
                            Bundle data = new Bundle();
                            data.putLong("file_size", mTotalSize);
                            data.putLong("download_size", mDownloadedSize);
                            msg.setData(data);
                            msg.sendToTarget();
                        }
                    }
                    // Success means the stream reached its end; the byte count is not compared
                    // with mTotalSize.
                    success = true;
                } else {
                    // Any other status, such as 404, fails without touching the file or the saved
                    // offset.
                    mHandler.sendEmptyMessage(MSG_DOWNLOADER_FAIL);
                    success = false;
                }
            } catch (Exception e) {
                // The offset reached so far is saved before the failure is posted, so a later
                // start resumes rather than restarting.
                Utils.updateDownloadSize(mContext, mDownloadURL, mTotalSize, mDownloadedSize);
                mHandler.sendEmptyMessage(MSG_DOWNLOADER_FAIL);
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (threadFile != null) {
                        threadFile.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // A failure while closing also saves the offset and posts a failure, and it
                    // turns a fully read download into a false result.
                    Utils.updateDownloadSize(mContext, mDownloadURL, mTotalSize, mDownloadedSize);
                    mHandler.sendEmptyMessage(MSG_DOWNLOADER_FAIL);
                    e.printStackTrace();
                    success = false;
                }
            }
            return success;
        }

        /**
         * Time of the last progress message; run sets it at the start, so the first update comes
         * at least one second into the transfer.
         */
        private long mPreTime;
    }

    /**
     * Callbacks run on mHandler's thread. After a completion or failure callback the listener is
     * removed, so it has to be added again for the next attempt.
     */
    public static interface DownloaderListener {
        void onDownloadCompleted(String downloadURL);

        void onDownloadProgressChanged(String downloadURL, long fileSize, long downloadSize);

        void onDownloadFailed(String name, String downloadURL, int errorCode, String errorReason);
    }
}
