/*
 * Shows one thermostat's live state and turns the user's taps into thermostat commands. The
 * thermostat arrives serialized in the launching Intent and is handed to a temperature fragment
 * and a control fragment, into which the activity wires its click and touch listeners. Those
 * listeners call setters such as setHvacMode or setTargetTemperature on mThermostat, or open
 * pickers that do. While started, the activity listens on the EventBus for NestThermostatUpdate
 * events, swaps in the matching thermostat and redraws every view through updateView. A rate-limit
 * event from NestManager shows a blocked alert.
 */
package com.obnonor.dch.ui.nest.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.dch.ui.fragment.NumberPickerFragment;
import com.obnonor.dch.ui.fragment.ThermostatNumberPickerFragment;
import com.obnonor.dch.ui.nest.NestTemperature;
import com.obnonor.dch.ui.nest.fragment.NestThermostatControlFragment;
import com.obnonor.dch.ui.nest.fragment.NestThermostatTemperatureFragment;
import com.obnonor.nest.NestManager;
import com.obnonor.nest.NestStructure;
import com.obnonor.nest.NestThermostat;

import de.greenrobot.event.EventBus;

public class NestDeviceDetailActivity extends BaseActivity {

	private static final String TAG = NestDeviceDetailActivity.class.getSimpleName();

	private static final String THERMOSTAT = "thermostat";

	private Context mContext;

	private TextView mHumidity;

	private TextView mTemperature;

	private ImageView mLeaf;

	private ImageView mFansBtn;

	private NestThermostatTemperatureFragment mTemperatureFragment;

	private NestThermostatControlFragment mControlFragment;

	private NestThermostat mThermostat;

