/*
 * Pager adapter that serves prebuilt category fragments with matching tab titles. getItem always
 * returns the same instance from the list, including when FragmentStatePagerAdapter asks again for
 * a page it discarded earlier.
 */
package cn.torvivel.venus.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * 情感动态各分类页的Adapter
 */
public class EmotionViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<String> titles;
    private List<Fragment> fragments;

    public EmotionViewPagerAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null fragment list gives an empty pager.
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A title list shorter than the fragment list gives untitled tabs instead of an exception.
        if (titles != null && position < titles.size()) {
            return titles.get(position);
        }
        return null;
    }
}
