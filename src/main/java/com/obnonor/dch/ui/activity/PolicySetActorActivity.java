package com.obnonor.dch.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDEvent;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.policy.MDPolicyActor;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the screens that set up one policy actor of one module: the notifier's event or the
 * reactor's action. An existing actor comes in as "ExtraActor" (JSON); a new one is named by
 * "ExtraModuleDeviceId" (index in the manager's device list) and "ExtraModule" (the module's JSON).
 * "ExtraIsCamera" tells whether the module belongs to a camera. Subclasses add their settings to
 * mSettingsLayout and return the actor from onNextClicked.
 */
public abstract class PolicySetActorActivity extends BaseToolbarActivity {

    public static final String EXTRA_ACTOR = "ExtraActor";
    public static final String EXTRA_IS_CAMERA = "ExtraIsCamera";
    public static final String EXTRA_MODULE_DEVICE_ID = "ExtraModuleDeviceId";
    public static final String EXTRA_MODULE = "ExtraModule";

    private static final String MODULE_ID = "ModuleID";

    protected boolean mIsCameraActor = false;

    /**
     * The actor being edited; null while a new one is set up.
     */
    protected MDPolicyActor mActor = null;

    protected MDModule mModule = null;
    protected MDBaseDevice mBaseDevice = null;
    protected MDDevice mDevice = null;

    protected List<MDEvent> mEventList = null;

    /**
     * The event picked for a new actor.
     */
    protected MDEvent mNewEvent = null;

    protected LinearLayout mSettingsLayout;

    private List<ImageView> mEventCheckViews = new ArrayList<ImageView>();

    /**
     * Sets mActor, mModule and mBaseDevice from the actor's JSON; false if it cannot be read.
     */
    protected abstract boolean initializeExistingActor(String actorString);

    /**
     * Adds the settings to mSettingsLayout. The progress dialog is showing and is for the subclass
     * to dismiss.
     */
    protected abstract void showSettingItems();

    /**
     * The user picked an event from the list.
     */
    protected abstract void setEvent(MDEvent event);

    public abstract void onNextClicked(View v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_set_actor);

        mSettingsLayout = (LinearLayout) findViewById(R.id.policy_setting_layout);
        Button nextButton = (Button) findViewById(R.id.policy_setting_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked(v);
            }
        });

        mIsCameraActor = getIntent().getBooleanExtra(EXTRA_IS_CAMERA, false);
        String actorString = getIntent().getStringExtra(EXTRA_ACTOR);
        boolean initialized = (actorString != null) ? initializeExistingActor(actorString) : initializeNewActor();
        if (!initialized || mModule == null) {
            LogUtil.w(TAG, "No module to set up, closing");
            finish();
            return;
        }
        mDevice = mModule.getDevice();

        setToolbarTitle(mBaseDevice != null ? mBaseDevice.getDisplayName() : mDevice.getDisplayName());
        setToolbarBackEnabled(true);

        // Registered before the settings are asked for, so a subclass's onEvent gets the answer.
        EventBus.getDefault().register(this);
        showProgressDialog();
        showSettingItems();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the live module the picker named, so the actor keeps its virtual device.
     */
    private boolean initializeNewActor() {
        int deviceIndex = getIntent().getIntExtra(EXTRA_MODULE_DEVICE_ID, -1);
        String moduleString = getIntent().getStringExtra(EXTRA_MODULE);
        List<MDDevice> devices = MDManager.getInstance().getDeviceListCopy();
        if (deviceIndex < 0 || deviceIndex >= devices.size() || moduleString == null) {
            return false;
        }
        try {
            int moduleId = Integer.parseInt(new JSONObject(moduleString).getString(MODULE_ID));
            mModule = devices.get(deviceIndex).getModule(moduleId);
        } catch (JSONException e) {
            LogUtil.w(TAG, "Malformed module: " + e.getMessage());
            return false;
        }
        if (mModule == null) {
            return false;
        }
        mBaseDevice = mModule.getBaseDevice();
        return true;
    }

    protected TextView addItemTextView(String title) {
        TextView titleTextView = new TextView(this);
        titleTextView.setText(title);
        titleTextView.setTextColor(getResources().getColor(R.color.list_text_detail));
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        titleTextView.setPadding(padding, padding, padding, padding / 2);
        return titleTextView;
    }

    /**
     * Adds a title and one row per event; the checked row is the actor's current event. A new
     * actor starts on the first event. Events without a text are not supported by the app and are
     * left out. May be called from any thread.
     */
    protected void showEventList(final List<MDEvent> events, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSettingsLayout.addView(addItemTextView(title));
                if (events == null) {
                    return;
                }

                String currentId = null;
                if (mActor != null) {
                    currentId = mActor.getId();
                } else if (mNewEvent != null) {
                    currentId = mNewEvent.id;
                }

                mEventCheckViews.clear();
                boolean hasChecked = false;
                for (final MDEvent event : events) {
                    if (event.description == null) {
                        continue;
                    }
                    @SuppressLint("InflateParams")
                    View row = getLayoutInflater().inflate(R.layout.cell_policy_action_content, null);
                    final ImageView checkView = (ImageView) row.findViewById(R.id.policy_item_icon);
                    TextView textView = (TextView) row.findViewById(R.id.policy_item_text);
                    textView.setText(event.description);
                    checkView.setImageResource(R.drawable.checkmark);
                    boolean isChecked = !hasChecked && event.id.equals(currentId);
                    hasChecked |= isChecked;
                    checkView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                    mEventCheckViews.add(checkView);

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (ImageView view : mEventCheckViews) {
                                view.setVisibility(view == checkView ? View.VISIBLE : View.INVISIBLE);
                            }
                            setEvent(event);
                        }
                    });
                    mSettingsLayout.addView(row);
                }

                // A new actor needs an event before Next, so the first one is preselected.
                if (!hasChecked && mActor == null && mEventCheckViews.size() > 0) {
                    for (MDEvent event : events) {
                        if (event.description != null) {
                            mEventCheckViews.get(0).setVisibility(View.VISIBLE);
                            setEvent(event);
                            break;
                        }
                    }
                }
            }
        });
    }
}
