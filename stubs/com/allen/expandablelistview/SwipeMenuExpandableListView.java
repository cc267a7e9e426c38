// Stand-in for the swipe-menu expandable list, com.allen (not served): an ExpandableListView whose
// group and child rows, built by a BaseSwipeMenuExpandableListAdapter, swipe left to show their
// menus; a tap on a menu button reaches the listener with the row's group and child position.
package com.allen.expandablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuTouchHelper;

public class SwipeMenuExpandableListView extends ExpandableListView {
    /** Rows that get a menu (setmMenuStickTo). */
    public static final int STICK_TO_ALL = 0;
    public static final int STICK_TO_GROUP = 1;
    public static final int STICK_TO_CHILD = 2;

    public interface OnMenuItemClickListenerForExpandable {
        /**
         * childPosition is -1 for a group row. Returns true to keep the menu open, false to close it.
         */
        boolean onMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index);
    }

    SwipeMenuExpandableCreator mMenuCreator;
    OnMenuItemClickListenerForExpandable mOnMenuItemClickListener;
    int mMenuStickTo = STICK_TO_ALL;
    private final SwipeMenuTouchHelper mTouchHelper = new SwipeMenuTouchHelper(this, new SwipeMenuTouchHelper.Host() {
        @Override
        public boolean superOnTouchEvent(MotionEvent ev) {
            return SwipeMenuExpandableListView.super.onTouchEvent(ev);
        }
    });

    public SwipeMenuExpandableListView(Context context) {
        super(context);
    }

    public SwipeMenuExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMenuCreator(SwipeMenuExpandableCreator menuCreator) {
        mMenuCreator = menuCreator;
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListenerForExpandable listener) {
        mOnMenuItemClickListener = listener;
    }

    /** STICK_TO_ALL (the default), STICK_TO_GROUP or STICK_TO_CHILD: which rows get a menu. */
    public void setmMenuStickTo(int menuStickTo) {
        mMenuStickTo = menuStickTo;
        invalidateViews();
    }

    /** The row touched last, or null. */
    public SwipeMenuLayout getTouchView() {
        return mTouchHelper.getTouchView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mTouchHelper.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mTouchHelper.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
