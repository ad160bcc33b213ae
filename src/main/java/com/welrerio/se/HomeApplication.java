package com.welrerio.se;

import android.app.Application;

import com.welrerio.se.edit.EditHouseScene;
import com.welrerio.se.scene.SESceneManager;

/**
 * The program's start: gives the scene manager its context and registers the scenes.
 */
public class HomeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so the scene manager has its context
        // before scenes start.
        SESceneManager.getInstance().setContext(this);
        SESceneManager.getInstance().addScene(new EditHouseScene("house"));
    }
}
