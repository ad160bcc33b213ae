/*
 * Stand-in for the SE 3D engine's command (com.welrerio.se.event.SECommand).
 * The engine runs a command on its render thread; here execute() runs it on the main thread.
 */
package com.welrerio.se.event;

import android.os.Handler;
import android.os.Looper;

import com.welrerio.se.scene.SE3DScene;

public abstract class SECommand implements Runnable {
    protected SE3DScene mScene;

    public SECommand(SE3DScene scene) {
        mScene = scene;
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(this);
    }
}
