/*
 * Lists comments, each row showing the picture of the item commented on, a title built from that
 * item's title, the comment text and the comment time. The row type comes from the comment's
 * detail type. Both types inflate the same layout, fill the same four views and load the picture
 * through KJBitmap at 80 × 60 dp converted to pixels. Row views are reused through a holder kept
 * in each view's tag.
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
import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.text.MessageFormat;
import java.util.List;

import org.kymjs.aframe.bitmap.KJBitmap;

public class UserCommentAdapter extends BaseAdapter {

	public static final int LAYOUT_IMAGE_TEXT = 0;

	public static final int LAYOUT_LARGE_IMAGE = 1;

	private static final int CELL_LAYOUT_COUNT = 2;

	private int wordSize = 1;

	private List<Comment> dataList = null;

	private Context context;

	private LayoutInflater mInflater;

	private KJBitmap kjb;

	/**
	 * Pixel size, converted from 80 × 60 dp, that is requested for every row picture.
	 */
	private int width;
	
	private int height;

	public UserCommentAdapter(Context context,List<Comment> msgList) {
		this.context = context;
		dataList = msgList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		kjb = CommonUtil.makeKJBitmap(context);
		width = CommonUtil.Dp2Px(context, 80);
		height = CommonUtil.Dp2Px(context, 60);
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

		private TextView newsTitleText, commentText, timeText;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final Comment comment = dataList.get(position);
		// Both branches build identical holders, so a recycled view of either type can be rebound
		// the same way.
		int type = getItemViewType(position);
		ViewHolderNews holderNews = null;
		if (convertView == null) {
			switch (type) {
			case LAYOUT_IMAGE_TEXT:
				holderNews = new ViewHolderNews();
				convertView = mInflater.inflate(
						R.layout.list_item_user_comment, null);
				holderNews.newsImage = (ImageView) convertView
						.findViewById(R.id.item_news_image);
				holderNews.newsTitleText = (TextView) convertView
						.findViewById(R.id.item_news_title);
				holderNews.commentText = (TextView) convertView
						.findViewById(R.id.item_comment_description);
				holderNews.timeText = (TextView) convertView
						.findViewById(R.id.item_comment_time);
				break;
			case LAYOUT_LARGE_IMAGE:
				holderNews = new ViewHolderNews();
				convertView = mInflater.inflate(
						R.layout.list_item_user_comment, null);
				holderNews.newsImage = (ImageView) convertView
						.findViewById(R.id.item_news_image);
				holderNews.newsTitleText = (TextView) convertView
						.findViewById(R.id.item_news_title);
				holderNews.commentText = (TextView) convertView
						.findViewById(R.id.item_comment_description);
				holderNews.timeText = (TextView) convertView
						.findViewById(R.id.item_comment_time);
				break;
			}
			convertView.setTag(holderNews);
		} else {
			holderNews = (ViewHolderNews) convertView.getTag();
			Log.d("baseAdapter", "Adapter_:" + (convertView == null));
		}
		switch (type) {
		case LAYOUT_IMAGE_TEXT:
			// The picture is requested at the fixed width and height, whatever the row type.
			kjb.display(holderNews.newsImage, comment.getPicUrl(), width,
					height);
			// The title view shows the commented item's title wrapped by makeCommentTitle, not the
			// comment's own title.
			holderNews.newsTitleText.setText(makeCommentTitle(comment
					.getDetailTitle()));
			holderNews.commentText.setText(comment.getCommentDescription());
			holderNews.timeText.setText(comment.getCommentTime());
			break;
		case LAYOUT_LARGE_IMAGE:
			kjb.display(holderNews.newsImage, comment.getPicUrl(), width,
					height);
			holderNews.newsTitleText.setText(makeCommentTitle(comment
					.getDetailTitle()));
			holderNews.commentText.setText(comment.getCommentDescription());
			holderNews.timeText.setText(comment.getCommentTime());
			break;
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		Comment comment = dataList.get(position);
		// A detail type that is neither null nor 0 is returned unchanged, so detail type 1 yields
		// LAYOUT_LARGE_IMAGE. Null or 0 yields LAYOUT_IMAGE_TEXT.
		Integer type = comment.getDetailType();
		if ((type != null) && (type != 0)) {
			return type;
		} else {
			return LAYOUT_IMAGE_TEXT;
		}
	}

	@Override
	public int getViewTypeCount() {
		return CELL_LAYOUT_COUNT;
	}

	/**
	 * Puts newsTitle into the topic pattern, so "Rain" gives 话题：[Rain]. MessageFormat writes a
	 * null argument as "null".
	 */
	private String makeCommentTitle(String newsTitle) {
		return MessageFormat.format("话题：[{0}]", newsTitle);
	}
}
