// Stand-in for SwipeMenuListView, com.baoyz (not served): a row's content view, and whether it is
// the recycled view passed in (true) or a newly made one (false).
package com.baoyz.swipemenulistview;

import android.view.View;

public class ContentViewWrapper {
    private final View mView;
    private final boolean mReUsable;

    public ContentViewWrapper(View view, boolean reUsable) {
        mView = view;
        mReUsable = reUsable;
    }

    public View getView() {
        return mView;
    }

    public boolean isReUsable() {
        return mReUsable;
    }
}
