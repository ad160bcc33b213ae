package com.welrerio.se.download.market;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A progress bar that takes the progress as a fraction of the whole.
 */
public class SpecificProgressBar extends ProgressBar {
    public SpecificProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float fraction) {
        // 0.45 with a max of 100 gives 45; the cast truncates, so 0.999 gives 99.
        setProgress((int) (fraction * getMax()));
    }
}
