// Stand-in for SwipeMenuListView, com.baoyz (not served): the touch handling shared by the swipe
// lists. A sideways drag on a row slides its menu open; a touch anywhere but on the open menu closes
// it first.
package com.baoyz.swipemenulistview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeMenuTouchHelper {
    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_SWALLOW = 2;

    /** The list the helper works for; it passes its touch events here first. */
    public interface Host {
        /** Runs the list's own (super) touch handling for an event the helper does not keep. */
        boolean superOnTouchEvent(MotionEvent ev);
    }

    private final ListView mList;
    private final Host mHost;
    private final int mTouchSlop;
    private SwipeMenuLayout mTouchView;
    private int mState = STATE_NONE;
    private float mDownX;
    private float mDownY;
    private int mStartOffset;

    public SwipeMenuTouchHelper(ListView list, Host host) {
        mList = list;
        mHost = host;
        mTouchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
    }

    public SwipeMenuLayout getTouchView() {
        return mTouchView;
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mState = STATE_NONE;
                View child = childAt(ev.getX(), ev.getY());
                if (mTouchView != null && mTouchView.getOffset() > 0
                        && (child != mTouchView || !mTouchView.isInMenu(ev.getX() - child.getLeft()))) {
                    mTouchView.smoothCloseMenu();
                    mState = STATE_SWALLOW;
                    return true;
                }
                mTouchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startSwipeIfNeeded(ev);
            default:
                return mState != STATE_NONE;
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mState == STATE_NONE && action == MotionEvent.ACTION_MOVE) {
            startSwipeIfNeeded(ev);
        }
        if (mState == STATE_NONE) {
            return false;
        }
        if (mState == STATE_SWIPE) {
            if (action == MotionEvent.ACTION_MOVE) {
                mTouchView.swipeTo(mStartOffset + (int) (mDownX - ev.getX()));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchView.settle();
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mState = STATE_NONE;
        }
        return true;
    }

    private boolean startSwipeIfNeeded(MotionEvent ev) {
        if (mState != STATE_NONE) {
            return true;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (mTouchView == null || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)
                || !mTouchView.canSwipe()) {
            return false;
        }
        mState = STATE_SWIPE;
        mStartOffset = mTouchView.getOffset();
        // Drops the list's own press, click and long-press tracking for this gesture.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        mHost.superOnTouchEvent(cancel);
        cancel.recycle();
        mList.requestDisallowInterceptTouchEvent(true);
        mDownX = ev.getX();
        return true;
    }

    private View childAt(float x, float y) {
        for (int i = mList.getChildCount() - 1; i >= 0; i--) {
            View child = mList.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }
}
