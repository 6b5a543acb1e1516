// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): screen size.
package org.kymjs.aframe.utils;

import android.content.Context;

public class DensityUtils {

    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenH(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
