/*
 * Builds the rows of a device's detail screen as an expandable list. Each group is one feature the
 * device supports, and a few groups expand into a single child row that holds a slider or a ring
 * of duration buttons. The constructor first picks the displayed action types in enum order. It
 * then bundles every supported action, plus a few extra ones, into one multi-action request whose
 * results land in each action's cache. getGroupView and getChildView read those cached values
 * through MDActionHelper and wire clicks, toggles, seek bars and buttons back to action.set.
 * getGroupView reassigns the view fields for the row it is building, so the private helpers always
 * act on that row; it also sets the selected duration index that getChildView reads afterwards.
 */
package com.obnonor.dch.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDActionHelper;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.schedule.MDSchedule;
import com.obnonor.dch.ui.view.CircleButtonLayout;
import com.obnonor.dch.ui.view.CustomButton;
import com.obnonor.dch.ui.view.LockView;
import com.obnonor.dch.ui.view.PowerButton;
import com.obnonor.lib.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Promise;

public class DeviceDetailAdapter extends BaseExpandableListAdapter {

	/**
	 * Each constant's name doubles as the device action name passed to mDevice.getAction, and the
	 * declaration order is the order in which rows appear. Schedule, SoundDetectionTest and Info
	 * are shown without needing a matching action.
	 */
	public static enum ActionType {
		SocketToggle,
		PowerMeterLevel,
		
		SirenAlarmIsPlaying,
		SirenAlarmSelectedSound,
		SirenAlarmVolume,
		SirenAlarmDuration,
		
		WaterDetectorLogs,
		
		ContactSensorToggle,
		ContactSensorState,
		
		MotionDetectorToggle,
		MotionDetectorLogs,
		
		SmokeDetectorLogs,
		
		MotionDetectorSensitivity,
		SmokeDetectorSensitivity,
		
		LightSensorIllumination,
		
		TemperatureSensorCurrent,
		
		SmartLockState,
		SmartLockLogs,
		SmartLockUserCodeList,
		SmartLockAutoLock,
		SmartLockAudioFeedback,
		
		BateryLevel,
		
		IPCamMotionDetectionToggle,
		IPCamSoundDetectionToggle,
		IPCamCeilingMount,
		
		SoundDetectorLogs,
		SoundDetectionTest,
		
		Schedule,
		Info,
		
		;
		
		/**
		 * Scans the constants linearly and compares exact, case-sensitive names. Any name with no
		 * matching constant falls back to Info, and a null argument throws NullPointerException
		 * from str.equals.
		 */
		public static ActionType fromString(String str) {
			ActionType values[] = ActionType.values();
			for (int i=0 ; i<values.length ; i++) {
				if (str.equals(values[i].name())) {
					return values[i];
				}
			}
			return Info;
		}
	}
	
	private static final String TAG = "DeviceDetailAdapter";
	
	/**
	 * Delay in milliseconds before the power meter is read again after the socket is switched on;
	 * it is passed to Handler.postDelayed.
	 */
	private static final int GET_METER_AFTER_POWER_TOGGLE_TIME = 2000;
	
	/**
	 * These actions are fetched with the rest in getValuesForActions but never get rows of their
	 * own. For example, getGroupView only checks whether TemperatureSensorLimit exists in order to
	 * pick the thermal title.
	 */
	private static final String[] ADDITIONAL_ACTION_NAMES = {
		"SirenAlarmSoundList",
		"TemperatureSensorLimit",
		"PowerMeterSettings",
	};
	
	protected final Context mContext;
	protected final MDBaseDevice mDevice;
	
	/**
	 * Holds the device actions in the same order as their types in mDisplayedActions. That list
	 * can also carry extra trailing entries that have no action.
	 */
	private final List<MDAction> mSupportedActions = new ArrayList<MDAction>();
	private final List<ActionType> mDisplayedActions = new ArrayList<DeviceDetailAdapter.ActionType>();
	
	/**
	 * Combined request rebuilt on each getValuesForActions call; every supported and extra action
	 * is added to it so a single getNested fetches them all.
	 */
	private MDAction mMultiAction;
	
	/**
	 * These point into whichever group row getGroupView bound most recently, and setIndicator,
	 * setPowerButton and setDurationUI write through them.
	 */
	private ImageView mIndicatorImageView;
	private PowerButton mPowerButtonFrameLayout;
	private TextView mValueTextView, mUnitTextView;
	
	/**
	 * Index into the duration arrays of the current device type, with -1 meaning no cached
	 * duration has matched yet. setDurationUI writes it and getChildView reads it to preselect a
	 * button.
	 */
	private int mDurationSelectedButtonNo = -1;
	
