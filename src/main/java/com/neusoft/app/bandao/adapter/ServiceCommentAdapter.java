/*
 * Feeds a sticky-header list of comments split into two groups: positions below mHotCommentNum
 * form the hot group, the rest the latest group, and each group gets its own header image and
 * header id. Each row is either a placeholder row or a full comment row, chosen by the comment's
 * type. Tapping the like image on a full row plays an animation, sends the like through
 * ServiceLogic, shows the count plus one and records the position in remPositionList. Later binds
 * of that position read the list to keep the liked look and ignore further taps. Call setSection
 * when the hot count changes, so that headers and section lookups agree.
 */
package com.neusoft.app.bandao.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.entity.Comment;
import com.neusoft.app.bandao.logic.ServiceLogic;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ServiceCommentAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {
	/**
	 * Number of hot comments at the head of mCommentList. Positions below it get the hot header.
	 */
	private int mHotCommentNum;

	private static final int TYPE_MAX_COUNT = 2;

	private static final int LAYOUT_NULL = 0;

	private static final int LAYOUT_NORMAL = 1;

	private ArrayList<Comment> mCommentList;

	private final Context mContext;

	private LayoutInflater mInflater;

	private Animation mZanAnimation;

	private ServiceLogic mServiceLogic;

	/**
	 * Start positions of the two sections: hot at 0 and latest at mHotCommentNum. They double as
	 * header ids, so when mHotCommentNum is 0 every position gets id 0 and the list shows a single
	 * latest header.
	 */
	private int[] mSectionIndices;

	private String[] mSectionLetters;

	// positions whose comment has already been liked
	private List<Integer> remPositionList = new ArrayList<>();

	public ServiceCommentAdapter(Context context,
			ArrayList<Comment> commentEntities, int hotComnentNum,
			ServiceLogic serviceLogic) {
		mContext = context;
		mCommentList = commentEntities;
		mHotCommentNum = hotComnentNum;
		mServiceLogic = serviceLogic;
		mInflater = LayoutInflater.from(context);
		mZanAnimation = AnimationUtils.loadAnimation(context,
				R.anim.zan_animation);
		mSectionIndices = new int[2];
		mSectionIndices[0] = 0;
		mSectionIndices[1] = mHotCommentNum;
	}

	/**
	 * Updates the header split and the second section start together, keeping getHeaderId and the
	 * section lookups in step.
	 */
	public void setSection(int hotComnentNum) {
		mHotCommentNum = hotComnentNum;
		mSectionIndices[1] = mHotCommentNum;
	}

	@Override
	public int getCount() {

		return mCommentList.size();
	}

	@Override
	public Object getItem(int position) {

		return mCommentList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// A comment with no type, or of type COMMENT_TYPE_NULL, gets the placeholder row. Any
		// other type gets the full row.
		Comment commnet = mCommentList.get(position);
		Integer type = commnet.getCommentType();
		if ((type != null) && (type != Comment.COMMENT_TYPE_NULL)) {
			return LAYOUT_NORMAL;
		} else {
			return LAYOUT_NULL;
		}
	}

	@Override
	public int getViewTypeCount() {
		// With two view types, the list hands back only a recycled row of the same type, so the
		// holder taken from its tag has the fields this type binds.
		return TYPE_MAX_COUNT;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case LAYOUT_NULL:
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.service_comment_null_item, parent, false);
				holder.commentDetail = (TextView) convertView
						.findViewById(R.id.comment_null);
				break;
			case LAYOUT_NORMAL:
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.service_comment_item,
						parent, false);
				holder.userName = (TextView) convertView
						.findViewById(R.id.comment_username);
				holder.commentDate = (TextView) convertView
						.findViewById(R.id.comment_time);
				holder.commentDetail = (TextView) convertView
						.findViewById(R.id.comment_detail);
				holder.commentZan = (TextView) convertView
						.findViewById(R.id.comment_zan);
				holder.commentImage = (ImageView) convertView
						.findViewById(R.id.comment_image);
				break;
			default:
				holder = new ViewHolder();

			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Comment comment = mCommentList.get(position);
		switch (type) {
		case LAYOUT_NULL:
			holder.commentDetail.setText("暂无评论");
			break;
		case LAYOUT_NORMAL:
			holder.userName.setText(comment.getUserName());
			holder.commentDate.setText(comment.getCommentTime());
			holder.commentDetail.setText(comment.getCommentDescription());
			holder.commentZan.setText(String.valueOf(comment.getZanNum()));
			final ViewHolder capturedHolder = holder;
			// The listener is replaced on every bind, so it closes over this position and this
			// row's holder rather than those of the row the view was recycled from.
			holder.commentImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Each position is liked at most once and repeat taps do nothing. The count
					// shown is the stored count plus one, so 7 becomes 8.
					if (!remPositionList.contains(position)) {
						capturedHolder.commentImage
								.startAnimation(mZanAnimation);
						mServiceLogic.commitZanNum(mCommentList.get(position));
						capturedHolder.commentZan
								.setText(String.valueOf(mCommentList.get(
										position).getZanNum() + 1));
						capturedHolder.commentImage
								.setBackgroundResource(R.drawable.support_after);
						remPositionList.add(position);
						Log.e("position", String.valueOf(position));
					}
				}
			});

			// A recycled view keeps the previous row's image and count, so the like state is set
			// again on every bind. A liked position shows the after image and the count plus one;
			// any other shows the before image and the count set above.
			boolean bakFlag = false;
			for (int s = 0; s < remPositionList.size(); s++) {
				if (position == remPositionList.get(s)) {
					bakFlag = true;
				}
			}
			if (bakFlag) {
				holder.commentImage.setBackgroundResource(R.drawable.support_after);
				holder.commentZan.setText(String.valueOf(mCommentList.get(position).getZanNum() + 1));
			}else{
				holder.commentImage.setBackgroundResource(R.drawable.support_before);
			}
			break;
		default:
			break;
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.service_comment_header,
					parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		if (position < mHotCommentNum) {
			holder.text.setBackgroundResource(R.drawable.redu);
		} else {
			holder.text.setBackgroundResource(R.drawable.zuixin);
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {

		// With mHotCommentNum 3, positions 0 to 2 return 0 and positions from 3 on return 3, so
		// the list draws one header above each group.
		return position < mHotCommentNum ? mSectionIndices[0]
				: mSectionIndices[1];
	}

	class HeaderViewHolder {
		TextView text;
	}

	class ViewHolder {
		TextView userName;
		TextView commentDate;
		TextView commentDetail;
		TextView commentZan;
		ImageView commentImage;
	}

	@Override
	public int getPositionForSection(int section) {
		// Section numbers outside 0 to 1 are clamped. With 3 hot comments, section 5 returns
		// position 3.
		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mSectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns one less than the first section whose start lies past position. With starts {0,
		// 3}, position 1 gives 0, and position 5 falls through to 1.
		for (int i = 0; i < mSectionIndices.length; i++) {
			if (position < mSectionIndices[i]) {
				return i - 1;
			}
		}
		return mSectionIndices.length - 1;
	}

	@Override
	public Object[] getSections() {
		return mSectionLetters;
	}
}
