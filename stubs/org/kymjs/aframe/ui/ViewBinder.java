// Part of the stand-in for the org.kymjs.aframe UI framework: fills @BindView fields from a view tree and wires their clicks.
package org.kymjs.aframe.ui;

import android.view.View;

import java.lang.reflect.Field;

public final class ViewBinder {

    private ViewBinder() {
    }

    /** Binds the @BindView fields of target's classes below base; click=true views call onClick. */
    public static void bind(Object target, Class<?> base, View root, View.OnClickListener onClick) {
        for (Class<?> c = target.getClass(); c != base; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                BindView bind = f.getAnnotation(BindView.class);
                if (bind == null) {
                    continue;
                }
                View view = root.findViewById(bind.id());
                try {
                    f.setAccessible(true);
                    f.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                if (bind.click() && view != null) {
                    view.setOnClickListener(onClick);
                }
            }
        }
    }
}