	/**
	 * Set to true on the main thread once the schedule fetch completes. Until then the Schedule
	 * row leaves its value text unset.
	 */
	public boolean scheduleFetchSuccess = false;
	
	/**
	 * getDisplayedActions must run first, because getValuesForActions iterates mSupportedActions
	 * and preloadSchedule checks mDisplayedActions for Schedule.
	 */
	public DeviceDetailAdapter(Context context, MDBaseDevice device){
		mContext = context;
		mDevice = device;
		
		getDisplayedActions();
		getValuesForActions();
	}
	
	/**
	 * Walks the enum in declaration order and skips types the device has no action for. It also
	 * skips volume on SirenZ5 and sensitivity on SmokeDetector even when those actions exist.
	 * Skipped types are left out of both lists, which keeps them aligned.
	 */
	private void getDisplayedActions() {
		ActionType[] actionArray = ActionType.values();
		for (int i=0 ; i<actionArray.length ; i++) {
			ActionType type = actionArray[i];
			if (mDevice.getAction(type.name()) == null)
				continue;
			if (mDevice.getType() == MDBaseDevice.Type.SirenZ5 && type == ActionType.SirenAlarmVolume)
				continue;
			if (mDevice.getType() == MDBaseDevice.Type.SmokeDetector && type == ActionType.SmokeDetectorSensitivity)
				continue;
			mSupportedActions.add(mDevice.getAction(type.name()));
			mDisplayedActions.add(type);
		}
		// Schedule is added for these five device types whether or not a Schedule action exists,
		// so its row relies only on the device's schedule object.
		if (mDevice.getType() == MDBaseDevice.Type.PlugBasic || mDevice.getType() == MDBaseDevice.Type.PlugAdvanced
				|| mDevice.getType() == MDBaseDevice.Type.MotionDetector 
				|| mDevice.getType() == MDBaseDevice.Type.DoorSensor || mDevice.getType() == MDBaseDevice.Type.PIR) {
			mDisplayedActions.add(ActionType.Schedule);
		}
		if (mDevice.getModel().equals("DCH-S165")) {
			// Add a sound detection test button
			mDisplayedActions.add(ActionType.SoundDetectionTest);
		}
		// Info is always the last item
		mDisplayedActions.add(ActionType.Info);
	}
	
	/**
	 * Public so the screen can refresh values later; each call creates a new multi action.
	 * extrasList gets exactly one entry per added action, in the same order, with null meaning no
	 * arguments. Log actions get the default log arguments.
	 */
	public void getValuesForActions() {
		mMultiAction = MDActionHelper.multiAction(mDevice);
		
		List<Map<String, Object>> extrasList = new ArrayList<Map<String,Object>>();
		for (MDAction action : mSupportedActions) {
			mMultiAction.addAction(action);
			
			// Maps the action name back to its type so that log actions can be told apart from the
			// others.
			ActionType actionType = ActionType.fromString(action.getName());
			switch (actionType) {
			case WaterDetectorLogs:
			case MotionDetectorLogs:
			case SmokeDetectorLogs:
			case SoundDetectorLogs:
			case SmartLockLogs:
				extrasList.add(MDActionHelper.defaultLogArguments());
				break;
			default:
				extrasList.add(null);
				break;
			}
		}
		// Contact sensor logs are fetched with log arguments even though no row of type
		// ContactSensorLogs exists.
		MDAction action = mDevice.getAction("ContactSensorLogs");
		if (action != null) {
			mMultiAction.addAction(action);
			extrasList.add(MDActionHelper.defaultLogArguments());
		}
		for (String name : ADDITIONAL_ACTION_NAMES) {
			action = mDevice.getAction(name);
			if (action != null) {
				mMultiAction.addAction(action);
				extrasList.add(null);
			}
		}
		
		// Hands the same multi action and extras list to the schedule so the schedule fetch can be
		// appended before getNested issues the combined request.
		preloadSchedule(mMultiAction, extrasList);
		
		mMultiAction.getNested(extrasList);
	}
	
	
	/**
	 * Does nothing unless Schedule is displayed. A failure only logs its message. Success sets
	 * scheduleFetchSuccess and calls notifyDataSetChanged, so the Schedule row is redrawn with the
	 * selected schedule text.
	 */
	private void preloadSchedule(final MDAction multiAction, final List<Map<String, Object>> extrasList) {
		if (mDisplayedActions.contains(ActionType.Schedule)) {
			mDevice.getSchedule().fetchAppend(multiAction, extrasList)
				.fail(new Promise.FailOnMainThread() {
					@Override
					public void onFail(Exception tr) {
						LogUtil.e(TAG, tr.getMessage());
					}
					
				}).done(new Promise.DoneOnMainThread<MDSchedule>() {
					@Override
					public void onDone(MDSchedule schedule) {
						LogUtil.i(TAG, "SELECTED SCHEDULE: " + schedule.getSelectedSchedule());
						scheduleFetchSuccess = true;
						notifyDataSetChanged();
					}
				});
		}
	}

