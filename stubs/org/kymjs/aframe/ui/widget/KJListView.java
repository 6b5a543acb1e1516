// Stand-in for the org.kymjs.aframe UI framework (not served by any registry): a ListView with pull-to-refresh and load-more.
package org.kymjs.aframe.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Position 0 is the KJListViewHeader; the KJListViewFooter comes after the items.
 * Pulling down at the top past the threshold and releasing calls onRefresh; tapping the
 * footer or scrolling to the end calls onLoadMore.
 */
public class KJListView extends ListView {

    public interface KJListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private KJListViewHeader header;
    private KJListViewFooter footer;
    private KJListViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loadingMore;
    private int threshold;
    private float lastY = -1;

    public KJListView(Context context) {
        super(context);
        init(context);
    }

    public KJListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KJListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new KJListViewHeader(context);
        addHeaderView(header);
        footer = new KJListViewFooter(context);
        footer.setShown(false);
        addFooterView(footer);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    public void setKJListViewListener(KJListViewListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            header.setVisibleHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footer.setShown(enable);
    }

    /** Shows the refreshing header and calls onRefresh. */
    public void startPullRefresh() {
        refreshing = true;
        header.setState(KJListViewHeader.STATE_REFRESHING);
        header.setVisibleHeight(threshold);
        setSelection(0);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void stopPullRefresh() {
        refreshing = false;
        header.setState(KJListViewHeader.STATE_NORMAL);
        header.setVisibleHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
        footer.normal();
    }

    private void startLoadMore() {
        if (!pullLoadEnable || loadingMore || listener == null) {
            return;
        }
        loadingMore = true;
        footer.loading();
        listener.onLoadMore();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (view == footer) {
            startLoadMore();
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (lastY == -1) {
                lastY = ev.getRawY();
            }
            float dy = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                    && (header.getVisibleHeight() > 0 || dy > 0)) {
                header.setVisibleHeight(header.getVisibleHeight() + (int) (dy / 2));
                header.setState(header.getVisibleHeight() > threshold
                        ? KJListViewHeader.STATE_READY : KJListViewHeader.STATE_NORMAL);
                setSelection(0);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            lastY = -1;
            if (!refreshing && header.getVisibleHeight() > 0) {
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && header.getVisibleHeight() > threshold) {
                    startPullRefresh();
                } else {
                    header.setVisibleHeight(0);
                    header.setState(KJListViewHeader.STATE_NORMAL);
                }
            }
            break;
        }
        return super.onTouchEvent(ev);
    }
}
