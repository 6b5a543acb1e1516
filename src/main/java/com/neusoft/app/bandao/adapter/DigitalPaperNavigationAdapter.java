/*
 * Fills a navigation strip for digital paper pages. Each entry is 160 px wide and shows the page
 * name and its navigation image loaded at 160x240. The entry at mCurScreen is drawn light blue and
 * bold; the rest are white and regular. The highlight moves only when rows are rebound after
 * setmCurScreen.
 */
package com.neusoft.app.bandao.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.app.bandao.R;
import com.neusoft.app.bandao.entity.DigitalResEntity;
import com.neusoft.app.bandao.utils.CommonUtil;

import java.util.List;

import org.kymjs.aframe.bitmap.KJBitmap;

/**
 * 数字报导航菜单页
 */
public class DigitalPaperNavigationAdapter extends BaseAdapter {
  private Context context;
  private LayoutInflater mInflater;
  private List<DigitalResEntity> digitalResList;
  /**
   * Position of the highlighted entry, compared with each row's position in getView.
   */
  private int mCurScreen;
  private KJBitmap kjb;

  public DigitalPaperNavigationAdapter(Context context, List<DigitalResEntity> digitalResList,
      int mCurScreen) {
    this.context = context;
    this.digitalResList = digitalResList;
    this.mCurScreen = mCurScreen;
    this.mInflater = LayoutInflater.from(context);

    kjb = CommonUtil.makeKJBitmap(context);

  }

  private class ViewHolder {
    TextView title;
    ImageView image;
  }

  @Override
  public int getCount() {

    return digitalResList.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {


    ViewHolder holder = null;


    {
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.digitalpaper_navigation_item, null);

        // The fixed 160 px width with full parent height is applied once, when the row is
        // inflated.
        LinearLayout.LayoutParams param =
            new LinearLayout.LayoutParams(160, LinearLayout.LayoutParams.MATCH_PARENT);
        convertView.setLayoutParams(param);
        holder = new ViewHolder();
        holder.title = (TextView) convertView.findViewById(R.id.navigation_list_item_title);
        holder.image = (ImageView) convertView.findViewById(R.id.navigation_list_item_image);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // Both branches set color and boldness so a recycled row never keeps its previous position's
      // highlight.
      if (position == mCurScreen) {
        holder.title.setTextColor(context.getResources().getColor(R.color.light_blue));

        holder.title.getPaint().setFakeBoldText(true);
      } else {
        holder.title.setTextColor(Color.WHITE);
        holder.title.getPaint().setFakeBoldText(false);
      }

      holder.title.setText(digitalResList.get(position).getName());

      kjb.display(holder.image, digitalResList.get(position).getImageNavigationPublishPath(), 160,
          240);
    }
    return convertView;
  }

  public int getmCurScreen() {
    return mCurScreen;
  }

  public void setmCurScreen(int mCurScreen) {
    this.mCurScreen = mCurScreen;
  }


}
