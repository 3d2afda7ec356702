/*
 * Pager over a fixed list of prebuilt views. The object for each page is the view itself, so
 * isViewFromObject is an identity check and destroyItem just removes the view.
 */
package cn.torvivel.venus.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 伙伴页（我的好友、寻找服务、化身管理）的Adapter
 */
public class FriendViewPagerAdapter extends PagerAdapter {

    private List<View> views;

    public FriendViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views != null ? views.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // The view must first leave any previous parent, or addView throws IllegalStateException
        // when the pager rebuilds a page.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a changed
        // view list shows up at once.
        return POSITION_NONE;
    }
}
