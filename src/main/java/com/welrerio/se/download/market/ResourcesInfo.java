/*
 * Holds one theme entry's metadata, built either from the attributes of a "model" XML element or
 * from a database row that supplies only the server path.
 */
package com.welrerio.se.download.market;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ResourcesInfo {
    private static final String ATTR_NAME = "name";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_NUMBER = "number";
    private static final String ATTR_PATH = "path";
    private static final String ATTR_PREVIEW = "preview";
    private static final String ATTR_PREVIEW_List = "previewList";
    private String mName;
    private String mType;
    private int mNumber;
    private String mPath;
    private String mPreviewImage;
    /**
     * Raw attribute string passed unchanged to the preview screen as the "preview_images" extra.
     */
    private String mPreviewImages;
    /**
     * Neither factory method sets it, so it stays null unless setDownloadStatus is called.
     */
    private Downloader.DownloadStatus mDownloadStatus;
    
    /**
     * Reads attributes without a namespace and does not move the parser. An absent attribute
     * leaves its field null. An empty or missing number leaves mNumber at 0, and a non-numeric
     * value throws NumberFormatException, which ends the list fetch through its catch block.
     */
    public static ResourcesInfo CreateFromXml(XmlPullParser parser) {
        ResourcesInfo info = new ResourcesInfo();
        info.mName = parser.getAttributeValue(null, ATTR_NAME);
        info.mType = parser.getAttributeValue(null, ATTR_TYPE);
        String number = parser.getAttributeValue(null, ATTR_NUMBER);
        if (!TextUtils.isEmpty(number)) {
            info.mNumber = Integer.parseInt(number);
        }
        
        info.mPath = parser.getAttributeValue(null, ATTR_PATH);
        info.mPreviewImage = parser.getAttributeValue(null, ATTR_PREVIEW);
        info.mPreviewImages = parser.getAttributeValue(null, ATTR_PREVIEW_List);
        return info;
    }
    
    /**
     * Reads every remaining row from the cursor's current position and fills only the path from
     * "server_path", leaving other fields null or 0. The cursor is closed before the list is
     * returned.
     */
    public static List<ResourcesInfo> loadDB(Cursor cursor){
        List<ResourcesInfo> list = new ArrayList<ResourcesInfo>();
        while(cursor.moveToNext()){
            ResourcesInfo info = new ResourcesInfo();
            info.setPath(cursor.getString(cursor.getColumnIndexOrThrow("server_path")));
            list.add(info);
        }
        cursor.close();
        return list;
    }
    
    
    
    
    public String getName() {
        return mName;
    }
    
    public void setName(String mName) {
        this.mName = mName;
    }
    
    public String getType() {
        return mType;
    }
    
    public void setType(String mType) {
        this.mType = mType;
    }
    
    public int getNumber() {
        return mNumber;
    }
    
    public void setNumber(int mNumber) {
        this.mNumber = mNumber;
    }
    
    public String getPath() {
        return mPath;
    }
    
    public void setPath(String mPath) {
        this.mPath = mPath;
    }
    
    /**
     * Returns the server-relative preview path; the grid prefixes it with Constant.SERVER_URL.
     */
    public String getPreViewImage() {
        return mPreviewImage;
    }
    
    public void setPreViewImage(String mPreViewImage) {
        this.mPreviewImage = mPreViewImage;
    }

    public String getPreviewImages() {
        return mPreviewImages;
    }

    public void setPreViewImages(String mPreViewImages) {
        this.mPreviewImages = mPreViewImages;
    }

    public Downloader.DownloadStatus getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(Downloader.DownloadStatus mDownloadStatus) {
        this.mDownloadStatus = mDownloadStatus;
    }
    
    
}
