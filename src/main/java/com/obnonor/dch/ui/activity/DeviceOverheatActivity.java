/*
 * Shows a thermometer with a device's current temperature and an adjustable limit, and sends the
 * limit back to the device when the user leaves. The last chosen unit is read from private
 * SharedPreferences in onCreate and written back on leaving. updateUI copies the cached values of
 * the TemperatureSensorCurrent and TemperatureSensorLimit actions into the view. It runs on every
 * window focus change, and whenever either action reports OK on the EventBus, which is heard only
 * between onStart and onStop. The toolbar back button and the back key both save the unit, push
 * the limit and finish.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDActionHelper;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.ui.view.OverheatThermometerView;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

public class DeviceOverheatActivity extends BaseActivity {

    /**
     * Tag taken from the runtime class name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Last values loaded by updateUI; the limit is kept after clamping.
     */
    private int mCurrentTemp = 0;
    private int mLimitTemp = 0;

    OverheatThermometerView thermometerView;

    /**
     * Name of the preferences file that holds the unit choice.
     */
    public final static String KEY_TERMOMETER_PREFERENCE = "TermometerPreferenceKey";
    /**
     * Boolean key: true means Fahrenheit, and false is used when the key is unset.
     */
    public final static String KEY_UNIT_PREFERENCE = "UnitPreferenceKey";

    public static final void go(Context context, MDBaseDevice device) {
        Intent intent = IntentWithDevice(context, DeviceOverheatActivity.class, device);
        context.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(final MDAction.EventActionResult e) {
        // Non-OK results are ignored, and only the two temperature actions trigger a redraw.
        if (e.result.status() == MDHnap.Result.Status.OK) {
            LogUtil.d(TAG, "Action \"" + e.action.getName() + "\" value: " + e.value);
            if (e.action.getName().equals("TemperatureSensorCurrent") ||
                    e.action.getName().equals("TemperatureSensorLimit")) {
                updateUI();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retrive SharePreference to get user last time select temperature unit
        SharedPreferences sharedPref = getSharedPreferences(
                        KEY_TERMOMETER_PREFERENCE, Context.MODE_PRIVATE);

        boolean bSelectFahrenheit = sharedPref.getBoolean(KEY_UNIT_PREFERENCE, false);

        setContentView(R.layout.activity_device_overheat);
        setToolbarTitle(R.string.temperature);
        setToolbarBackEnabled(true);

        thermometerView = (OverheatThermometerView)findViewById(R.id.overheat_thermometer_view);
        thermometerView.setFahrenheitSelected(bSelectFahrenheit);

        // updateUI reads mDevice, so it depends on initialDevice having run here before the first
        // window focus callback.
        initialDevice();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs whether focus is gained or lost, so the view refreshes when the window first
        // appears.
        updateUI();
    }

    private void updateUI() {
        MDAction tempCurrent = mDevice.getAction("TemperatureSensorCurrent");
        mCurrentTemp = MDActionHelper.getCachedInt(tempCurrent);

        MDAction tempLimit = mDevice.getAction("TemperatureSensorLimit");
        mLimitTemp = MDActionHelper.getCachedInt(tempLimit);

        // The current temperature reaches the view unclamped.
        thermometerView.setCurrentTemperature(mCurrentTemp);

        //Limit temperature value is clamped to the range 0..80.
        if( mLimitTemp < 0 )
            mLimitTemp = 0;

        if( mLimitTemp > 80 )
            mLimitTemp = 80;

        // Only the clamped limit reaches the view: a cached 95 is shown as 80, and -5 as 0.
        thermometerView.setLimitTemperature(mLimitTemp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same save-and-finish order as the back key: the unit is stored before the limit
                // is sent. super still runs afterwards, and its result is returned.
                saveTemperatureUnitPreference();
                saveLimitTemperature();
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rtn = true;
        // Back is consumed here and never reaches super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveTemperatureUnitPreference();
            saveLimitTemperature();
            finish();
        }
        else {
            rtn = super.onKeyDown(keyCode, event);
        }
        return rtn;
    }

    private void saveTemperatureUnitPreference() {
        SharedPreferences sharedPref = getSharedPreferences(KEY_TERMOMETER_PREFERENCE,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_UNIT_PREFERENCE,
                thermometerView.isFahrenheitSelected());
        // commit writes synchronously, so the choice is stored before finish runs.
        editor.commit();
    }

    private void saveLimitTemperature() {
        MDAction action = mDevice.getAction("TemperatureSensorLimit");
        // Sends the limit currently shown on the thermometer, with no callback.
        action.set( thermometerView.getLimitTemperature(), null );
    }
}
