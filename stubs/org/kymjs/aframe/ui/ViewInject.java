// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): toasts.
package org.kymjs.aframe.ui;

import android.app.Activity;
import android.widget.Toast;

public class ViewInject {

    /** Shows msg on the current activity. */
    public static void toast(String msg) {
        Activity aty = KJActivityManager.create().topActivity();
        if (aty != null) {
            Toast.makeText(aty, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
