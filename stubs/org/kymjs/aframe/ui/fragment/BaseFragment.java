// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): base support Fragment with view binding.
package org.kymjs.aframe.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.kymjs.aframe.ui.ViewBinder;

public abstract class BaseFragment extends Fragment {

    /** Builds the fragment's view. */
    protected abstract View inflaterView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflaterView(inflater, container, savedInstanceState);
        ViewBinder.bind(this, BaseFragment.class, view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetClick(v);
            }
        });
        initData();
        initWidget(view);
        return view;
    }

    protected void initData() {
    }

    protected void initWidget(View parentView) {
    }

    /** Click handler of the @BindView(click = true) views. */
    protected void widgetClick(View v) {
    }
}
