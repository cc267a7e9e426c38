// Stand-in for the circular view pager, com.tobishiba (not served): a fragment pager adapter whose
// pages repeat the real fragments in a cycle without end, so paging forward from the last real page
// shows the first again. Raw page p shows real page p % getRealCount(), and the same fragment
// instance serves every page of one real position.
package com.tobishiba.circularviewpager.library;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public abstract class BaseCircularPagerAdapter extends FragmentPagerAdapter {
    private final ViewPager mPager;

    public BaseCircularPagerAdapter(FragmentManager fragmentManager, ViewPager pager) {
        super(fragmentManager);
        mPager = pager;
    }

    protected abstract Fragment getFragmentAt(int realPosition, int totalItemCount);

    public abstract int getRealCount();

    @Override
    public int getCount() {
        int realCount = getRealCount();
        return realCount == 0 ? 0 : Integer.MAX_VALUE - Integer.MAX_VALUE % realCount;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragmentAt(position % getRealCount(), getCount());
    }

    /** Pages of one real position share their fragment, so they share its id too. */
    @Override
    public long getItemId(int position) {
        return position % getRealCount();
    }

    /** The raw page after the pager's current one. */
    public int getNextItem() {
        return mPager.getCurrentItem() + 1;
    }
}
