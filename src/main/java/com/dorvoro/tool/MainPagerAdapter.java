/*
 * Feeds a ViewPager the fragments of a caller's list, one page per element in list order, with
 * page titles taken from a parallel string array when one is given.
 */
package com.dorvoro.tool;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class MainPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

    private List<T> mList;
    private String[] mStrings;

    public MainPagerAdapter(FragmentManager fm, List<T> list, String[] strings) {
        super(fm);
        mList = list;
        mStrings = strings;
    }

    @Override
    public Fragment getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A non-null array needs an entry for every page index.
        if (mStrings == null) return super.getPageTitle(position);
        else
            return mStrings[position];
    }
}
