/*
 * Lets the user edit the currency and electricity rate held in a copy of the user profile, next to
 * power-meter settings shown in an embedded fragment, then saves both. On create it loads currency
 * codes from a JSON asset, wires the rate field and the picker dialog, takes the profile copy and
 * builds a PowerManagement from the device's cached PowerMeterSettings value. Each resume repaints
 * the views from those two objects. Done first saves the profile, and only after that sends the
 * power-meter settings to the device. The activity then waits for the EventBus action result,
 * finishing on OK and offering a retry otherwise.
 */
package com.obnonor.dch.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.power.PowerManagement;
import com.obnonor.dch.ui.fragment.PowerSettingsFragment;
import com.obnonor.dch.ui.view.BackEventEditText;
import com.obnonor.dch.user.MDUserProfile;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.belderio.utils.AssetUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Promise;

/**
 * Implements the IME back listener so that closing the keyboard with back also commits the rate
 * text.
 */
public class CTClampSettingsActivity extends BaseActivity implements BackEventEditText.EditTextImeBackListener {
	private static final String TAG = CTClampSettingsActivity.class.getSimpleName();

	/**
	 * Working copy that collects the currency and rate edits; it is persisted only when Done is
	 * pressed.
	 */
	private MDUserProfile mUserProfile;
	/**
	 * Currency codes in asset order; a picker index maps straight into this list.
	 */
	private ArrayList<String> mCurrencyCodeStrings;
	private BackEventEditText mRateEditText;
	private PowerSettingsFragment mPowerSettingsFragment;
	private Button mDoneButton;
	private PowerManagement mPowerManagement;
	private TextView mCurrencyCodeTextView;

	public static void go(Context context, MDBaseDevice device) {
		Intent intent = IntentWithDevice(context, CTClampSettingsActivity.class, device);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ct_clamp_settings);
		setToolbarTitle(R.string.ct_clamp_settings);
		initView();
		// initialDevice must run before initPowerManagement, which reads mDevice; the profile copy
		// is read by the views only later, in updateUI on resume.
		initialDevice();
		MDManager mdmanager = MDManager.getInstance();
		mUserProfile = mdmanager.getUserProfileCopy();
		initPowerManagement();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repainting on every resume takes values from the in-memory profile copy and
		// PowerManagement, so edits made earlier on this screen survive a pause.
		updateUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while started, so action results posted while stopped are not handled
		// here.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Receives every action result on the main thread; only PowerMeterSettings results, triggered
	 * by savePMSettings, end the save flow.
	 */
	public void onEventMainThread(MDAction.EventActionResult eventActionResult) {
		LogUtil.d(eventActionResult.verb + "Action \"" + eventActionResult.action.getName() + "\" result: " + eventActionResult.result.status().name() + ", " + eventActionResult.result.msg());
		if (eventActionResult.action.getName().equals("PowerMeterSettings")) {
			LogUtil.d("Action \"" + eventActionResult.action.getName() + "\" value: " + eventActionResult.value);
			dismissProgressDialog();
			if (eventActionResult.result.status() == MDHnap.Result.Status.OK) {
				finish();
			} else {
				showTryAgainAlert();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_quit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_quit:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		initRateView();
		initFragment();
		initButton();
	}

	private void initRateView() {
		initCurrencyCodeSelections();
		initCurrencyCode();
		initRate();
	}

	/**
	 * Reads the "Currency Code" field of each asset object in order; a JSONException stops the
	 * loop but keeps the codes already added.
	 */
	private void initCurrencyCodeSelections() {
		mCurrencyCodeStrings = new ArrayList<String>();
		try {
			String location = "CurrencyCode.json";
			JSONArray currencyCodeArray = new JSONArray(AssetUtil.loadJSONFromAsset(CTClampSettingsActivity.this, location));
			for (int i = 0; i < currencyCodeArray.length(); i++) {
				JSONObject currencyCodeObject = currencyCodeArray.getJSONObject(i);
				String currencyCode = currencyCodeObject.getString("Currency Code");
				mCurrencyCodeStrings.add(currencyCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initCurrencyCode() {
		mCurrencyCodeTextView = (TextView) findViewById(R.id.spinner_currency_code);
		mCurrencyCodeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CurrencyCodePicker currencyCodePicker = new CurrencyCodePicker();
				currencyCodePicker.show(getFragmentManager(), "CurrencyCodePickerDialogFragment");
			}
		});
	}

	/**
	 * Static so the system can recreate it; it reaches the activity's fields by casting
	 * getActivity() to this class.
	 */
	public static class CurrencyCodePicker extends DialogFragment implements NumberPicker.OnValueChangeListener {

		/**
		 * Index into currencyCodes of the last scrolled position, read when Done is tapped.
		 */
		private int newValue;
		private String[] currencyCodes;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view;
			final CTClampSettingsActivity activity = (CTClampSettingsActivity) getActivity();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			view = inflater.inflate(R.layout.dialog_custom_picker, null);

			NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);

			// Displayed values are indexed from 0, so picker position i shows currencyCodes[i].
			currencyCodes = activity.mCurrencyCodeStrings.toArray(new String[activity.mCurrencyCodeStrings.size()]);

			numberPicker.setMaxValue(0);
			numberPicker.setMaxValue(currencyCodes.length - 1);
			numberPicker.setDisplayedValues(currencyCodes);

			String currencyCode = activity.mUserProfile.getCurrency();
			// Position of the profile's current currency in the list, used as the picker's
			// starting value.
			int index = activity.mCurrencyCodeStrings.indexOf(currencyCode);
			numberPicker.setValue(index);
			// Start from the shown value so "done" without scrolling keeps the current currency
			newValue = numberPicker.getValue();

			numberPicker.setOnValueChangedListener(this);


			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


			builder.setView(view)
					.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String currencyCode = currencyCodes[newValue];
							activity.mCurrencyCodeTextView.setText(currencyCode);
							// Only the profile copy changes here; it reaches storage when the
							// activity's Done button saves the profile.
							activity.mUserProfile.setCurrency(currencyCode);
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), null);


			return builder.create();
		}