	/**
	 * Tapping the main temperature opens the picker for the single target; the two leaf listeners
	 * below open it for the heat and cool bounds.
	 */
	private View.OnClickListener mTemperatureOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showTemperaturePicker(ThermostatNumberPickerFragment.ClickHvacMode.TARGET);
		}
	};

	private View.OnClickListener mTemperatureLeafHeatOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showTemperaturePicker(ThermostatNumberPickerFragment.ClickHvacMode.LEAF_HEATER);
		}
	};

	private View.OnClickListener mTemperatureLeafCoolOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showTemperaturePicker(ThermostatNumberPickerFragment.ClickHvacMode.LEAF_COOL);
		}
	};

	private NestThermostatControlFragment.OnControlTouchListener mControlCoolOnTouchListener = new NestThermostatControlFragment.OnControlTouchListener() {

		@Override
		public void onTouch() {
			// Mode buttons switch modes only while the system is on and the device supports the
			// mode; when hvacMode is OFF these touches do nothing, so power must be turned on
			// first.
			if (mThermostat.canCool && mThermostat.hvacMode != NestThermostat.HvacMode.OFF) {
				mThermostat.setHvacMode(NestThermostat.HvacMode.COOL);
			}
		}
	};

	private NestThermostatControlFragment.OnControlTouchListener mControlHeaterOnTouchListener = new NestThermostatControlFragment.OnControlTouchListener() {

		@Override
		public void onTouch() {
			if (mThermostat.canHeat && mThermostat.hvacMode != NestThermostat.HvacMode.OFF) {
				mThermostat.setHvacMode(NestThermostat.HvacMode.HEAT);
			}
		}
	};

	private NestThermostatControlFragment.OnControlTouchListener mControlAutoOnTouchListener = new NestThermostatControlFragment.OnControlTouchListener() {

		@Override
		public void onTouch() {
			// Heat-cool mode (BOTH) needs both capabilities.
			if (mThermostat.canCool && mThermostat.canHeat && mThermostat.hvacMode != NestThermostat.HvacMode.OFF) {
				mThermostat.setHvacMode(NestThermostat.HvacMode.BOTH);
			}
		}
	};

	private NestThermostatControlFragment.OnControlTouchListener mControlPowerOnTouchListener = new NestThermostatControlFragment.OnControlTouchListener() {

		@Override
		public void onTouch() {
			// Power toggles: from OFF it shows the mode picker, where the chosen mode is set; from
			// any other mode it goes straight to OFF.
			if (mThermostat.hvacMode == NestThermostat.HvacMode.OFF) {
				showPicker();
			} else {
				mThermostat.setHvacMode(NestThermostat.HvacMode.OFF);
			}
		}
	};

	private View.OnClickListener mOnFanClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The fan timer is toggled only when the structure is at HOME and the device has a
			// fan; the same conditions, plus fanTimerActive, decide the fan icon in updateFan.
			if (mThermostat.awayMode == NestStructure.AwayMode.HOME && mThermostat.hasFan) {
				mThermostat.setFanTimerActive(!mThermostat.fanTimerActive);
			}
		}
	};

	/**
	 * Starts the detail screen with the thermostat under the THERMOSTAT key, which initialInfo
	 * reads back.
	 */
	public static final void go(Context context, NestThermostat thermostat) {
		Intent intent = new Intent(context, NestDeviceDetailActivity.class);
		intent.putExtra(THERMOSTAT, thermostat);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nest_device_detail);
		// initialInfo must run first because the toolbar title and both fragments read
		// mThermostat.
		initialInfo();
		initialToolbar();
		initialComponent();
		updateView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// EventBus delivers to the onEventMainThread methods only while registered, that is
		// between onStart and onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_nest_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_detail:
			// Opens the read-only info screen for the current snapshot of the thermostat.
			NestDeviceInfoActivity.go(this, mThermostat);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initialToolbar() {
		setToolbarTitle(mThermostat.name);
		setToolbarBackEnabled(true);
	}

	private void initialInfo() {
		mContext = this;
		mThermostat = (NestThermostat) getIntent().getSerializableExtra(THERMOSTAT);
	}

	private void initialComponent() {
		mHumidity = (TextView) findViewById(R.id.nest_detail_humidity);
		mTemperature = (TextView) findViewById(R.id.nest_detail_temperature);
		mLeaf = (ImageView) findViewById(R.id.nest_detail_leaf);
		mFansBtn = (ImageView) findViewById(R.id.nest_detail_fans_btn);
		mFansBtn.setOnClickListener(mOnFanClickListener);

		mTemperatureFragment = NestThermostatTemperatureFragment.newInstance(mThermostat);
		mTemperatureFragment.setOnTemperatureClickListener(mTemperatureOnClickListener);
		mTemperatureFragment.setOnLeafHeatClickListener(mTemperatureLeafHeatOnClickListener);
		mTemperatureFragment.setOnLeafCoolClickListener(mTemperatureLeafCoolOnClickListener);

		mControlFragment = NestThermostatControlFragment.newInstance(mThermostat);
		mControlFragment.setOnCoolTouchListener(mControlCoolOnTouchListener);
		mControlFragment.setOnHeaterTouchListener(mControlHeaterOnTouchListener);
		mControlFragment.setOnAutoTouchListener(mControlAutoOnTouchListener);
		mControlFragment.setOnPowerTouchListener(mControlPowerOnTouchListener);

		addFragmentInLayout(R.id.nest_detail_temperature_content, mTemperatureFragment);
		addFragmentInLayout(R.id.nest_detail_control_content, mControlFragment);
	}

	private void addFragmentInLayout(int layoutId, Fragment fragment) {
		FragmentManager fragmentManager = this.getFragmentManager();
		// replace rather than add, so the container holds just this fragment; commit schedules the
		// transaction rather than running it at once.
		fragmentManager.beginTransaction().replace(layoutId, fragment).commit();
	}

	public void onEventMainThread(NestThermostat.NestThermostatUpdate event) {
		NestThermostat thermostat = event.thermostat;
		// Updates for other thermostats are ignored by matching id; a match replaces the whole
		// local snapshot, so later listener calls act on the fresh object.
		if (thermostat.id.equals(mThermostat.id)) {
			mThermostat = thermostat;
			updateView();
		}
	}

	public void onEventMainThread(NestManager.NestDataRateLimit event) {
		showAlertDialog(R.string.nest_error_blocked_message);
	}

	private void updateView() {
		mTemperatureFragment.update(mThermostat);
		mControlFragment.update(mThermostat);
		updateHumidity();
		updateTemperature();
		updateLeaf();
		updateFan();
	}

	private void updateHumidity() {
		String humidity = mThermostat.humidity + getString(R.string.percentage);
		mHumidity.setText(humidity);
	}

	private void updateTemperature() {
		NestTemperature temperature = new NestTemperature(mThermostat.getAmbientTemperature());
		// Ambient 21.57 renders as "21.5" plus the scale suffix from getTemperatureScale, since
		// NestTemperature truncates to one decimal.
		String temperatureString = temperature.getValueString() + mThermostat.getTemperatureScale(mContext);
		mTemperature.setText(temperatureString);
	}

	private void updateLeaf() {
		// hasLeaf picks the on or off leaf drawable, applied as the view background rather than
		// its image.
		int i = mThermostat.hasLeaf ? R.drawable.nest_leaf_on : R.drawable.nest_leaf_off;
		mLeaf.setBackgroundResource(i);
	}

	private void updateFan() {
		if (mThermostat.awayMode == NestStructure.AwayMode.HOME && mThermostat.hasFan && mThermostat.fanTimerActive) {
			mFansBtn.setImageResource(R.drawable.nest_fans_on);
		} else {
			mFansBtn.setImageResource(R.drawable.nest_fans_off);
		}
	}

	private void showPicker() {
		final String cool = getString(R.string.nest_thermostat_cool);
		final String heat = getString(R.string.nest_thermostat_heat);
		final String cool_heat = getString(R.string.nest_thermostat_heat_cool);
		// If the device can neither heat nor cool, the picker is built from an empty list.
		String[] list = new String[] {};
		if (mThermostat.canHeat && mThermostat.canCool) {
			list = new String[] { cool, heat, cool_heat };
		} else if (mThermostat.canHeat) {
			list = new String[] { heat };
		} else if (mThermostat.canCool) {
			list = new String[] { cool };
		}
		NumberPickerFragment fragment = NumberPickerFragment.newInstance(list);
		fragment.setOnNumberPickedListener(new NumberPickerFragment.OnNumberPickedListener() {

			@Override
			public void onNumberPicked(int which, String value) {
				// The picked label is mapped back to a mode by comparing it with the same
				// localized strings used to build the list.
				if (value.equals(cool)) {
					mThermostat.setHvacMode(NestThermostat.HvacMode.COOL);
				} else if (value.equals(heat)) {
					mThermostat.setHvacMode(NestThermostat.HvacMode.HEAT);
				} else if (value.equals(cool_heat)) {
					mThermostat.setHvacMode(NestThermostat.HvacMode.BOTH);
				}
			}
		});
		fragment.show(getSupportFragmentManager(), TAG);
	}

	private void showTemperaturePicker(final ThermostatNumberPickerFragment.ClickHvacMode mode) {
		// Temperature changes are offered only while the structure is HOME; otherwise the tap does
		// nothing.
		if (mThermostat.awayMode == NestStructure.AwayMode.HOME) {
			NumberPickerFragment fragment = ThermostatNumberPickerFragment.newInstance(mThermostat, mode);
			fragment.setOnNumberPickedListener(new NumberPickerFragment.OnNumberPickedListener() {

				@Override
				public void onNumberPicked(int which, String value) {
					// The picker returns its choice as text, so the label must parse as a double
					// or parseDouble throws.
					double temperatureValue = Double.parseDouble(value);
					switch (mode) {
					case TARGET:
						mThermostat.setTargetTemperature(temperatureValue);
						break;
					// LEAF_HEATER edits the high bound and LEAF_COOL the low bound of the
					// heat-cool range.
					case LEAF_HEATER:
						mThermostat.setTargetTemperatureHigh(temperatureValue);
						break;
					case LEAF_COOL:
						mThermostat.setTargetTemperatureLow(temperatureValue);
						break;
					default:
						break;
					}
				}
			});
			fragment.show(getSupportFragmentManager(), "");
		}

	}
}
