// Stand-in for SwipeMenuListView, com.baoyz (not served): adapter for a SwipeMenuListView. Each row
// is the subclass's content view wrapped in a SwipeMenuLayout carrying the list's menu.
package com.baoyz.swipemenulistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeListAdapter extends BaseAdapter {

    public abstract ContentViewWrapper getViewAndReusable(int position, View convertView, ViewGroup parent);

    public boolean isItemSwipable(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
        ContentViewWrapper wrapper = getViewAndReusable(position, layout != null ? layout.getContentView() : null, parent);
        if (layout == null || !wrapper.isReUsable() || wrapper.getView() != layout.getContentView()) {
            layout = new SwipeMenuLayout(wrapper.getView());
        }
        SwipeMenu menu = new SwipeMenu(parent.getContext());
        SwipeMenuLayout.OnMenuClickListener listener = null;
        if (parent instanceof SwipeMenuListView) {
            final SwipeMenuListView list = (SwipeMenuListView) parent;
            if (list.mMenuCreator != null) {
                list.mMenuCreator.create(menu);
            }
            listener = new SwipeMenuLayout.OnMenuClickListener() {
                @Override
                public boolean onMenuItemClick(SwipeMenu menu, int index) {
                    return list.mOnMenuItemClickListener != null
                            && list.mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
                }
            };
        }
        layout.setMenu(menu, () -> isItemSwipable(position), listener);
        return layout;
    }
}
