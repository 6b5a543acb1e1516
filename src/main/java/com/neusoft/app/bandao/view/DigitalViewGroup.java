/*
 * Lays its children out side by side as full-size pages and turns horizontal flings into
 * page-change notifications. onInterceptTouchEvent takes over a gesture once a single finger has
 * moved more than 60 pixels sideways from the stored down event. onTouchEvent then tracks velocity
 * and, on release, asks snapToScreen for a neighbouring page, which reports a new page or a border
 * hit to the OnViewChangeListener.
 */
package com.neusoft.app.bandao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Scroller;

public class DigitalViewGroup extends ViewGroup {

	/** Scroller 可以用来绘制动画效果 */
	private Scroller mScroller;
	/**
	 * X of the last move accepted in onTouchEvent; it is first set when interception begins.
	 */
	private float mLastMotionX;
	private int mCurScreen;
	private PopupWindow popupWindow;
	/**
	 * Set by callers, not derived from the children; snapToScreen treats -1 and this value as the
	 * two borders.
	 */
	private int totalScreen;
	private OnViewChangeListener mOnViewChangeListener;
	private MotionEvent mDownEvent;
	/**
	 * 速度追踪者,用于实现滑屏效果,速度检测器
	 */
	private VelocityTracker mVelocityTracker;

	/**
	 * 最小滑动速度,如果超过,就认为是要强制滑动<br>
	 * 单位:像素/秒
	 */
	private static final int SNAP_VELOCITY = 600;
	
	/**
	 * 自动设定DigitalViewGroup高宽,忽略控件原来定义的高宽
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
	      final View child = getChildAt(i);
	      child.measure(r - l,b - t);//控制子元素的大小
	      child.layout(childLeft, 0, childLeft + getWidth(), getHeight());
	      // Each page starts width + 50 pixels after the previous one, so with a 1000-pixel width
	      // the second child sits at 1050.
	      childLeft += getWidth()+50;
		}
		
		// Every layout pass returns the view to the first page, whatever mCurScreen holds.
		scrollTo(0, 0);
	}
	 

	public DigitalViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public DigitalViewGroup(Context context)
	{
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		mCurScreen = 0;
		mScroller = new Scroller(context);
		
	}
	
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean Intercept = super.onInterceptTouchEvent(ev);
		
		if( popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		}
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				|| ev.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
			mDownEvent = MotionEvent.obtain(ev);
			super.onTouchEvent(ev);
		}else if(ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			// 单指横向移动超过60像素时拦截事件
			int pointCount = ev.getPointerCount();
			if(Math.abs(ev.getX() - mDownEvent.getX()) > 60 && pointCount == 1)
			{
				mLastMotionX = ev.getX();
				Intercept = true;
			}
		}
		return Intercept;
		
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		final float x = event.getX();
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		// 添加到控件的触摸事件中
        mVelocityTracker.addMovement(event);
        
        
		switch (event.getAction()) {

		
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE: {
			// Positive when the finger moved left, e.g. last 300 and now 250 gives 50.
			int deltaX = (int)(mLastMotionX - x);
			// 是否是超过最左边或者是超过最右边
			boolean isCanMove = IsCanMove(deltaX);
			if (isCanMove) {
				// 追踪器追踪移动事件状态
				if (mVelocityTracker != null) {
					mVelocityTracker.addMovement(event);
				}
				
				mLastMotionX = x;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// 滑动的速度追踪器
			VelocityTracker velocityTracker = mVelocityTracker; 
			// Units of 1000 give pixels per second, matching SNAP_VELOCITY; e.g. a rightward
			// release at 800 on page 0 asks for page -1, which snapToScreen reports as a border,
			// while speeds between -600 and 600 change nothing.
			velocityTracker.computeCurrentVelocity(1000);
			
			// 获取控件x轴方向的速度,这值也是可以为负的。
			int velocityX = (int) velocityTracker.getXVelocity();
			
			// 确定切换到上一页还是下一页，还是不切
			if (velocityX > SNAP_VELOCITY && mCurScreen >= 0) {
				// 向后倒退
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen <= getTotalScreen() - 1) {
				// 向前移动
				snapToScreen(mCurScreen + 1);
			}
			// 回收速度追踪器
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			break;
		}
		// Consumes every event so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * 判断是否可以继续移动,已到最左边向左或已到最右边向右时不可移动
	 */
	private boolean IsCanMove(int deltaX) {
		
		// 是否是超过最左边或者是超过最右边
		if ((getScrollX() <= 0 && deltaX < 0)|| (getScrollX() >= (getChildCount() - 1) * getWidth() && deltaX > 0))
		{
			// Refuses a drag further right at the start, or further left once scrollX reaches the
			// last page's offset.
			return false;
		} 

		return true;
	}
 
	/**
	 * Only -1 and getTotalScreen() count as borders and leave mCurScreen unchanged; any other
	 * index updates mCurScreen and notifies the listener unless scrollX equals one page width, and
	 * the scroll position is not moved here.
	 */
	public void snapToScreen(int whichScreen) {
		// get the valid layout page
		if (whichScreen == -1 || whichScreen == getTotalScreen())
		{
			if( mOnViewChangeListener != null )
			{
				mOnViewChangeListener.ViewBorderCheck(whichScreen);
			}
			
			return;
		}
			
		
		if (getScrollX() != (getWidth())) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null)
				mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}
	
	public void snapToDestination(int whichScreen) {
		final int screenWidth = getWidth();
		
		// Rounds to the nearest page after removing whichScreen 50-pixel gaps: width 1000,
		// whichScreen 1, scrollX 1050 gives (1050 - 50 + 500) / 1000 = 1.
		final int destScreen = (getScrollX() - whichScreen * 50 + screenWidth / 2) / screenWidth;
		snapToScreen(destScreen);
	}

	public void setOnViewChangeListener(OnViewChangeListener onViewChangeListener) {
		mOnViewChangeListener = onViewChangeListener;
	}

	/**
	 * OnViewChange receives the new page index; ViewBorderCheck receives -1 or the total page
	 * count when a fling passes an edge.
	 */
	public interface OnViewChangeListener {
		public void OnViewChange(int view);
		public void ViewBorderCheck(int scrInt);
	}
	
	public Scroller getmScroller() {
		return mScroller;
	}


	public void setmScroller(Scroller mScroller) {
		this.mScroller = mScroller;
	}


	public int getmCurScreen() {
		return mCurScreen;
	}


	public void setmCurScreen(int mCurScreen) {
		this.mCurScreen = mCurScreen;
	}


	public int getTotalScreen() {
		return totalScreen;
	}


	public void setTotalScreen(int totalScreen) {
		this.totalScreen = totalScreen;
	}


	public PopupWindow getPopupWindow() {
		return popupWindow;
	}


	public void setPopupWindow(PopupWindow p) {
		this.popupWindow = p;
	}

}
