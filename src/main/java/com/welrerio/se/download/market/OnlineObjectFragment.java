/*
 * Shows a grid of downloadable object resources and lets the user start, cancel or open their
 * downloads. onCreate fetches an XML catalog on a background thread through loadResourceFromServer
 * and stores it in mResourceInfos, then posts ONLINE_MSG so mHandler builds the DisplayAdapter and
 * sets it on the grid. Downloader tasks report back through the three DownloaderListener callbacks
 * at the end; each one packs its data into a Bundle and posts it to mHandler. mHandler finds the
 * affected cell by its tag, the full download URL, and updates it. The fragment registers as a
 * listener on each existing task when the catalog arrives and in onResume, and unregisters in
 * onPause and onDestroy.
 */
package com.welrerio.se.download.market;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.se.R;
import com.welrerio.se.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implements DownloaderListener so download tasks can report completion, progress and failure
 * here. Each report is turned into a Handler message rather than touching views directly.
 */
public class OnlineObjectFragment extends GridFragment implements
        Downloader.DownloaderListener {
    // Base address of the resource server
    private static final String HTTP_PREF = Constant.SERVER_URL;

    /**
     * Values of Message.what handled by mHandler. ONLINE_MSG signals that the catalog load has
     * ended, whether or not it succeeded.
     */
    private static final int ONLINE_MSG = 1;
    private static final int MSG_ON_UPDATE_PROGRESS = 16;
    private static final int MSG_ON_FINISHED = 17;
    private static final int MSG_ON_FAILED = 257;
    private static final int NETWORK_ERROR = 272;
    /**
     * Not a message code of its own: it is stored under FAIL_TYPE inside a NETWORK_ERROR message
     * to mark the kind of failure.
     */
    private static final int IO_EXCEPTION = 273;
    /**
     * Sent to DownloadManager, not to mHandler, to cancel a queued download.
     */
    private static final int MSG_DOWNLOAD_CANCEL = 4113;
    private static final int MSG_LOAD_PREVIEW_COMPLETED = 65537;

    /**
     * Bundle keys for handler messages. VIEW_TAG holds the download key, which has to equal a
     * cell's tag for findViewWithTag to find that cell.
     */
    private static final String VIEW_TAG = "view_tag";
    private static final String FILE_SIZE = "file_size";
    private static final String DOWNLOAD_SIZE = "download_size";
    private static final String FAIL_TYPE = "fail_type";
    private static final String FAIL_MESSAGE = "fail_message";
    private static final String PREVIEW_URL = "preview_url";

    /**
     * Written by the loader thread in onCreate and read on the handler side after ONLINE_MSG. It
     * stays null until the first load finishes. loadResourceFromServer never returns null, so
     * afterwards it is a list, possibly empty.
     */
    private List<ResourcesInfo> mResourceInfos;

    private DownloadManager mDownloadManager;

    private DisplayAdapter mDisplayAdapter;

    /**
     * Address of the XML catalog that loadResourceFromServer fetches and parses.
     */
    private String mLoadObjectUrl = Constant.OBJECT_URL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDownloadManager = DownloadManager.getInstance();
        // Pending tasks are resumed only when a network is present. Otherwise the user just sees a
        // short error toast.
        if (!Utils.hasNetWork(getActivity())) {
            Toast.makeText(getActivity(), R.string.network_error,
                    Toast.LENGTH_SHORT).show();
        } else {
            mDownloadManager.resumeAllTask(getActivity());
        }

        // If the list is already held, the fetch is skipped and ONLINE_MSG is posted at once, so
        // the adapter is rebuilt from the data already in memory.
        if (mResourceInfos != null) {
            Message msg = mHandler.obtainMessage(ONLINE_MSG);
            mHandler.sendMessage(msg);
        } else {
            // The HTTP request runs off the main thread because Android rejects network I/O on the
            // UI thread. Its result reaches the UI only through the ONLINE_MSG post.
            new Thread() {
                @Override
                public void run() {
                    mResourceInfos = loadResourceFromServer(mLoadObjectUrl);
                    Message msg = mHandler.obtainMessage(ONLINE_MSG);
                    mHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    private void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns an empty list when the response code is not 200. If an exception occurs, it returns
     * the entries parsed before the failure and posts NETWORK_ERROR.
     */
    private List<ResourcesInfo> loadResourceFromServer(String url) {
        List<ResourcesInfo> result = new ArrayList<ResourcesInfo>();
        HttpURLConnection con = null;
        try {
            URL loadUrl = new URL(url);
            con = (HttpURLConnection) loadUrl.openConnection();

            // getResponseCode opens the connection and waits for the status, so connection and
            // timeout errors surface here and fall into the catch.
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputstream = con.getInputStream();
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(inputstream, "UTF-8");
                // The root element must be "models". After that, each "model" child element
                // becomes one ResourcesInfo.
                XmlUtils.beginDocument(xmlPullParser, "models");
                while (true) {
                    XmlUtils.nextElement(xmlPullParser);
                    String name = xmlPullParser.getName();
                    // The first element whose name is not "model", null included, ends the loop.
                    // Any entries after it are ignored.
                    if (!"model".equals(name)) {
                        break;
                    }
                    ResourcesInfo info = ResourcesInfo
                            .CreateFromXml(xmlPullParser);
                    result.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The worker thread can outlive the fragment's attachment. The error is posted only
            // while an Activity is available, because the message text needs a Context.
            Context context = getActivity();
            if (context != null) {
                Message msg = mHandler.obtainMessage(NETWORK_ERROR);
                msg.getData().putInt(FAIL_TYPE, IO_EXCEPTION);
                msg.getData().putString(FAIL_MESSAGE, context.getString(R.string.network_error));
                mHandler.sendMessage(msg);
            }
        } finally {
            if (con != null) {
                // In finally, so the connection is released on success, on a non-200 status and on
                // exceptions alike.
                con.disconnect();
            }
        }
        return result;
    }

    /**
     * Holds the three child views of one grid cell. Each getter looks its view up with
     * findViewById on first call and returns the stored reference afterwards.
     */
    public class ResourceCache {
        private ImageView mResourcePreView;

        private Button mResourceAction;

        private ImageView mResourceStatus;

        private View mBaseView;

        public ResourceCache(View view) {
            this.mBaseView = view;
        }

        public ImageView getResourcePreView() {
            if (mResourcePreView == null) {
                mResourcePreView = (ImageView) mBaseView
                        .findViewById(R.id.resource_preview);
            }
            return mResourcePreView;
        }

        public ImageView getResourceStatus() {
            if (mResourceStatus == null) {
                mResourceStatus = (ImageView) mBaseView
                        .findViewById(R.id.resource_status);
            }
            return mResourceStatus;
        }

        public Button getResourceAction() {
            if (mResourceAction == null) {
                mResourceAction = (Button) mBaseView
                        .findViewById(R.id.resource_action);
            }
            return mResourceAction;
        }
    }

    /**
     * Binds each ResourcesInfo to a grid cell. It shows the preview image and the current download
     * state, and it wires the cell and action-button clicks.
     */
    public class DisplayAdapter extends ArrayAdapter<ResourcesInfo> {
        private LayoutInflater mInflater;

        private Context mContext;

        public DisplayAdapter(Context context, List<ResourcesInfo> theme) {
            // A layout id of 0 is passed because getView inflates object_adapter itself and never
            // uses the base class's view creation.
            super(context, 0, theme);
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep the tag, listeners and visibility left by a previous item. For a
            // non-null item, the code below resets all of them, so a reused cell shows only the
            // current item's state.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.object_adapter, null);
            }

            final ResourcesInfo resources = getItem(position);
            if (resources != null) {
                final String path = resources.getPath();
                final String previewUrl = HTTP_PREF
                        + resources.getPreViewImage();
                final String downloadUrl = HTTP_PREF + path;
                // The local folder name is the last path segment with ".zip" removed. For example,
                // "objects/chair.zip" becomes "chair" and gives localPath filesDir/chair.
                String[] paths = path.split("/");
                String name = paths[paths.length - 1].replace(".zip", "");
                final String localPath = mContext.getFilesDir()
                        + File.separator + name;
                // This tag is how mHandler finds the cell later. Download and preview updates
                // reach it only when the reported key equals this exact URL.
                convertView.setTag(downloadUrl);
                final LinearLayout scheduleGroupView = (LinearLayout) convertView
                        .findViewById(R.id.resource_download_progress);
                final ProgressBar downloadBar = (ProgressBar) convertView
                        .findViewById(R.id.download_progress);
                final TextView percentage = (TextView) convertView
                        .findViewById(R.id.download_percentage);
                final Button action = (Button) convertView
                        .findViewById(R.id.resource_action);
                final ImageView preview = (ImageView) convertView
                        .findViewById(R.id.resource_preview);
                convertView.setBackgroundResource(R.drawable.objects_bg);
                preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // A cached bitmap is shown at once. On a cache miss, the loader is given mHandler
                // and downloadUrl so it can report back; the MSG_LOAD_PREVIEW_COMPLETED case then
                // looks the cell up by tag and reads the bitmap from this same cache.
                Bitmap bitmap = AsyncImageOnLineLoader.getInstance()
                        .getCachedBitmap(previewUrl);
                if (bitmap != null) {
                    Drawable drawable = new BitmapDrawable(bitmap);
                    preview.setBackgroundDrawable(drawable);
                } else {
                    AsyncImageOnLineLoader.getInstance().loadModeImage(
                            previewUrl, downloadUrl, mHandler);
                }
                // The status is looked up by the relative path and read once at bind time. The
                // cell click below uses this snapshot, while the action button queries the status
                // again on each click.
                final Downloader.DownloadStatus status = mDownloadManager
                        .getDownloadStatusByUrl(getActivity(), resources.getPath());
                // Tapping the cell opens OnlinePreview. A completed download is opened as LOCAL;
                // anything else is opened as ONLINE with the preview image URLs and the relative
                // path. Every case passes local_path, resource_url and category.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),
                                OnlinePreview.class);
                        if (Downloader.DownloadStatus.COMPLETED.equals(status)) {
                            intent.putExtra("location", Location.LOCAL.ordinal());
                        } else {
                            intent.putExtra("preview_image", previewUrl);
                            intent.putExtra("preview_images",
                                    resources.getPreviewImages());
                            intent.putExtra("path", path);
                            intent.putExtra("location", Location.ONLINE.ordinal());
                        }
                        intent.putExtra("local_path", localPath);
                        intent.putExtra("resource_url", downloadUrl);
                        intent.putExtra("category",	Category.OBJECT.ordinal());
                        startActivity(intent);
                    }
                });
                // Completed, waiting and every other status show the action button with a matching
                // label and hide the progress row. Only DOWNLOADING does the reverse.
                if (Downloader.DownloadStatus.COMPLETED.equals(status)) {
                    if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                        scheduleGroupView.setVisibility(View.GONE);
                    }
                    if (action.getVisibility() == View.GONE) {
                        action.setVisibility(View.VISIBLE);
                    }
                    action.setText(R.string.action_downloaded);
                } else if (Downloader.DownloadStatus.DOWNLOADING.equals(status)) {
                    if (action.getVisibility() == View.VISIBLE) {
                        action.setVisibility(View.GONE);
                    }
                    if (scheduleGroupView.getVisibility() == View.GONE) {
                        scheduleGroupView.setVisibility(View.VISIBLE);
                    }
                    // The schedule value is treated as a 0 to 1 fraction scaled to a bar of 100.
                    // For example, 0.42 gives progress 42 and the text from
                    // converPercentage(0.42).
                    float progress = mDownloadManager
                            .getDownloadScheduleFloatByTaskName(downloadUrl);
                    downloadBar.setMax(100);
                    downloadBar.setProgress((int) (progress * 100));
                    percentage.setText(Utils.converPercentage(progress));
                } else if (Downloader.DownloadStatus.WAITING.equals(status)) {
                    if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                        scheduleGroupView.setVisibility(View.GONE);
                    }
                    if (action.getVisibility() == View.GONE) {
                        action.setVisibility(View.VISIBLE);
                    }
                    action.setText(R.string.action_waiting);
                } else {
                    if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                        scheduleGroupView.setVisibility(View.GONE);
                    }
                    if (action.getVisibility() == View.GONE) {
                        action.setVisibility(View.VISIBLE);
                    }
                    action.setText(R.string.action_download);
                }

                // On click the status is read again, so the action follows the current state and
                // not the one seen at bind time. NEED_DOWNLOAD starts a download, WAITING cancels
                // it, and any other status does nothing.
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Downloader.DownloadStatus status = mDownloadManager
                                .getDownloadStatusByUrl(getActivity(),
                                        resources.getPath());
                        switch (status) {
                        case NEED_DOWNLOAD:
                            mDownloadManager.startDownload(
                                    getActivity(), resources.getPath(), OnlineObjectFragment.this, Category.OBJECT);
                            // The callback handles one status report for this cell and then clears
                            // itself with setNotifyDownloadStatus(null). Later progress reaches
                            // the cell only through the DownloaderListener messages.
                            mDownloadManager
                                    .setNotifyDownloadStatus(new DownloadManager.INotifyDownloadStatus() {
                                        @Override
                                        public void notifyDonwloadStatus(
                                                Downloader.DownloadStatus status) {
                                            if (Downloader.DownloadStatus.WAITING
                                                    .equals(status)) {
                                                if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                                                    scheduleGroupView
                                                            .setVisibility(View.GONE);
                                                }
                                                if (action.getVisibility() == View.GONE) {
                                                    action
                                                            .setVisibility(View.VISIBLE);
                                                }
                                                action
                                                        .setText(R.string.action_waiting);
                                            } else if (Downloader.DownloadStatus.DOWNLOADING
                                                    .equals(status)) {
                                                if (action.getVisibility() == View.VISIBLE) {
                                                    action
                                                            .setVisibility(View.GONE);
                                                }
                                                // Here the task's completion percentage is truncated
                                                // to a whole number and set directly on the 100-step
                                                // bar. It is not multiplied by 100 as the fraction
                                                // paths are.
                                                float progress = (int) DownloadManager
                                                        .getInstance()
                                                        .getDownloadTask(
                                                                downloadUrl)
                                                        .getCompletePercentage();
                                                downloadBar.setMax(100);
                                                downloadBar
                                                        .setProgress((int) progress);
                                                percentage
                                                        .setText(Utils
                                                                .converPercentage(progress));
                                                if (scheduleGroupView
                                                        .getVisibility() == View.GONE) {
                                                    scheduleGroupView
                                                            .setVisibility(View.VISIBLE);
                                                }
                                            }
                                            mDownloadManager
                                                    .setNotifyDownloadStatus(null);
                                        }
                                    });
                            break;
                        // The label switches back to "download" at once, and the cancel request is
                        // keyed by the full download URL.
                        case WAITING:
                            action.setText(R.string.action_download);
                            mDownloadManager.sendMessageToDownloadManager(
                                    downloadUrl, MSG_DOWNLOAD_CANCEL);
                            break;
                        default:
                            break;
                        }
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Re-attaches this fragment to every task that exists, so callbacks resume after a pause.
     * notifyDataSetChanged then rebinds the cells to show status changes that happened while
     * paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mResourceInfos != null) {
            for (ResourcesInfo info : mResourceInfos) {
                String downloadUrl = HTTP_PREF + info.getPath();
                Downloader downloader = mDownloadManager
                        .getDownloadTask(downloadUrl);
                if (downloader != null) {
                    downloader.addDownLoaderListener(this);
                }
            }
        }

        if (mDisplayAdapter != null) {
            mDisplayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaches from each existing task so no progress messages are posted while the fragment is
     * not in front. onResume attaches it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mResourceInfos != null) {
            for (ResourcesInfo info : mResourceInfos) {
                String downloadUrl = HTTP_PREF + info.getPath();
                Downloader downloader = mDownloadManager
                        .getDownloadTask(downloadUrl);
                if (downloader != null) {
                    downloader.removeDownLoaderListener(this);
                }
            }
        }
    }

    /**
     * Detaches from each existing task before the fragment is destroyed, so those tasks stop
     * calling back into it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mResourceInfos != null) {
            for (ResourcesInfo info : mResourceInfos) {
                String downloadUrl = HTTP_PREF + info.getPath();
                Downloader downloader = mDownloadManager
                        .getDownloadTask(downloadUrl);
                if (downloader != null) {
                    downloader.removeDownLoaderListener(this);
                }
            }
        }
    }

    /**
     * Every view update goes through this handler. Messages without data still give an empty
     * Bundle from getData, so updateViewTag is null for ONLINE_MSG and NETWORK_ERROR.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GridView rootView = getGridView();
            Bundle args = msg.getData();
            final String updateViewTag = args.getString(VIEW_TAG);

            switch (msg.what) {
            // Nothing is done if the fragment has lost its Activity by the time the load result
            // arrives.
            case ONLINE_MSG:
                if (getActivity() != null) {
                    if (mResourceInfos != null) {
                        // Listeners are attached here as well as in onResume, because onResume can
                        // run before the catalog has loaded, when mResourceInfos is still null.
                        for (ResourcesInfo info : mResourceInfos) {
                            String downloadUrl = HTTP_PREF + info.getPath();
                            Downloader downloader = mDownloadManager
                                    .getDownloadTask(downloadUrl);
                            if (downloader != null) {
                                downloader
                                        .addDownLoaderListener(OnlineObjectFragment.this);
                            }
                        }
                    }

                    // The adapter is created even for an empty list. It is set on the grid only
                    // when there is at least one entry; otherwise cancelProgress is called
                    // instead.
                    mDisplayAdapter = new DisplayAdapter(getActivity(),
                            mResourceInfos);
                    if (mResourceInfos == null || mResourceInfos.size() <= 0) {
                        cancelProgress();
                    } else {
                        setGridAdapter(mDisplayAdapter);
                    }
                }
                break;
            // Only the IO_EXCEPTION failure type is acted on; any other FAIL_TYPE value is
            // ignored.
            case NETWORK_ERROR:
                int errorType = args.getInt(FAIL_TYPE);
                String errorMessage = args.getString(FAIL_MESSAGE);
                switch (errorType) {
                case IO_EXCEPTION:
                    if (getActivity() != null) {
                        showMessage(errorMessage);
                    }
                    break;
                }
                break;

            // Marks the finished cell as downloaded and replaces its click listener. The snapshot
            // listener set in getView would otherwise still open the online preview.
            case MSG_ON_FINISHED:
                if (rootView != null) {
                    for (int i = rootView.getFirstVisiblePosition(); i <= rootView
                            .getLastVisiblePosition(); i++) {
                        View view = rootView.findViewWithTag(updateViewTag);
                        if (view != null) {
                            LinearLayout scheduleGroupView = (LinearLayout) view
                                    .findViewById(R.id.resource_download_progress);
                            if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                                scheduleGroupView.setVisibility(View.GONE);
                            }
                            Button action = (Button) view
                                    .findViewById(R.id.resource_action);
                            if (action.getVisibility() == View.GONE) {
                                action.setVisibility(View.VISIBLE);
                            }
                            action.setText(R.string.action_downloaded);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(),
                                            OnlinePreview.class);
                                    intent.putExtra("location", Location.LOCAL.ordinal());
                                    // The local path is derived from the URL tag in the same way
                                    // as in getView. For example, a tag ending in
                                    // "/objects/chair.zip" gives filesDir/chair.
                                    String[] paths = updateViewTag.split("/");
                                    String name = paths[paths.length - 1]
                                            .replace(".zip", "");
                                    intent.putExtra("local_path", getActivity()
                                            .getFilesDir()
                                            + File.separator + name);
                                    intent.putExtra("resource_url",
                                            updateViewTag);
                                    intent.putExtra("category",
                                            Category.OBJECT.ordinal());
                                    startActivity(intent);
                                }
                            });
                            // Leaves the scan once the tagged cell has been updated.
                            break;
                        }
                    }
                }
                break;
            // Hides the action button, shows the progress row, and rebuilds the bar and text from
            // the sizes carried in the message.
            case MSG_ON_UPDATE_PROGRESS:
                if (rootView != null) {
                    for (int i = rootView.getFirstVisiblePosition(); i <= rootView
                            .getLastVisiblePosition(); i++) {
                        View view = rootView.findViewWithTag(updateViewTag);
                        if (view != null) {
                            Button action = (Button) view
                                    .findViewById(R.id.resource_action);
                            if (action.getVisibility() == View.VISIBLE) {
                            	action.setVisibility(View.GONE);
                            }
                            LinearLayout scheduleGroupView = (LinearLayout) view
                                    .findViewById(R.id.resource_download_progress);
                            if (scheduleGroupView.getVisibility() == View.GONE) {
                                scheduleGroupView.setVisibility(View.VISIBLE);
                            }
                            ProgressBar download = (ProgressBar) view
                                    .findViewById(R.id.download_progress);
                            long fileSize = args.getLong(FILE_SIZE);
                            long downSize = args.getLong(DOWNLOAD_SIZE);
                            download.setMax(100);
                            // The result of Utils.percentage is treated as a 0 to 1 fraction and
                            // scaled to the 100-step bar, the same as the scheduled-progress path
                            // in getView.
                            float progress = Utils.percentage(fileSize,
                                    downSize);
                            download.setProgress((int) (progress * 100));
                            TextView percentage = (TextView) view
                                    .findViewById(R.id.download_percentage);
                            String result = Utils.converPercentage(progress);
                            percentage.setText(result);
                        }
                    }
                }
                break;
            // Returns the cell to its "download" state so the user can try again. The error code
            // and message in the Bundle are not read here.
            case MSG_ON_FAILED:
                if (rootView != null) {
                    for (int i = rootView.getFirstVisiblePosition(); i <= rootView
                            .getLastVisiblePosition(); i++) {
                        View view = rootView.findViewWithTag(updateViewTag);
                        if (view != null) {
                        	LinearLayout scheduleGroupView = (LinearLayout) view
                                    .findViewById(R.id.resource_download_progress);
                            if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                            	scheduleGroupView.setVisibility(View.GONE);
                            }
                            Button action = (Button) view
                                    .findViewById(R.id.resource_action);
                            if (action.getVisibility() == View.GONE) {
                                action.setVisibility(View.VISIBLE);
                            }
                            action.setText(R.string.action_download);
                            break;
                        }
                    }
                }
                break;
            // The bitmap is read back from the loader's cache using the PREVIEW_URL carried in the
            // message, and shown as the background of the tagged cell.
            case MSG_LOAD_PREVIEW_COMPLETED:
                if (rootView != null) {
                    for (int i = rootView.getFirstVisiblePosition(); i <= rootView
                            .getLastVisiblePosition(); i++) {
                        View view = rootView.findViewWithTag(updateViewTag);
                        if (view != null) {
                            ImageView preview = (ImageView) view
                                    .findViewById(R.id.resource_preview);
                            Drawable drawable = new BitmapDrawable(
                                    AsyncImageOnLineLoader.getInstance()
                                            .getCachedBitmap(
                                                    args.getString(PREVIEW_URL)));
                            preview.setBackgroundDrawable(drawable);
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Downloader callbacks may arrive off the UI thread, so each one only packs its arguments into
     * a Bundle and posts it. The handler does the view work.
     */
    @Override
    public void onDownloadCompleted(String finishedKey) {
        Message msg = mHandler.obtainMessage(MSG_ON_FINISHED);
        Bundle args = new Bundle();
        args.putString(VIEW_TAG, finishedKey);
        msg.setData(args);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDownloadProgressChanged(String downloadKey, long fileSize,
            long downCount) {
        // Sends both the total size and the downloaded count. The handler computes the percentage
        // from them.
        Message msg = mHandler.obtainMessage(MSG_ON_UPDATE_PROGRESS);
        Bundle args = new Bundle();
        args.putString(VIEW_TAG, downloadKey);
        args.putLong(FILE_SIZE, fileSize);
        args.putLong(DOWNLOAD_SIZE, downCount);
        msg.setData(args);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDownloadFailed(String downloadKey, String errorTask,
            int errorCode, String errorMessage) {
        // The error code goes under FAIL_TYPE and the message text under FAIL_MESSAGE, the same
        // keys that NETWORK_ERROR uses.
        Message msg = mHandler.obtainMessage(MSG_ON_FAILED);
        Bundle args = new Bundle();
        args.putString(VIEW_TAG, downloadKey);
        args.putInt(FAIL_TYPE, errorCode);
        args.putString(FAIL_MESSAGE, errorMessage);
        msg.setData(args);
        mHandler.sendMessage(msg);
    }

}
