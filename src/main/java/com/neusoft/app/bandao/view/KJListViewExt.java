/*
 * Extends KJListView only with the three usual view constructors, each keeping the Context in
 * mContext so later code in the class can reach it.
 */
package com.neusoft.app.bandao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.kymjs.aframe.ui.widget.KJListView;

public class KJListViewExt extends KJListView {
	
	private Context mContext;
	private float xDistance, yDistance, xLast, yLast;
	

	public KJListViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public KJListViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public KJListViewExt(Context context) {
		super(context);
		mContext = context;
	}
	
	
	 
	    @Override  
	    public boolean onInterceptTouchEvent(MotionEvent ev) {  
	// Passes interception straight to KJListView unchanged, so touch handling matches the base
	// list.
	return super.onInterceptTouchEvent(ev);
	    }

		
}
