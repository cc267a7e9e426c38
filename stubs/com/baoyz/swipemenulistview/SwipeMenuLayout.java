// Stand-in for SwipeMenuListView, com.baoyz (not served): a list row holding the adapter's content
// view, with the row's menu buttons waiting off its right edge. Swiping left slides the content out
// and the buttons in.
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;
import java.util.function.BooleanSupplier;

public class SwipeMenuLayout extends ViewGroup {
    private static final int ANIMATION_DURATION = 200;

    /** Told when one of the menu buttons is tapped; returning false closes the menu. */
    public interface OnMenuClickListener {
        boolean onMenuItemClick(SwipeMenu menu, int index);
    }

    private final View mContentView;
    private final LinearLayout mMenuView;
    private SwipeMenu mMenu;
    private OnMenuClickListener mListener;
    private BooleanSupplier mSwipable;
    private boolean mOpen;
    private int mOffset;
    private ValueAnimator mAnimator;

    public SwipeMenuLayout(View contentView) {
        super(contentView.getContext());
        mContentView = contentView;
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        addView(contentView, lp);
        mMenuView = new LinearLayout(getContext());
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        addView(mMenuView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Binds the row to a new menu, closed. A row with no menu items never opens; swipable is asked
     * when a swipe starts, so a row bound while the adapter's data is changing is asked only if it
     * is swiped.
     */
    public void setMenu(SwipeMenu menu, BooleanSupplier swipable, OnMenuClickListener listener) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mMenu = menu;
        mListener = listener;
        mSwipable = swipable;
        mOpen = false;
        mOffset = 0;
        mMenuView.removeAllViews();
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            SwipeMenuItem item = items.get(i);
            View button = new View(getContext());
            button.setBackground(item.getBackground());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener == null || !mListener.onMenuItemClick(mMenu, index)) {
                        smoothCloseMenu();
                    }
                }
            });
            mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
        requestLayout();
    }

    public SwipeMenu getMenu() {
        return mMenu;
    }

    public boolean canSwipe() {
        return getMenuWidth() > 0 && mSwipable.getAsBoolean();
    }

    public boolean isOpen() {
        return mOpen;
    }

    public int getOffset() {
        return mOffset;
    }

    /** Whether x, in this row's coordinates, falls on the shown part of the menu. */
    public boolean isInMenu(float x) {
        return mOffset > 0 && x >= getWidth() - mOffset;
    }

    public int getMenuWidth() {
        int width = 0;
        if (mMenu != null) {
            for (SwipeMenuItem item : mMenu.getMenuItems()) {
                width += item.getWidth();
            }
        }
        return width;
    }

    /** Follows a finger: shows offset pixels of the menu. */
    public void swipeTo(int offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        setOffset(offset);
    }

    /** After a swipe is released: opens when more than half the menu shows, otherwise closes. */
    public void settle() {
        if (mOffset > getMenuWidth() / 2) {
            smoothOpenMenu();
        } else {
            smoothCloseMenu();
        }
    }

    public void smoothOpenMenu() {
        mOpen = true;
        animateTo(getMenuWidth());
    }

    public void smoothCloseMenu() {
        mOpen = false;
        animateTo(0);
    }

    private void animateTo(int offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mOffset, offset);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setOffset(int offset) {
        mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
        placeChildren();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(mContentView.getMeasuredWidth(), widthMeasureSpec);
        int height = mContentView.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mOffset = Math.min(mOffset, getMenuWidth());
        placeChildren();
    }

    private void placeChildren() {
        int width = getWidth();
        int height = mContentView.getMeasuredHeight();
        mContentView.layout(-mOffset, 0, width - mOffset, height);
        mMenuView.layout(width - mOffset, 0, width - mOffset + mMenuView.getMeasuredWidth(), height);
    }
}
