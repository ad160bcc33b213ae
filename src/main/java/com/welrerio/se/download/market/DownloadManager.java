/*
 * Schedules archive downloads, keeping at most three Downloader tasks running at once.
 * mDownloadTasks maps each task key, Constant.SERVER_URL followed by the server path, to its
 * Downloader, while mDownloadQueue lists the keys occupying the three running slots. startDownload
 * and sendMessageToDownloadManager post messages to mHandler, which starts, stops or retires
 * tasks, promotes WAITING tasks into freed slots and reports status changes to the registered
 * INotifyDownloadStatus. resumeAllTask rebuilds the task map once from stored rows of unfinished
 * downloads. The pause, resume and stop methods act directly on a task by key, and only when it
 * holds a running slot.
 */
package com.welrerio.se.download.market;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manage all tasks
 */
public class DownloadManager {

    /**
     * The interface will notify task download status
     */
    public interface INotifyDownloadStatus {
        public void notifyDonwloadStatus(Downloader.DownloadStatus status);
    }

    private static DownloadManager mDownloadManager;
    /**
     * Keys of the tasks currently given a running slot; each path that adds to it first checks
     * that fewer than three are present.
     */
    private List<String> mDownloadQueue = new ArrayList<String>();
    /**
     * All known tasks, running or not, keyed by base URL plus server path.
     */
    private Hashtable<String, Downloader> mDownloadTasks = new Hashtable<String, Downloader>();
    /**
     * Set by the first resumeAllTask call so later calls return at once.
     */
    private boolean mHasResume = false;
    private INotifyDownloadStatus mNotifyDownloadStatus;

    private DownloadManager() {
    }

    /**
     * The handler looks tasks up by task_name, so it must be the full key including
     * Constant.SERVER_URL, not the bare server path.
     */
    public void sendMessageToDownloadManager(String task_name, int msgWhat) {
        Message message = mHandler.obtainMessage();
        message.what = msgWhat;
        Bundle data = new Bundle();
        message.setData(data);
        data.putString("task_name", task_name);
        mHandler.sendMessage(message);
    }

    /**
     * mHandler is built with this instance using the no-argument Handler constructor, so the first
     * call fixes the thread whose looper handles all messages.
     */
    public static DownloadManager getInstance() {
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager();
        }

