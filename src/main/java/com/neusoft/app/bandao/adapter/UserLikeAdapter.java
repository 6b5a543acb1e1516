/*
 * Lists news items in two row styles chosen by each item's style. The wide style inflates its own
 * layout and shows an image and a title. The other style shows a small image, a title and a
 * description. KJBitmap loads small images at 80 × 60 dp converted to pixels, and wide images at
 * the screen width less 20 dp with a third of that as height. Row views are reused through a
 * holder kept in each view's tag.
 */
package com.neusoft.app.bandao.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.List;

import org.kymjs.aframe.bitmap.KJBitmap;

public class UserLikeAdapter extends BaseAdapter {

	public static final int LAYOUT_IMAGE_TEXT = 0;

	public static final int LAYOUT_LARGE_IMAGE = 1;

	private static final int CELL_LAYOUT_COUNT = 2;

	private int wordSize = 1;

	private List<NewsEntity> dataList = null;

	private Context context;

	private LayoutInflater mInflater;

	private KJBitmap kjb;

	/**
	 * Pixel size, from 80 × 60 dp, that image-and-text rows request.
	 */
	private int width,height;
	
	/**
	 * Image size for wide rows, computed once from the screen width at construction.
	 */
	private int width2,height2;

	public UserLikeAdapter(Context context, List<NewsEntity> msgList) {
		this.context = context;
		dataList = msgList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		kjb = CommonUtil.makeKJBitmap(context);
		width = CommonUtil.Dp2Px(context, 80);
		height = CommonUtil.Dp2Px(context, 60);
		// For a 1080 px wide screen where 20 dp comes to 60 px, width2 is 1020 and height2 is 340.
		width2 = CommonUtil.getScreenWidth(context)-CommonUtil.Dp2Px(context, 20);
		height2 = width2 / 3;
	}

	@Override
	public int getCount() {

		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	class ViewHolderNews {
		private ImageView newsImage; // 新闻图像

		private TextView newsTitleTxt, newsDescTxt;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		NewsEntity news = dataList.get(position);
		int type = getItemViewType(position);
		ViewHolderNews holderNews = null;
		if (convertView == null) {
			switch (type) {
			case LAYOUT_IMAGE_TEXT:
				holderNews = new ViewHolderNews();
				convertView = mInflater.inflate(R.layout.list_item_user_like,
						null);
				holderNews.newsImage = (ImageView) convertView
						.findViewById(R.id.item_news_image);
				holderNews.newsTitleTxt = (TextView) convertView
						.findViewById(R.id.item_news_title);
				holderNews.newsDescTxt = (TextView) convertView
						.findViewById(R.id.item_comment_description);
				break;
			// The wide layout has no description view, so this holder's newsDescTxt stays unset
			// and the wide branch below must not touch it.
			case LAYOUT_LARGE_IMAGE:
				holderNews = new ViewHolderNews();
				convertView = mInflater
						.inflate(R.layout.list_item_user_like2, null);
				holderNews.newsImage = (ImageView) convertView
						.findViewById(R.id.item_news_image);
				holderNews.newsTitleTxt = (TextView) convertView
						.findViewById(R.id.item_news_title);
				break;
			}
			convertView.setTag(holderNews);
		} else {
			holderNews = (ViewHolderNews) convertView.getTag();
			Log.d("baseAdapter", "Adapter_:" + (convertView == null));
		}
		switch (type) {
		case LAYOUT_IMAGE_TEXT:
			kjb.display(holderNews.newsImage, news.getNewsPicUrl(), width, height);
			holderNews.newsTitleTxt.setText(news.getNewsTitle());
			holderNews.newsDescTxt.setText(news.getNewsDescription());
			break;
		case LAYOUT_LARGE_IMAGE:
			// Wide rows request the screen-based size instead of the small thumbnail size.
			kjb.display(holderNews.newsImage, news.getNewsPicUrl(), width2, height2);
			holderNews.newsTitleTxt.setText(news.getNewsTitle());
			break;
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		NewsEntity news = dataList.get(position);
		Integer type = news.getStyle();
		// Style 1 means LAYOUT_LARGE_IMAGE; any other style, or none, LAYOUT_IMAGE_TEXT.
		if ((type != null) && (type == LAYOUT_LARGE_IMAGE)) {
			return type;
		} else {
			return LAYOUT_IMAGE_TEXT;
		}
	}

	/**
	 * Two view types make the list recycle a view only into a row of the same style, so a reused
	 * holder always matches the layout that the branch below binds.
	 */
	@Override
	public int getViewTypeCount() {
		return CELL_LAYOUT_COUNT;
	}
}
