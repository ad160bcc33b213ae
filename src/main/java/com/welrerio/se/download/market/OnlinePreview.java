/*
 * Shows a detail screen for one theme or object item: a gallery of preview images and two buttons
 * that download, cancel, apply or delete it. onCreate reads the item from the intent, looks up
 * local items in the theme provider, sets the buttons and starts a background thread that loads
 * preview bitmaps. That thread and the download callbacks post messages to mHandler, which updates
 * the views on the main thread. Once a download completes, the screen switches its location to
 * local, so the same buttons then apply or delete. ImageAdapter turns the loaded bitmaps into
 * reflected image views, and a row of dots tracks the selected one.
 */
package com.welrerio.se.download.market;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welrerio.se.R;
import com.welrerio.se.download.market.Downloader.DownloadStatus;
import com.welrerio.se.download.market.Downloader.DownloaderListener;
import com.welrerio.se.download.market.GridFragment.Category;
import com.welrerio.se.download.market.GridFragment.Location;
import com.welrerio.se.home3d.ProviderUtils;
import com.welrerio.se.home3d.SEHomeDataBaseHelper;
import com.welrerio.se.home3d.SettingsActivity;
import com.welrerio.se.scene.SESceneManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click handler for both buttons and as a download listener for online items.
 */
public class OnlinePreview extends Activity implements OnClickListener, DownloaderListener {

    private Button mDownloadOrApplyButton;

    private Button mCancelOrDeleteButton;

    /**
     * Shown only while an online item is downloading or waiting; updateButtonStatus toggles it
     * together with the two buttons.
     */
    private SpecificProgressBar mDownloadProgressBar;

    private DownloadManager mDownloadManager;

    private GridFragment.Category mCategory;

    private GridFragment.Location mLocation;

    /**
     * Keys the download task, its progress value and the cancel and delete calls; mPath is what
     * the status lookups and startDownload receive instead.
     */
    private String mServerUrl;

    private String mPath;

    private ActionBar mActionBar;

    /**
     * Provider file_path of the item and the base folder or asset path of local preview images;
     * its last path segment supplies the display name.
     */
    private String mLocalPath;

    /**
     * True when the provider marks the item applied or after the user applies it here; it hides
     * the apply button and makes delete restore the built-in theme first.
     */
    private boolean mIsUsing;

    private ProgressBar mLoadImageProgressBar;

    private GalleryFlow mGalleryFlow;

    /**
     * Holds one dot ImageView per gallery item; child order must match gallery positions because
     * onItemSelected indexes it by position.
     */
    private LinearLayout mPage;

    private ImageAdapter mImageAdapter;

    /**
     * Image paths or URLs split from the comma-separated intent extra; only the online loader
     * reads them.
     */
    private String[] mPreviewImages;

    private String mDisplayName;

    /**
     * The empty default is replaced by the intent extra and, for local items, by the provider's
     * config column; it is passed to saveThemeName when applying.
     */
    private String mThemeConfig = "";

    /**
     * Filled by the loader thread and handed to ImageAdapter only after the loader posts 4097, so
     * the adapter receives the finished list.
     */
    private ArrayList<Bitmap> mImages;

    private LoadImageThread mLoadImageThread;

