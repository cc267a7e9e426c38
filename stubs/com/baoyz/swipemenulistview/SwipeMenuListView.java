// Stand-in for SwipeMenuListView, com.baoyz (not served): a ListView whose rows, built by a
// BaseSwipeListAdapter, swipe left to show the menu the creator fills; a tap on a menu button
// reaches the OnMenuItemClickListener with the row's position.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open, false to close it. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    SwipeMenuCreator mMenuCreator;
    OnMenuItemClickListener mOnMenuItemClickListener;
    private final SwipeMenuTouchHelper mTouchHelper = new SwipeMenuTouchHelper(this, new SwipeMenuTouchHelper.Host() {
        @Override
        public boolean superOnTouchEvent(MotionEvent ev) {
            return SwipeMenuListView.super.onTouchEvent(ev);
        }
    });

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
        // Rows already shown get their menus on the next bind.
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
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
