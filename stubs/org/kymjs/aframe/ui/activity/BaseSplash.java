// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): the splash activity.
package org.kymjs.aframe.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public abstract class BaseSplash extends Activity {

    protected Activity aty;
    /** The full-screen splash image. */
    protected ImageView backImgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aty = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        backImgView = new ImageView(this);
        setContentView(backImgView);
        initWidget();
        initData();
        firstsInstall();
        checkVersion();
        // runs once the splash is up
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                redirectTo();
            }
        });
    }

    protected void initWidget() {
    }

    protected void initData() {
    }

    /** True on the first start after install. */
    protected boolean firstsInstall() {
        return false;
    }

    protected void checkVersion() {
    }

    /** Leaves the splash. */
    protected void redirectTo() {
        finish();
    }
}
