/*
 * Binds news items to list rows in one of two layouts, chosen per item by its style. One is an
 * image-with-text row with title, description, like count and an 80x60 dp thumbnail; the other is
 * a large-image row whose picture spans the screen width less 20 dp, at a third of that height.
 * Rows are reused through a ViewHolder kept in the view tag. Each bind asks NewsLogic whether the
 * item was read and greys the title if so. The adapter keeps the caller's list, so the caller
 * changes it and then calls notifyDataSetChanged.
 */
package com.neusoft.app.bandao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.logic.NewsLogic;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.List;

import org.kymjs.aframe.bitmap.KJBitmap;

/**
 * CommonListAdapter 列表适配器
 */
public class CommonListAdapter extends BaseAdapter {
  private NewsLogic mLogic;
  /**
   * These are view type ids, and LAYOUT_LARGE_IMAGE also matches the style value 1; TYPE_MAX_COUNT
   * is 2.
   */
  private static final int LAYOUT_IMAGE_TEXT = 0;
  private static final int LAYOUT_LARGE_IMAGE = 1;
  private static final int TYPE_MAX_COUNT = LAYOUT_LARGE_IMAGE + 1;
  private Context aty;
  private List<NewsEntity> mNewsList = null;
  private LayoutInflater mInflater;
  private KJBitmap mKjMap;
  // 设置每一个新闻的字体大小
  private int wordSize = 1;

  public CommonListAdapter(Context aty, List<NewsEntity> newsList) {
    this.aty = aty;
    this.mNewsList = newsList;
    this.mInflater = LayoutInflater.from(aty);
    this.mKjMap = CommonUtil.makeKJBitmap(aty);
    this.mLogic = new NewsLogic(aty);
    // Image sizes are computed once. For example, on a 1080 px screen where 20 dp is 60 px, the
    // large image is 1020 x 340.
    width = CommonUtil.Dp2Px(aty, 80);
    height = CommonUtil.Dp2Px(aty, 60);
    width2 = CommonUtil.getScreenWidth(aty) - CommonUtil.Dp2Px(aty, 20);
    height2 = width2 / 3;
  }

  private class ViewHolder {
    TextView title;
    TextView description;
    TextView commentCount;
    ImageView image;
  }

  @Override
  public int getCount() {
    return mNewsList.size();
  }

  @Override
  public Object getItem(int position) {
    return mNewsList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public int getWordSize() {
    return wordSize;
  }

  public void setWordSize(int wordSize) {
    this.wordSize = wordSize;
  }

  // 图片的宽高
  private int width;
  private int height;
  private int width2;
  private int height2;

  @Override
  public int getItemViewType(int position) {

    NewsEntity news = mNewsList.get(position);
    Integer type = news.getStyle();
    // Style 1 maps to the large-image layout; any other style, or none, to the image-text layout.
    return type != null && type == LAYOUT_LARGE_IMAGE ? type : LAYOUT_IMAGE_TEXT;
  }

  @Override
  public int getViewTypeCount() {
    // Two view types make the ListView recycle a row only into the same layout, so the ViewHolder
    // read from its tag has the fields that layout needs.
    return TYPE_MAX_COUNT;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int type = getItemViewType(position);
    ViewHolder holder = null;
    if (convertView == null) {
      switch (type) {
        case LAYOUT_IMAGE_TEXT:
          convertView = mInflater.inflate(R.layout.service_list_item, null);
          holder = new ViewHolder();
          holder.title = (TextView) convertView.findViewById(R.id.service_list_item_title);
          holder.description =
              (TextView) convertView.findViewById(R.id.service_list_item_description);
          holder.image = (ImageView) convertView.findViewById(R.id.service_list_item_image);
          holder.commentCount =
              (TextView) convertView.findViewById(R.id.service_list_item_comment_count);
          break;

        case LAYOUT_LARGE_IMAGE:
          convertView = mInflater.inflate(R.layout.service_list_item2, null);
          holder = new ViewHolder();
          holder.title = (TextView) convertView.findViewById(R.id.service_list_item_title);
          holder.image = (ImageView) convertView.findViewById(R.id.service_list_item_image);
          holder.commentCount =
              (TextView) convertView.findViewById(R.id.service_list_item_comment_count);
          break;
        default:
          break;
      }
      // A recycled convertView brings its holder through the tag, skipping findViewById on every
      // bind.
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    NewsEntity entity = mNewsList.get(position);

    switch (type) {
      case LAYOUT_IMAGE_TEXT:
        holder.title.setText(entity.getNewsTitle());
        holder.description.setText(entity.getNewsDescription());
        // The count is passed as text because setText with an int would treat it as a string
        // resource id.
        holder.commentCount.setText(new StringBuilder(entity.getZanNum() + "").toString());

        mKjMap.display(holder.image, entity.getNewsPicUrl(), width, height);
        break;

      case LAYOUT_LARGE_IMAGE:
        holder.title.setText(entity.getNewsTitle());
        holder.commentCount.setText(new StringBuilder(entity.getZanNum() + "").toString());

        mKjMap.display(holder.image, entity.getNewsPicUrl(), width2, height2);
        break;

      default:
        break;
    }

    // 判断是否为已读，设置已读相关属性
    boolean isRecordExist = mLogic.getReadRecord(entity);
    if (isRecordExist) {
      holder.title.setTextColor(aty.getResources().getColor(R.color.list_item_description));
    } else {
      holder.title.setTextColor(aty.getResources().getColor(R.color.black));
    }
    return convertView;
  }

}
