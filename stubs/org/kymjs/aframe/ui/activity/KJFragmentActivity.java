// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): base FragmentActivity with view binding.
package org.kymjs.aframe.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.kymjs.aframe.ui.ViewBinder;
import org.kymjs.aframe.ui.KJActivityManager;
import org.kymjs.aframe.ui.fragment.BaseFragment;

public abstract class KJFragmentActivity extends FragmentActivity {

    protected Activity aty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aty = this;
        KJActivityManager.create().addActivity(this);
        setContent();
        ViewBinder.bind(this, KJFragmentActivity.class, getWindow().getDecorView(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetClick(v);
            }
        });
        initWidget();
        initData();
        registerBroadcast();
    }

    @Override
    protected void onDestroy() {
        unRegisterBroadcast();
        KJActivityManager.create().removeActivity(this);
        super.onDestroy();
    }

    /** Sets the content view. */
    protected abstract void setContent();

    protected void initWidget() {
    }

    protected void initData() {
    }

    public void registerBroadcast() {
    }

    public void unRegisterBroadcast() {
    }

    /** Click handler of the @BindView(click = true) views. */
    public void widgetClick(View v) {
    }

    /** Shows the fragment; the subclass picks the container. */
    protected abstract void changeFragment(BaseFragment targetFragment);

    /** Puts the fragment into the container with id resView. */
    protected void changeFragment(int resView, BaseFragment targetFragment) {
        getSupportFragmentManager().beginTransaction().replace(resView, targetFragment).commit();
    }
}
