package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.Start;
import com.obnonor.dch.power.CTClampPowerMangement;
import com.obnonor.dch.power.PowerManagement;
import com.obnonor.dch.ui.view.CircularProgressBar;
import com.obnonor.lib.graph.BlockAndBrokenLineGraph;
import com.obnonor.utils.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.CloudStandIn;
import standin.HnapDeviceStandIn;
import standin.Hosts;

import static com.obnonor.dch.ui.activity.DeviceScreensTest.device;
import static com.obnonor.dch.ui.activity.DeviceScreensTest.home;
import static com.obnonor.dch.ui.activity.DeviceScreensTest.idleFor;
import static com.obnonor.dch.ui.activity.DeviceScreensTest.next;
import static com.obnonor.dch.ui.activity.DeviceScreensTest.text;
import static com.obnonor.dch.ui.activity.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The energy meter's screens against the demo meter and plug and the cloud's reports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeterTest {

    /** A field of the chart the screen shows. */
    static Object chart(Activity a, String name) throws Exception {
        Field f = BlockAndBrokenLineGraph.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a.findViewById(R.id.line_graph));
    }

    /** The meter's PowerMeterInfo on the device: consumption, budget, billing day, warning %. */
    static void meterInfo(HnapDeviceStandIn dev, int module, int consumption, int budget, int billingDay, int warning) {
        dev.setValue(module, "PowerMeterSettings", "TotalConsumption", String.valueOf(consumption));
        dev.setValue(module, "PowerMeterSettings", "Threshold", String.valueOf(budget));
        dev.setValue(module, "PowerMeterSettings", "StartTime", String.valueOf(billingDay));
        dev.setValue(module, "PowerMeterSettings", "Percentage", String.valueOf(warning));
    }

    /** Waits until the CT clamp screen has shown the settings and report, animations done. */
    static CTClampActivity shown(CTClampActivity clamp) throws Exception {
        Start.until(() -> !text(clamp, R.id.txt_date).isEmpty(), 15000);
        idleFor(1500);
        return clamp;
    }

    /**
     * The window as the phone draws it: the chart and the pickers get a canvas of their own,
     * as their hardware layers have (the chart sizes itself from the canvas).
     */
    static void shot(Activity a, String file) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        for (int id : new int[] {R.id.line_graph, R.id.billing_date_picker, R.id.warning_percentage_picker}) {
            View v = a.findViewById(id);
            if (v == null)
                continue;
            Bitmap layer = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            layer.eraseColor(0xFFFAFAFA);
            Canvas lc = new Canvas(layer);
            lc.translate(-v.getScrollX(), -v.getScrollY());
            v.draw(lc);
            int[] at = new int[2];
            v.getLocationInWindow(at);
            c.drawBitmap(layer, at[0], at[1], null);
        }
        new File(file).getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * The meter opens its CT clamp screen from the list: the device's consumption against
     * its budget (86 %, warning red), the cost at the profile's rate and currency, the billing
     * period from its billing day, and the daily chart of the cloud's report for that period
     * (today's 50 kWh reading included).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ctClampBudgetCostAndChart() throws Exception {
        Hosts.start();
        meterInfo(Hosts.device("demo-meter"), 1, 215, 250, 1, 80);
        Hosts.device("demo-meter").setValue(1, "BatteryLevel", "BatteryLevel", "64");
        Hosts.cloud().addMeterReading("demo-meter", 1, System.currentTimeMillis() - 60000, 50);
        JSONObject profile = Hosts.cloud().profile(CloudStandIn.DEMO_EMAIL);
        home().goDevice(device("demo-meter", -1));
        CTClampActivity clamp = shown(next(CTClampActivity.class));
        shot(clamp, "target/ct-clamp.png");

        assertEquals(List.of("215", profile.getString("currency"), String.valueOf(Math.round(215 * (float) profile.getDouble("electricity_rate")))),
                List.of(text(clamp, R.id.txt_consumption), text(clamp, R.id.txt_currency_code), text(clamp, R.id.txt_cost)));
        assertEquals(clamp.getResources().getColor(R.color.meter_red), ((TextView) clamp.findViewById(R.id.txt_cost)).getCurrentTextColor());
        assertEquals(86, ((CircularProgressBar) clamp.findViewById(R.id.meter_circlarProgressBar)).getProgress());

        // Billing day 1: from the 2nd of this month (or the last) to the 1st of the next.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US), shownDay = new SimpleDateFormat("yyyy MMM. d", Locale.US);
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        day.setTimeZone(london);
        shownDay.setTimeZone(london);
        Calendar today = Calendar.getInstance(london), start = (Calendar) today.clone(), end = (Calendar) today.clone();
        if (today.get(Calendar.DATE) < 2)
            start.add(Calendar.MONTH, -1);
        start.set(Calendar.DATE, 2);
        if (today.get(Calendar.DATE) > 1)
            end.add(Calendar.MONTH, 1);
        end.set(Calendar.DATE, 1);
        String period = shownDay.format(start.getTime()) + " - " + shownDay.format(end.getTime());
        assertEquals(start.get(Calendar.YEAR) == end.get(Calendar.YEAR) ? period.replace(" - " + end.get(Calendar.YEAR) + " ", " - ") : period,
                text(clamp, R.id.txt_date));

        List<String> days = new ArrayList<>();
        for (Calendar d = (Calendar) start.clone(); !d.after(today); d.add(Calendar.DATE, 1))
            days.add(day.format(d.getTime()));
        assertEquals(days, chart(clamp, "mXUnits"));
        assertEquals(0, chart(clamp, "mFirstDataPositon"));
        assertEquals((int) ((end.getTimeInMillis() - start.getTimeInMillis() + 43200000) / 86400000) + 1, chart(clamp, "mNumberOfSegment"));
        assertEquals("kWh", chart(clamp, "mBrokenLineTitle"));
        @SuppressWarnings("unchecked")
        List<Double> values = (List<Double>) chart(clamp, "mBrokenLines");
        assertTrue(values.get(values.size() - 1) >= 50 && values.get(values.size() - 2) < 50);

        // The meter's own info screen from the menu: its facts and battery.
        shadowOf(clamp).clickMenuItem(R.id.action_info);
        DeviceInfoActivity info = next(DeviceInfoActivity.class);
        assertEquals("Home Energy", text(info, R.id.icon_title_edit_text));
        Start.until(() -> texts(info.findViewById(R.id.deviceInfoList)).containsAll(List.of("DCH-Z710", "Battery", "64%")), 10000);
    }

    /** Time passing with the window drawn each frame (scrolls and flings run). */
    static void frames(View root, int n) {
        for (int i = 0; i < n; i++) {
            idleFor(17);
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** A tap on the picker's item that many places right (or left) of the chosen one. */
    static void pick(View picker, int places) {
        int side = ((com.wefika.horizontalpicker.HorizontalPicker) picker).getSideItems();
        float x = picker.getWidth() * (side + places + 0.5f) / (2 * side + 1), y = picker.getHeight() / 2f;
        DeviceScreensTest.move(picker, MotionEvent.ACTION_DOWN, x, y);
        DeviceScreensTest.move(picker, MotionEvent.ACTION_UP, x, y);
        frames(picker.getRootView(), 60);
    }

    /** The user's tap into a field: it takes the focus (which the host reports as the activity's). */
    static void focus(Activity a, View field) {
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field);
    }

    /**
     * The settings from the CT clamp screen: the next currency of CurrencyCode.json, a rate
     * typed ".2", a budget, billing day and warning level; Done saves the profile (/user/update),
     * then the device's PowerMeterSettings, and the CT clamp screen shows the new cost.
     */
    @Test
    public void ctClampSettings() throws Exception {
        Hosts.start();
        HnapDeviceStandIn meter = Hosts.device("demo-meter");
        meterInfo(meter, 1, 180, 250, 1, 80);
        home().goDevice(device("demo-meter", -1));
        CTClampActivity clamp = shown(next(CTClampActivity.class));
        clamp.findViewById(R.id.btn_ct_clamp_setting).performClick();
        CTClampSettingsActivity settings = next(CTClampSettingsActivity.class);
        assertEquals(List.of("GBP", "0.15", "250"), List.of(text(settings, R.id.spinner_currency_code), text(settings, R.id.edit_rate), text(settings, R.id.power_budget)));

        settings.findViewById(R.id.spinner_currency_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker currencies = dialog.findViewById(R.id.numberPicker);
        List<String> codes = new ArrayList<>();
        JSONArray asset = new JSONArray(new String(settings.getAssets().open("CurrencyCode.json").readAllBytes(), "UTF-8"));
        for (int i = 0; i < asset.length(); i++)
            codes.add(asset.getJSONObject(i).getString("Currency Code"));
        assertEquals(codes, List.of(currencies.getDisplayedValues()));
        assertEquals("GBP", codes.get(currencies.getValue()));
        currencies.getAccessibilityNodeProvider().performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        frames(dialog.getWindow().getDecorView(), 60);
        String currency = codes.get(codes.indexOf("GBP") + 1);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(currency, text(settings, R.id.spinner_currency_code));

        EditText rate = settings.findViewById(R.id.edit_rate), budget = settings.findViewById(R.id.power_budget);
        focus(settings, rate);
        rate.setText(".2");
        assertEquals("0.2", rate.getText().toString());
        focus(settings, budget);
        budget.setText("300");
        pick(settings.findViewById(R.id.billing_date_picker), 1);
        pick(settings.findViewById(R.id.warning_percentage_picker), -1);
        settings.findViewById(R.id.btn_done).performClick();
        Start.until(settings::isFinishing, 10000);
        JSONObject profile = Hosts.cloud().profile(CloudStandIn.DEMO_EMAIL);
        assertEquals(List.of(currency, 0.2), List.of(profile.getString("currency"), profile.getDouble("electricity_rate")));
        assertEquals(List.of("300", "2", "70"), List.of(meter.value(1, "PowerMeterSettings", "Threshold"),
                meter.value(1, "PowerMeterSettings", "StartTime"), meter.value(1, "PowerMeterSettings", "Percentage")));

        DeviceScreensTest.back();
        idleFor(1500);
        assertEquals(List.of("180", currency, "36"), List.of(text(clamp, R.id.txt_consumption), text(clamp, R.id.txt_currency_code), text(clamp, R.id.txt_cost)));
        assertEquals(60, ((CircularProgressBar) clamp.findViewById(R.id.meter_circlarProgressBar)).getProgress());
    }

    /**
     * The plug's Power meter row opens the CT clamp screen over budget (full ring, red
     * cost, no Info menu); MeterActivity from its intent shows the plug's settings and its ring as
     * kWh of the budget; a new budget and warning level chosen there are set on the plug when
     * leaving.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void plugMeterAndMeterActivity() throws Exception {
        Hosts.start();
        HnapDeviceStandIn plug = Hosts.device("demo-plug");
        meterInfo(plug, 2, 75, 60, 10, 90);
        home();
        CTClampActivity clamp = shown(DeviceScreensTest.openRow(device("demo-plug", -1), "PowerMeterLevel", CTClampActivity.class));
        CircularProgressBar ring = clamp.findViewById(R.id.meter_circlarProgressBar);
        assertEquals(List.of("75", 100), List.of(text(clamp, R.id.txt_consumption), ring.getProgress()));
        assertEquals(clamp.getResources().getColor(R.color.meter_red), ((TextView) clamp.findViewById(R.id.txt_cost)).getCurrentTextColor());
        assertTrue(shadowOf(clamp).getOptionsMenu().findItem(R.id.action_info) == null);
        clamp.finish();
        DeviceScreensTest.back();

        ActivityController<MeterActivity> c = Robolectric.buildActivity(MeterActivity.class,
                BaseActivity.IntentWithDevice(clamp, MeterActivity.class, device("demo-plug", -1))).setup();
        MeterActivity meter = c.get();
        ring = meter.findViewById(R.id.meter_circlarProgressBar);
        EditText budget = meter.findViewById(R.id.power_budget);
        assertEquals("60", budget.getText().toString());
        assertEquals(9, ((com.wefika.horizontalpicker.HorizontalPicker) meter.findViewById(R.id.billing_date_picker)).getSelectedItem());
        focus(meter, budget);
        budget.setText("100");
        budget.clearFocus();
        frames(meter.getWindow().getDecorView(), 70);
        assertEquals(75, ring.getProgress());
        pick(meter.findViewById(R.id.warning_percentage_picker), -1);
        shot(meter, "target/meter.png");
        meter.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(meter.isFinishing());
        Start.until(() -> "100".equals(plug.value(2, "PowerMeterSettings", "Threshold")), 10000);
        assertEquals(List.of("10", "80"), List.of(plug.value(2, "PowerMeterSettings", "StartTime"), plug.value(2, "PowerMeterSettings", "Percentage")));
    }

    /**
     * Error paths: the meter not answering its settings closes the CT clamp screen; an empty
     * budget and rate count as 1 and 0; settings the meter refuses leave the screen open with
     * "try again".
     */
    @Test
    public void errorPaths() throws Exception {
        Hosts.start();
        HnapDeviceStandIn meter = Hosts.device("demo-meter");
        meterInfo(meter, 1, 180, 250, 1, 80);
        MainActivity main = home();
        meter.refuse("GetPowerMeterSettings");
        main.goDevice(device("demo-meter", -1));
        CTClampActivity clamp = next(CTClampActivity.class);
        Start.until(clamp::isFinishing, 10000);
        DeviceScreensTest.back();

        main.goDevice(device("demo-meter", -1));
        shown(next(CTClampActivity.class)).findViewById(R.id.btn_ct_clamp_setting).performClick();
        CTClampSettingsActivity settings = next(CTClampSettingsActivity.class);
        EditText rate = settings.findViewById(R.id.edit_rate), budget = settings.findViewById(R.id.power_budget);
        String rateBefore = rate.getText().toString();
        focus(settings, rate);
        rate.setText("");
        focus(settings, budget);
        budget.setText("");
        budget.clearFocus();
        assertEquals(List.of("0", "1"), List.of(rate.getText().toString(), budget.getText().toString()));
        focus(settings, rate);
        rate.setText(rateBefore);
        meter.refuse("SetPowerMeterSettings");
        settings.findViewById(R.id.btn_done).performClick();
        Start.until(() -> settings.getString(R.string.please_try_again).equals(DeviceScreensTest.alert()), 10000);
        assertTrue(!settings.isFinishing());
        assertEquals("250", meter.value(1, "PowerMeterSettings", "Threshold"));
    }

    /**
     * The budget and chart rules: percentage of the budget (truncated, 101 when over), the
     * warning level, a budget of at least 1, what is sent (no consumption), the cost rounded,
     * whole days between report dates.
     */
    @Test
    public void budgetAndChartRules() throws Exception {
        PowerManagement pm = new PowerManagement(new JSONObject("{\"TotalConsumption\":47,\"Threshold\":60,\"StartTime\":15,\"Percentage\":0}"));
        assertEquals(List.of(78, 80, false), List.of(pm.getCurrentPercentage(), pm.getWarningPercentage(), pm.isWarning()));
        pm.setConsumption(48);
        assertTrue(pm.isWarning());
        pm.setConsumption(60);
        assertEquals(100, pm.getCurrentPercentage());
        pm.setConsumption(61);
        assertEquals(101, pm.getCurrentPercentage());
        pm.setBudget(0);
        assertEquals(1, pm.getBudget());
        assertEquals("{\"PeriodicType\":\"Monthly\",\"Threshold\":1,\"StartTime\":15,\"Percentage\":80}", pm.toJSON().toString());

        CTClampPowerMangement clamp = new CTClampPowerMangement(new JSONObject("{\"TotalConsumption\":123}"));
        clamp.setRate(0.15f);
        clamp.setCurrencyCode("");
        assertEquals(List.of(18, "GBP"), List.of(clamp.getCost(), clamp.getCurrencyCode()));

        assertEquals(30, DateUtil.getDaysOfDate("2026-03-01 00:00:00", "2026-03-31 00:00:00"));
        assertEquals(1, DateUtil.getDaysOfDate("2026-03-01 00:00:00", "2026-03-02 12:00:00"));
        assertEquals(-1, DateUtil.getDaysOfDate("2026-03-02 00:00:00", "2026-03-01 00:00:00"));
    }
}
