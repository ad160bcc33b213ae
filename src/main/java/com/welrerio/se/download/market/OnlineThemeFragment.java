/*
 * Lists downloadable themes from a server in a grid and keeps each cell in step with that theme's
 * download state. onCreate resumes pending downloads when a network is present and fetches the XML
 * theme list on a background thread. It then posts message 1 to mHandler, which hooks the fragment
 * onto existing download tasks and installs DisplayAdapter. Downloader callbacks are turned into
 * messages 17, 16 and 257 that carry the download URL as "view_tag". The handler finds the grid
 * cell whose tag is that URL and updates it on the handler's thread. onResume adds the listeners
 * again, while onPause and onDestroy remove them.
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

public class OnlineThemeFragment extends GridFragment implements Downloader.DownloaderListener {

    /**
     * Created only once the list has loaded (message 1), so it stays null until then and onResume
     * skips the refresh.
     */
    private DisplayAdapter mDisplayAdapter;
    private DownloadManager mDownloadManager;
    /**
     * Written by the loader thread in onCreate and read by mHandler and the lifecycle methods; if
     * it is still set when onCreate runs again, the server is not asked a second time.
     */
    private List<ResourcesInfo> mResourceInfos;
    /**
     * Address of the XML document that lists the available themes, read once per fetch.
     */
    private String mLoadThemeUrl = Constant.THEME_URL;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDownloadManager = DownloadManager.getInstance();
        // With no network only a toast is shown, but the list fetch below still runs and will then
        // fail and report through message 272.
        if (!Utils.hasNetWork(getActivity())) {
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {
            mDownloadManager.resumeAllTask(getActivity());
        }
        // A list kept from an earlier onCreate is reused, and the handler only rebuilds the
        // adapter from it.
        if (mResourceInfos != null) {
            Message msg = mHandler.obtainMessage(1);
            mHandler.sendMessage(msg);
        } else {
            // The HTTP request must not run on the main thread, so the fetch runs on a plain
            // thread and hands back to mHandler.
            new Thread() {
                public void run() {
                    // loadResourceFromServer returns an empty or partial list on failure, never
                    // null, so mResourceInfos is non-null once this thread runs.
                    mResourceInfos = loadResourceFromServer(mLoadThemeUrl);
                    Message msg = mHandler.obtainMessage(1);
                    mHandler.sendMessage(msg);
                }
            }.start();
        }
    }

    /**
     * Shows a short toast; callers check getActivity() first because a detached fragment has no
     * context for it.
     */
    private void showMessage(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds one cell's root view and looks up each child view by id on first request, caching the
     * reference for later calls; a lookup that finds nothing is repeated on the next call.
     */
    public class ResourceCache {
        private View mBaseView;
        private ImageView mResourcePreView;
        private ImageView mResourceStatus;
        private Button mResourceAction;

        public ResourceCache(View base) {
            mBaseView = base;
        }

        public ImageView getResourcePreView() {
            if (mResourcePreView == null) {
                mResourcePreView = (ImageView) mBaseView.findViewById(R.id.resource_preview);
            }
            return mResourcePreView;
        }

        public ImageView getResourceStatus() {
            if (mResourceStatus == null) {
                mResourceStatus = (ImageView) mBaseView.findViewById(R.id.resource_status);
            }
            return mResourceStatus;
        }

        public Button getResourceAction() {
            if (mResourceAction == null) {
                mResourceAction = (Button) mBaseView.findViewById(R.id.resource_action);
            }
            return mResourceAction;
        }
    }

    /**
     * Binds each ResourcesInfo to a theme_adapter cell and works out its preview URL, download URL
     * and local folder from the entry's path.
     */
    public class DisplayAdapter extends ArrayAdapter<ResourcesInfo> {
        private LayoutInflater mInflater;
        private Context mContext;

        public DisplayAdapter(Context context, List<ResourcesInfo> theme) {
            // Resource id 0 is passed because getView inflates its own layout and never asks
            // ArrayAdapter to create views.
            super(context, 0, theme);
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells keep the visibility and text of a previous theme, which is why every
            // status branch below sets both the progress group and the action button.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.theme_adapter, null);
            }
            final ResourcesInfo resources = getItem(position);
            if (resources != null) {
                final String path = resources.getPath();
                // Both URLs are built by prefixing the server-relative paths from the XML with
                // Constant.SERVER_URL.
                final String previewUrl = Constant.SERVER_URL + resources.getPreViewImage();
                final String downloadUrl = Constant.SERVER_URL + path;
                // The local folder is named after the last path segment with ".zip" removed, e.g.
                // "themes/blue.zip" gives segments ["themes", "blue.zip"], then "blue", then
                // filesDir/blue.
                String[] paths = path.split("/");
                String fileName = paths[paths.length - 1].replace(".zip", "");
                final String localPath = mContext.getFilesDir() + File.separator + fileName;
                // The tag is the full download URL; mHandler finds this cell again with
                // findViewWithTag, so download callbacks must report the same URL string.
                convertView.setTag(downloadUrl);
                final LinearLayout scheduleGroupView = (LinearLayout) convertView.findViewById(R.id.resource_download_progress);
                final ProgressBar downloadBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
                final TextView percentage = (TextView) convertView.findViewById(R.id.download_percentage);
                final Button action = (Button) convertView.findViewById(R.id.resource_action);
                final ImageView preview = (ImageView) convertView.findViewById(R.id.resource_preview);
                // A bitmap already cached is shown at once; otherwise an async load is started
                // with downloadUrl as the tag, and the handler's 65537 case later matches the cell
                // by view_tag and reads the bitmap from the cache by preview_url.
                Bitmap bitmap = AsyncImageOnLineLoader.getInstance().getCachedBitmap(previewUrl);
                if (bitmap != null) {
                    Drawable drawable = new BitmapDrawable(bitmap);
                    preview.setBackgroundDrawable(drawable);
                } else {
                    AsyncImageOnLineLoader.getInstance().loadModeImage(previewUrl, downloadUrl, mHandler);
                }
                // Status is looked up by the relative path and taken when the cell is bound; the
                // cell click below uses this snapshot, not the current status.
                final Downloader.DownloadStatus status = mDownloadManager.getDownloadStatusByUrl(getActivity(),
                        resources.getPath());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), OnlinePreview.class);
                        // A completed theme is opened as LOCAL with no preview extras; any other
                        // state passes the online preview data and the relative path.
                        if (Downloader.DownloadStatus.COMPLETED.equals(status)) {
                            intent.putExtra("location", GridFragment.Location.LOCAL.ordinal());
                        } else {
                            intent.putExtra("preview_image", previewUrl);
                            intent.putExtra("preview_images", resources.getPreviewImages());
                            intent.putExtra("path", path);
                            intent.putExtra("location", Location.ONLINE.ordinal());
                        }
                        intent.putExtra("local_path", localPath);
                        intent.putExtra("resource_url", downloadUrl);
                        intent.putExtra("category", Category.THEME.ordinal());
                        startActivity(intent);
                    }
                });
                // Exactly one of four layouts is shown: "downloaded", a progress bar, "waiting",
                // or "download" for any other status.
                if (Downloader.DownloadStatus.COMPLETED.equals(status)) {
                    if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                        scheduleGroupView.setVisibility(View.GONE);
                    }

                    if (action.getVisibility() == View.GONE) {
                        action.setVisibility(View.VISIBLE);
                    }

                    action.setText(R.string.action_downloaded);
                }
                else if (Downloader.DownloadStatus.DOWNLOADING.equals(status)) {
                    if (action.getVisibility() == View.VISIBLE) {
                        action.setVisibility(View.GONE);
                    }
                    if (scheduleGroupView.getVisibility() == View.GONE) {
                        scheduleGroupView.setVisibility(View.VISIBLE);
                    }
                    // The schedule is a fraction from 0 to 1, scaled onto a 0 to 100 bar, e.g.
                    // 0.375 gives progress 37.
                    float per = mDownloadManager.getDownloadScheduleFloatByTaskName(downloadUrl);
                    downloadBar.setMax(100);
                    downloadBar.setProgress((int) (per * 100));
                    percentage.setText(Utils.converPercentage(per));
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
                // The button reads the status again at click time, so it acts on the current state
                // rather than the one captured at bind time.
                action.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Downloader.DownloadStatus status = mDownloadManager.getDownloadStatusByUrl(getActivity(),
                                resources.getPath());
                        switch (status) {
                            case NEED_DOWNLOAD:
                                // The fragment itself is registered as the task's listener, so
                                // later progress, completion and failure arrive through its
                                // callbacks and mHandler.
                                mDownloadManager.startDownload(getActivity(), resources.getPath(),
                                        OnlineThemeFragment.this, Category.THEME);
                                // One-shot notifier that updates this cell's views directly from
                                // the first status the manager reports after the start.
                                mDownloadManager.setNotifyDownloadStatus(new DownloadManager.INotifyDownloadStatus() {
                                    @Override
                                    public void notifyDonwloadStatus(Downloader.DownloadStatus status) {
                                        if (Downloader.DownloadStatus.WAITING.equals(status)) {
                                            if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                                                scheduleGroupView.setVisibility(View.GONE);
                                            }
                                            if (action.getVisibility() == View.GONE) {
                                                action.setVisibility(View.VISIBLE);
                                            }
                                            action.setText(R.string.action_waiting);
                                        } else if (Downloader.DownloadStatus.DOWNLOADING.equals(status)) {
                                            if (action.getVisibility() == View.VISIBLE) {
                                                action.setVisibility(View.GONE);
                                            }
                                            // The task's completion value is truncated to a whole
                                            // number and used directly as the progress on the 0 to
                                            // 100 bar.
                                            float per = (int) DownloadManager.getInstance()
                                                    .getDownloadTask(downloadUrl).getCompletePercentage();
                                            downloadBar.setMax(100);
                                            downloadBar.setProgress((int) per);
                                            percentage.setText(Utils.converPercentage(per));
                                            if (scheduleGroupView.getVisibility() == View.GONE) {
                                                scheduleGroupView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // Cleared after the first notification, so only one status
                                        // update is delivered to this cell's views.
                                        mDownloadManager.setNotifyDownloadStatus(null);
                                    }
                                });
                                break;
                            // A running or finished download ignores button clicks.
                            case DOWNLOADING:
                                break;
                            case WAITING:
                                // The label goes back to "download" at once, before the manager
                                // handles the message.
                                action.setText(R.string.action_download);
                                // take the queued download out of the download manager
                                mDownloadManager.sendMessageToDownloadManager(downloadUrl, 4113);
                                break;
                            case COMPLETED:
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
     * Every UI change runs here, whether it comes from the loader thread, the image loader or
     * download callbacks. It is bound to the looper of the thread that created the fragment. Each
     * message's what code picks the case, and its Bundle carries the details.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final GridView rootView = getGridView();
            // Message.getData() creates an empty Bundle when none was set, so args is never null,
            // and tag is null for message 1.
            Bundle args = msg.getData();
            final String tag = args.getString("view_tag");
            View view;
            switch (msg.what) {
                case 1: // resource list loaded
                    // The fragment may have been detached while the list was loading, and then
                    // nothing is bound.
                    if (getActivity() != null) {
                        if (mResourceInfos != null) {
                            // Downloads already known to the manager get this fragment as a
                            // listener, so resumed tasks report progress into the grid.
                            for (ResourcesInfo resInfo : mResourceInfos) {
                                String url = Constant.SERVER_URL + resInfo.getPath();
                                Downloader task = mDownloadManager.getDownloadTask(url);
                                if (task != null) {
                                    task.addDownLoaderListener(OnlineThemeFragment.this);
                                }

                            }
                        }
                        mDisplayAdapter = new DisplayAdapter(getActivity(), mResourceInfos);
                        // An empty list never reaches the grid; only the progress indicator is
                        // dismissed.
                        if (mResourceInfos != null && mResourceInfos.size() > 0) {
                            setGridAdapter(mDisplayAdapter);
                        } else {
                            cancelProgress();
                        }
                    }
                    break;
                case 65537: // preview image loaded
                    if (rootView != null) {
                        // Each pass searches the whole grid for the cell currently tagged with the
                        // URL; a cell that has scrolled off gets its state from getView when it is
                        // bound again.
                        for (int i = rootView.getFirstVisiblePosition(); i <= rootView.getLastVisiblePosition(); i++) {

                            view = rootView.findViewWithTag(tag);
                            if (view != null) {
                                ImageView preview = (ImageView) view.findViewById(R.id.resource_preview);
                                Drawable drawable = new BitmapDrawable(AsyncImageOnLineLoader.getInstance().getCachedBitmap(args.getString("preview_url")));
                                preview.setBackgroundDrawable(drawable);
                            }
                        }
                    }
                    break;
                // Puts the cell back to its "download" state; the error code and message in args
                // are not read here.
                case 257: // download failed, show the download action again
                    if (rootView != null) {
                        for (int i = rootView.getFirstVisiblePosition(); i <= rootView.getLastVisiblePosition(); i++) {
                            view = rootView.findViewWithTag(tag);
                            if (view != null) {
                                LinearLayout scheduleGroupView = (LinearLayout) view.findViewById(R.id.resource_download_progress);
                                if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                                    scheduleGroupView.setVisibility(View.GONE);
                                }
                                Button action = (Button) view.findViewById(R.id.resource_action);
                                if (action.getVisibility() == View.GONE) {
                                    action.setVisibility(View.VISIBLE);
                                }
                                action.setText(R.string.action_download);
                                break;
                            }
                        }
                    }
                    break;
                // Besides the label, the cell's click is rebound so it opens the local copy. The
                // cell was bound while the download was unfinished and still holds the online
                // preview extras.
                case 17: // download completed
                    if (rootView != null) {
                        for (int i = rootView.getFirstVisiblePosition(); i <= rootView.getLastVisiblePosition(); i++) {

                            view = rootView.findViewWithTag(tag);
                            if (view != null) {
                                LinearLayout scheduleGroupView = (LinearLayout) view.findViewById(R.id.resource_download_progress);
                                if (scheduleGroupView.getVisibility() == View.VISIBLE) {
                                    scheduleGroupView.setVisibility(View.GONE);
                                }
                                Button action = (Button) view.findViewById(R.id.resource_action);
                                if (action.getVisibility() == View.GONE) {
                                    action.setVisibility(View.VISIBLE);
                                }
                                action.setText(R.string.action_downloaded);
                                view.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), OnlinePreview.class);
                                        intent.putExtra("location", Location.LOCAL.ordinal());
                                        // The tag is the full download URL, and the folder name
                                        // comes out as in getView, e.g. ".../themes/blue.zip"
                                        // gives "blue".
                                        String[] paths = tag.split("/");
                                        String fileName = paths[paths.length - 1].replace(".zip", "");
                                        intent.putExtra("local_path", getActivity().getFilesDir() + File.separator + fileName);
                                        intent.putExtra("resource_url", tag);
                                        intent.putExtra("category", Category.THEME.ordinal());
                                        startActivity(intent);
                                    }
                                });
                                break;
                            }
                        }
                    }
                    break;
                case 16: // download progress changed
                    if (rootView != null) {
                        for (int i = rootView.getFirstVisiblePosition(); i <= rootView.getLastVisiblePosition(); i++) {
                            view = rootView.findViewWithTag(tag);
                            if (view != null) {
                                Button action = (Button) view.findViewById(R.id.resource_action);
                                if (action.getVisibility() == View.VISIBLE) {
                                    action.setVisibility(View.GONE);
                                }
                                LinearLayout scheduleGroupView = (LinearLayout) view.findViewById(R.id.resource_download_progress);
                                if (scheduleGroupView.getVisibility() == View.GONE) {
                                    scheduleGroupView.setVisibility(View.VISIBLE);
                                }
                                ProgressBar downloadBar = (ProgressBar) view.findViewById(R.id.download_progress);
                                // Raw byte counts from the callback are turned into a fraction by
                                // Utils.percentage, then scaled to 0 to 100 as in getView.
                                long size = args.getLong("file_size");
                                long complete = args.getLong("download_size");
                                downloadBar.setMax(100);
                                float per = Utils.percentage(size, complete);
                                downloadBar.setProgress((int) (per * 100));
                                TextView percentage = (TextView) view.findViewById(R.id.download_percentage);
                                percentage.setText(Utils.converPercentage(per));
                            }
                        }
                    }
                    break;
                // Only fail_type 273, posted by the list loader, shows a toast; other types are
                // dropped.
                case 272: // network error with a message to show
                    int type = args.getInt("fail_type");
                    String message = args.getString("fail_message");
                    switch (type) {
                        case 273:
                            if (getActivity() != null) {
                                showMessage(message);
                            }
                            break;
                    }
                    break;
            }
        }

    };

    /**
     * Runs on the loader thread and parses a "models" root followed by "model" elements, one
     * ResourcesInfo per element. Parsing stops at the first element not named "model" or when no
     * name is returned. A non-200 reply yields an empty list with no message. An exception keeps
     * the entries parsed so far and posts message 272 with type 273.
     */
    private List<ResourcesInfo> loadResourceFromServer(String url) {
        List<ResourcesInfo> resInfos = new ArrayList<ResourcesInfo>();
        HttpURLConnection conn = null;
        try {
            URL getUrl = new URL(url);
            conn = (HttpURLConnection) getUrl.openConnection();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputstream = conn.getInputStream();
                XmlPullParser xmlPullParser = Xml.newPullParser();
                // The stream is always decoded as UTF-8, whatever charset the server reports.
                xmlPullParser.setInput(inputstream, "UTF-8");
                XmlUtils.beginDocument(xmlPullParser, "models");
                while (true) {
                    XmlUtils.nextElement(xmlPullParser);
                    String name = xmlPullParser.getName();
                    if (!"model".equals(name)) {
                        break;
                    }
                    ResourcesInfo ri = ResourcesInfo.CreateFromXml(xmlPullParser);
                    resInfos.add(ri);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // getActivity() is read from the background thread and is null if the fragment was
            // detached, in which case the error is only printed.
            Context context = getActivity();
            if (context != null) {
                Message msg = mHandler.obtainMessage(272);
                msg.getData().putInt("fail_type", 273);
                msg.getData().putString("fail_message", context.getString(R.string.network_error));
                mHandler.sendMessage(msg);
            }
        } finally {
            // The connection is released on every path, including after a parse error.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return resInfos;
    }

    /**
     * Listeners are attached again after onPause removed them, and the adapter is refreshed so
     * each cell rereads its status from the manager.
     */
    public void onResume() {
        super.onResume();
        if (mResourceInfos != null) {
            for (ResourcesInfo resInfo : mResourceInfos) {
                String url = Constant.SERVER_URL + resInfo.getPath();
                Downloader task = mDownloadManager.getDownloadTask(url);
                if (task != null) {
                    task.addDownLoaderListener(this);
                }
            }
        }
        if (mDisplayAdapter != null) {
            mDisplayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Listeners come off while the fragment is not visible, so progress posted during that time
     * does not reach the grid.
     */
    public void onPause() {
        super.onPause();
        if (mResourceInfos != null) {
            for (ResourcesInfo resInfo : mResourceInfos) {
                String url = Constant.SERVER_URL + resInfo.getPath();
                Downloader task = mDownloadManager.getDownloadTask(url);
                if (task != null) {
                    task.removeDownLoaderListener(this);
                }
            }
        }
    }

    /**
     * Same removal as in onPause, so the download tasks keep no reference to this fragment.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mResourceInfos != null) {
            for (ResourcesInfo resInfo : mResourceInfos) {
                String url = Constant.SERVER_URL + resInfo.getPath();
                Downloader task = mDownloadManager.getDownloadTask(url);
                if (task != null) {
                    task.removeDownLoaderListener(this);
                }
            }
        }
    }


    /**
     * May be called on a download thread, so only a message is posted, keyed by URL, and the view
     * work runs in mHandler.
     */
    @Override
    public void onDownloadCompleted(String url) {
        Message msg = mHandler.obtainMessage(17);
        Bundle args = new Bundle();
        args.putString("view_tag", url);
        msg.setData(args);
        mHandler.sendMessage(msg);
    }

    /**
     * Sends the raw sizes; the handler works out the fraction.
     */
    @Override
    public void onDownloadProgressChanged(String url, long fileSize, long downloadSize) {
        Message msg = mHandler.obtainMessage(16);
        Bundle args = new Bundle();
        args.putString("view_tag", url);
        args.putLong("file_size", fileSize);
        args.putLong("download_size", downloadSize);
        msg.setData(args);
        mHandler.sendMessage(msg);
    }

    /**
     * The error code travels as fail_type, but message 257 ignores it; only message 272 acts on
     * fail_type.
     */
    @Override
    public void onDownloadFailed(String url, String fileName, int errorCode, String errorMsg) {
        Message msg = mHandler.obtainMessage(257);
        Bundle args = new Bundle();
        args.putString("view_tag", url);
        args.putInt("fail_type", errorCode);
        args.putString("fail_message", errorMsg);
        msg.setData(args);
        mHandler.sendMessage(msg);
    }
}
