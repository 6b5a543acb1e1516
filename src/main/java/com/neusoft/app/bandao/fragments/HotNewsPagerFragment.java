/*
 * Shows one hot-news picture in a pager page. newInstance stores the NewsEntity in the arguments
 * under "hotNews", and initWidget reads it back and loads its picture through KJBitmap at the full
 * screen width and a 16:9 height.
 */
package com.neusoft.app.bandao.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.utils.CommonUtil;

import org.kymjs.aframe.bitmap.KJBitmap;
import org.kymjs.aframe.ui.BindView;
import org.kymjs.aframe.ui.fragment.BaseFragment;

public class HotNewsPagerFragment extends BaseFragment {
	private static String TAG = NewsFragment.class.getName();

	@BindView(id = R.id.hot_news_image)
	private ImageView hotNewsImage;

	private Activity aty;

	private NewsEntity mHotNews;

	private KJBitmap mKjMap;

	public static HotNewsPagerFragment newInstance(NewsEntity hotNews) {
		HotNewsPagerFragment f = new HotNewsPagerFragment();
		Bundle args = new Bundle();
		args.putSerializable("hotNews", hotNews);
		f.setArguments(args);
		return f;
	}

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		View view = inflater.inflate(R.layout.hot_news_page_layout, null);
		return view;
	}

	@Override
	protected void initWidget(View parentView) {
		super.initWidget(parentView);
		aty = getActivity();
		mKjMap = CommonUtil.makeKJBitmap(aty);
		mHotNews = (NewsEntity) getArguments().getSerializable("hotNews");

		// Without a news entity in the arguments, the image view is left empty.
		if (mHotNews != null) {
			int width = CommonUtil.getScreenWidth(aty);
			// The height keeps a 16:9 ratio with integer division, so a width of 1080 gives 607.
			int height = width * 9 / 16;
			mKjMap.display(hotNewsImage, mHotNews.getNewsPicUrl(), width,
					height);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
	}
}
