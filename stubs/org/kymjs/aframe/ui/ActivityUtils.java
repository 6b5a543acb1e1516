// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): activity jumps.
package org.kymjs.aframe.ui;

import android.app.Activity;
import android.content.Intent;

public class ActivityUtils {

    /** Starts cls; the caller stays. */
    public static void skipActivity(Activity aty, Class<?> cls) {
        aty.startActivity(new Intent(aty, cls));
    }

    public static void skipActivityForResult(Activity aty, Class<?> cls, int requestCode) {
        aty.startActivityForResult(new Intent(aty, cls), requestCode);
    }
}
