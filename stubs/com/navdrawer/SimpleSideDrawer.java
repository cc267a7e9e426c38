// Stand-in for SimpleSideDrawer, com.navdrawer (not served): a left side menu laid over an
// activity's content. openLeftSide slides the menu in over a dimmed screen; closeLeftSide, or a tap
// on the dimmed part, slides it out again.
package com.navdrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer extends FrameLayout {
    private static final float MENU_WIDTH_RATIO = 0.8f;
    private static final int ANIMATION_DURATION = 250;

    private final FrameLayout mLeftBehindView;
    private boolean mClosed = true;

    public SimpleSideDrawer(Activity activity) {
        super(activity);
        View dim = new View(activity);
        dim.setBackgroundColor(0x80000000);
        dim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLeftSide();
            }
        });
        addView(dim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLeftBehindView = new FrameLayout(activity);
        // Keeps taps on the menu's empty parts from reaching the dimmed view below.
        mLeftBehindView.setClickable(true);
        addView(mLeftBehindView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu's layout; its views are then found through findViewById. */
    public void setLeftBehindContentView(int layoutId) {
        mLeftBehindView.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, mLeftBehindView, true);
    }

    public void openLeftSide() {
        mClosed = false;
        setVisibility(View.VISIBLE);
        bringToFront();
        if (mLeftBehindView.getWidth() == 0) {
            return;
        }
        mLeftBehindView.setTranslationX(-mLeftBehindView.getWidth());
        mLeftBehindView.animate().translationX(0).setDuration(ANIMATION_DURATION).withEndAction(null);
    }

    public void closeLeftSide() {
        mClosed = true;
        mLeftBehindView.animate().translationX(-mLeftBehindView.getWidth()).setDuration(ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mClosed) {
                            setVisibility(View.GONE);
                        }
                    }
                });
    }

    public boolean isClosed() {
        return mClosed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mLeftBehindView.getLayoutParams().width = (int) (MeasureSpec.getSize(widthMeasureSpec) * MENU_WIDTH_RATIO);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
