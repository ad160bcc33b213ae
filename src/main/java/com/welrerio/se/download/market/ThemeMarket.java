/*
 * Hosts one OnlineThemeFragment in the content area; on recreation the savedInstanceState check
 * lets the fragment manager restore it instead of adding a second.
 */
package com.welrerio.se.download.market;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The theme market: the online themes.
 */
public class ThemeMarket extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new OnlineThemeFragment()).commit();
        }
    }
}