	@Override
	public ActionType getGroup(int groupPosition) {
		return mDisplayedActions.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mDisplayedActions.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		LogUtil.d(TAG, "GET GROUP VIEW ");
		
		ActionType actionType = getGroup(groupPosition);
		// For Schedule, SoundDetectionTest and Info there may be no action with that name. The
		// defaults then stay false, -1 and null, and the action-dependent branches below are not
		// used for those types.
		MDAction action = mDevice.getAction(actionType.name());
		boolean valToBoolean = false;
		int valToInteger = -1;
		String valToString = null;
		if (action != null) {
			valToBoolean = MDActionHelper.getCachedBoolean(action);
			valToInteger = MDActionHelper.getCachedInt(action);
			valToString = MDActionHelper.getCachedString(action);
		}
		
		// Chooses the layout resource for this type. A recycled row is kept only if its view id
		// equals that layout id; otherwise a fresh row is inflated without a parent.
		int mCurrentViewId = getListId(actionType);
		View row = convertView;
		if (row == null || mCurrentViewId != row.getId()) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = (View)inflater.inflate(mCurrentViewId, null);
		}
		
		TextView mDetailItemTitle = (TextView) row.findViewById(R.id.detail_list_title);
		ImageView mImageStatusView = (ImageView) row.findViewById(R.id.detail_list_image_status);
		// The shared fields are reassigned on every call, so later helper calls in this method
		// affect only the row being returned.
		mPowerButtonFrameLayout = (PowerButton) row.findViewById(R.id.power_button);
		mIndicatorImageView = (ImageView) row.findViewById(R.id.detail_list_indicator);
		mValueTextView = (TextView) row.findViewById(R.id.detail_list_value);
		mUnitTextView = (TextView) row.findViewById(R.id.detail_list_unit);
		
		String mDetailTitleString = null;
		
