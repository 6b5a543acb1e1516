/*
 * Supplies one page fragment per column, building a news page or a service page according to the
 * column type fixed at construction. FragmentStatePagerAdapter creates pages on demand through
 * getItem, and the page count follows the column list size.
 */
package com.neusoft.app.bandao.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.neusoft.app.bandao.commons.Constant;
import com.neusoft.app.bandao.entity.NewsColumnEntity;
import com.neusoft.app.bandao.fragments.NewsPagerFragment;
import com.neusoft.app.bandao.fragments.ServicePagerFragment;

import java.util.List;

/**
 * 页面Adapter
 */
public class CommonPageAdapter extends FragmentStatePagerAdapter {
  // 分类列表
  private List<NewsColumnEntity> mColumnList = null;
  // 分类页面是新闻频道或者是服务频道
  private String columnType;

  public CommonPageAdapter(String columnType, List<NewsColumnEntity> mColumnList,
      FragmentManager fm) {
    super(fm);
    this.columnType = columnType;
    this.mColumnList = mColumnList;
  }

  @Override
  public Fragment getItem(int position) {
    Fragment fragment = null;
    NewsColumnEntity column = mColumnList.get(position);

    // Any column type other than these two yields a null fragment.
    if (columnType.equals(Constant.TYPE_NEWS)) {
      fragment = NewsPagerFragment.newInstance(column);
    } else if (columnType.equals(Constant.TYPE_SERVICE)) {
      fragment = ServicePagerFragment.newInstance(column);
    }
    return fragment;
  }

  /**
   * 获取数量
   */
  @Override
  public int getCount() {
    return mColumnList.size();
  }
}
