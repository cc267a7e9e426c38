/*
 * A two-layer power toggle: an inflated layout supplies a foreground icon and a background image,
 * and public methods switch both between on, off and offline looks. The turn-on and turn-off
 * methods play a click animation on the background and disable the view while it plays. Their
 * listeners never re-enable it, so it stays disabled until setPowerOn or setPowerOff is called.
 * setOffLine also keeps it disabled. Each of the three state setters first clears any running
 * background animation, so the static images replace the animated background at once.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.LogUtil;

public class PowerButton extends FrameLayout {

	/**
	 * Foreground icon and background layer. Both are looked up after the layout is inflated, so
	 * they are non-null once any constructor returns.
	 */
	ImageView operationImageView;
	ImageView backgroundImageView;

	Context mContext;

	public PowerButton(Context context) {
		super(context);
		initialize(context);
	}

	public PowerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public PowerButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(Context context) {

		mContext = context;

		// Inflation must come before the findViewById calls, because they look up ids inside the
		// inflated child layout.
		inflate(context, R.layout.cell_power_button, this);
		operationImageView = (ImageView) findViewById(R.id.node_operation);
		backgroundImageView = (ImageView) findViewById(R.id.node_background);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setOffLine() {
		backgroundImageView.clearAnimation();
		operationImageView.setImageResource(R.drawable.btn_power_offline);
		backgroundImageView.setImageResource(R.drawable.btn_power_off_bg);
		// Offline is the only static state that leaves the button disabled, so taps are ignored
		// until another state setter runs.
		setEnabled(false);
	}

	public void setPowerOn() {
		backgroundImageView.clearAnimation();
		LogUtil.i("Power Button", "stop PowerButton Animation");
		operationImageView.setImageResource(R.drawable.btn_power_on);
		backgroundImageView.setImageResource(R.drawable.btn_power_on_bg);
		setEnabled(true);
	}

	public void setPowerOff() {
		backgroundImageView.clearAnimation();
		LogUtil.i("Power Button", "stop PowerButton Animation");
		operationImageView.setImageResource(R.drawable.btn_power_off);
		backgroundImageView.setImageResource(R.drawable.btn_power_off_bg);
		setEnabled(true);
	}

	public void turnOffAnimation() {

		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.smartplug_onoff_click2);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				// The background changes to the turning-off image only when the animation actually
				// starts, not when it is scheduled.
				backgroundImageView.setImageResource(R.drawable.btn_power_turnoff_bg);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}

		});
		backgroundImageView.startAnimation(animation);
		// Stays disabled after the animation ends, since onAnimationEnd does nothing. Only
		// setPowerOn or setPowerOff enables it again.
		setEnabled(false);
	}

	public void turnOnAnimation() {

		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.smartplug_onoff_click);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				backgroundImageView.setImageResource(R.drawable.btn_power_turnon_bg);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}

		});
		backgroundImageView.startAnimation(animation);
		// Same lock as turnOffAnimation: the button stays disabled until a later setPowerOn or
		// setPowerOff.
		setEnabled(false);

	}
}