        return mDownloadManager;
    }

    public void startDownload(Context context, String task_name, Downloader.DownloaderListener downloaderListener,
            GridFragment.Category category) {
        // the task key is the server base url plus the server path, where
        // task_name is for example Fav_Nature/Tropical.zip
        String url = Constant.SERVER_URL + task_name;
        // An existing task for the same key is reused, and in that case the listener passed here
        // is not attached to it.
        Downloader downloader = mDownloadManager.getDownloadTask(url);
        if (downloader == null) {
            downloader = new Downloader(context, url, task_name, category);
            downloader.addDownLoaderListener(downloaderListener);
            mDownloadTasks.put(url, downloader);
        }

        // Even a reused task is re-posted; the handler decides whether it gets a slot or waits.
        Message message = mHandler.obtainMessage();
        message.what = 4112;
        Bundle data = new Bundle();
        message.setData(data);
        data.putString("task_name", url);
        mHandler.sendMessage(message);
    }

    /**
     * @param serverPath, this parameter is server path,for example:
     *            Fav_Nature/Tropical.zip
     */
    public Downloader.DownloadStatus getDownloadStatusByUrl(Context context, String serverPath) {
        Downloader.DownloadStatus status = Downloader.DownloadStatus.NEED_DOWNLOAD;
        // the mDownloadTasks key is the server base url plus the server path
        String serverPathInDownloadTask = Constant.SERVER_URL + serverPath;
        Downloader downloader = mDownloadTasks.get(serverPathInDownloadTask);
        if (downloader != null) {
            status = downloader.getDownloadStatus();
        } else { // maybe the task is completed
            // Example: Fav_Nature/Tropical.zip splits to Tropical.zip, loses .zip to become
            // Tropical, giving filesDir/Tropical; if the stored row for that path reports 1 the
            // status is COMPLETED, otherwise NEED_DOWNLOAD stands.
            String[] strs = serverPath.split("/");
            String localpath = strs[strs.length - 1];
            // remove.zip extention
            localpath = localpath.replace(".zip", "");
            // local path of the download
            String storepath = context.getFilesDir() + File.separator + localpath;

            if (Utils.queryDownloadStatus(context, storepath) == 1) {
                status = Downloader.DownloadStatus.COMPLETED;
            }
        }

        return status;
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            String task_name = message.getData().getString("task_name");

            if (task_name == null) {
                return;
            }

            switch (message.what) {
                case 4112:
                    // Example: with three keys queued, a fourth task is only marked WAITING and
                    // starts later from lanchCandidateTask once a slot frees. The key must already
                    // be in mDownloadTasks.
                    if (mDownloadQueue.size() < 3) {
                        mDownloadQueue.add(task_name);
                        mDownloadTasks.get(task_name).startDownload();
                    } else {
                        mDownloadTasks.get(task_name).setDownloadStatus(Downloader.DownloadStatus.WAITING);
                    }

                    if (mNotifyDownloadStatus != null) {
                        mNotifyDownloadStatus.notifyDonwloadStatus(mDownloadTasks.get(task_name).getDownloadStatus());
                    }

                    break;
                case 4113:
                    // Read before any removal, so its status can still be reported after it leaves
                    // the map.
                    Downloader stoppedTask = mDownloadTasks.get(task_name);
                    // A running task is stopped and forgotten; a merely waiting one stays listed
                    // but reverts to NEED_DOWNLOAD, so lanchCandidateTask skips it.
                    if (mDownloadQueue.contains(task_name)) {
                        stoppedTask.stopDownload();
                        mDownloadQueue.remove(task_name);
                        mDownloadTasks.remove(task_name);

                    } else {
                        // not in download queue but in list
                        Downloader downloader = mDownloadTasks.get(task_name);
                        if (downloader != null) {
                            downloader.setDownloadStatus(Downloader.DownloadStatus.NEED_DOWNLOAD);
                        }
                    }

                    // A slot may have been freed, so waiting tasks are promoted now.
                    lanchCandidateTask();

                    if (mNotifyDownloadStatus != null && stoppedTask != null) {
                        mNotifyDownloadStatus.notifyDonwloadStatus(stoppedTask.getDownloadStatus());
                    }

                    break;
                case 4352:
                    // Retires a task that held a slot and refills the slot; keys not in the queue
                    // are left alone.
                    if (mDownloadQueue.contains(task_name)) {
                        mDownloadQueue.remove(task_name);
                        mDownloadTasks.remove(task_name);
                        lanchCandidateTask();
                    }
                    break;
                default:
                    break;
            }
        }

        // Walks mDownloadTasks in Hashtable iteration order, which is not the order tasks were
        // added, starting WAITING tasks until three slots are filled.
        private void lanchCandidateTask() {
            Iterator<Map.Entry<String, Downloader>> it = mDownloadTasks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Downloader> entry = it.next();
                String keyname = entry.getKey();
                Downloader downloader = entry.getValue();
                if (downloader.getDownloadStatus().equals(Downloader.DownloadStatus.WAITING)) {
                    if (mDownloadQueue.size() < 3) {
                        mDownloadQueue.add(keyname);
                        downloader.startDownload();
                    } else {
                        break;
                    }

                }
            }
        }
    };

    public void resumeAllTask(Context context) {
        // Only the first call on this instance rebuilds; later calls return at once.
        if (!mHasResume) {
            mHasResume = true;
        } else {
            return;
        }

        // Tasks already in memory are discarded before reloading from storage.
        if (!mDownloadTasks.isEmpty()) {
            mDownloadTasks.clear();
        }

        // Rows with download_status 0 are reloaded as tasks; the type column is used as an index
        // into GridFragment.Category.values(), so it must lie within that range.
        String selection = "download_status=0";
        Cursor cursor = Utils.query(context, selection);
        while (cursor != null && cursor.moveToNext()) {
            String task_name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String serverPath = cursor
                    .getString(cursor.getColumnIndexOrThrow("server_path"));
            int category = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            Downloader downloader = new Downloader(context, task_name, serverPath,
                    GridFragment.Category.values()[category]);
            // Every reloaded task starts WAITING, so those left out of the first three below are
            // later picked up by lanchCandidateTask.
            downloader.setDownloadStatus(Downloader.DownloadStatus.WAITING);
            String serverPathInDownloadTask = Constant.SERVER_URL + serverPath;
            mDownloadTasks.put(serverPathInDownloadTask, downloader);
        }

        if (cursor != null) {
            cursor.close();
        }

        if (!mDownloadQueue.isEmpty()) {
            mDownloadQueue.clear();
        }

        Iterator<Map.Entry<String, Downloader>> it = mDownloadTasks.entrySet().iterator();
        while (it.hasNext()) {
            // Checked before next(), so at most three reloaded tasks start, taken in Hashtable
            // iteration order.
            if (mDownloadQueue.size() == 3) {
                break;
            }

            Map.Entry<String, Downloader> entry = it.next();
            String keyname = entry.getKey();

            mDownloadQueue.add(keyname);
            entry.getValue().startDownload();
        }
    }

    public String getDownloadScheduleStringByTaskName(String task_name) {
        // Expects task_name to be a key in mDownloadTasks; the float variant below returns 0 for
        // unknown keys instead.
        return Utils.converPercentage(mDownloadTasks.get(task_name).getCompletePercentage());
    }

    public float getDownloadScheduleFloatByTaskName(String task_name) {
        float ret = 0.0f;
        Downloader downloader = mDownloadTasks.get(task_name);
        if (downloader != null) {
            ret = downloader.getCompletePercentage();
        }

        return ret;
    }

    public void setNotifyDownloadStatus(INotifyDownloadStatus notifyDownloadStatus) {
        mNotifyDownloadStatus = notifyDownloadStatus;
    }

    /**
     * Returns null for an unknown key; startDownload relies on this to decide whether to create a
     * task.
     */
    public Downloader getDownloadTask(String task_name) {
        Downloader downloader = null;

        if (mDownloadTasks.containsKey(task_name)) {
            downloader = mDownloadTasks.get(task_name);
        }

        return downloader;
    }

    public void removeDownloadTask(String task_name) {
        if (mDownloadTasks.containsKey(task_name)) {
            mDownloadTasks.remove(task_name);
        }
    }

    public void clearAllDownloadTask() {
        if (mDownloadTasks != null) {
            mDownloadTasks.clear();
        }
    }

    /**
     * Marks the task WAITING first, so if all three slots are taken it stays pending for
     * lanchCandidateTask; a task already holding a slot is simply started again.
     */
    public void startDownloadTask(String task_name) {
        if (mDownloadTasks.containsKey(task_name)) {

            Downloader downloader = mDownloadTasks.get(task_name);
            downloader.setDownloadStatus(Downloader.DownloadStatus.WAITING);

            if (mDownloadQueue.contains(task_name)) {
                downloader.startDownload();
            } else {
                if (mDownloadQueue.size() < 3) {
                    mDownloadQueue.add(task_name);
                    downloader.startDownload();
                }
            }
        }
    }

    /**
     * pause the task, but not remove it from downloader list
     * 
     * @param task_name
     */
    public void pauseDownloadTask(String task_name) {
        // Only tasks holding a slot are paused, and the slot stays occupied, so resumeDownloadTask
        // can continue the task.
        if (mDownloadTasks.containsKey(task_name)) {

            Downloader downloader = mDownloadTasks.get(task_name);

            if (mDownloadQueue.contains(task_name)) {
                downloader.pauseDownload();
            }
        }
    }

    public void resumeDownloadTask(String task_name) {
        if (mDownloadTasks.containsKey(task_name)) {

            Downloader downloader = mDownloadTasks.get(task_name);

            if (mDownloadQueue.contains(task_name)) {
                downloader.resumeDownload();
            }
        }
    }

    /**
     * Unlike the handler's stop message, this leaves the task in both the queue and the map.
     */
    public void stopDownloadTask(String task_name) {
        if (mDownloadTasks.containsKey(task_name)) {

            Downloader downloader = mDownloadTasks.get(task_name);

            if (mDownloadQueue.contains(task_name)) {
                downloader.stopDownload();
            }
        }
    }

    /**
     * Pauses every task that is downloading.
     */
    public void pauseAll() {
        // Status, not queue membership, selects the tasks here, so WAITING tasks are unaffected.
        Iterator<Map.Entry<String, Downloader>> iter = mDownloadTasks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Downloader> entry = iter.next();
            if (Downloader.DownloadStatus.DOWNLOADING.equals(entry.getValue().getDownloadStatus())) {
                entry.getValue().pauseDownload();
            }
        }
    }

    /**
     * Stops every task that is downloading and clears the task list.
     */
    public void stopAll() {
        // Only mDownloadTasks is cleared afterwards; mDownloadQueue keeps its keys.
        Iterator<Map.Entry<String, Downloader>> iter = mDownloadTasks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Downloader> entry = iter.next();
            if (Downloader.DownloadStatus.DOWNLOADING.equals(entry.getValue().getDownloadStatus())) {
                entry.getValue().stopDownload();
            }
        }
        clearAllDownloadTask();
    }
}