		@Override
		public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
			newValue = newVal;
		}
	}

	private void initRate() {
		mRateEditText = (BackEventEditText) findViewById(R.id.edit_rate);
		mRateEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// A leading dot gets a 0 prefix: ".5" becomes "0.5" with the cursor at position 2,
			// after the dot. setText re-enters this watcher, but the new text no longer starts
			// with a dot, so it stops there.
			@Override
			public void afterTextChanged(Editable s) {
				String filteredString = s.toString();
				if (filteredString.startsWith(".")) {
					filteredString = "0" + filteredString;
					mRateEditText.setText(filteredString);
					mRateEditText.setSelection(filteredString.indexOf(".") + 1);
				}
			}
		});
		mRateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus commits the typed rate; onImeBack covers the keyboard being closed
				// with back while focus stays.
				if (!hasFocus) {
					setRate();
				}
			}
		});
		mRateEditText.setOnEditTextImeBackListener(this);
	}

	/**
	 * Empty text counts as 0. The parsed value is shown again through getRateString, so "2.0" is
	 * redisplayed as "2", and is stored in the profile copy.
	 */
	private void setRate() {
		String rateString = mRateEditText.getText().toString();
		if (rateString.isEmpty()) {
			rateString = "0";
		}
		float rate = Float.valueOf(rateString);
		mRateEditText.setText(getRateString(rate));
		// When reached from onImeBack this drops focus and fires the focus listener, which runs
		// setRate once more on the already formatted text; that second pass changes nothing.
		mRateEditText.clearFocus();
		mUserProfile.setElectricityRate(rate);
	}

	private void initFragment() {
		mPowerSettingsFragment = (PowerSettingsFragment) getFragmentManager().findFragmentById(R.id.fragment_power_settings);
	}

	private void initButton() {
		mDoneButton = (Button) findViewById(R.id.btn_done);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing focus first makes a rate still being edited pass through setRate into
				// the profile before it is saved.
				clearFocus();
				showProgressDialog();
				MDManager mdManager = MDManager.getInstance();
				// Device settings are sent only after the profile save succeeds; the progress
				// dialog stays up until onEventMainThread gets the PowerMeterSettings result.
				mdManager.saveUserProfile(mUserProfile).done(new Promise.Done<Boolean>() {
					@Override
					public void onDone(Boolean aBoolean) {
						savePMSettings();
					}
				}).fail(new Promise.Fail() {
					@Override
					public void onFail(Exception e) {
						dismissProgressDialog();
						showTryAgainAlert();
					}
				});
			}
		});
	}

	/**
	 * Casts the action's cached value to a JSONObject. PowerManagement wraps it and is the object
	 * passed to the fragment on each resume and later serialized by savePMSettings.
	 */
	private void initPowerManagement() {
		MDAction PMSettingsAction = mDevice.getAction("PowerMeterSettings");
		JSONObject PMSettings = (JSONObject) PMSettingsAction.getCached();
		LogUtil.i(TAG, PMSettings.toString());
		mPowerManagement = new PowerManagement(PMSettings);
	}

	private void updateUI() {
		updateRateView();
		mPowerSettingsFragment.update(mPowerManagement);
	}

	private void updateRateView() {
		String currencyCode = mUserProfile.getCurrency();
		mCurrencyCodeTextView.setText(currencyCode);
		float rate = mUserProfile.getElectricityRate();
		mRateEditText.setText(getRateString(rate));
	}

	/**
	 * Drops the decimal part only for whole numbers: 3.0 gives "3", while 0.25 gives "0.25"
	 * through String.valueOf(float).
	 */
	private String getRateString(float rate) {
		String rateString;
		int intRate = (int) rate;
		if (rate == intRate) {
			rateString = String.valueOf(intRate);
		} else {
			rateString = String.valueOf(rate);
		}
		return rateString;
	}

	private void savePMSettings() {
		JSONObject PMSettings = mPowerManagement.toJSON();
		LogUtil.d(TAG, "mPowerManagement: " + PMSettings.toString());
		// The outcome is handled in onEventMainThread, which matches on the PowerMeterSettings
		// action name.
		mDevice.getAction("PowerMeterSettings").set(PMSettings, null);
	}

	private void clearFocus() {
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			currentFocus.clearFocus();
		}
	}


	@Override
	public void onImeBack(BackEventEditText ctrl, String text) {
		setRate();
	}
}
