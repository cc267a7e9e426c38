/*
 * Drives a thermostat control screen made of a round panel split into three sectors and a round
 * power button. Touches are hit-tested against a circle centred in each view. The panel highlights
 * the touched sector on press and fires the matching listener on release: auto for the lower
 * sector, heat on the right, cool on the left. update repaints the mode buttons from the
 * thermostat's away mode and HVAC mode. The host must set each listener before the user can tap,
 * because the helpers call them directly.
 */
package com.obnonor.dch.ui.nest.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.nest.NestThermostat;

public class NestThermostatControlFragment extends NestThermostatDefaultFragment
{
	private ImageView mControlPanel,
					  mPowerBtn,
					  mHeater,
	  				  mCool,
	  				  mAuto;
	
	/**
	 * Set by the host through the four setters, and called once per completed tap in the matching
	 * area.
	 */
	private OnControlTouchListener mCoolListener,
								   mHeaterListener,
								   mAutoListener,
								   mPowerListener;
	
	/**
	 * The thermostat travels in the argument bundle. The base class onCreate restores it into
	 * mThermostat before onCreateView runs.
	 */
	public static NestThermostatControlFragment newInstance(NestThermostat thermostat)
	{
		NestThermostatControlFragment fragment = new NestThermostatControlFragment();
		fragment.setArguments(getThermostatBundle(thermostat));
	
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mView = inflater.inflate(R.layout.fragment_thermostat_control, container, false);
		initialComponent(mView);
		// Runs after initialComponent, so the view null check in update passes on this first call.
		update(mThermostat);
		
		return mView;
	}

	private void initialComponent(View view)
	{
		mControlPanel = (ImageView) view.findViewById(R.id.thermostat_control_panel);
		mPowerBtn = (ImageView) view.findViewById(R.id.thermostat_control_power);
		mHeater = (ImageView) view.findViewById(R.id.thermostat_control_heater);
		mCool = (ImageView) view.findViewById(R.id.thermostat_control_cool);
		mAuto = (ImageView) view.findViewById(R.id.thermostat_control_auto);
		
		mControlPanel.setOnTouchListener(mOnPanelTouchListener);
        mPowerBtn.setOnTouchListener(mOnPowerTouchListener);
	}

	public void setOnCoolTouchListener(OnControlTouchListener listener)
	{
		mCoolListener = listener;
	}

	public void setOnHeaterTouchListener(OnControlTouchListener listener)
	{
		mHeaterListener = listener;
	}
	
	public void setOnAutoTouchListener(OnControlTouchListener listener)
	{
		mAutoListener = listener;
	}

	public void setOnPowerTouchListener(OnControlTouchListener listener)
	{
		mPowerListener = listener;
	}
	
	/**
	 * Does nothing until the views exist, so calls made before onCreateView are dropped,
	 * thermostat included. HOME selects the "on" images and AUTO or AWAY the "away" images. Any
	 * other away mode leaves the buttons unchanged.
	 */
	public void update(NestThermostat thermostat)
	{
		if ((mHeater != null) && (mCool != null) && (mAuto != null))
		{
			mThermostat = thermostat;
			switch (mThermostat.awayMode)
			{
				case HOME:
					updateViewByHvacMode(R.drawable.nest_heater_on, R.drawable.nest_cold_on, R.drawable.nest_auto_on);
					break;
				
				case AUTO:
				case AWAY:
					updateViewByHvacMode(R.drawable.nest_heater_away, R.drawable.nest_cold_away, R.drawable.nest_auto_away);
					break;
	
				default:
					break;
			}
		}
	}
	
	/**
	 * The HVAC mode picks which single button gets the passed active image, and the others get
	 * their off image. OFF turns all three off and swaps the power icon.
	 */
	private void updateViewByHvacMode(int heaterImgResid, int coldImgResid, int autoImgResid)
	{
		switch (mThermostat.hvacMode)
		{
			case HEAT:
				mPowerBtn.setImageResource(R.drawable.nest_power_on_icon);
				mHeater.setBackgroundResource(heaterImgResid);
				mCool.setBackgroundResource(R.drawable.nest_cold_off);
				mAuto.setBackgroundResource(R.drawable.nest_auto_off);
				break;
				
			case COOL:
				mPowerBtn.setImageResource(R.drawable.nest_power_on_icon);
				mCool.setBackgroundResource(coldImgResid);
				mHeater.setBackgroundResource(R.drawable.nest_heater_off);
				mAuto.setBackgroundResource(R.drawable.nest_auto_off);
				break;
				
			case BOTH:
				mPowerBtn.setImageResource(R.drawable.nest_power_on_icon);
				mAuto.setBackgroundResource(autoImgResid);
				mHeater.setBackgroundResource(R.drawable.nest_heater_off);
				mCool.setBackgroundResource(R.drawable.nest_cold_off);
				break;
				
			case OFF:
				mPowerBtn.setImageResource(R.drawable.nest_power_off_icon);
				mHeater.setBackgroundResource(R.drawable.nest_heater_off);
				mCool.setBackgroundResource(R.drawable.nest_cold_off);
				mAuto.setBackgroundResource(R.drawable.nest_auto_off);
				break;
				
			default:
				break;
		}
	}
		
