package com.welrerio.se.download.market;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrerio.se.home3d.ProviderUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public static boolean hasNetWork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False with no active network, or one that is not connected yet.
        return info != null && info.isConnected();
    }

    /** The FileURLInfo rows that match the selection. */
    public static Cursor query(Context context, String selection) {
        return context.getContentResolver().query(ProviderUtils.FileURLInfoColumns.CONTENT_URI, null, selection,
                null, null);
    }

    /** The download_status of the download unzipped into localPath, or -1 when there is none. */
    public static int queryDownloadStatus(Context context, String localPath) {
        // -1 means no row; a new row's status starts at 0.
        int status = -1;
        Cursor cursor = context.getContentResolver().query(ProviderUtils.FileURLInfoColumns.CONTENT_URI, null,
                "local_path=?", new String[] { localPath }, null);
        if (cursor != null) {
            // Only the first row counts when several share localPath.
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow("download_status"));
            }
            cursor.close();
        }
        return status;
    }

    /** Saves how much of the download at url is on the card, to go on from there. */
    public static void updateDownloadSize(Context context, String url, long fileLength, long downloadedSize) {
        ContentValues values = new ContentValues();
        values.put("fileLength", fileLength);
        // The downloaded size is kept as text: 2048 bytes is saved as "2048".
        values.put("threadInfos", String.valueOf(downloadedSize));
        // Rows are keyed by url in the name column; no matching row changes nothing.
        context.getContentResolver().update(ProviderUtils.FileURLInfoColumns.CONTENT_URI, values, "name=?",
                new String[] { url });
    }

    /** Forgets the download of url. */
    public static void delete(Context context, String url) {
        context.getContentResolver().delete(ProviderUtils.FileURLInfoColumns.CONTENT_URI, "name=?",
                new String[] { url });
    }

    /** Forgets the download and the theme that are unzipped into localPath. */
    public static void deleteThemes(Context context, String localPath) {
        String[] args = new String[] { localPath };
        context.getContentResolver().delete(ProviderUtils.FileURLInfoColumns.CONTENT_URI, "local_path=?", args);
        context.getContentResolver().delete(ProviderUtils.ThemeColumns.CONTENT_URI, "file_path=?", args);
    }

    /** Marks the theme at localPath as the one applied, and no other. */
    public static void markAsApply(Context context, String localPath) {
        ContentValues values = new ContentValues();
        // Every row is cleared first, then only localPath's is set, so at most one theme is
        // applied; with no match, none is.
        values.put("is_apply", 0);
        context.getContentResolver().update(ProviderUtils.ThemeColumns.CONTENT_URI, values, null, null);
        values.put("is_apply", 1);
        context.getContentResolver().update(ProviderUtils.ThemeColumns.CONTENT_URI, values, "file_path=?",
                new String[] { localPath });
    }

    /** Deletes the file or folder at path with all it holds. */
    public static void deleteAll(String path) {
        File file = new File(path);
        // listFiles is null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Contents go first, since a folder can only be deleted once empty.
                deleteAll(child.getPath());
            }
        }
        // A failed delete is ignored and leaves that file or folder in place.
        file.delete();
    }

    /** The part done, from 0 to 1. */
    public static float percentage(long fileSize, long downloadSize) {
        // A size of 0 or less gives 0 rather than NaN or infinity.
        if (fileSize <= 0) {
            return 0;
        }
        // 450 of 1000 gives 0.45; not clamped, so more than the size gives over 1.
        return (float) downloadSize / fileSize;
    }

    /** The part done, from 0 to 1, as a percentage such as "45%". */
    public static String converPercentage(float percentage) {
        // 0.456 gives "45%": the cast truncates rather than rounds.
        return (int) (percentage * 100) + "%";
    }

    public static Bitmap getLocalDrawable(String path) {
        // Null when the file is missing or can't be decoded.
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap getAssetDrawable(Context context, String path) {
        // The stream closes either way; a missing asset gives null.
        try (InputStream stream = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }
}
