/*
 * Stand-in for the SE 3D engine's object (com.welrerio.se.object3d.SEObject).
 * Nothing is drawn: an object keeps its name, visibility and click listener, and the
 * host can fire its click. As in the engine, objects of one name are one object: their visibility
 * is kept by name. The _JNI image calls keep a real image store: load reads the file (or asset),
 * add stores it, exist looks it up, apply records which image a texture shows.
 * An object's image name is its own name.
 */
package com.welrerio.se.object3d;

import android.content.Context;

import com.welrerio.se.scene.SE3DScene;
import com.welrerio.se.scene.SESceneManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SEObject {
    public interface OnTouchListener {
        void run(SEObject obj);
    }

    private static final Map<Integer, byte[]> sLoadedImages = new HashMap<Integer, byte[]>();
    private static final Map<String, byte[]> sImages = new HashMap<String, byte[]>();
    private static final Map<String, String> sAppliedImages = new HashMap<String, String>();
    private static final Map<String, Boolean> sVisible = new HashMap<String, Boolean>();
    private static int sNextImage = 1;

    private SE3DScene mScene;
    protected String mName;
    public int mIndex;
    private OnTouchListener mOnClickListener;

    public SEObject(SE3DScene scene, String name, int index) {
        mScene = scene;
        mName = name;
        mIndex = index;
    }

    public String getName() {
        return mName;
    }

    public SE3DScene getScene() {
        return mScene;
    }

    public Context getContext() {
        return mScene.getContext();
    }

    public void setIsEntirety_JNI(boolean entirety) {
    }

    public void setIsAlphaPress(boolean alphaPress) {
    }

    public void setBlendingable(boolean blending, boolean submit) {
    }

    /** Transforms only change how an object is drawn; nothing is drawn here. */
    public void setLocalTranslate(float[] translate) {
    }

    public void setLocalScale(float[] scale) {
    }

    public void setLocalRotate(float[] rotate) {
    }

    public void setVisible(boolean visible, boolean submit) {
        synchronized (sVisible) {
            sVisible.put(mName, visible);
        }
    }

    public boolean isVisible() {
        synchronized (sVisible) {
            return !Boolean.FALSE.equals(sVisible.get(mName));
        }
    }

    public void setOnClickListener(OnTouchListener listener) {
        mOnClickListener = listener;
    }

    /** The host fires a click on this object. */
    public void performClick() {
        if (mOnClickListener != null) {
            mOnClickListener.run(this);
        }
    }

    public String getImageName_JNI() {
        return mName;
    }

    public SEObject findObject(String name) {
        return name.equals(mName) ? this : null;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    /** Reads an image file, or else an asset; returns its handle, or 0 when it can't be read. */
    public static synchronized int loadImageData_JNI(String path) {
        try {
            File file = new File(path);
            byte[] data;
            if (file.isFile()) {
                data = Files.readAllBytes(file.toPath());
            } else {
                InputStream in = SESceneManager.getInstance().getContext().getAssets().open(path);
                data = in.readAllBytes();
                in.close();
            }
            int image = sNextImage++;
            sLoadedImages.put(image, data);
            return image;
        } catch (IOException e) {
            return 0;
        }
    }

    public static synchronized void addImageData_JNI(String path, int image) {
        byte[] data = sLoadedImages.remove(image);
        if (data != null) {
            sImages.put(path, data);
        }
    }

    public static synchronized boolean isImageExist_JNI(String path) {
        return sImages.containsKey(path);
    }

    public static synchronized void applyImage_JNI(String imageName, String path) {
        sAppliedImages.put(imageName, path);
    }

    /** The image that the texture of imageName shows, or null. */
    public static synchronized String getAppliedImage_JNI(String imageName) {
        return sAppliedImages.get(imageName);
    }
}
