/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent).
 * It reports nothing: onResume and onPause only let the activities run.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    /**
     * Does nothing here, unlike Umeng's, which starts session tracking.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
