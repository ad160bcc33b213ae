/*
 * Extends Gallery with only the constructor that layout inflation calls, so all behavior is
 * Gallery's.
 */
package com.welrerio.se.download.market;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery of preview images.
 */
public class GalleryFlow extends Gallery {
    public GalleryFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
