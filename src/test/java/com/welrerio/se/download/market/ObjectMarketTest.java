package com.welrerio.se.download.market;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;

import com.welrerio.se.R;
import com.welrerio.se.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectMarketTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServer();
    }

    @Test
    public void tabsAndPagesFollowEachOther() throws Exception {
        ObjectMarket market = Robolectric.setupActivity(ObjectMarket.class);
        ActionBar actionBar = market.getActionBar();
        MarketViewPager pager = (MarketViewPager) market.findViewById(R.id.pagers);
        assertEquals(2, actionBar.getTabCount());
        assertEquals(0, pager.getCurrentItem());

        actionBar.selectTab(actionBar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        assertEquals(0, actionBar.getSelectedNavigationIndex());
    }
}
