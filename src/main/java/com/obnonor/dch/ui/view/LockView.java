/*
 * A slider lock control: a SeekBar whose thumb icon and position show the secured, unsecured or
 * jammed state, with a text label on the side away from the thumb. Callers set the state silently
 * through setLockState. When the user releases the thumb, the view snaps it to one end. If that
 * changes the state, it swaps the thumb for a rotating loading image and reports the new state to
 * the listener. The seek bar stays disabled while loading, until a caller sets a state again.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;

import org.belderio.utils.ImageUtils;

public class LockView extends RelativeLayout {
	
	/**
	 * Maps lock states to and from their string values; fromValue matches case-sensitively and
	 * returns null for a null or unmatched string.
	 */
	public enum LockState {
		SECURED("Secured"),
		UNSECURED("Unsecured"),
		JAMMED("Jammed");
		String mValue;
		LockState(String value) {
			mValue = value;
		}		
		public static LockState fromValue(String value) {
		    for (LockState key : values()) {
		        if (key.getValue().equals(value)) 
		            return key;
		    }
		    return null;
		}
		public String getValue() {
			return mValue;
		}
	}
	
	private final int LOCK_THUMB_DP_SIZE = 48;
	/**
	 * Instance initializers run after the super constructor, so getContext() is usable here; at
	 * density 2, 48dp gives 96px for both sides of the loading image.
	 */
	private final int LOADING_WIDTH = ImageUtils.dp2px(getContext(), LOCK_THUMB_DP_SIZE);
	private final int LOADING_HEIGHT = ImageUtils.dp2px(getContext(), LOCK_THUMB_DP_SIZE);

	private LockState mState;
	private boolean mIsLoading = false;

	private RelativeLayout mLayout;
	private TextView mLockedOrNotTextView;
	private ImageView mLoading;
	private SeekBar mSeekBar;
	
	private OnLockViewStateChanged mListener;	
	public interface OnLockViewStateChanged {
		public void onStateChanged(LockState state);
	}
	
	public void setOnLockViewStateChangedListener(OnLockViewStateChanged listener) {
		mListener = listener;
	}
	
	public LockView(Context context) {
		super(context);
	}
	
	public LockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initial(context);
	}
	
	public void setLockState(LockState state) {
		setLockState(state, false);
	}
	
	/**
	 * Inflates the cell layout into this view and wires the release handler; every view field that
	 * setLockState touches is found here.
	 */
	private void initial(Context context) {
		inflate(context, R.layout.cell_lock_view, this);
		mLayout = (RelativeLayout) findViewById(R.id.lock_view_content);
		mLockedOrNotTextView = (TextView) findViewById(R.id.lock_view_text_locked_or_not);
		mLoading = (ImageView) findViewById(R.id.lock_view_loading);		
		mSeekBar = (SeekBar) findViewById(R.id.lock_view_seek_bar);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
	}
	
	private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Releasing a jammed lock always requests securing, with loading and callback,
			// wherever the thumb was dropped.
			if(mState == LockState.JAMMED) {
				setLockState(LockState.SECURED, true);
				return;
			}			
			// Progress at or below 50 snaps to secured, above it to unsecured, and loading and the
			// callback run only on a real change. From SECURED, a drop at 30 just snaps back to 0
			// silently; from UNSECURED, the same drop starts loading and reports SECURED.
			if(seekBar.getProgress() <= 50) {
				setLockState(LockState.SECURED, mState != LockState.SECURED);
			} else {
				setLockState(LockState.UNSECURED, mState != LockState.UNSECURED);
			}
		}
	};
	
	/**
	 * The flag both disables the seek bar and makes switchToSomeMode show the spinner and notify
	 * the listener. leftMargin puts the spinner over the thumb's end position: with a 600px bar, a
	 * 96px spinner and 1dp = 2px, unsecured gives 600-96+2=506 and jammed gives 300-48=252.
	 * Secured sits one dp left of zero. Widths read as 0 before layout.
	 */
	private void setLockState(LockState state, boolean showLoadingAndCallBack) {
		mState = state;
		mIsLoading = showLoadingAndCallBack;
		mSeekBar.setEnabled(!mIsLoading); 
		int tuneUiWidth = ImageUtils.dp2px(getContext(), 1);
		LayoutParams params = (LayoutParams) mLockedOrNotTextView.getLayoutParams();
		int leftMargin = 0;
		
		switch(mState) {
		case SECURED:
			mLockedOrNotTextView.setVisibility(View.VISIBLE);
			mLockedOrNotTextView.setText(getContext().getString(R.string.device_log_locked));
			// The label goes opposite the thumb: right when secured (thumb at 0), left when
			// unsecured (thumb at 100).
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			switchToSomeMode(0, R.drawable.locked, leftMargin - tuneUiWidth);
			break;
		case UNSECURED:
			mLockedOrNotTextView.setVisibility(View.VISIBLE);
			mLockedOrNotTextView.setText(getContext().getString(R.string.device_log_unlocked));
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			switchToSomeMode(100, R.drawable.unlocked, mSeekBar.getWidth() - LOADING_WIDTH + tuneUiWidth);
			break;
		case JAMMED:
			mLockedOrNotTextView.setVisibility(View.INVISIBLE);
			leftMargin = (mSeekBar.getWidth() / 2) - (LOADING_WIDTH / 2);
			switchToSomeMode(50, R.drawable.jammed, leftMargin);
			break;
		}
	}
	
	/**
	 * The thumb drawable is scaled to 48dp before use. The loading view is stopped and detached on
	 * every call, so it has no parent when re-added. When loading, it is re-added at the new
	 * margin and the thumb turns transparent so only the spinner shows. The listener is called
	 * last, after the UI reflects the state.
	 */
	private void switchToSomeMode(int progress, int drawableId, int leftMargin) {
		Drawable myThumb = this.getResources().getDrawable(drawableId);
		myThumb.setBounds(new Rect(0, 0, myThumb.getIntrinsicWidth(), myThumb.getIntrinsicHeight())); 
		myThumb = ImageUtils.resize(getContext(), myThumb, LOCK_THUMB_DP_SIZE, LOCK_THUMB_DP_SIZE);
		mSeekBar.setThumb(myThumb);
		mSeekBar.setProgress(progress);
		mLoading.clearAnimation();
		mLayout.removeView(mLoading);
		if(mIsLoading) {
			initialAndAddLoadingView(leftMargin);
			mSeekBar.setThumb(new ColorDrawable(getResources().getColor(R.color.transparent)));
			mListener.onStateChanged(mState);
		}
	}
	
	/**
	 * The spinner gets a fixed 48dp square and only a left margin, so its horizontal position
	 * comes entirely from the caller's margin.
	 */
	private void initialAndAddLoadingView(int leftMargin) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LOADING_WIDTH, LOADING_HEIGHT);
		layoutParams.leftMargin = leftMargin;
		mLoading.setVisibility(VISIBLE);
		mLayout.addView(mLoading, layoutParams);
		Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
        mLoading.startAnimation(operatingAnim);
	}
}
