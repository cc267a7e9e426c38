/*
 * Moves a searching indicator in a circle around the device image. A 5 ms CountDownTimer restarts
 * itself from onFinish, and on each pass it moves the indicator to a point on a 30 dp circle
 * around the device image's top-left corner. startLoadingAnimation begins the loop and
 * stopLoadingAnimation cancels it.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarano.mydlinkmyhome.R;

import org.belderio.utils.ImageUtils;

public class SearchingDeviceView extends RelativeLayout {

    private CountDownTimer mCountDownTimer;

    private ImageView mDeviceImage;

    public SearchingDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial(context);
    }

    private void initial(final Context context) {
        inflate(context, R.layout.cell_searching_device_view, this);
        ImageView progressSearching = (ImageView) findViewById(R.id.cell_searching_device_search_image_view);
        mDeviceImage = (ImageView) findViewById(R.id.cell_searching_device_device_image_view);

        mCountDownTimer = new CountDownTimer(5, 5) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                int circleCenterToSearchImage = ImageUtils.dp2px(context, 30);
                int periodMs = 2000;
                int deg = 360;
                long now = System.currentTimeMillis();
                // The angle comes from wall-clock time, one full turn per 2000 ms. If now % 2000
                // is 500, totalDeg % 360 is 90, angle is -π/2, and the indicator sits 30 dp above
                // the corner.
                long totalDeg = (long) (now / (double) periodMs * deg);
                // Negated so that, with y growing downward, the motion is counter-clockwise on
                // screen.
                double angle = -Math.PI * (totalDeg % deg) / 180;
                int x = (int) (mDeviceImage.getLeft() + circleCenterToSearchImage * Math.cos(angle));
                int y = (int) (mDeviceImage.getTop() + circleCenterToSearchImage * Math.sin(angle));
                progressSearching.setX(x);
                progressSearching.setY(y);
                // Restarting here is what makes the single-shot timer loop. cancel ends the chain.
                mCountDownTimer.start();
            }
        };
    }

    public void setDeviceImage(int deviceResourceId) {
        mDeviceImage.setImageResource(deviceResourceId);
    }

    public void startLoadingAnimation() {
        mCountDownTimer.start();
    }

    public void stopLoadingAnimation() {
        mCountDownTimer.cancel();
    }
}
