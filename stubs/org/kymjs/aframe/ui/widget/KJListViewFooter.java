// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): load-more footer of a list.
package org.kymjs.aframe.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KJListViewFooter extends LinearLayout {

    private final TextView text;

    public KJListViewFooter(Context context) {
        super(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, pad, 0, pad);
        text.setText("加载更多");
        addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows that more items are loading. */
    public void loading() {
        text.setText("正在加载...");
    }

    /** Back to the "load more" prompt. */
    public void normal() {
        text.setText("加载更多");
    }

    /** Shows or hides the footer's content. */
    void setShown(boolean shown) {
        text.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
