// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): base FragmentActivity with view binding.
package org.kymjs.aframe.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.KJActivityManager;
import org.kymjs.aframe.ui.fragment.BaseFragment;

import java.lang.reflect.Field;

public abstract class KJFragmentActivity extends FragmentActivity {

    protected Activity aty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aty = this;
        KJActivityManager.create().addActivity(this);
        setContent();
        bindViews();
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

    private void bindViews() {
        for (Class<?> c = getClass(); c != KJFragmentActivity.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                BindView bind = f.getAnnotation(BindView.class);
                if (bind == null) {
                    continue;
                }
                View view = findViewById(bind.id());
                try {
                    f.setAccessible(true);
                    f.set(this, view);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                if (bind.click() && view != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            widgetClick(v);
                        }
                    });
                }
            }
        }
    }
}