		switch (actionType) {
		case SocketToggle:
			mDetailTitleString = mContext.getString(R.string.power);
			setPowerButton(valToBoolean);
			mPowerButtonFrameLayout.setOnClickListener(mPowerButtonOnClickListener);
			break;
		case PowerMeterLevel:
			mDetailTitleString = mContext.getString(R.string.meter);
			mValueTextView.setText(valToString);
			mUnitTextView.setText(mContext.getString(R.string.w));
			mIndicatorImageView.setVisibility(View.VISIBLE);
			break;
			
			
		case SirenAlarmDuration:
			mDetailTitleString = mContext.getString(R.string.duration);
			setDurationUI(valToInteger);
			setIndicator(isExpanded);
			break;
		case SirenAlarmVolume:
			mDetailTitleString = mContext.getString(R.string.volume);
			mImageStatusView.setVisibility(View.GONE);
			setIndicator(isExpanded);
			break;
		case SirenAlarmIsPlaying:
			mDetailTitleString = mContext.getString(R.string.siren);
			if (valToBoolean) {
				// The animation is started from a one-time pre-draw listener that removes itself,
				// so it begins once the view is about to draw rather than while the row is still
				// being bound.
				mImageStatusView.setBackgroundResource(R.anim.siren_alarm_anim);
				final AnimationDrawable anim = (AnimationDrawable) mImageStatusView.getBackground();
				final ImageView statusView = mImageStatusView;
				statusView.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							statusView.getViewTreeObserver().removeOnPreDrawListener(this);
							anim.start();
							return true;
						}
					}
				);
			} else {
				mImageStatusView.setBackgroundResource(R.drawable.siren_alarm_off);
			}
			mImageStatusView.setOnClickListener(mSirenButtonOnClickListener);
			break;
		case SirenAlarmSelectedSound:
			final String[] SOUND_LIST = mContext.getResources().getStringArray(R.array.sound_list);
			mDetailTitleString = mContext.getString(R.string.sound);
			mValueTextView.setTextAppearance(mContext, R.style.DetailListValue_small);
			mUnitTextView.setVisibility(View.GONE);
			// Values of 0 or below leave the text untouched. Positive values map to a 0-based
			// index that wraps every ten: 1 gives index 0, 10 gives 9, and 12 gives (12-1)%10 = 1.
			if (valToInteger > 0) {
				int index = (valToInteger - 1) % 10;
				mValueTextView.setText(SOUND_LIST[index]);
			}
			break;
		
		case MotionDetectorLogs:
		case SmokeDetectorLogs:
		case SoundDetectorLogs:
		case WaterDetectorLogs:
		case SmartLockLogs:
			
			if (actionType == ActionType.SmartLockLogs) {
				mDetailTitleString = mContext.getString(R.string.history);
			} else {
				mDetailTitleString = mContext.getString(R.string.last_detection);
			}
			mValueTextView.setVisibility(View.INVISIBLE);
			mUnitTextView.setVisibility(View.GONE);
			// The cache is expected to be a JSONArray whose first entry is shown as the latest
			// log. For water logs, the first entry with IsWater true is used instead, or the first
			// entry if none has it. A JSONException is swallowed, which leaves the value text
			// invisible.
			JSONArray list = (JSONArray) action.getCached();
    		int secondsSince1970 = 0;
    		if (list != null && list.length() > 0) {
                try {
	                JSONObject lastLog = list.getJSONObject(0);
	                if (actionType == ActionType.WaterDetectorLogs) {
	                	for (int i=0 ; i<list.length() ; i++) {
	                		JSONObject object = list.getJSONObject(i);
	                		if (object.getBoolean("IsWater")) {
	                			lastLog = object;
	                			break;
	                		}
	                	}
	                }
	                
	                // TimeStamp is read as a string and parsed into whole seconds since the epoch.
	                // A value that does not parse throws NumberFormatException, which the
	                // JSONException handler does not catch.
	                secondsSince1970 = Integer.parseInt(lastLog.getString("TimeStamp"));
	                // Water, smoke and sound rows show a date. Motion and lock rows show a 12-hour
	                // time with AM/PM in the unit view.
	                switch (actionType) {
	                case WaterDetectorLogs:
	                case SmokeDetectorLogs:
	                case SoundDetectorLogs:
	                	setDatestamp(secondsSince1970, mValueTextView);
	                	break;
	                case MotionDetectorLogs:
	                case SmartLockLogs:
	                	setTimestamp(secondsSince1970, mValueTextView, mUnitTextView);
	                	break;
					default:
	                }
                } catch (JSONException e) {
                }
            }
            
    		break;
    		
					
		case ContactSensorToggle:
		case MotionDetectorToggle:
		case SmartLockAudioFeedback:
			if (actionType == ActionType.ContactSensorToggle) {
				mDetailTitleString = mContext.getString(R.string.contact_detection);
			} else if (actionType == ActionType.MotionDetectorToggle) {
				mDetailTitleString = mContext.getString(R.string.motion_detection);
			} else if (actionType == ActionType.SmartLockAudioFeedback) {
				mDetailTitleString = mContext.getString(R.string.sound_feedback);
			}
			mImageStatusView.setImageResource(valToBoolean ? R.drawable.btn_switch_on
					: R.drawable.btn_switch_off);
			// Copied into a final local so the click listener can read it. The listener flips the
			// action's cached boolean as it stands at click time, not the value seen when the row
			// was bound.
			final ActionType actionType1 = actionType;
			mImageStatusView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MDAction action = mDevice.getAction(actionType1.name());
					if (action != null)
						action.set(!MDActionHelper.getCachedBoolean(action) , null);
				}
			});
			break;
		case MotionDetectorSensitivity:
		case SmokeDetectorSensitivity:
			mDetailTitleString = mContext.getString(R.string.sensitivity);
			mImageStatusView.setVisibility(View.GONE);
			setIndicator(isExpanded);
			break;
		case LightSensorIllumination:
			mDetailTitleString = mContext.getString(R.string.illumination);
			// Cached values of 10 and above show the day icon, so 10 is day and 9 is night. The -1
			// default for a missing value shows night.
			boolean isDay = valToInteger >= 10 ? true : false;
			mImageStatusView.setImageResource(isDay ? 
					R.drawable.ic_device_status_illumination_day : R.drawable.ic_device_status_illumination_night);
			mIndicatorImageView.setVisibility(View.INVISIBLE);
			break;
		case TemperatureSensorCurrent:
			// Whether a TemperatureSensorLimit action exists decides the title and whether the row
			// shows an indicator.
			MDAction limitAction = mDevice.getAction("TemperatureSensorLimit");
			if (limitAction != null) {
				mDetailTitleString = mContext.getString(R.string.thermal);
				mIndicatorImageView.setVisibility(View.VISIBLE);
			} else {
				mDetailTitleString = mContext.getString(R.string.temperature);
				mIndicatorImageView.setVisibility(View.INVISIBLE);
			}
			// Celsius is used unless the stored unit preference is true. With Celsius, the cached
			// string is shown unchanged.
			SharedPreferences sharedPref = mContext.getSharedPreferences("TermometerPreferenceKey", Context.MODE_PRIVATE);
			boolean unitFahrenheit = sharedPref.getBoolean("UnitPreferenceKey", false);
			
			if (unitFahrenheit) {
				mUnitTextView.setText(mContext.getResources().getString(R.string.fahrenheit_degree));
				if (valToString != null) {
					// Converts the cached integer and truncates the result. For example, 25 gives
					// 77, and 21 gives 69.8, which is shown as 69.
					int fahrenheit  = (int) (valToInteger * 1.8 + 32);
					mValueTextView.setText(String.valueOf(fahrenheit));
				}
			} else {
				mUnitTextView.setText(mContext.getResources().getString(R.string.celsius_degree));
				mValueTextView.setText(valToString);
			}
			break;
		case SmartLockState:
			mDetailTitleString = mContext.getString(R.string.lock);
			LockView lockView = (LockView) row.findViewById(R.id.lockview);
			setLockUI(lockView, valToString);
			lockView.setOnLockViewStateChangedListener(mLockViewStateChangedListener);
			break;
		case SmartLockAutoLock:
			mDetailTitleString = mContext.getString(R.string.auto_lock);
			setDurationUI(valToInteger);
			setIndicator(isExpanded);
			break;
			
		case BateryLevel:
			mDetailTitleString = mContext.getString(R.string.battery);
			mValueTextView.setText(valToString);
			mUnitTextView.setText(mContext.getResources().getString(R.string.percentage));
			mIndicatorImageView.setVisibility(View.INVISIBLE);
			break;
			
		case ContactSensorState:
			mDetailTitleString = mContext.getString(R.string.window_door);
			mImageStatusView.setImageResource(valToBoolean ? 
					R.drawable.ic_device_status_window_closed : R.drawable.ic_device_status_window_open);
			break;
		case SoundDetectionTest:
			mDetailTitleString = mContext.getString(R.string.detection_test);
			mImageStatusView.setVisibility(View.GONE);
			break;
			
		case SmartLockUserCodeList:
			mDetailTitleString = mContext.getString(R.string.device_detail_access_management);
			mUnitTextView.setVisibility(View.GONE);
			mIndicatorImageView.setVisibility(View.VISIBLE);
			break;
			
		case Schedule:
			mDetailTitleString = mContext.getString(R.string.schedule);
			mValueTextView.setTextAppearance(mContext, R.style.DetailListValue_small);
			mUnitTextView.setVisibility(View.GONE);
			mIndicatorImageView.setVisibility(View.VISIBLE);
			
			if (scheduleFetchSuccess)
				mValueTextView.setText(mDevice.getSchedule().getSelectedSchedule());
			break;
		case Info:
			mDetailTitleString = mContext.getString(R.string.information);
			// The new-info image is shown whenever the firmware status is anything other than
			// UP_TO_DATE.
			boolean hasNewFW = mDevice.getFirmware().status != MDBaseDevice.Firmware.Status.UP_TO_DATE;
			mImageStatusView.setImageResource(R.drawable.ic_device_newinfo);
			mImageStatusView.setVisibility(hasNewFW ? View.VISIBLE : View.GONE);
			break;
		default:
			break;
		}
		
		mDetailItemTitle.setText(mDetailTitleString);
		
		return row;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ActionType actionType = getGroup(groupPosition);
		
        // Same reuse rule as the group rows: a recycled child is kept only if its id equals the
        // child layout id.
        int mCurrentChildViewId = getChildListId(actionType);
		View row = convertView;
		if (row == null || mCurrentChildViewId != row.getId()) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = (View)inflater.inflate(mCurrentChildViewId, null);
		}
		
		switch (actionType) {
		case SirenAlarmVolume:
		case MotionDetectorSensitivity:
		case SmokeDetectorSensitivity:
			final ProgressBar progressBar = (ProgressBar)row.findViewById(R.id.progress_bar);
			// A cached value of 999 disables the seek bar. Only the volume type also mirrors the
			// value on the progress bar.
			int value = MDActionHelper.getCachedInt(mDevice.getAction(actionType.name()));
			if (actionType == ActionType.SirenAlarmVolume) {
				progressBar.setProgress(value);
			}
			SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekbar);
			seekBar.setProgress(value);
			seekBar.setEnabled(value != 999);
			// The device is updated once per drag, in onStopTrackingTouch, with the final
			// progress. During the drag only the volume progress bar follows along.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { 
					MDAction action = mDevice.getAction(actionType.name());
					if (action != null) {
						action.set(seekBar.getProgress(), null);
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (actionType == ActionType.SirenAlarmVolume)
						progressBar.setProgress(progress);
				}
			});
			break;
			
		case SirenAlarmDuration:
		case SmartLockAutoLock:
			final String[] mDurationValueStrings;
			final String[] mDurationUnitStrings;
            
			// DoorLock uses the lock arrays, SirenS2 uses its own values with the shared siren
			// units, and every other type uses the Z5 values. The same split is repeated in
			// onToggled and setDurationUI, so the three places must stay aligned.
			switch (mDevice.getType()) {
            case DoorLock:
            	mDurationValueStrings = mContext.getResources().getStringArray(R.array.lock_auto_value);
            	mDurationUnitStrings = mContext.getResources().getStringArray(R.array.lock_auto_unit);
            	break;
            case SirenS2:
            	mDurationValueStrings = mContext.getResources().getStringArray(R.array.siren_s2_duration_value);
            	mDurationUnitStrings = mContext.getResources().getStringArray(R.array.siren_duration_unit);
            	break;
            default:
            	mDurationValueStrings = mContext.getResources().getStringArray(R.array.siren_z5_duration_value);
            	mDurationUnitStrings = mContext.getResources().getStringArray(R.array.siren_duration_unit);
            }
			
			final CircleButtonLayout circleButtonLayout = (CircleButtonLayout)row.findViewById(R.id.main_relative_layout);
			// Button i is labelled with value i followed by unit i, so the value and unit arrays
			// must have the same length. On devices other than DoorLock, the last button shows the
			// repeat image and hides its text.
			for (int i=0 ; i<mDurationValueStrings.length ; i++) {
	            CustomButton circleButton = new CustomButton(mContext, R.layout.cell_button_circle);
				circleButton.setText(mDurationValueStrings[i].concat(mDurationUnitStrings[i]));
				
				// If duration is repeat ...
		        int lastOne = mDurationValueStrings.length - 1;
				if (i == lastOne && mDevice.getType() != MDBaseDevice.Type.DoorLock) {
					circleButton.getImageView().setImageResource(R.drawable.btn_duration_repeat);
					circleButton.getTextView().setVisibility(View.INVISIBLE);
				}
				
				// If this button's index is selected index,
				// Set this button selected at the wake-up.
				if (mDurationSelectedButtonNo == i) {
					circleButton.setSelected(true);
				} else {
					circleButton.setSelected(false);
				}
				
				circleButtonLayout.addViewAuto(circleButton);
			}
			
			circleButtonLayout.setSingleSelected(true);
			circleButtonLayout.setOnCircleButtonToggledListener(new CircleButtonLayout.OnCircleButtonToggledListener() {
				
				@Override
		        public void onToggled(int index) {
		            int[] mDurationInSec;
		            switch (mDevice.getType()) {
		            case DoorLock:
		            	mDurationInSec = mContext.getResources().getIntArray(R.array.lock_auto_secs);
		            	break;
		            case SirenS2:
		            	mDurationInSec = mContext.getResources().getIntArray(R.array.siren_s2_duration_secs);
		            	break;
		            default:
		            	mDurationInSec = mContext.getResources().getIntArray(R.array.siren_z5_duration_secs);
		            }
		            int buttonCode = mDurationInSec[index];
		            MDAction action = mDevice.getAction(actionType.name());
		            if (action != null) {
		            	action.set(buttonCode, null);
		            }
				}
			});
			break;
		default: break;
		}
		
		
		return row;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 1 exactly for the types that getChildListId maps to a layout, and 0 for all
		// others, so no other group ever asks for a child view.
		ActionType mCurrentItem = getGroup(groupPosition);
		switch(mCurrentItem) {
		case SirenAlarmVolume:
		case SirenAlarmDuration:
		case SmartLockAutoLock:
		case MotionDetectorSensitivity:
		case SmokeDetectorSensitivity:
			return 1;
		default:
			return 0;
		}
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Types not listed here get -1, which is not a layout resource.
	 */
	private int getListId(ActionType item) {
		int resId;
		switch (item) {
		case WaterDetectorLogs:
		case PowerMeterLevel:
		case MotionDetectorLogs:
		case SmokeDetectorLogs:
		case SirenAlarmDuration:
		case SirenAlarmSelectedSound:
		case SoundDetectorLogs:
		case SmartLockLogs:
		case SmartLockAutoLock:
		case TemperatureSensorCurrent:
		case BateryLevel:
		case SmartLockUserCodeList:
		case Schedule:
			resId = R.layout.cell_device_detail_value_unit_indicator;
			break;
		case SocketToggle:
			resId = R.layout.cell_device_detail_power;
			break;
		case SmartLockState:
			resId = R.layout.cell_device_detail_lock;
			break;
		case ContactSensorToggle:
		case MotionDetectorToggle:
		case SirenAlarmIsPlaying:
		case SmartLockAudioFeedback:
			resId = R.layout.cell_device_detail_image;
			break;
		case SirenAlarmVolume:
		case ContactSensorState:
		case MotionDetectorSensitivity:
		case SmokeDetectorSensitivity:
		case LightSensorIllumination:
		case SoundDetectionTest:
		case Info:
			resId = R.layout.cell_device_detail_image_indicator;
			break;
		default:
            resId = -1;
            break;
		}
		return resId;
	}
	
	private int getChildListId(ActionType mCurrentGroupItem) {
		int resId;
		switch (mCurrentGroupItem) {
		case SirenAlarmDuration:
		case SmartLockAutoLock:
			resId = R.layout.cell_circle_buttons;
			break;
		case SirenAlarmVolume:
			resId = R.layout.cell_volume_slider;
			break;
		case MotionDetectorSensitivity:
		case SmokeDetectorSensitivity:
			resId = R.layout.cell_sensitivity_slider;
			break;
		default:
            resId = -1;
            break;
		}
		return resId;
	}
	
	/**
	 * Acts on the power button of the row currently being bound by getGroupView.
	 */
	private void setPowerButton(boolean isOn) {
        if (isOn) {
        	mPowerButtonFrameLayout.setPowerOn();
        } else {
        	mPowerButtonFrameLayout.setPowerOff();
        }
    }
	
	/**
	 * Shows the up arrow while the group is expanded and the down arrow while it is collapsed.
	 */
	private void setIndicator(boolean isExpanded) {
		if (isExpanded) {
			mIndicatorImageView.setImageResource(R.drawable.ic_ind_up);
		} else {
			mIndicatorImageView.setImageResource(R.drawable.ic_ind_down);
		}
	}
	
	/**
	 * A null cached state leaves the lock view as it is.
	 */
	private void setLockUI(LockView lockView, String lockState) {
		if (lockState != null) {
			LockView.LockState state = LockView.LockState.fromValue(lockState);
			lockView.setLockState(state);
		}
	}
	
	/**
	 * Reads the cached power state at click time and sends its inverse. Turning off sets the meter
	 * cache to "0" and redraws at once. Turning on posts a meter read after
	 * GET_METER_AFTER_POWER_TOGGLE_TIME on a Handler tied to the current thread's looper.
	 */
	private View.OnClickListener mPowerButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			MDAction action = mDevice.getAction("SocketToggle");
			if (action != null) {
				boolean powerOn = MDActionHelper.getCachedBoolean(action);
				action.set(!powerOn, null);
				
				if (powerOn) {
					((PowerButton)view).turnOffAnimation();
					
					// set 0 for PowerMeterLevel action
					MDAction powerMeter = mDevice.getAction("PowerMeterLevel");
					if (powerMeter != null) {
						powerMeter.setCache("0");
						notifyDataSetChanged();
					}
				} else {
					((PowerButton)view).turnOnAnimation();
					
					// 2 seconds later, get power meter level
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MDAction powerMeter = mDevice.getAction("PowerMeterLevel");
							if (powerMeter != null) {
								powerMeter.get(null);
							}
						}
					}, GET_METER_AFTER_POWER_TOGGLE_TIME);
				}
			}
		}
	};
	
	/**
	 * Chooses between two separate device actions based on the cached playing flag: stop when it
	 * is playing, and play with arguments built from the device when it is not.
	 */
	private View.OnClickListener mSirenButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MDAction action = mDevice.getAction("SirenAlarmIsPlaying");
			if (action != null) {
				boolean isPlaying = MDActionHelper.getCachedBoolean(action);
				if (isPlaying) {
					mDevice.getAction("SirenAlarmStop").set(null, null);
				} else { 
					mDevice.getAction("SirenAlarmPlay").set(null, 
							MDActionHelper.setSirenAlarmPlayArguments(mDevice));
				}
			}
		}
	};
	
	/**
	 * Sends the new lock state value from the lock view to the SmartLockState action, if the
	 * device has one.
	 */
	private LockView.OnLockViewStateChanged mLockViewStateChangedListener = new LockView.OnLockViewStateChanged() {
		@Override
		public void onStateChanged(LockView.LockState state) {
			MDAction action = mDevice.getAction("SmartLockState");
			if (action != null) {
				action.set(state.getValue(), null);
			}
		}
	};
	
	/**
	 * Searches the seconds array for the cached duration and labels the row with the value and
	 * unit at the matching index. For example, if the entry at index 2 equals the duration, button
	 * 2 becomes selected. With no match the field keeps its previous index, and the labels are set
	 * only when that index is 0 or more.
	 */
	private void setDurationUI(int duration) {
		int mDurationInSec[];
		String[] mDurationValueStrings, mDurationUnitStrings;
        
		switch (mDevice.getType()) {
        case DoorLock:
        	mDurationInSec = mContext.getResources().getIntArray(R.array.lock_auto_secs);
        	mDurationValueStrings = mContext.getResources().getStringArray(R.array.lock_auto_value);
        	mDurationUnitStrings = mContext.getResources().getStringArray(R.array.lock_auto_unit);
        	break;
        case SirenS2:
        	mDurationInSec = mContext.getResources().getIntArray(R.array.siren_s2_duration_secs);
        	mDurationValueStrings = mContext.getResources().getStringArray(R.array.siren_s2_duration_value);
        	mDurationUnitStrings = mContext.getResources().getStringArray(R.array.siren_duration_unit);
        	break;
        default:
        	mDurationInSec = mContext.getResources().getIntArray(R.array.siren_z5_duration_secs);
        	mDurationValueStrings = mContext.getResources().getStringArray(R.array.siren_z5_duration_value);
        	mDurationUnitStrings = mContext.getResources().getStringArray(R.array.siren_duration_unit);
		}
		
		for (int buttonNo=0 ; buttonNo < mDurationInSec.length ; buttonNo++) {
			if (duration == mDurationInSec[buttonNo]) {
				mDurationSelectedButtonNo = buttonNo;
				break;
			}
		}
		if (mDurationSelectedButtonNo >= 0) {
			mValueTextView.setText(mDurationValueStrings[mDurationSelectedButtonNo]);
			mUnitTextView.setText(mDurationUnitStrings[mDurationSelectedButtonNo]);
		}
	}
	
	/**
	 * Set the timestamp
	 * @param secondsSince1970
	 * @param hourAndMin
	 * @param amPm
	 */
	private void setTimestamp(int secondsSince1970, TextView hourAndMin, TextView amPm) {
        
		// Widening to long before multiplying by 1000 keeps large second counts from overflowing
		// int arithmetic. The time and AM/PM are formatted in the device's time zone, not the
		// phone's.
		Date date = new Date((long) secondsSince1970 * 1000);
        // "hh" gives a 12-hour clock padded to two digits, and Locale.US fixes the AM/PM text.
        SimpleDateFormat hourAndMinFormat = new SimpleDateFormat("hh:mm", Locale.US);
        SimpleDateFormat amPmFormat = new SimpleDateFormat("a", Locale.US);
        hourAndMinFormat.setTimeZone(mDevice.getTimeZone());
        amPmFormat.setTimeZone(mDevice.getTimeZone());
        
        hourAndMin.setText(hourAndMinFormat.format(date));
        amPm.setText(amPmFormat.format(date));
        hourAndMin.setVisibility(View.VISIBLE);
        amPm.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Set the datestamp
	 * @param secondsSince1970
	 * @param day
	 */
	private void setDatestamp(int secondsSince1970, TextView day) {
		Date date = new Date((long) secondsSince1970 * 1000);
        // Gives the US abbreviated month, a literal dot and the unpadded day of month, in the
        // device's time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM. d", Locale.US);
        dateFormat.setTimeZone(mDevice.getTimeZone());
        
        day.setText(dateFormat.format(date));
        // The text size is set from a dimension in pixels, and the small value style is applied
        // after it.
        day.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
        		mContext.getResources().getDimension(R.dimen.list_title));
        day.setVisibility(View.VISIBLE);
        day.setTextAppearance(mContext, R.style.DetailListValue_small);
	}
}
