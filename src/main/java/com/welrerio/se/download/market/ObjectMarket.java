/*
 * Hosts the object market screen: a pager fed by ObjectAdapter and two action bar tabs, online and
 * local, kept in step with each other. Choosing a tab moves the pager, and swiping the pager
 * selects the matching tab, so tab positions must match the adapter's page order. The activity
 * also reports resume and pause to the analytics agent and clears the online image loader's cache
 * when it is destroyed.
 */
package com.welrerio.se.download.market;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.welrerio.se.R;
import com.umeng.analytics.MobclickAgent;

public class ObjectMarket extends FragmentActivity implements ActionBar.TabListener {
    public static final String KEY_CATEGORY_TYPE = "category_type";
    public static final String KEY_DOWNLOAD_STATUS = "status_type";
    public static final String KEY_LOCATION_TYPE = "location_type";
    public static final String KEY_REQUEST_URL = "Request_url";

    //fail download type
    public static final String KEY_FAILURE_TYPE = "fail_type";
    public static final String KEY_FAILURE_MSG = "fail_message";

    private ObjectAdapter mOnlineAdapter;
    private ActionBar mActionBar;
    private ActionBar.Tab mOnlineTab, mLocalTab;
    private MarketViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_main);

        mOnlineAdapter = new ObjectAdapter(getSupportFragmentManager());
        mViewPager = (MarketViewPager) findViewById(R.id.pagers);
        mViewPager.setAdapter(mOnlineAdapter);
        mViewPager.setOnPageChangeListener(new PageChangeListener());
        mActionBar = getActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);

        mOnlineTab = mActionBar.newTab().setText(R.string.online_object).setTabListener(this);
        mLocalTab = mActionBar.newTab().setText(R.string.local_object).setTabListener(this);
        // Tabs are added in adapter order, online at 0 and local at 1, because both listeners pass
        // positions straight across without mapping.
        mActionBar.addTab(mOnlineTab);
        mActionBar.addTab(mLocalTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Images cached by the loader singleton are dropped once the market activity goes away.
        AsyncImageOnLineLoader.getInstance().clearImageCache();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Selecting the tab triggers onTabSelected, which sets the pager to the position it
            // already shows, so the two listeners do not bounce back and forth.
            mActionBar.setSelectedNavigationItem(position);
            mViewPager.setCurrentItem(position);
        }
    }
}