    /**
     * Built on the first delete request and reused afterwards, so its title and message come from
     * that first build.
     */
    private AlertDialog mDeleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);
        mDownloadManager = DownloadManager.getInstance();

        // Read the item data passed in the intent
        Intent intent = getIntent();
        if (intent != null) {
            // The extras carry enum ordinals; a missing extra yields 0, which is the first
            // constant.
            mCategory = Category.values()[intent.getIntExtra("category", 0)];
            mLocation = Location.values()[intent.getIntExtra("location", 0)];
            String firstImage = intent.getStringExtra("preview_image");
            String previewImages = intent.getStringExtra("preview_images");
            // For themes the cover image is placed first, so the gallery starts with it; for
            // example "a.jpg" with "b.jpg,c.jpg" becomes three entries.
            if(Category.THEME.equals(mCategory) || Category.DEFAULT_THEME.equals(mCategory)){
                previewImages = firstImage + "," + previewImages;
            }
            if(previewImages != null){
                mPreviewImages = previewImages.split(",");
            }
            mServerUrl = intent.getStringExtra("resource_url");
            mLocalPath = intent.getStringExtra("local_path");
            mPath = intent.getStringExtra("path");
            mThemeConfig = intent.getStringExtra("theme_config");
            Log.v("Preview", " mCategory=" + mCategory + " mLocation=" + mLocation + " firstImage=" + firstImage
                    + " previewImages=" + previewImages + " mServerUrl=" + mServerUrl + " mLocalPath=" + mLocalPath
                    + " mPath=" + mPath);

            // Built-in themes map their asset path to a fixed entry of theme_entries_8:
            // "base/home8" gives 0, ".../newTexture" gives 1, ".../darkTexture" gives 2, and any
            // other path falls back to 0. onClick uses the same mapping to pick from
            // theme_values_8.
            if (mCategory == Category.DEFAULT_THEME) {
                int index = 0;
                if ("base/home8".equals(mLocalPath)) {
                    index = 0;
                } else if ("base/home8/darkTexture".equals(mLocalPath)) {
                    index = 2;
                } else if ("base/home8/newTexture".equals(mLocalPath)) {
                    index = 1;
                }
                mDisplayName = getResources().getStringArray(R.array.theme_entries_8)[index];
            } else {
                // Other items show their last path segment without ".zip", so "themes/ocean.zip"
                // is titled "ocean".
                String[] paths = mLocalPath.split("/");
                mDisplayName = paths[paths.length - 1].replace(".zip", "");
            }

            // Set action bar.
            mActionBar = getActionBar();
            mActionBar.setTitle(mDisplayName);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setHomeButtonEnabled(true);

            // Local items find their provider row by file_path to learn whether they are applied
            // and to take their stored config.
            if (mLocation == Location.LOCAL) {
                Cursor cursor = null;
                try {
                    String where = "file_path=?";
                    cursor = getContentResolver().query(ProviderUtils.ThemeColumns.CONTENT_URI, null, where,
                            new String[] { String.valueOf(mLocalPath) }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int isApply = cursor.getInt(cursor.getColumnIndexOrThrow("is_apply"));
                        // An is_apply value of 1 marks the item as the applied one, and the title
                        // gets the "using" suffix.
                        if (isApply == 1) {
                            mIsUsing = true;
                            mActionBar.setTitle(mDisplayName + "(" + getResources().getString(R.string.action_using)
                                    + ")");
                        }
                        mThemeConfig = cursor.getString(cursor.getColumnIndexOrThrow("config"));
                    }
                } finally {
                    // The cursor is closed even when getColumnIndexOrThrow throws for a missing
                    // column.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            mDownloadProgressBar = (SpecificProgressBar) findViewById(R.id.download);
            mLoadImageProgressBar = (ProgressBar) findViewById(R.id.load_preview);
            mGalleryFlow = (GalleryFlow) findViewById(R.id.gallery);
            mGalleryFlow.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Highlights only the dot whose index equals the selected gallery position.
                    for (int i = 0; i < mPage.getChildCount(); i++) {
                        ImageView imageView = (ImageView) mPage.getChildAt(i);
                        if (i == position) {
                            imageView.setBackgroundResource(R.drawable.dot_visible);
                        } else {
                            imageView.setBackgroundResource(R.drawable.dot_invisible);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            mDownloadOrApplyButton = (Button) findViewById(R.id.download_or_apply);
            mDownloadOrApplyButton.setOnClickListener(this);
            mCancelOrDeleteButton = (Button) findViewById(R.id.cancel_or_delete);
            mCancelOrDeleteButton.setOnClickListener(this);

            mPage = (LinearLayout) findViewById(R.id.pages);

            // Set the download status and register download listener
            if (Location.ONLINE.equals(mLocation)) {
                Downloader downloader = mDownloadManager.getDownloadTask(mServerUrl);
                if (downloader != null) {
                    downloader.addDownLoaderListener(this);
                }
                // Status is looked up by mPath, while the task above is keyed by mServerUrl.
                DownloadStatus status = mDownloadManager.getDownloadStatusByUrl(this, mPath);
                updateButtonStatus(false, status);
            } else if (Location.LOCAL.equals(mLocation)) {
                // Local items count as complete; the status argument is not read for them, and the
                // buttons depend on category and mIsUsing.
                updateButtonStatus(true, DownloadStatus.COMPLETED);
            }

            // Load the preview images
            loadPreviewImage();

        } else {
            // Without an intent there is nothing to show, so the screen closes.
            finish();
        }
    }

    /**
     * Chooses a loader by location and starts it. Each loader appends bitmaps to mImages, checks
     * mStop before each image, sleeps 200 ms between images and posts 4097 to mHandler when its
     * loop ends. A stop request returns before that post, so the gallery is not built after
     * onDestroy.
     */
    private void loadPreviewImage() {
        // The existing list is reused, so a repeated call would append to the images already
        // loaded.
        if (mImages == null) {
            mImages = new ArrayList<Bitmap>();
        }
        if (Location.ONLINE.equals(mLocation)) {
            mLoadImageThread = new LoadImageThread("lOAD_image_thread") {

                @Override
                public void run() {
                    for (int i = 0; i < mPreviewImages.length; i++) {
                        if (mStop) {
                            return;
                        } else {
                            InputStream inputStream = null;
                            try {
                                String imageUri = mPreviewImages[i];
                                // Relative paths are joined to Constant.SERVER_URL; values that
                                // already start with it are used unchanged.
                                if (!imageUri.startsWith(Constant.SERVER_URL)) {
                                    imageUri = Constant.SERVER_URL + imageUri;
                                }
                                // Any exception while fetching skips this image and adds nothing
                                // for it. A null result from decodeStream is still added, but the
                                // adapter skips nulls, so the gallery can show fewer images than
                                // there are paths.
                                URL url = new URL(imageUri);
                                inputStream = (InputStream) url.getContent();
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                mImages.add(bitmap);
                            } catch (Exception e) {

                            } finally {
                                // The stream is closed whether or not decoding succeeded.
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Tells the main thread that loading is finished; the message carries no data
                    // because the bitmaps are already in mImages.
                    Message message = mHandler.obtainMessage(4097);
                    mHandler.sendMessage(message);
                }

            };
        } else {
            mLoadImageThread = new LoadImageThread("lOAD_image_thread") {

                @Override
                public void run() {
                    String[] imagePath = null;
                    // Local previews use fixed names under mLocalPath: 1.jpg to 4.jpg for themes
                    // and 1.jpg to 3.jpg for other items.
                    if (Category.THEME.equals(mCategory) || Category.DEFAULT_THEME.equals(mCategory)) {
                        imagePath = new String[] { mLocalPath + "/1.jpg", mLocalPath + "/2.jpg",
                                mLocalPath + "/3.jpg", mLocalPath + "/4.jpg" };
                    } else {
                        imagePath = new String[] { mLocalPath + "/1.jpg", mLocalPath + "/2.jpg", mLocalPath + "/3.jpg" };
                    }
                    for (int i = 0; i < imagePath.length; i++) {
                        if (mStop) {
                            return;
                        } else {
                            // Default themes are read from the app's assets, and every other item
                            // is read from storage.
                            if (mCategory == Category.DEFAULT_THEME) {
                                mImages.add(Utils.getAssetDrawable(OnlinePreview.this, imagePath[i]));
                            } else {
                                mImages.add(Utils.getLocalDrawable(imagePath[i]));
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Message message = mHandler.obtainMessage(4097);
                    mHandler.sendMessage(message);
                }

            };
        }
        mLoadImageThread.start();
    }

    @Override
    public void onDestroy() {
        // Removes the download listener and sets the loader's stop flag. An image that is already
        // being fetched still completes. The adapter's lists are then emptied.
        super.onDestroy();
        if (Location.ONLINE.equals(mLocation)) {
            Downloader downloader = mDownloadManager.getDownloadTask(mServerUrl);
            if (downloader != null) {
                downloader.removeDownLoaderListener(this);
            }

        }
        if (mLoadImageThread != null) {
            mLoadImageThread.mStop = true;
        }
        if (mImageAdapter != null) {
            mImageAdapter.clear();
        }
    }

    // Handle the buttons to download, apply, cancel or delete
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.download_or_apply:
            // Online items react only when a download is needed; taps while a download is in
            // progress, waiting or in any other state do nothing.
            if (Location.ONLINE.equals(mLocation)) {
                DownloadStatus status = mDownloadManager.getDownloadStatusByUrl(this, mPath);
                switch (status) {
                case NEED_DOWNLOAD:
                    mDownloadManager.startDownload(this, mPath, this, mCategory);
                    // The progress view appears at once instead of waiting for the first progress
                    // callback.
                    updateButtonStatus(false, DownloadStatus.DOWNLOADING);
                    break;
                default:
                    break;
                }
            } else if (Location.LOCAL.equals(mLocation)) {
                // Applying updates the title and shows a toast before the provider and settings
                // are written.
                mIsUsing = true;
                mActionBar.setTitle(mDisplayName + "(" + getResources().getString(R.string.action_using) + ")");
                Toast.makeText(OnlinePreview.this,
                        getResources().getString(R.string.notify_user_apply, mDisplayName), Toast.LENGTH_SHORT).show();

                // The provider row is marked applied, then the theme name is saved with its
                // config. Default themes save the theme_values_8 entry chosen by the same path
                // mapping as onCreate; other items save their display name.
                Utils.markAsApply(this, mLocalPath);
                if (mCategory == Category.DEFAULT_THEME) {
                    int index = 0;
                    if ("base/home8".equals(mLocalPath)) {
                        index = 0;
                    } else if ("base/home8/darkTexture".equals(mLocalPath)) {
                        index = 2;
                    } else if ("base/home8/newTexture".equals(mLocalPath)) {
                        index = 1;
                    }
                    String theme = getResources().getStringArray(R.array.theme_values_8)[index];
                    SettingsActivity.saveThemeName(this, theme, mThemeConfig);
                } else {
                    SettingsActivity.saveThemeName(this, mDisplayName, mThemeConfig);
                }
                updateButtonStatus(true, DownloadStatus.COMPLETED);

                // The screen closes after applying, so the button update just above has no lasting
                // effect.
                finish();
            }
            break;
        case R.id.cancel_or_delete:
            if (Location.ONLINE.equals(mLocation)) {
                // Sends code 4113 to the download manager for this task, removes the item's data
                // through Utils.delete and shows the download button again.
                mDownloadManager.sendMessageToDownloadManager(mServerUrl, 4113);
                Utils.delete(this, mServerUrl);
                updateButtonStatus(false, DownloadStatus.NEED_DOWNLOAD);
            } else if (Location.LOCAL.equals(mLocation)) {
                // Local deletion waits for the user to confirm in the dialog.
                showDeleteDialog();
            }
            break;
        default:
            break;
        }
    }

    private void showDeleteDialog() {
        if (mDeleteDialog == null) {
            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting the applied item first marks the built-in "base/home8" entry
                    // applied and saves the name "default" with an empty config, before the item's
                    // own data is removed.
                    if (mIsUsing) {
                        Utils.markAsApply(OnlinePreview.this, "base/home8");
                        SettingsActivity.saveThemeName(OnlinePreview.this, "default", "");
                    }
                    Utils.deleteThemes(OnlinePreview.this, mLocalPath);
                    String[] paths = null;
                    // The last path segment is the name used as the database key for the rows
                    // removed in deleteDownload.
                    if (mLocalPath != null) {
                        paths = mLocalPath.split("/");
                        String name = paths[paths.length - 1];
                        deleteDownload(name, mLocalPath);
                    }
                    updateButtonStatus(false, DownloadStatus.NEED_DOWNLOAD);
                }

            };
            mDeleteDialog = new AlertDialog.Builder(OnlinePreview.this).setIcon(R.drawable.art_dialog_notice)
                    .setPositiveButton(android.R.string.yes, click).setNegativeButton(android.R.string.no, null)
                    .create();
            String message = null;
            String title = null;
            // Objects get object wording; every other category uses theme wording.
            if (mCategory == Category.OBJECT) {
                message = getResources().getString(R.string.confirm_delete_selected_objects, mDisplayName);
                title = getResources().getString(R.string.delete_objects_title);
            } else {
                message = getResources().getString(R.string.confirm_delete_selected_theme, mDisplayName);
                title = getResources().getString(R.string.delete_theme_title);
            }
            mDeleteDialog.setMessage(message);
            mDeleteDialog.setTitle(title);
        }
        mDeleteDialog.show();
    }

    /**
     * Closes the screen first, then removes database rows and files on a new thread so the main
     * thread does not wait on that work. Themes drop their image_info rows by themeName. Other
     * items are removed from the scene and from model_info and Objects_Config by name. In both
     * cases the directory's direct entries are deleted before the directory itself, because
     * File.delete removes only empty directories.
     */
    private void deleteDownload(final String name, final String path) {
        finish();
        new Thread() {
            @Override
            public void run() {
                if (Category.THEME == mCategory) {
                    SEHomeDataBaseHelper help = SEHomeDataBaseHelper.getInstance(OnlinePreview.this);
                    SQLiteDatabase db = help.getWritableDatabase();
                    String table = "image_info";
                    String where = "themeName=?";
                    db.delete(table, where, new String[] { name });
                    File fileLocal = new File(path);
                    if (fileLocal.isDirectory()) {
                        for (File f : fileLocal.listFiles()) {
                            f.delete();
                        }
                    }
                    fileLocal.delete();
                } else {
                    SEHomeDataBaseHelper help = SEHomeDataBaseHelper.getInstance(OnlinePreview.this);
                    SQLiteDatabase db = help.getWritableDatabase();
                    String table = "model_info";
                    // Removes the model from the live scene before its database rows are deleted.
                    SESceneManager.getInstance().removeModelFromScene(name);
                    String where = "name=?";
                    db.delete(table, where, new String[] { name });
                    table = "Objects_Config";
                    where = "name=?";
                    db.delete(table, where, new String[] { name });
                    File fileLocal = new File(path);
                    if (fileLocal.isDirectory()) {
                        for (File f : fileLocal.listFiles()) {
                            f.delete();
                        }
                    }
                    fileLocal.delete();
                }
            }
        }.start();
    }

    // Change the button status
    private void updateButtonStatus(boolean isLocal, DownloadStatus status) {
        // For local items the status is not read. Objects show only delete, default themes never
        // show delete, other items show delete, and apply appears unless the item is in use. For
        // online items, NEED_DOWNLOAD, PAUSED and STOPED show the download button, and DOWNLOADING
        // and WAITING show the progress bar with both buttons hidden. A null status or any other
        // status leaves the views as they are.
        if (isLocal) {
            if (mDownloadProgressBar.getVisibility() == View.VISIBLE) {
                mDownloadProgressBar.setVisibility(View.GONE);
            }
            if (mCategory == Category.OBJECT) {
                mDownloadOrApplyButton.setVisibility(View.GONE);
                mCancelOrDeleteButton.setVisibility(View.VISIBLE);
            } else if (mCategory == Category.DEFAULT_THEME) {
                mCancelOrDeleteButton.setVisibility(View.GONE);
            	if(mIsUsing){
            		mDownloadOrApplyButton.setVisibility(View.GONE);
            	} else {
            		mDownloadOrApplyButton.setText(R.string.action_apply);
            		mDownloadOrApplyButton.setVisibility(View.VISIBLE);
            	}
            } else {
                mCancelOrDeleteButton.setVisibility(View.VISIBLE);
                if (mIsUsing) {
                    mDownloadOrApplyButton.setVisibility(View.GONE);
                } else {
                    mDownloadOrApplyButton.setText(R.string.action_apply);
                    mDownloadOrApplyButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (status != null) {
                switch (status) {
                case NEED_DOWNLOAD:
                case PAUSED:
                case STOPED:
                    if (mDownloadProgressBar.getVisibility() == View.VISIBLE) {
                        mDownloadProgressBar.setVisibility(View.GONE);
                    }
                    mDownloadOrApplyButton.setVisibility(View.VISIBLE);
                    mDownloadOrApplyButton.setText(R.string.action_download);
                    if (mCancelOrDeleteButton.getVisibility() == View.VISIBLE) {
                        mCancelOrDeleteButton.setVisibility(View.GONE);
                    }
                    break;
                case DOWNLOADING:
                case WAITING:
                    if (mDownloadProgressBar.getVisibility() == View.GONE) {
                        mDownloadProgressBar.setVisibility(View.VISIBLE);
                    }
                    // Progress uses a 0 to 100 scale read from the manager for mServerUrl, not
                    // from the callback arguments.
                    mDownloadProgressBar.setMax(100);
                    mDownloadProgressBar.setProgress(mDownloadManager
                            .getDownloadScheduleFloatByTaskName(mServerUrl));
                    mDownloadOrApplyButton.setVisibility(View.GONE);
                    mCancelOrDeleteButton.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    @Override
    public void onDownloadCompleted(String tag) {
        // The three download callbacks may arrive off the main thread. Each one packs its
        // arguments into a Bundle and posts to mHandler: 17 for completion, 16 for progress, 257
        // for failure.
        Message msg = mHandler.obtainMessage(17);
        Bundle data = new Bundle();
        data.putString("view_tag", tag);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDownloadProgressChanged(String tag, long fileSize, long downloadSize) {
        Message msg = mHandler.obtainMessage(16);
        Bundle data = new Bundle();
        data.putString("view_tag", tag);
        data.putLong("file_size", fileSize);
        data.putLong("download_size", downloadSize);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDownloadFailed(String tag, String url, int errorType, String errorMessage) {
        Message msg = mHandler.obtainMessage(257);
        Bundle data = new Bundle();
        data.putString("view_tag", tag);
        data.putInt("fail_type", errorType);
        data.putString("fail_message", errorMessage);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    /**
     * Created with the no-argument constructor while the activity object is constructed, so it is
     * bound to the main thread's looper. Every view change that starts on a worker thread goes
     * through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 16: {
                // The bundled sizes are not read; updateButtonStatus reads progress from the
                // manager.
                updateButtonStatus(false, DownloadStatus.DOWNLOADING);
                break;
            }
            case 17: {
                // From here on the item counts as local, so button taps apply or delete instead of
                // downloading. The config is read again because the downloaded item now has a
                // provider row.
                mLocation = Location.LOCAL;
                Cursor cursor = null;
                try {
                    String where = "file_path=?";
                    cursor = getContentResolver().query(ProviderUtils.ThemeColumns.CONTENT_URI, null, where,
                            new String[] { String.valueOf(mLocalPath) }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        mThemeConfig = cursor.getString(cursor.getColumnIndexOrThrow("config"));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                updateButtonStatus(true, DownloadStatus.COMPLETED);
                break;
            }
            case 257: {
                // A failed download simply returns to the download button.
                updateButtonStatus(false, DownloadStatus.NEED_DOWNLOAD);
                break;
            }
            case 4097: {
                // Hides the loading spinner. The reflected views are built here, on the main
                // thread, from whatever mImages holds when loading ended.
                if (mLoadImageProgressBar.getVisibility() == View.VISIBLE) {
                    mLoadImageProgressBar.setVisibility(View.GONE);
                }
                mImageAdapter = new ImageAdapter(OnlinePreview.this, mImages);
                mGalleryFlow.setAdapter(mImageAdapter);
                mPage.removeAllViews();
                // Adds one dot per adapter view with the first one highlighted. The count comes
                // from the adapter, which skips null bitmaps, so the dots match the gallery.
                for (int i = 0; i < mGalleryFlow.getCount(); i++) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    ImageView imageView = new ImageView(OnlinePreview.this);
                    if (i == 0) {
                        imageView.setBackgroundResource(R.drawable.dot_visible);
                    } else {
                        imageView.setBackgroundResource(R.drawable.dot_invisible);
                    }
                    mPage.addView(imageView, layoutParams);
                }
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Prepares one ImageView per non-null bitmap in the constructor and returns those same views
     * from getView, ignoring convertView.
     */
    public class ImageAdapter extends BaseAdapter {

        /** The parent context */
        private Context mContext;
        /**
         * Built once by fillImages; list index equals gallery position.
         */
        private List<ImageView> mImageViews;

        /** Saves the context and bitmaps and builds the reflected image views. */
        public ImageAdapter(Context c, List<Bitmap> bitmaps) {
            this.mContext = c;
            this.mGalleryBitmaps = bitmaps;
            mImageViews = new ArrayList<ImageView>();
            fillImages();
        }

        /**
         * The same list object that was passed in, so clear also empties the activity's mImages.
         */
        private List<Bitmap> mGalleryBitmaps;

        /**
         * Each bitmap gets a flipped copy of its bottom sixth drawn 4 px below it and faded by a
         * gradient. For a 400x600 image the strip covers rows 500 to 599 flipped, the new bitmap
         * is 400x700, the strip starts at y=604, and the DST_IN gradient from y=600 to 704 scales
         * alpha from 0x35 down to 0. Integer division applies: height 601 still gives a 100-row
         * strip starting at row 500. The source is recycled after drawing, so entries in the list
         * must not be drawn again.
         */
        private boolean fillImages() {
            for (Bitmap originalImage : mGalleryBitmaps) {
                if (originalImage != null) {
                    int width = originalImage.getWidth();
                    int height = originalImage.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.preScale(1, -1);
                    Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 6 * 5, width, height / 6,
                            matrix, false);
                    Bitmap bitmapWithReflection = Bitmap
                            .createBitmap(width, (height / 6) + height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmapWithReflection);
                    canvas.drawBitmap(originalImage, 0, 0, null);
                    canvas.drawBitmap(reflectionImage, 0, height + 4, null);
                    reflectionImage.recycle();
                    Paint paint = new Paint();
                    paint.setAntiAlias(false);
                    LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,
                            bitmapWithReflection.getHeight() + 4, 0x35ffffff, 0x00ffffff, Shader.TileMode.MIRROR);
                    paint.setShader(shader);
                    originalImage.recycle();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + 4, paint);
                    ImageView imageView = new ImageView(mContext);
                    imageView.setImageBitmap(bitmapWithReflection);
                    // Each view is half the screen width and fills the gallery height; the 15 px
                    // top padding moves the image down.
                    imageView.setLayoutParams(new Gallery.LayoutParams(mContext.getResources().getDisplayMetrics().widthPixels / 2, Gallery.LayoutParams.MATCH_PARENT));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setPadding(0, 15, 0, 0);
                    mImageViews.add(imageView);
                }
            }
            return true;
        }

        /** Returns the number of prepared image views */

        public int getCount() {
            return mImageViews.size();
        }

        /**
         * Returns the position itself as the item.
         */

        public Object getItem(int position) {
            return position;
        }

        /**
         * Returns the item-id at the specified position.
         */

        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the ImageView at the specified position.
         */

        public View getView(int position, View convertView, ViewGroup parent) {
            // Return the prepared ImageView at the specific position
            return mImageViews.get(position);
        }
        
        /**
         * Empties both lists without recycling the bitmaps; onDestroy calls it.
         */
        public void clear(){
            if(mGalleryBitmaps != null){
                mGalleryBitmaps.clear();
            }
            if(mImageViews != null){
                mImageViews.clear();
            }
        }
    }
    
    /**
     * Adds only a public stop flag, which the run bodies check before each image; setting it does
     * not interrupt a fetch or sleep that is already under way.
     */
    private class LoadImageThread extends Thread{
        public boolean mStop = false;
        
        public LoadImageThread(String threadName){
            super(threadName);
        }
    }
}
