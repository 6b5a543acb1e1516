// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): the stack of open activities.
package org.kymjs.aframe.ui;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class KJActivityManager {

    private static final KJActivityManager INSTANCE = new KJActivityManager();

    private final List<Activity> stack = new ArrayList<Activity>();

    public static KJActivityManager create() {
        return INSTANCE;
    }

    public void addActivity(Activity aty) {
        stack.add(aty);
    }

    public void removeActivity(Activity aty) {
        stack.remove(aty);
    }

    /** The most recently opened activity still on the stack, or null. */
    public Activity topActivity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Finishes every activity on the stack. */
    public void AppExit(Context context) {
        for (Activity aty : new ArrayList<Activity>(stack)) {
            aty.finish();
        }
        stack.clear();
    }
}
