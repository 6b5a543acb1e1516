// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): base FragmentActivity with view binding.
package org.kymjs.aframe.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import org.kymjs.aframe.ui.ViewBinder;
import org.kymjs.aframe.ui.KJActivityManager;
import org.kymjs.aframe.ui.fragment.BaseFragment;

public abstract class KJFragmentActivity extends FragmentActivity {

    protected Activity aty;
    /** The fragment that changeFragment showed last. */
    private BaseFragment shownFragment;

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

    /** Shows the fragment in the container with id resView: added there once, then hidden and shown, so its view stays. */
    protected void changeFragment(int resView, BaseFragment targetFragment) {
        if (targetFragment == shownFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (shownFragment != null) {
            transaction.hide(shownFragment);
        }
        if (targetFragment.isAdded()) {
            transaction.show(targetFragment);
        } else {
            transaction.add(resView, targetFragment);
        }
        transaction.commit();
        shownFragment = targetFragment;
    }
}
