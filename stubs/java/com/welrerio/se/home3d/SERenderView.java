/*
 * Stand-in for the SE 3D engine's render view (com.welrerio.se.home3d.SERenderView).
 * A plain view that draws nothing; it keeps its render mode and whether it is resumed.
 */
package com.welrerio.se.home3d;

import android.content.Context;
import android.view.View;

public class SERenderView extends View {
    private int mRenderMode;
    private boolean mResumed;

    public SERenderView(Context context, boolean translucent) {
        super(context);
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    public int getRenderMode() {
        return mRenderMode;
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public boolean isResumed() {
        return mResumed;
    }
}
