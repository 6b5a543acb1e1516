// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): view binding annotation.
package org.kymjs.aframe.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds a field to the view with this id; click=true routes its clicks to widgetClick(View). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindView {
    int id();

    boolean click() default false;
}
