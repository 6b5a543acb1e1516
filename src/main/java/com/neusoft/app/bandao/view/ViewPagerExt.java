/*
 * A ViewPager with only the attribute-set constructor, so it is made from XML layouts, and it adds
 * no behaviour of its own.
 */
package com.neusoft.app.bandao.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 热点新闻轮播
 */
public class ViewPagerExt extends ViewPager {

	public ViewPagerExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
