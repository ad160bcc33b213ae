/*
 * Stand-in for the SE 3D engine's scene (com.welrerio.se.scene.SE3DScene).
 * Nothing is drawn: a scene has a name and a tree of objects under its content object; resume and pause reach its content objects, and its dialogs are shown by the activity.
 */
package com.welrerio.se.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.welrerio.se.object3d.SEObject;

public class SE3DScene {
    public static class SceneInfo {
        public float mWallAngle;
    }

    public SceneInfo mSceneInfo = new SceneInfo();
    protected String mSceneName;
    protected SESceneManager mSESceneManager;
    protected Context mContext;
    private SEObject mContentObject;
    private boolean mStarted;

    public SE3DScene(String name) {
        mSceneName = name;
        mSESceneManager = SESceneManager.getInstance();
        mContext = mSESceneManager.getContext();
    }

    public String getSceneName() {
        return mSceneName;
    }

    public Context getContext() {
        return mContext;
    }

    void start() {
        mStarted = true;
        onSceneStart();
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void onSceneStart() {
    }

    public void handleMessage(int id, Object obj) {
    }

    public void setContentObject(SEObject object) {
        mContentObject = object;
    }

    public SEObject findObject(String name) {
        return mContentObject == null ? null : mContentObject.findObject(name);
    }

    /** The engine's status flags steer drawing and touch; nothing is drawn here. */
    public void setStatus(int type, boolean status) {
    }

    public void showDialog(int id) {
        mSESceneManager.getGLActivity().showDialog(id);
    }

    public Dialog onCreateDialog(int id) {
        return null;
    }

    public void onActivityResume() {
        if (mContentObject != null) {
            mContentObject.onActivityResume();
        }
    }

    public void onActivityPause() {
        if (mContentObject != null) {
            mContentObject.onActivityPause();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean dispatchEventToOptionMenu(MotionEvent event) {
        return false;
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
