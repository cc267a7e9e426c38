/*
 * Lets the user pick the new device's time zone during setup, then hands the configuration on to
 * the naming step. The configuration arrives as a serialized intent extra, while the device is
 * fetched from the MDManager setup-device slot that go fills just before starting the activity.
 * onCreate may seed a default zone, and the picker's result replaces it through onActivityResult.
 * The Next button either opens the picker, when nothing is chosen, or writes the zone into the
 * configuration and moves on. Back is ignored, so leaving the page depends on Next.
 */
package com.obnonor.dch.ui.config.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.SelectTimeZoneActivity;

import java.util.TimeZone;

import org.cylatro.utils.MDTimeZoneUtil;

/**
 * Chooses the time zone the new device is set to. A non-camera device starts with the phone's time
 * zone when the list has it; cameras have their own list and always need a pick. Next stores the
 * choice in the configuration and opens the naming page.
 */
public class SetupTimeZoneActivity extends BaseToolbarActivity {

    /**
     * The copy read from the intent; Next writes the chosen zone into this object before passing
     * it on.
     */
    private ConfigDefaultManual mConfiguration;
    private MDDevice mDevice;

    private TextView mTimeZoneTextView;
    private Button mNextButton;

    /**
     * Null means no zone is chosen yet. The label and the Next button both test for it.
     */
    private String mTimeZone = null;
    /**
     * Only the picker's result sets this. A zone taken from the phone default leaves it null, so
     * setDeviceTimeZone can then get a zone with a null index.
     */
    private String mTimeZoneIndex = null;

    /**
     * The device goes through the MDManager setup-device slot, not the intent.
     */
    public static void go(Activity from, ConfigDefaultManual configuration, MDDevice device) {
        Intent intent = new Intent(from, SetupTimeZoneActivity.class);
        intent.putExtra("configuration", configuration);
        // The device is stored before the activity starts, so getSetupDevice in onCreate can find
        // it.
        MDManager.getInstance().setSetupDevice(device);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_time_zone);
        setToolbarTitle(R.string.timezone);

        mConfiguration = (ConfigDefaultManual) getIntent().getSerializableExtra("configuration");
        mDevice = MDManager.getInstance().getSetupDevice();

        // For cameras mTimeZone stays null, so the first Next tap opens the picker.
        if (!mConfiguration.isIpcamDevice()) {
            String phoneTimeZone = TimeZone.getDefault().getID();
            // The phone's zone is used only when the zone list contains its ID; otherwise the user
            // must pick one.
            if (MDTimeZoneUtil.isContainTimeZone(phoneTimeZone)) {
                mTimeZone = phoneTimeZone;
            }
        }

        mTimeZoneTextView = (TextView) findViewById(R.id.setup_time_zone_text);
        mTimeZoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTimeZone();
            }
        });
        mNextButton = (Button) findViewById(R.id.setup_time_zone_next_btn);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no zone yet, Next opens the picker instead of continuing.
                if (mTimeZone == null) {
                    selectTimeZone();
                } else {
                    mConfiguration.setDeviceTimeZone(mTimeZone, mTimeZoneIndex);
                    NewDeviceSetupActivity.go(SetupTimeZoneActivity.this, mConfiguration, mDevice);
                    // The page is finished so it is not left on the back stack behind the naming
                    // page.
                    finish();
                }
            }
        });
        updateTimeZoneText();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this page
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 0 is taken. A cancelled pick keeps the earlier zone,
        // or none.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            mTimeZone = data.getStringExtra(SelectTimeZoneActivity.TIME_ZONE);
            mTimeZoneIndex = data.getStringExtra(SelectTimeZoneActivity.TIME_ZONE_INDEX);
            updateTimeZoneText();
        }
    }

    private void selectTimeZone() {
        // Passes whether the device is a camera, so the picker can offer the matching zone list.
        SelectTimeZoneActivity.go(this, mConfiguration.isIpcamDevice(), true);
    }

    private void updateTimeZoneText() {
        // Shows the zone ID itself, or a prompt while none is chosen.
        mTimeZoneTextView.setText(mTimeZone != null ? mTimeZone : getString(R.string.setup_time_zone_select));
    }
}
