/*
 * Pages through a caller-supplied list of ready-made views, adding a view to the container when
 * its page is created and removing it when the page is destroyed.
 */
package com.brivitor.tw.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {
    private List<View> views;

    public ViewListPagerAdapter(List<View> views){
        this.views = views;
    }

    /**
     * 获得size
     */
    @Override
    public int getCount()
    {
        // A null list gives zero pages.
        return views != null ? views.size() : 0;
    }

    /**
     * 判断是否由对象生成界面
     */
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the view itself as the page key, so an identity comparison
        // matches the two.
        return view == object;
    }

    /**
     * 初始化position位置的界面
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {

        container.addView(views.get(position));

        return views.get(position);
    }

    /**
     * 销毁position位置的界面
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {

        container.removeView(views.get(position));
    }
}
