/*
 * Edits an existing reactor or creates a new one, for the module picked in the parent
 * PolicySetActorActivity. An existing reactor comes from a string: camera reactors through the
 * event mapping, all others as parsed JSON. For cameras the settings are built at once from a
 * group camera event: an action list, a view point field and a send-to field. For other devices
 * the ActionSupportList device action is requested, and its result arrives in onEvent, which then
 * fills the action list. A delay row opens TimePickerFragment. onNextClicked builds the final
 * reactor, serialises it into the launching intent and finishes with RESULT_OK.
 */
package com.obnonor.dch.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDEvent;
import com.obnonor.dch.device.MDEventMapping;
import com.obnonor.dch.device.MDGroupCameraActionEvent;
import com.obnonor.dch.device.MDHnapMapping;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.policy.MDPolicyCameraReactor;
import com.obnonor.dch.policy.MDPolicyReactor;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belderio.utils.ImageUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicySetReactorActivity extends PolicySetActorActivity {

    public static final String EXTRA_REACTOR_INDEX = "ExtraReactorIndex";

    public static final String TAG = PolicySetReactorActivity.class.getSimpleName();

    /**
     * Null while a new reactor is being set up, until onNextClicked builds one. Most methods
     * branch on this to choose between updating the reactor and keeping pending values (mNewEvent,
     * mNewDelay).
     */
    private MDPolicyReactor mReactor;

    /**
     * Index into mTimeIntervals at which the delay picker opens. showDelayTime sets it to the
     * entry matching the reactor's delay, and the picker's Done button sets it again.
     */
    private int mSelectedTimeIndex = 0;

    /**
     * Parallel to mTimeIntervalsStrings: the picker's value is an index into both arrays.
     */
    private int[] mTimeIntervals;

    private String[] mTimeIntervalsStrings;

    private TextView mDelayTimeTextView;

    /**
     * Delay for a reactor not yet created. TimePickerFragment writes it back, and onNextClicked
     * passes it to every new reactor it builds.
     */
    private int mNewDelay = 0;

    /**
     * Name of the device action whose result carries the non-camera action list; onEvent filters
     * results by it.
     */
    private static final String REACTOR_EVENT_LIST_ACTION_NAME = "ActionSupportList";

    protected View mPlugWarning;

    /**
     * Set only for camera actors, in showSettingItems. It supplies the action, view point and
     * send-to lists.
     */
    private MDGroupCameraActionEvent mGroupEvent = null;

    private TextView mViewpointTextView;

    private TextView mSendToTextView;

    @Override
    protected boolean initializeExistingActor(String actorString) {
        try {
            if (mIsCameraActor) {
                MDEventMapping mapper = MDEventMapping.getInstance();
                mReactor = mapper.getCameraReactorByString(actorString);
            } else {
                JSONObject obj = new JSONObject(actorString);
                mReactor = new MDPolicyReactor(obj);
            }
            // The parent works through mActor, so it must point to the same object as mReactor.
            mActor = mReactor;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Fail to initialize existing actor");
            return false;
        }
        mModule = mReactor.getModule();

        mBaseDevice = mModule.getBaseDevice();

        return true;
    }

    @Override
    protected void showSettingItems() {
        // The camera path has all its data at hand and dismisses the progress dialog here. The
        // other path leaves the dialog up until onEvent gets the action list.
        if (mIsCameraActor) {
            mGroupEvent = MDEventMapping.getInstance().getIpcamSubActions("Camera Module");
            showEventList(mGroupEvent.getCameraActionList(), getString(R.string.action));
            showViewpointField();
            showSendToField();
            dismissProgressDialog();
        } else {
            MDHnapMapping hnapMapping = MDManager.getInstance().getHnapMapping();
            hnapMapping.getDeviceAction(mDevice, REACTOR_EVENT_LIST_ACTION_NAME).get(null);
        }
        showDelayTime();
    }

    private void showViewpointField() {
        // Position of the reactor's current view point, or 0 for a new reactor.
        int index = getCurrentIndex(mGroupEvent.getViewpointList());
        final ArrayList<MDEvent> eventList = mGroupEvent.getViewpointList();
        mViewpointTextView = getNewFieldInSettingsLayout(R.string.policy_text_viewpoint, R.drawable.picker_down, eventList.get(index).description, eventList,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens at the current choice, which travels in the text
                        // view's tag.
                        showPicker(eventList, mViewpointTextView, eventList.indexOf(mViewpointTextView.getTag()));
                    }
                });

        // The tag holds the MDEvent now chosen; the picker replaces it, and onNextClicked reads
        // it.
        mViewpointTextView.setTag(eventList.get(index));
    }

    private void showSendToField() {
        int index = getCurrentIndex(mGroupEvent.getSendToTargetList());
        final ArrayList<MDEvent> eventList = mGroupEvent.getSendToTargetList();
        mSendToTextView = getNewFieldInSettingsLayout(R.string.policy_text_send_to, R.drawable.picker_down, eventList.get(index).description, eventList,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPicker(eventList, mSendToTextView, eventList.indexOf(mSendToTextView.getTag()));
                    }
                });
        // onNextClicked builds the send-to reactor from this tag.
        mSendToTextView.setTag(eventList.get(index));
    }

    /**
     * Returns the position of the entry whose id is the action id of one of the camera reactor's
     * members (view point, action, send-to). It returns 0 when there is no reactor, when the
     * reactor is not a camera reactor, or when nothing matches.
     */
    private Integer getCurrentIndex(ArrayList<MDEvent> targetEventList) {
        if (mReactor != null && (mReactor instanceof MDPolicyCameraReactor)) {
            MDPolicyCameraReactor groupReactor = (MDPolicyCameraReactor) mReactor;
            // The list is the outer loop, so when entries match different group members, the entry
            // earliest in the list wins.
            for (int i = 0; i < targetEventList.size(); i++) {
                for (MDPolicyReactor r : groupReactor.getReactorGroup()) {
                    if (targetEventList.get(i).id.equals(r.toJson().optString("action_id"))) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Acts only on the ActionSupportList result, and only while mEventList is still null, so a
     * repeated result does not add a second action list. A failed result closes the screen.
     */
    public void onEvent(MDAction.EventActionResult evt) {
        LogUtil.d("Action \"" + evt.action.getName() + "\" result: " + evt.result.status().name() + ", " + evt.result.msg());
        if (evt.action.getName().equals(REACTOR_EVENT_LIST_ACTION_NAME) && mEventList == null) {
            dismissProgressDialog();
            if (evt.result.status() == MDHnap.Result.Status.OK) {
                mEventList = new ArrayList<MDEvent>();
                // The list shown is the device's cached event list for this module.
                mEventList = mDevice.getCachedEventList(mModule.getId(), false);
                showEventList(mEventList, getString(R.string.action));
                showWarningMessage();
            } else {
                finish();
            }
        }
    }

    /**
     * A picked action updates an existing reactor in place; for a new one it waits in mNewEvent
     * until onNextClicked.
     */
    @Override
    protected void setEvent(MDEvent event) {
        if (mReactor != null) { // update mReactor
            mReactor.setEvent(event);
        } else { // create new one
            mNewEvent = event;
        }
    }

    /**
     * Shows the warning view when any listed action id appears in the policy_plug_warning_ids
     * resource; with no match it stays as it is.
     */
    private void showWarningMessage() {
        if (mEventList != null) {
            // for plug there is need to show hidden tip message
            for (MDEvent action : mEventList) {
                String[] plugActionIds = getResources().getStringArray(R.array.policy_plug_warning_ids);
                List<String> plugActionIdList = Arrays.asList(plugActionIds);
                if (plugActionIdList.contains(action.id)) {
                    mPlugWarning = findViewById(R.id.policy_setting_warning);
                    mPlugWarning.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A new camera reactor becomes a group reactor made from the view point tag, holding an action
     * reactor (mNewEvent) and a send-to reactor (send-to tag), all with mNewDelay. A new
     * non-camera reactor is a single reactor. An existing non-camera reactor was already changed
     * in place by setEvent and the delay picker.
     */
    public void onNextClicked(View v) {
        if (mReactor == null) { // creating new reactor

            if (mIsCameraActor) {
                MDPolicyReactor actionReactor = new MDPolicyReactor(mModule, mNewEvent, mNewDelay);
                MDPolicyReactor sendToReactor = new MDPolicyReactor(mModule, (MDEvent) mSendToTextView.getTag(), mNewDelay);

                MDPolicyCameraReactor actionGroupReactor = new MDPolicyCameraReactor(mModule, (MDEvent) mViewpointTextView.getTag(), mNewDelay);
                actionGroupReactor.addReactorInGroupList(actionReactor, sendToReactor);

                mReactor = actionGroupReactor;
            } else {
                mReactor = new MDPolicyReactor(mModule, mNewEvent, mNewDelay);
            }

        } else if (mIsCameraActor) {
            // An edited camera reactor takes the view point and send-to picked here as well.
            MDPolicyCameraReactor edited = new MDPolicyCameraReactor(mModule, (MDEvent) mViewpointTextView.getTag(), mReactor.getDelay());
            // The rebuilt group keeps the old group's member at position 1, takes a new send-to
            // reactor from the picked tag, and reuses the old reactor's delay.
            edited.addReactorInGroupList(((MDPolicyCameraReactor) mReactor).getReactorGroup().get(1), new MDPolicyReactor(mModule, (MDEvent) mSendToTextView.getTag(), mReactor.getDelay()));
            mReactor = edited;
        }
        String reactorJsonString;
        // Camera group reactors are sent as a JSON array, all others as one JSON object.
        if (mIsCameraActor) {
            reactorJsonString = ((MDPolicyCameraReactor) mReactor).toJsonArray().toString();
        } else {
            reactorJsonString = mReactor.toJson().toString();
        }

        // The launching intent is reused as the result, so its own extras go back together with
        // these three.
        Intent ret = getIntent();
        ret.putExtra("ExtraRole", MDModule.Role.Reactor);
        ret.putExtra("ExtraActor", reactorJsonString);
        ret.putExtra("ExtraIsCamera", mIsCameraActor);
        setResult(RESULT_OK, ret);
        finish();
    }

    /**
     * Entry 0 is always labelled with the no-delay string whatever its value. Every other entry is
     * the number followed by the seconds string; an interval of 30 gives "30" plus that string.
     */
    private void showDelayTime() {
        mTimeIntervals = getResources().getIntArray(R.array.policy_delay_time);
        mTimeIntervalsStrings = new String[mTimeIntervals.length];

        for (int i = 0; i < mTimeIntervals.length; i++) {
            if (i == 0) {
                mTimeIntervalsStrings[i] = getString(R.string.no_delay);
            } else {
                mTimeIntervalsStrings[i] = String.valueOf(mTimeIntervals[i]) + " " + getString(R.string.sec);
            }

            // When no interval equals the reactor's delay, or there is no reactor, the index keeps
            // its earlier value, 0 at first.
            if (mReactor != null && mReactor.getDelay() == mTimeIntervals[i]) {
                mSelectedTimeIndex = i;
            }
        }

        TextView titleTextView = addItemTextView(getString(R.string.delay_time));
        mSettingsLayout.addView(titleTextView);

        View delayTimeView = getLayoutInflater().inflate(R.layout.cell_policy_action_content, null);
        mDelayTimeTextView = (TextView) delayTimeView.findViewById(R.id.policy_item_text);
        // A delay of 0 shows the no-delay text; any other value shows the number and the seconds
        // string.
        if (mReactor != null) { // existing reactor
            if (mReactor.getDelay() == 0) {
                mDelayTimeTextView.setText(R.string.no_delay);
            } else {
                mDelayTimeTextView.setText(mReactor.getDelay() + " " + getResources().getString(R.string.sec));
            }
        } else {
            if (mNewDelay == 0) {
                mDelayTimeTextView.setText(R.string.no_delay);
            } else {
                mDelayTimeTextView.setText(mNewDelay + " " + getResources().getString(R.string.sec));
            }
        }

        mSettingsLayout.addView(delayTimeView);

        delayTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment gets the index and delay as they stand at click time. Its choice
                // comes back only through the text view, the reactor or the activity's mNewDelay,
                // and its index through mSelectedTimeIndex.
                TimePickerFragment delayTimePicker =
                        new TimePickerFragment(mTimeIntervals, mTimeIntervalsStrings,
                                mSelectedTimeIndex, mDelayTimeTextView, mReactor, mNewDelay);
                delayTimePicker.show(getFragmentManager(), "TimePickerDialogFragment");
            }
        });
    }

    @SuppressLint("InflateParams")
    private TextView getNewFieldInSettingsLayout(int titleId, int iconId, String description, final ArrayList<MDEvent> eventList, android.view.View.OnClickListener onClickListener) {
        TextView titleTextView = addItemTextView(getString(titleId));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ImageUtils.dp2px(this, 15), 0, 0);
        mSettingsLayout.addView(titleTextView, params);
        View view = getLayoutInflater().inflate(R.layout.cell_policy_action_content, null);
        ImageView icon = (ImageView) view.findViewById(R.id.policy_item_icon);
        TextView textView = (TextView) view.findViewById(R.id.policy_item_text);
        icon.setImageResource(iconId);
        textView.setText(description);
        mSettingsLayout.addView(view);
        view.setOnClickListener(onClickListener);
        return textView;
    }

    /**
     * currentIndex comes from indexOf on the field's tag, so the picker opens at the choice now
     * shown.
     */
    private void showPicker(ArrayList<MDEvent> eventList, TextView view, int currentIndex) {
        CameraPickerFragment targetPicker = new CameraPickerFragment(eventList, view, currentIndex);
        targetPicker.show(getFragmentManager(), "CameraPickerFragment");
    }

    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment implements NumberPicker.OnValueChangeListener {

        private int[] _TimeIntervals;
        private String[] _TimeIntervalsStrings;
        private int _SelectedTimeIndex = 0;
        private TextView _DelayTimeTextView;
        private MDPolicyReactor _Reactor;
        private int _NewDelay = 0;

        /**
         * Picker value not yet confirmed. It is reset to the selected index whenever the dialog is
         * built, so Done without scrolling keeps the current delay.
         */
        private int mNewVal;

        /** For the system after a rotation; see onCreate. */
        public TimePickerFragment() {
        }

        public TimePickerFragment(int[] TimeIntervals, String[] TimeIntervalsStrings, int SelectedTimeIndex, TextView DelayTimeTextView, MDPolicyReactor Reactor, int NewDelay) {
            _TimeIntervals = TimeIntervals;
            _TimeIntervalsStrings = TimeIntervalsStrings;
            _SelectedTimeIndex = SelectedTimeIndex;
            _DelayTimeTextView = DelayTimeTextView;
            _Reactor = Reactor;
            _NewDelay = NewDelay;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Re-created by the system: the row and reactor it writes to belong to the screen that
            // is gone, so it closes and the user opens it again.
            if (_DelayTimeTextView == null) {
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Inflate the layout.
            View timePickerView = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_picker, null);
            NumberPicker picker = (NumberPicker) timePickerView.findViewById(R.id.numberPicker);
            picker.setMinValue(0);
            // Values 0..length-1 are indices into both arrays, shown through the label array.
            picker.setMaxValue(_TimeIntervals.length - 1);
            picker.setDisplayedValues(_TimeIntervalsStrings);
            picker.setValue(_SelectedTimeIndex);
            picker.setOnValueChangedListener(this);

            mNewVal = _SelectedTimeIndex;

            // Add action buttons
            builder.setView(timePickerView)
                    .setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            _SelectedTimeIndex = mNewVal;
                            // the picker opens at this index next time
                            if (getActivity() instanceof PolicySetReactorActivity) {
                                ((PolicySetReactorActivity) getActivity()).mSelectedTimeIndex = _SelectedTimeIndex;
                            }
                            // For example, picking index 2 stores _TimeIntervals[2] and shows
                            // _TimeIntervalsStrings[2].
                            int delay = _TimeIntervals[_SelectedTimeIndex];
                            _DelayTimeTextView.setText(_TimeIntervalsStrings[_SelectedTimeIndex]);
                            if (_Reactor != null) {
                                _Reactor.setDelay(delay);
                            } else {
                                _NewDelay = delay;
                                // the reactor is created later from the activity's pending delay
                                if (getActivity() instanceof PolicySetReactorActivity) {
                                    ((PolicySetReactorActivity) getActivity()).mNewDelay = delay;
                                }
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), null);
            return builder.create();
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mNewVal = newVal;
        }
    }

    @SuppressLint("ValidFragment")
    public static class CameraPickerFragment extends DialogFragment implements NumberPicker.OnValueChangeListener {

        private ArrayList<MDEvent> mList = null;
        private TextView mTextView;
        private int mCurrentIndex;
        /**
         * Picker value not yet confirmed; it starts at the clamped current index.
         */
        private int mNewValue;

        /** For the system after a rotation; see onCreate. */
        public CameraPickerFragment() {
        }

        public CameraPickerFragment(ArrayList<MDEvent> eventList, TextView view, int currentIndex) {
            mList = eventList;
            mTextView = view;
            mCurrentIndex = currentIndex;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Re-created by the system: the row it writes to belongs to the screen that is gone.
            if (mTextView == null) {
                dismiss();
            }
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Inflate the layout.
            View timePickerView = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_picker, null);
            // Labels follow the list order, so a picker value indexes mList directly.
            final String[] arrayDescription = new String[mList.size()];
            for (int i = 0; i < mList.size(); i++) {
                arrayDescription[i] = mList.get(i).description;
            }
            NumberPicker picker = (NumberPicker) timePickerView.findViewById(R.id.numberPicker);
            picker.setMinValue(0);
            picker.setMaxValue(arrayDescription.length - 1);
            picker.setDisplayedValues(arrayDescription);
            picker.setOnValueChangedListener(this);
            letCurrentIndexValid(arrayDescription, picker);
            builder.setView(timePickerView).setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mTextView.setText(arrayDescription[mNewValue]);
                    mTextView.setTag(mList.get(mNewValue));
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), null);
            return builder.create();
        }

        private void letCurrentIndexValid(final String[] arrayString, NumberPicker picker) {
            // Only the upper end is clamped: index 5 with three entries becomes 2.
            mCurrentIndex = mCurrentIndex >= arrayString.length ? arrayString.length - 1 : mCurrentIndex;
            mNewValue = mCurrentIndex;
            picker.setValue(mCurrentIndex);
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mNewValue = newVal;
        }
    }
}
