/*
 * Keeps one shared cache of downloaded bitmaps, keyed by image URL and held through soft
 * references so the garbage collector may reclaim them under memory pressure. loadModeImage starts
 * a new thread to fetch an image when it is absent or reclaimed, stores the result, then sends the
 * given handler a message with what 65537 whose bundle carries view_tag and preview_url, so the
 * receiver can read the bitmap with getCachedBitmap. When the bitmap is still cached nothing is
 * sent, so callers check getCachedBitmap first.
 */
package com.welrerio.se.download.market;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageOnLineLoader {
    private static AsyncImageOnLineLoader mInstance;

    /**
     * Lazily creates the single instance on first call; later calls return the same object and
     * therefore the same cache.
     */
    public static AsyncImageOnLineLoader getInstance() {
        if (mInstance == null) {
            mInstance = new AsyncImageOnLineLoader();
        }

        return mInstance;
    }

    /**
     * mImageCache is used to store bitmap
     */
    private Map<String, SoftReference<Bitmap>> mImageCache = Collections
            .synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    private AsyncImageOnLineLoader() {
    }

    public void clearImageCache() {
        mImageCache.clear();
    }

    public Bitmap getCachedBitmap(String imageUrl) {
        // Returns null both for a URL never cached and for one whose bitmap the collector has
        // already cleared.
        SoftReference<Bitmap> softReference = mImageCache.get(imageUrl);
        if (softReference != null) {
            return softReference.get();
        }

        return null;
    }

    /**
     * Loads the image on a background thread when it is not cached (or was
     * collected) and notifies the handler once done.
     */
    public void loadModeImage(final String imageUrl, final String viewTag, final Handler handler) {
        if (mImageCache.containsKey(imageUrl)) {
            SoftReference<Bitmap> softReference = mImageCache.get(imageUrl);
            // The key can be present while the referent is gone; only that case triggers a reload,
            // and a live bitmap makes this call do nothing.
            Bitmap bitmap = softReference.get();

            if (bitmap == null) {
                new Thread() {
                    @Override
                    public void run() {
                        Bitmap bitmap = loadImageFromUrl(imageUrl);
                        // A failed load leaves the cache untouched, yet the message below is still
                        // sent, so the receiver may find getCachedBitmap returning null.
                        if (bitmap != null) {
                            mImageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
                        }

                        Message msg = handler.obtainMessage(65537);
                        Bundle bundle = new Bundle();
                        bundle.putString("view_tag", viewTag);
                        bundle.putString("preview_url", imageUrl);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                }.start();
            }
        } else {
            // Same work as the reload branch above, for URLs that have no cache entry at all.
            new Thread() {
                @Override
                public void run() {
                    Bitmap bitmap = loadImageFromUrl(imageUrl);
                    if (bitmap != null) {
                        mImageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
                    }

                    Message msg = handler.obtainMessage(65537);
                    Bundle bundle = new Bundle();
                    bundle.putString("view_tag", viewTag);
                    bundle.putString("preview_url", imageUrl);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }.start();
        }
    }

    /**
     * Load image from url
     * */
    public Bitmap loadImageFromUrl(String url) {
        URL uri = null;
        Bitmap bitmap = null;
        InputStream inputStream = null;

        try {
            // Returns null on a malformed URL, an I/O error, or data BitmapFactory cannot decode;
            // errors are only printed.
            uri = new URL(url);
            inputStream = (InputStream) uri.getContent();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not decoding succeeded.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }
}
