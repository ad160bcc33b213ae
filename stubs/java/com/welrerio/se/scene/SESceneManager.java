/*
 * Stand-in for the SE 3D engine's scene manager (com.welrerio.se.scene.SESceneManager).
 * Nothing is drawn: it keeps the scenes by name and the current one, starts the current scene
 * once it has a render view, hands the activity's lifecycle, menus, dialogs and results to the
 * current scene, and keeps the models added to the scene.
 */
package com.welrerio.se.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.welrerio.se.home3d.ModelInfo;
import com.welrerio.se.home3d.SERenderView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SESceneManager {
    private static SESceneManager mInstance;

    private Context mContext;
    private Activity mGLActivity;
    private Handler mHandler;
    private SERenderView mGLSurfaceView;
    private final Map<String, SE3DScene> mScenes = new HashMap<String, SE3DScene>();
    private SE3DScene mCurrentScene;
    private final Map<String, ModelInfo> mModels = new LinkedHashMap<String, ModelInfo>();

    public static synchronized SESceneManager getInstance() {
        if (mInstance == null) {
            mInstance = new SESceneManager();
        }
        return mInstance;
    }

    /** Tells the renderer which scene to draw; nothing is drawn here. */
    public static void setMainScene_JNI(String sceneName) {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addScene(SE3DScene scene) {
        mScenes.put(scene.getSceneName(), scene);
    }

    public SE3DScene findScene(String name) {
        return mScenes.get(name);
    }

    public void setCurrentScene(String name) {
        mCurrentScene = mScenes.get(name);
    }

    public SE3DScene getCurrentScene() {
        return mCurrentScene;
    }

    public void setGLActivity(Activity activity) {
        mGLActivity = activity;
    }

    public Activity getGLActivity() {
        return mGLActivity;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setGLSurfaceView(SERenderView view) {
        mGLSurfaceView = view;
        if (mCurrentScene != null && !mCurrentScene.isStarted()) {
            mCurrentScene.start();
        }
    }

    public SERenderView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void onActivityResume() {
        if (mCurrentScene != null) {
            mCurrentScene.onActivityResume();
        }
    }

    public void onActivityPause() {
        if (mCurrentScene != null) {
            mCurrentScene.onActivityPause();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentScene != null) {
            mCurrentScene.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mGLActivity.startActivityForResult(intent, requestCode);
    }

    public Dialog onCreateDialog(int id) {
        return mCurrentScene == null ? null : mCurrentScene.onCreateDialog(id);
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return mCurrentScene != null && mCurrentScene.onMenuOpened(featureId, menu);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return mCurrentScene != null && mCurrentScene.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return mCurrentScene != null && mCurrentScene.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return mCurrentScene != null && mCurrentScene.onOptionsItemSelected(item);
    }

    public void handleMenuKey() {
        if (mGLActivity != null) {
            mGLActivity.openOptionsMenu();
        }
    }

    public synchronized void addModelToScene(ModelInfo info) {
        mModels.put(info.mName, info);
    }

    public synchronized void removeModelFromScene(String name) {
        mModels.remove(name);
    }

    public synchronized ModelInfo getModel(String name) {
        return mModels.get(name);
    }
}
