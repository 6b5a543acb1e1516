// Stand-in for the Umeng analytics service (not served by any registry): logs sessions locally, no network.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.i(TAG, "session resume: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "session pause: " + context.getClass().getName());
    }
}
