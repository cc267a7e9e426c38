/*
 * Shows a device's detection log list for one named action (contact, sound, smart lock or water)
 * built from that action's cached JSON array. onCreate resolves the device and action, getLogs
 * copies the cache into mLogArray, and DetectionLogAdapter renders it. Pull-to-refresh and a timer
 * that fires every 60 seconds while the screen is resumed only send requests; the results come
 * back as EventBus events in onEventMainThread, which re-reads the cache and tells the adapter to
 * swap in the new array. The timer follows onResume/onPause and the EventBus registration follows
 * onStart/onStop.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDActionHelper;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.ui.adapter.DeviceDetailAdapter;
import com.obnonor.lib.utils.LogUtil;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import de.greenrobot.event.EventBus;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectionLogActivity extends BaseActivity {
	public static final String TAG = "DetectionLogActivity";
	/**
	 * Both formats are static and shared, so each onCreate sets their time zone to its own
	 * device's zone, and the most recently created instance decides it for all.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM. d, yyyy", Locale.US);
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm a", Locale.US);

	public static final String LOG_PARAMETER_TIMESTAMP = "TimeStamp";
	public static final String LOG_PARAMETER_IS_WATER = "IsWater";

	/**
	 * Delay before each automatic log request, in milliseconds (60,000).
	 */
	private static final long LOG_REFRESH_TIMEOUT = 60 * 1000;

	private static final String LOG_PARAMETER_CONTACT_STATE = "ContactState";
	private static final String LOG_PARAMETER_TYPE = "Type";
	private static final String LOG_PARAMETER_LOCK_ACTION = "LockAction";
	private static final String LOG_PARAMETER_LOCK_ACTION_WHOM = "LockActionWhom";

	public static final String ACTION_TYPE = "action_type";
	public static final String CONTACT_SENSOR_LOGS_ACTION_NAME = "ContactSensorLogs";

	private String mActionString;
	private JSONArray mLogArray;
	private DetectionLogAdapter mAdapter;
	private Timer mLogUpdateTimer = null;
	private PullToRefreshView mRefreshView;

	private MDAction mAction;

	/**
	 * Names of the sound detector log "Type" values; fromString needs an exact, case-sensitive
	 * match and falls back to Threshold for any other string.
	 */
	private enum SoundDetectorLogType {
		Threshold,
		T3,
		T4,
		GlassBreaking;

		private static SoundDetectorLogType fromString(String string) {
			for (SoundDetectorLogType type : SoundDetectorLogType.values()) {
				if (string.equals(type.name())) {
					return type;
				}
			}

			return SoundDetectorLogType.Threshold;
		}
	}

	/**
	 * Packs the device and the action name (under ACTION_TYPE) into the intent that onCreate reads
	 * back.
	 */
	public static final void go(Context context, MDBaseDevice device, String actionName) {
		Intent intent = IntentWithDevice(context, DetectionLogActivity.class, device);
		intent.putExtra(ACTION_TYPE, actionName);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detection_log);
		setToolbarTitle(R.string.detection);
		setToolbarBackEnabled(true);
		initialDevice();
		DATE_FORMAT.setTimeZone(mDevice.getTimeZone());
		TIME_FORMAT.setTimeZone(mDevice.getTimeZone());

		mActionString = getIntent().getStringExtra(ACTION_TYPE);
		// The code handles a null action throughout: requests are skipped and getLogs yields an
		// empty list.
		mAction = mDevice.getAction(mActionString);

		// Must run before the adapter is built, because the adapter's constructor takes mLogArray
		// and getCount calls length() on it.
		getLogs();

		ListView mLogListView = (ListView)findViewById(R.id.listview_logs);

		mAdapter = new DetectionLogAdapter(mLogArray);
		mLogListView.setAdapter(mAdapter);

		// PullToRefreshView
		mRefreshView = (PullToRefreshView) findViewById(R.id.refresh_view);
		mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mAction != null) {
					// Only sends the request; the refresh spinner is stopped when the result event
					// arrives.
					mAction.get(MDActionHelper.defaultLogArguments());
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Result events are delivered only while the activity is started.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Schedules a one-shot task 60 seconds out that requests logs on the timer thread and then
	 * replaces its own timer with a new one, so polling repeats until stopLogUpdate runs. Both
	 * methods lock the activity, so the field is read and swapped under one monitor.
	 */
	private synchronized void startLogUpdate() {
		if (mLogUpdateTimer == null && mAction != null) {
			final Timer timer = new Timer();
			mLogUpdateTimer = timer;
			mLogUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mAction.get(MDActionHelper.defaultLogArguments());
					synchronized (DetectionLogActivity.this) {
						// Identity check: if onPause cleared or replaced the field while this task
						// was waiting, the old task does not restart polling.
						if (mLogUpdateTimer == timer) {
							// Cancelling from inside the running task is allowed; this task still
							// finishes before the new timer starts.
							stopLogUpdate();
							startLogUpdate();
						}
					}
				}
			}, LOG_REFRESH_TIMEOUT);
		}
	}

	/**
	 * Nulling the field is what lets startLogUpdate create a new timer later.
	 */
	private synchronized void stopLogUpdate() {
		if (mLogUpdateTimer != null) {
			mLogUpdateTimer.cancel();
			mLogUpdateTimer.purge();
			mLogUpdateTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startLogUpdate();
	}

	@Override
	protected void onPause() {
		stopLogUpdate();
		super.onPause();
	}

	/**
	 * Receives results for any action, not just this screen's, and re-reads the cache on every OK
	 * result.
	 */
	public void onEventMainThread(MDAction.EventActionResult event) {
		LogUtil.d("Action \"" + event.action.getName() + "\" result: " + event.result.status().name() + ", " + event.result.msg());
		mRefreshView.setRefreshing(false);
		if (event.result.status() == MDHnap.Result.Status.OK) {
			LogUtil.d("Action \"" + event.action.getName() + "\" value: " + event.value);
			getLogs();
			mAdapter.notifyDataSetChanged();
		} else if (event.action.getName().equals(mActionString) && event.verb == MDHnap.Verb.Clean) {
			showTryAgainAlert();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_logs, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_clear:
			if (mAction != null) {
				// The list is not cleared here; it updates when the clean result event arrives and
				// getLogs re-reads the cache.
				mAction.clean(null);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Replaces mLogArray with a new array object rather than editing it, which is why the adapter
	 * copies the field on notify. Example for water logs: entries with IsWater true, false, true
	 * become a two-entry list. If an entry lacks IsWater, the JSONException leaves mLogArray as
	 * the unfiltered cached array.
	 */
	private void getLogs() {
		try {
			mLogArray = mAction != null ? (JSONArray) mAction.getCached() : null;
			if (mLogArray != null) {
				LogUtil.d(TAG, mLogArray.toString());
				DeviceDetailAdapter.ActionType appAction = DeviceDetailAdapter.ActionType.fromString(mActionString);
				if (appAction == DeviceDetailAdapter.ActionType.WaterDetectorLogs) {
					JSONArray logArray = new JSONArray();
				    for (int i = 0; i < mLogArray.length(); i++) {
				        JSONObject log = mLogArray.getJSONObject(i);
						boolean isWaterDetected = log.getBoolean(LOG_PARAMETER_IS_WATER);
						// add water detect to the logArray
						if (isWaterDetected) {
							logArray.put(log);
						}
				    }
					mLogArray = logArray;
				}
		    } else {
		    	mLogArray = new JSONArray();
		    }
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Even LockAction codes 0–8 read "locked" and odd codes read "unlocked". Codes 0/1 hide the
	 * sub text, 2/3 show key, 4/5 show LockActionWhom, 6/7 show app and 8 shows auto. Code 9 and
	 * any unknown code show jammed in red. LockActionWhom is read for every code, so if it is
	 * missing, the views are left untouched.
	 */
	private void showSmartLockLog(JSONObject log, TextView textView, TextView subText) {
		try {
			int logValue;
			String whom;
			logValue = log.getInt(LOG_PARAMETER_LOCK_ACTION);
			whom = log.getString(LOG_PARAMETER_LOCK_ACTION_WHOM);
			switch (logValue) {
				case 0:
					subText.setVisibility(View.GONE);
					textView.setText(R.string.device_log_locked);
					break;
				case 1:
					subText.setVisibility(View.GONE);
					textView.setText(R.string.device_log_unlocked);
					break;
				case 2:
					subText.setVisibility(View.VISIBLE);
					textView.setText(R.string.device_log_locked);
					subText.setText(R.string.device_log_key);
					break;
				case 3:
					subText.setVisibility(View.VISIBLE);
					textView.setText(R.string.device_log_unlocked);
					subText.setText(R.string.device_log_key);
					break;
				case 4:
					subText.setVisibility(View.VISIBLE);
					textView.setText(R.string.device_log_locked);
					subText.setText(whom);
					break;
				case 5:
					subText.setVisibility(View.VISIBLE);
					textView.setText(R.string.device_log_unlocked);
					subText.setText(whom);
					break;
				case 6:
					subText.setVisibility(View.VISIBLE);
					textView.setText(R.string.device_log_locked);
					subText.setText(R.string.device_log_app);
					break;
				case 7:
					subText.setVisibility(View.VISIBLE);
					textView.setText(R.string.device_log_unlocked);
					subText.setText(R.string.device_log_app);
					break;
				case 8:
					subText.setVisibility(View.VISIBLE);
					textView.setText(R.string.device_log_locked);
					subText.setText(R.string.device_log_auto);
					break;
				case 9:
				default:
					subText.setVisibility(View.GONE);
					textView.setText(R.string.device_log_jammed);
					textView.setTextColor(getResources().getColor(R.color.red));
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps its own reference to the log array and refreshes it from mLogArray both in
	 * notifyDataSetChanged and in its observer, because getLogs swaps in a new array object.
	 */
	private class DetectionLogAdapter extends BaseAdapter {

		private JSONArray mJsonArray;

		public DetectionLogAdapter(JSONArray jsonArray) {
			this.mJsonArray = jsonArray;
			this.registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					mJsonArray = mLogArray;
					super.onChanged();
				}

				@Override
				public void onInvalidated() {
					super.onInvalidated();
				}

			});
		}

		@Override
		public void notifyDataSetChanged() {
			mJsonArray = mLogArray;
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			try {
				item = mJsonArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list cannot track rows by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so red text set
			// for one log never carries over to another row.
			LayoutInflater inflater = getLayoutInflater();
			View rowView = inflater.inflate(R.layout.cell_device_detection_logs, parent, false);
			TextView dateText = (TextView) rowView.findViewById(R.id.date);
			TextView timeText = (TextView) rowView.findViewById(R.id.time);
			TextView statusText = (TextView) rowView.findViewById(R.id.status);
			JSONObject log = (JSONObject) getItem(position);
			try {
				// TimeStamp is in seconds; the long cast makes the multiply run in long
				// arithmetic. Example: 1500000000 × 1000 overflows int, but as a long it gives
				// 1,500,000,000,000 ms.
				int timeStamp = log.getInt(LOG_PARAMETER_TIMESTAMP);
				Date date = new Date(timeStamp * (long)1000);
				dateText.setText(DATE_FORMAT.format(date));
				timeText.setText(TIME_FORMAT.format(date));

				// ContactState true shows "close" in the default color; false shows "open" in red.
				if (mActionString.equals(CONTACT_SENSOR_LOGS_ACTION_NAME)) {
					boolean isClose = log.getBoolean(LOG_PARAMETER_CONTACT_STATE);
					if (isClose) {
						statusText.setText(R.string.close);
					} else {
						statusText.setText(R.string.open);
						statusText.setTextColor(getResources().getColor(R.color.red));
					}
				} else {
					DeviceDetailAdapter.ActionType appAction = DeviceDetailAdapter.ActionType.fromString(mActionString);
					switch(appAction) {
					case SoundDetectorLogs:
						String type = log.getString(LOG_PARAMETER_TYPE);
						// An unrecognised Type string is shown as Threshold.
						SoundDetectorLogType soundType = SoundDetectorLogType.fromString(type);
						switch(soundType) {
						case Threshold:
							statusText.setText(R.string.threshold);
							break;
						case T3:
							statusText.setText(R.string.smoke_alarm);
							break;
						case T4:
							statusText.setText(R.string.co_alarm);
							break;
						case GlassBreaking:
							statusText.setText(R.string.glass_breaking);
							break;
						default:
							break;
						}
						break;

				case SmartLockLogs:
					TextView subText = (TextView) rowView.findViewById(R.id.sub_status);
					showSmartLockLog(log, statusText, subText);
							break;

					// Water logs were already filtered down to detections in getLogs, so each
					// remaining row, like rows for any other action, just says "detected".
					case WaterDetectorLogs:
					default:
							statusText.setText(R.string.detected);
							break;
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtil.d(TAG, log.toString());

			return rowView;
		}

	}
}
