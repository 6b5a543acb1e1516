// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): pull-to-refresh header of KJListView.
package org.kymjs.aframe.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A strip whose height follows the pull; 0 when idle. */
public class KJListViewHeader extends LinearLayout {

    static final int STATE_NORMAL = 0;
    static final int STATE_READY = 1;
    static final int STATE_REFRESHING = 2;

    private final TextView text;

    public KJListViewHeader(Context context) {
        super(context);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setText("下拉刷新");
        addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    void setState(int state) {
        text.setText(state == STATE_REFRESHING ? "正在刷新..."
                : state == STATE_READY ? "松开刷新" : "下拉刷新");
    }

    void setVisibleHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();
        lp.height = Math.max(0, height);
        text.setLayoutParams(lp);
    }

    int getVisibleHeight() {
        return text.getLayoutParams().height;
    }
}
