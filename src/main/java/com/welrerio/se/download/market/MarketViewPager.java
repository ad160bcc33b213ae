package com.welrerio.se.download.market;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the market's pages, one page a tab.
 */
public class MarketViewPager extends ViewPager {
    /**
     * Both constructors, so it can be built in code or inflated from a layout.
     */
    public MarketViewPager(Context context) {
        super(context);
    }

    public MarketViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
