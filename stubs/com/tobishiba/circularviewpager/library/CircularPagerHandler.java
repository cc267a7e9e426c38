// Stand-in for the circular view pager, com.tobishiba (not served): the one page-change listener set
// on the pager, passing each callback on to every listener added here, in the order added.
package com.tobishiba.circularviewpager.library;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class CircularPagerHandler implements ViewPager.OnPageChangeListener {
    private final List<ViewPager.OnPageChangeListener> mListeners = new ArrayList<ViewPager.OnPageChangeListener>();

    /** The pager is the one this handler is set on; the pages it counts come from its adapter. */
    public CircularPagerHandler(ViewPager pager) {
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        for (ViewPager.OnPageChangeListener listener : mListeners) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        for (ViewPager.OnPageChangeListener listener : mListeners) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for (ViewPager.OnPageChangeListener listener : mListeners) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
