/*
 * Shows a power meter device's energy use and cost for the current billing period with a circular
 * gauge, a date range and a daily chart. Each resume shows the progress dialog. Until a report has
 * loaded, it requests the device's "PowerMeterSettings" action, whose result comes back as an
 * EventBus event; that builds CTClampPowerMangement and fetches a daily meter report. On success
 * the user profile supplies currency and rate, and updateUI fills the views and dismisses the
 * dialog. Later resumes rebuild the settings from the action's cached value and reuse the stored
 * report. A failed settings request or a failed report closes the screen. Billing dates are worked
 * out in the device's time zone.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.data.MDCloudMeterReport;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.power.CTClampPowerMangement;
import com.obnonor.dch.ui.view.CircularProgressBar;
import com.obnonor.dch.user.MDUserProfile;
import com.obnonor.lib.graph.GraphFragment;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Promise;

public class CTClampActivity extends BaseActivity {
    private static final String TAG = "CTClampActivity";

    /**
     * DATE_TIME_FORMAT is the string form sent with the report request and the chart arguments and
     * parsed back in showDate; DATE_FORMAT begins with the four-digit year, which showDate relies
     * on.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy MMM. d", Locale.US);

    private CircularProgressBar mCircularProgressBar;
    private TextView mConsumptionTextView;
    private TextView mCurrencyCodeTextView;
    private TextView mCostTextView;
    private TextView mDateTextView;
    private ImageView mSettingsBtn;

    private GraphFragment mGraphFragment;

    private CTClampPowerMangement mPowerManagement;
    private JSONArray mReportItemsArray;
    private String mUnitString;
    /**
     * Set after the first successful report; onResume then takes the cached path.
     */
    private boolean mHasMeterReport = false;

    public static void go(Context context, MDBaseDevice device) {
        Intent intent = IntentWithDevice(context, CTClampActivity.class, device);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ct_clamp);

        initialDevice();
        initActionBar();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown before either load path; updateUI or the failure branches dismiss it.
        showProgressDialog();
        if (mHasMeterReport)
            getPowerManagementCache();
        else
            getPowerManagement();
    }

    private void initActionBar() {
        setToolbarBackEnabled(true);
        setToolbarTitle(mDevice.getDisplayName());
    }

    private void initView() {
        mConsumptionTextView = (TextView) findViewById(R.id.txt_consumption);
        mCurrencyCodeTextView = (TextView) findViewById(R.id.txt_currency_code);
        mCostTextView = (TextView) findViewById(R.id.txt_cost);
        mDateTextView = (TextView) findViewById(R.id.txt_date);

        mCircularProgressBar = (CircularProgressBar) findViewById(R.id.meter_circlarProgressBar);
        mCircularProgressBar.setProgressBarTitleType(CircularProgressBar.PROGRESS_BAR_TITLE_TYPE.percentage);

        mSettingsBtn = (ImageView) findViewById(R.id.btn_ct_clamp_setting);
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CTClampSettingsActivity.go(CTClampActivity.this, mDevice);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs before onResume, so the activity is registered before the settings request
        // is sent and can receive its result event.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(MDAction.EventActionResult event) {
        LogUtil.d(event.verb + "Action \"" + event.action.getName() +
                "\" result: " + event.result.status().name() + ", " + event.result.msg());
        // Results for any other action are logged and otherwise ignored.
        if (event.action.getName().equals("PowerMeterSettings")) {
            LogUtil.d("Action \"" + event.action.getName() +
                    "\" value: " + event.value);

            if (event.result.status() == MDHnap.Result.Status.OK) {
                // On OK the event value is the settings JSON object.
                JSONObject PMSettings = (JSONObject) event.value;
                mPowerManagement = new CTClampPowerMangement(PMSettings);

                // The report is requested for the module the settings action belongs to.
                getMeterReport(event.action.getModuleId());
            } else {
                dismissProgressDialog();
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (mDevice.getType() == MDBaseDevice.Type.Meter)
            getMenuInflater().inflate(R.menu.menu_ct_clamp, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_info:
                DeviceInfoActivity.go(this, mDevice);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getPowerManagement() {
        if (mDevice != null) {
            MDAction action = mDevice.getAction("PowerMeterSettings");
            // The result of get() is not returned; it arrives later through onEventMainThread.
            if (action != null)
                action.get(null);
        } else {
            dismissProgressDialog();
            finish();
        }
    }

    private void getPowerManagementCache() {
        MDAction action = mDevice.getAction("PowerMeterSettings");
        // Only reached once mHasMeterReport is true, which happens after settings were fetched, so
        // a cached value is expected here.
        JSONObject PMSettings = (JSONObject) action.getCached();
        LogUtil.i(TAG, PMSettings.toString());

        mPowerManagement = new CTClampPowerMangement(PMSettings);

        // No report is fetched on this path; mReportItemsArray and mUnitString from the earlier
        // fetch are reused.
        getUserProfile();
    }

    private void getMeterReport(int moduleId) {
        // The report ends at the current time on the device's clock.
        String endTimeString = DATE_TIME_FORMAT.format(getDeviceTime().getTime());
        LogUtil.i(TAG, "endTimeString: " + endTimeString);

        mDevice.getMeterReport(moduleId, MDCloudMeterReport.ReportType.DAILY, endTimeString)
                .done(new Promise.Done<MDCloudMeterReport>() {
                    @Override
                    public void onDone(MDCloudMeterReport result) {
                        LogUtil.i(TAG, "getMeterReport unit: " + result.getUnitString());
                        LogUtil.i(TAG, "getMeterReport items: " + result.getReportItems());

                        mUnitString = result.getUnitString();
                        mReportItemsArray = result.getReportItems();

                        // The items and unit are stored first because getUserProfile runs
                        // updateUI, which passes them to the chart.
                        getUserProfile();

                        mHasMeterReport = true;
                    }
                })
                .fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        dismissProgressDialog();
                        finish();
                    }
                });
    }

    private void getUserProfile() {
        MDManager manager = MDManager.getInstance();
        MDUserProfile profile = manager.getUserProfileCopy();

        // Currency and rate come from the user profile, set before updateUI so the cost and its
        // colour use them.
        mPowerManagement.setCurrencyCode(profile.getCurrency());
        mPowerManagement.setRate(profile.getElectricityRate());

        updateUI();
    }

    private String getStartBillingTime() {
        // The billing date is the last day of a period, so the period starts the day after.
        // Example: billing date 15 and today the 10th gives the 16th of last month. With billing
        // date 30 (start 31) and a 30-day previous month, start moves to the 1st of the current
        // month.
        int startBillingDate = mPowerManagement.getBillingDate() + 1;
        Calendar cal = getDeviceTime();
        LogUtil.d(TAG, "now: " + DATE_TIME_FORMAT.format(cal.getTime()));

        int today = cal.get(Calendar.DATE);
        if (today < startBillingDate) {
            cal.add(Calendar.MONTH, -1);
            LogUtil.i(TAG, "StartBillingTime: " + DATE_TIME_FORMAT.format(cal.getTime()));

            int daysInMonth = cal.getActualMaximum(Calendar.DATE);
            if (daysInMonth < startBillingDate) {
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DATE, 1);
            } else
                cal.set(Calendar.DATE, startBillingDate);
        } else
            cal.set(Calendar.DATE, startBillingDate);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        LogUtil.d(TAG, "StartBillingTime: " + DATE_TIME_FORMAT.format(cal.getTime()));
        return DATE_TIME_FORMAT.format(cal.getTime());
    }

    private String getEndBillingTime() {
        int endBillingDate = mPowerManagement.getBillingDate();
        Calendar cal = getDeviceTime();
        LogUtil.d(TAG, "now: " + DATE_TIME_FORMAT.format(cal.getTime()));

        int today = cal.get(Calendar.DATE);
        // Example: billing date 15 and today the 10th gives the 15th of this month; today the 20th
        // gives the 15th of next month. If the target month is shorter than the billing date, the
        // end is that month's last day; in the next-month branch Calendar.add has already clamped
        // to it.
        if (today <= endBillingDate) {
            int daysInMonth = cal.getActualMaximum(Calendar.DATE);
            if (daysInMonth < endBillingDate)
                cal.set(Calendar.DATE, daysInMonth);
            else
                cal.set(Calendar.DATE, endBillingDate);
        } else {
            cal.add(Calendar.MONTH, 1);
            LogUtil.i(TAG, "EndBillingTime: " + DATE_TIME_FORMAT.format(cal.getTime()));

            int daysInMonth = cal.getActualMaximum(Calendar.DATE);
            if (daysInMonth >= endBillingDate)
                cal.set(Calendar.DATE, endBillingDate);
        }

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        LogUtil.d(TAG, "EndBillingTime: " + DATE_TIME_FORMAT.format(cal.getTime()));
        return DATE_TIME_FORMAT.format(cal.getTime());
    }

    private Calendar getDeviceTime() {
        Calendar now = Calendar.getInstance();
        // The day-of-month checks in the billing methods then follow the device's calendar rather
        // than the phone's.
        now.setTimeZone(mDevice.getTimeZone());
        return now;
    }

    private void updateUI() {
        showConsumptionCost();
        mCircularProgressBar.update(mPowerManagement);
        showSettingBtn();
        showDate();
        showChart();

        // The dialog is dismissed only after every view is filled.
        dismissProgressDialog();
    }


    private void showConsumptionCost() {
        int consumption = mPowerManagement.getConsumption();
        mConsumptionTextView.setText(String.valueOf(consumption));

        String currencyCode = mPowerManagement.getCurrencyCode();
        mCurrencyCodeTextView.setText(currencyCode);

        int cost = mPowerManagement.getCost();
        mCostTextView.setText(String.valueOf(cost));

        int costTextColor = getCostColor();
        mCostTextView.setTextColor(costTextColor);
    }

    private int getCostColor() {
        // Grey when there is no rate or no consumption to price, otherwise red if the settings
        // report a warning and green if not.
        return (mPowerManagement.getRate() == 0 ||
                mPowerManagement.getConsumption() == 0) ?
                getResources().getColor(R.color.meter_grey) :
                (mPowerManagement.isWarning() ?
                        getResources().getColor(R.color.meter_red) :
                        getResources().getColor(R.color.meter_green));
    }

    private void showSettingBtn() {
        float rate = mPowerManagement.getRate();
        // The selected state marks the settings button while no electricity rate is set.
        mSettingsBtn.setSelected(rate == 0);
    }

    private void showDate() {
        try {
            Date start = DATE_TIME_FORMAT.parse(getStartBillingTime());
            Date end = DATE_TIME_FORMAT.parse(getEndBillingTime());

            String startString = DATE_FORMAT.format(start);
            String endString = DATE_FORMAT.format(end);

            // Drop the year from the end date when both dates share it
            if (startString.substring(0, 4).equals(endString.substring(0, 4)))
                endString = endString.substring(5);

            String date = startString + " - " + endString;
            mDateTextView.setText(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void showChart() {
        mGraphFragment = new GraphFragment();

        Bundle bundle = new Bundle();
        // mReportItemsArray is filled by getMeterReport before any path reaches here.
        bundle.putString("data", mReportItemsArray.toString());
        bundle.putString("unit", mUnitString);
        bundle.putString("start_time", getStartBillingTime());
        bundle.putString("end_time", getEndBillingTime());
        mGraphFragment.setArguments(bundle);

        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out any chart from an earlier resume instead of stacking a new one.
        mFragmentTransaction.replace(R.id.chart, mGraphFragment);
        mFragmentTransaction.commit();
    }

    private void setFakePowerManagement() {
        mPowerManagement = new CTClampPowerMangement();
    }

    private void setFakeReportItems() {
        Calendar c = Calendar.getInstance();
        JSONObject item;

        mUnitString = "kWh";
        mReportItemsArray = new JSONArray();
        for (int i = 0; i < 5; ++i) {
            c.add(Calendar.DATE, -1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);

            try {
                item = new JSONObject();
                item.put("date", DATE_TIME_FORMAT.format(c.getTime()));
                item.put("val", 5);
                mReportItemsArray.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
