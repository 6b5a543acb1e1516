/*
 * Pages through hot news items, one HotNewsPagerFragment per item, with the page count following
 * the list size.
 */
package com.neusoft.app.bandao.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.neusoft.app.bandao.entity.NewsEntity;
import com.neusoft.app.bandao.fragments.HotNewsPagerFragment;

import java.util.List;

/**
 * 页面Adapter
 */
public class HotNewsPagerAdapter extends FragmentStatePagerAdapter {
  // 热点新闻
  private List<NewsEntity> mHotNewsList = null;
  private Context aty;

  public HotNewsPagerAdapter(Context aty, List<NewsEntity> mHotNewsList, FragmentManager fm) {
    super(fm);
    this.aty = aty;
    this.mHotNewsList = mHotNewsList;
  }

  @Override
  public Fragment getItem(int position) {
    return HotNewsPagerFragment.newInstance(mHotNewsList.get(position));
  }

  /**
   * 获取数量
   */
  @Override
  public int getCount() {
    return mHotNewsList.size();
  }

  /**
   * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so pages
   * match the list after it is replaced or reordered.
   */
  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

}
