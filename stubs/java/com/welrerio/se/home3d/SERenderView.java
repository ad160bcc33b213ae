/*
 * Stand-in for the SE 3D engine's render view (com.welrerio.se.home3d.SERenderView).
 * A plain view that draws nothing.
 */
package com.welrerio.se.home3d;

import android.content.Context;
import android.view.View;

public class SERenderView extends View {
    public SERenderView(Context context, boolean translucent) {
        super(context);
    }

    /** Nothing is drawn, so nothing is rendered again either way. */
    public void setRenderMode(int renderMode) {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