	private View.OnTouchListener mOnPanelTouchListener = new View.OnTouchListener()
	{
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Coordinates are taken relative to the view centre. View y grows downward, so y > 0
            // is the lower half.
            float w = (float) v.getWidth(), h = (float) v.getHeight(),
            	  centerX = (w / 2f), centerY = (h / 2f),
            	  x = event.getX() - centerX, y = event.getY() - centerY;

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The hit circle's radius is half the width. With a 200-pixel view the centre
                    // is at 100,100, so a touch at 150,180 gives x = 50 and y = 80. That is 2500 +
                    // 6400 = 8900, which is within 10000, so it counts.
                    if ((x * x + y * y) <= centerX * centerX)
                    	mChangeOnTouchBaground(x, y);
                    break;

                case MotionEvent.ACTION_UP:
                    // The highlight is cleared on every release, even one outside the circle.
                    mControlPanel.setBackgroundResource(R.drawable.nest_control_panel_bg);
                    if ((x * x + y * y) <= centerX * centerX)
                    {
                        // tan(π/6) is about 0.577, so auto covers touches more than 30° below
                        // horizontal, a 120° sector. For x = 50 and y = 80 the ratio is 1.6,
                        // giving auto. For x = 100 and y = 20 it is 0.2, giving heat. A touch on
                        // the upper vertical line, with x == 0 and y ≤ 0, matches no branch.
                        if (y > 0 && (x == 0 || (Math.abs(y / x) > Math.tan(Math.PI / 6))))
                        {
                            mWhenAutoClicked();
                        }
                        else if (x > 0)
                        {
                            mWhenHeatClicked();
                        }
                        else if (x < 0)
                        {
                            mWhenCoolClicked();
                        }
                    }
                    break;
                    
                case MotionEvent.ACTION_CANCEL:
                	 mControlPanel.setBackgroundResource(R.drawable.nest_control_panel_bg);
                	 break;

                default:
                    break;
            }
            // Always consuming the event keeps MOVE, UP and CANCEL events coming after the DOWN.
            return true;
        }
    };

    private View.OnTouchListener mOnPowerTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // A DOWN outside the circle returns false, so the button gets no further events for
            // that gesture.
            boolean isTouch = false;

            float w = (float) v.getWidth(), h = (float) v.getHeight(),
    			  centerX = (w / 2f), centerY = (h / 2f),
    			  x = event.getX() - centerX, y = event.getY() - centerY;
            
            // CANCEL is checked before the hit test so that the pressed image is reset wherever
            // the finger is.
            if (event.getAction() == MotionEvent.ACTION_CANCEL)
            {
            	mPowerBtn.setBackgroundResource(R.drawable.nest_power_off);
            }
            else if ((x * x + y * y) <= centerX * centerX)
            {
            	isTouch = true;
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mPowerBtn.setBackgroundResource(R.drawable.nest_power_on);
                        break;

                    case MotionEvent.ACTION_UP:
                        mPowerBtn.setBackgroundResource(R.drawable.nest_power_off);
                        mWhenPowerClicked();
                        break;

                    default:
                        break;
                }
            }
            return isTouch;
        }
    };
    
    /**
     * Uses the same sector test as the release handler, so the highlighted sector matches the
     * action that fires. Touches on the upper vertical line leave the background unchanged.
     */
    private void mChangeOnTouchBaground(float x, float y)
    {
        if (y > 0 && (x == 0 || (Math.abs(y / x) > Math.tan(Math.PI / 6))))
        {
            mControlPanel.setBackgroundResource(R.drawable.nest_auto);
        }
        else if (x > 0)
        {
            mControlPanel.setBackgroundResource(R.drawable.nest_heater);
        }
        else if (x < 0)
        {
            mControlPanel.setBackgroundResource(R.drawable.nest_cooler);
        }
    }

    private void mWhenCoolClicked()
    {
    	mCoolListener.onTouch();
    }

    private void mWhenHeatClicked()
    {
    	mHeaterListener.onTouch();
    }

    private void mWhenAutoClicked()
    {
    	mAutoListener.onTouch();
    }

    private void mWhenPowerClicked()
    {
    	mPowerListener.onTouch();
    }    
   
	//**** Listener
	public static interface OnControlTouchListener
	{
		void onTouch();
	}	
}
