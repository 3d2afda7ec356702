/*
 * Backs a ViewPager with the fragment list handed to the constructor, so page n shows the fragment
 * at index n of that list.
 */
package cn.torvivel.venus.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * 主界面各个标签页的Adapter
 */
public class VenusFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public VenusFragmentStatePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list reports zero pages, so the pager never calls getItem on it.
        return fragments != null ? fragments.size() : 0;
    }
}
