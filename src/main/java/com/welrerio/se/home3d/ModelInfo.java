/*
 * Describes one model and the images it uses under each theme, read from an XML config and saved
 * to the model_info and image_info tables, or read back from model_info alone. Images come in two
 * steps: load3DMAXModel loads the current theme's images off the main thread into two parallel
 * lists, then add3DMAXModel hands them to the engine, applies them and clears the lists. The lists
 * share an index, so load must finish before add, and a second load before add appends to them.
 */
package com.welrerio.se.home3d;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrerio.se.XmlUtils;
import com.welrerio.se.object3d.SEObject;
import com.welrerio.se.object3d.SEObjectGroup;
import com.welrerio.se.object3d.TransParas;
import com.welrerio.se.scene.SE3DScene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A model of the house or an object: its names and the images of each theme.
 */
public class ModelInfo {
    public int mID;
    public String mName;
    public String mType;
    public String mSceneName;
    /**
     * Empty, not null, when the config or row has no childNames, so the join in saveToDB needs no
     * null check.
     */
    public String[] mChildNames = new String[0];
    public TransParas mLocalTrans;
    public List<ImageInfo> mImageInfos = new ArrayList<ImageInfo>();
    /**
     * Holds the value loadImageData_JNI returned for the item at the same index of mLoadedItems.
     */
    private final List<Integer> mLoadedImages = new ArrayList<Integer>();
    private final List<ImageItem> mLoadedItems = new ArrayList<ImageItem>();

    public static class ImageInfo {
        public String mThemeName;
        public List<ImageItem> mImageItems = new ArrayList<ImageItem>();
    }

    public static class ImageItem {
        public String mImageName;
        public String mPath;
        public String mNewPath;

        /**
         * Two items are equal when their image names match, null matching null; paths play no
         * part.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof ImageItem && TextUtils.equals(mImageName, ((ImageItem) o).mImageName);
        }

        @Override
        public int hashCode() {
            return mImageName == null ? 0 : mImageName.hashCode();
        }
    }

    /**
     * Reads a model from its &lt;config name type sceneName childNames&gt; element and the
     * &lt;imageInfos themeName&gt; elements with their &lt;imageInfo imageName imagePath&gt; inside it.
     */
    public static ModelInfo CreateFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        ModelInfo info = new ModelInfo();
        info.mName = parser.getAttributeValue(null, "name");
        info.mType = parser.getAttributeValue(null, "type");
        info.mSceneName = parser.getAttributeValue(null, "sceneName");
        String childNames = parser.getAttributeValue(null, "childNames");
        if (!TextUtils.isEmpty(childNames)) {
            info.mChildNames = childNames.split(",");
        }
        ImageInfo imageInfo = null;
        while (true) {
            // Each pass moves to the next start tag; the first that is neither imageInfos nor an
            // imageInfo after an imageInfos ends the read, leaving the parser on that tag, or at
            // the document's end, where getName gives null.
            XmlUtils.nextElement(parser);
            if ("imageInfos".equals(parser.getName())) {
                imageInfo = new ImageInfo();
                imageInfo.mThemeName = parser.getAttributeValue(null, "themeName");
                info.mImageInfos.add(imageInfo);
            } else if ("imageInfo".equals(parser.getName()) && imageInfo != null) {
                ImageItem item = new ImageItem();
                item.mImageName = parser.getAttributeValue(null, "imageName");
                item.mPath = parser.getAttributeValue(null, "imagePath");
                // The new path starts equal to the original, so both image_info path columns get
                // the same value.
                item.mNewPath = item.mPath;
                imageInfo.mImageItems.add(item);
            } else {
                break;
            }
        }
        return info;
    }

    public static ModelInfo CreateFromDB(Cursor cursor) {
        ModelInfo info = new ModelInfo();
        info.mID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        info.mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        info.mType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        info.mSceneName = cursor.getString(cursor.getColumnIndexOrThrow("sceneName"));
        String childNames = cursor.getString(cursor.getColumnIndexOrThrow("childNames"));
        if (!TextUtils.isEmpty(childNames)) {
            info.mChildNames = childNames.split(",");
        }
        return info;
    }

    /** Saves the model_info row and an image_info row for each image of each theme. */
    public void saveToDB(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("name", mName);
        values.put("type", mType);
        values.put("sceneName", mSceneName);
        values.put("childNames", TextUtils.join(",", mChildNames));
        // The new row's id becomes mID and the key of every image_info row; if the insert fails,
        // mID is -1 and the images are saved under -1.
        mID = (int) db.insert("model_info", null, values);
        for (ImageInfo imageInfo : mImageInfos) {
            for (ImageItem item : imageInfo.mImageItems) {
                ContentValues image = new ContentValues();
                image.put("_id", mID);
                image.put("themeName", imageInfo.mThemeName);
                image.put("imageName", item.mImageName);
                image.put("imagePath", item.mPath);
                image.put("imageNewPath", item.mNewPath);
                db.insert("image_info", null, image);
            }
        }
    }

    /** Loads the images of the theme in use; runs off the main thread. */
    public void load3DMAXModel(SE3DScene scene) {
        SQLiteDatabase db = SEHomeDataBaseHelper.getInstance(scene.getContext()).getReadableDatabase();
        // Only rows of this model and of the theme name in the preferences match; with none saved,
        // the name is default.
        Cursor cursor = db.query("image_info", null, "_id=" + mID + " and themeName=?",
                new String[] { SettingsActivity.getThemeName(scene.getContext()) }, null, null, null);
        // With no matching rows the lists stay as they were, and a later add3DMAXModel applies
        // nothing new.
        while (cursor.moveToNext()) {
            ImageItem item = new ImageItem();
            item.mImageName = cursor.getString(cursor.getColumnIndexOrThrow("imageName"));
            item.mNewPath = cursor.getString(cursor.getColumnIndexOrThrow("imageNewPath"));
            mLoadedItems.add(item);
            mLoadedImages.add(SEObject.loadImageData_JNI(item.mNewPath));
        }
        cursor.close();
    }

    /** Hands the loaded images to the engine and shows them on the model. */
    public void add3DMAXModel(SE3DScene scene, SEObjectGroup parent) {
        for (int i = 0; i < mLoadedItems.size(); i++) {
            ImageItem item = mLoadedItems.get(i);
            SEObject.addImageData_JNI(item.mNewPath, mLoadedImages.get(i));
            SEObject.applyImage_JNI(item.mImageName, item.mNewPath);
        }
        // Clearing both lists keeps the next add from applying the same images again.
        mLoadedItems.clear();
        mLoadedImages.clear();
    }
}
