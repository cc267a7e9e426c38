package com.obnonor.dch.ui.config.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.config.ZwaveResetInfo;
import com.obnonor.dch.ui.config.fragment.ZwaveResetPagerFragment;

import org.cylatro.utils.ConfigKey;

/**
 * A dialog-styled activity paging through the Z-Wave reset steps. The button reads Next until the
 * last step and Done there; Done closes the dialog and calls the listener, when one is kept.
 */
public class PagerDialogActivity extends FragmentActivity {

    private static final String EXTRA_CANCELABLE = "cancelable";
    private static final String EXTRA_RESET_INFO = "zwaveResetInfo";

    public interface OnFinishPageDialogListener {
        void onFinish();
    }

    /**
     * The listener cannot travel in the intent, so the last one shown is kept here; it is null
     * after the process was restarted.
     */
    private static OnFinishPageDialogListener sListener;

    private ZwaveResetInfo mResetInfo;
    private ViewPager mViewPager;
    private Button mButton;
    private boolean mCancelable;

    /**
     * A cancelable dialog also closes on back or a touch outside it, without calling the listener.
     */
    public static void show(Context from, String title, boolean cancelable, ZwaveResetInfo resetInfo, OnFinishPageDialogListener listener) {
        sListener = listener;
        Intent intent = new Intent(from, PagerDialogActivity.class);
        intent.putExtra(ConfigKey.INTENT_TITLE, title);
        intent.putExtra(EXTRA_CANCELABLE, cancelable);
        intent.putExtra(EXTRA_RESET_INFO, resetInfo);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pager_dialog);

        mResetInfo = (ZwaveResetInfo) getIntent().getSerializableExtra(EXTRA_RESET_INFO);
        mCancelable = getIntent().getBooleanExtra(EXTRA_CANCELABLE, true);
        setFinishOnTouchOutside(mCancelable);

        ((TextView) findViewById(R.id.pager_dialog_title)).setText(getIntent().getStringExtra(ConfigKey.INTENT_TITLE));

        mViewPager = (ViewPager) findViewById(R.id.pager_dialog_view_pager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new ZwaveResetPagerFragment(mResetInfo.getDescription(position), mResetInfo.getIconId(position));
            }

            @Override
            public int getCount() {
                // No steps when the model has none (getInfoByName gives null)
                return mResetInfo != null ? mResetInfo.getSize() : 0;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton();
            }
        });

        mButton = (Button) findViewById(R.id.pager_dialog_btn);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastPage()) {
                    finish();
                    // A process restored in the background no longer holds the listener
                    if (sListener != null) sListener.onFinish();
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });
        updateButton();
    }

    @Override
    public void onBackPressed() {
        if (mCancelable) {
            super.onBackPressed();
        }
    }

    private boolean isLastPage() {
        return mViewPager.getCurrentItem() >= mViewPager.getAdapter().getCount() - 1;
    }

    private void updateButton() {
        mButton.setText(isLastPage() ? R.string.done : R.string.next);
    }
}
