// Stand-in for the swipe-menu expandable list, com.allen (not served): adapter for a
// SwipeMenuExpandableListView. Each group and child row is the subclass's content view wrapped in a
// SwipeMenuLayout carrying the list's menu for that row type.
package com.allen.expandablelistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.baoyz.swipemenulistview.ContentViewWrapper;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuLayout;

public abstract class BaseSwipeMenuExpandableListAdapter extends BaseExpandableListAdapter {

    public abstract ContentViewWrapper getGroupViewAndReUsable(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent);

    public abstract ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent);

    public abstract boolean isGroupSwipable(int groupPosition);

    public abstract boolean isChildSwipable(int groupPosition, int childPosition);

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
        ContentViewWrapper wrapper = getGroupViewAndReUsable(groupPosition, isExpanded,
                layout != null ? layout.getContentView() : null, parent);
        return bind(layout, wrapper, parent, groupPosition, -1);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        SwipeMenuLayout layout = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
        ContentViewWrapper wrapper = getChildViewAndReUsable(groupPosition, childPosition, isLastChild,
                layout != null ? layout.getContentView() : null, parent);
        return bind(layout, wrapper, parent, groupPosition, childPosition);
    }

    private View bind(SwipeMenuLayout layout, ContentViewWrapper wrapper, ViewGroup parent,
            final int groupPosition, final int childPosition) {
        if (layout == null || !wrapper.isReUsable() || wrapper.getView() != layout.getContentView()) {
            layout = new SwipeMenuLayout(wrapper.getView());
        }
        SwipeMenu menu = new SwipeMenu(parent.getContext());
        SwipeMenuLayout.OnMenuClickListener listener = null;
        boolean isGroup = childPosition < 0;
        if (parent instanceof SwipeMenuExpandableListView) {
            final SwipeMenuExpandableListView list = (SwipeMenuExpandableListView) parent;
            int stickTo = list.mMenuStickTo;
            boolean hasMenu = stickTo == SwipeMenuExpandableListView.STICK_TO_ALL
                    || stickTo == (isGroup ? SwipeMenuExpandableListView.STICK_TO_GROUP
                            : SwipeMenuExpandableListView.STICK_TO_CHILD);
            if (hasMenu && list.mMenuCreator != null) {
                if (isGroup) {
                    list.mMenuCreator.createGroup(menu);
                } else {
                    list.mMenuCreator.createChild(menu);
                }
            }
            listener = new SwipeMenuLayout.OnMenuClickListener() {
                @Override
                public boolean onMenuItemClick(SwipeMenu menu, int index) {
                    return list.mOnMenuItemClickListener != null
                            && list.mOnMenuItemClickListener.onMenuItemClick(groupPosition, childPosition, menu, index);
                }
            };
        }
        layout.setMenu(menu, () -> isGroup ? isGroupSwipable(groupPosition) : isChildSwipable(groupPosition, childPosition),
                listener);
        return layout;
    }
}
