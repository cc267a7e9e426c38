/*
 * Shows one actor of a policy rule as a row with an icon, a title, a description, a time line and
 * an optional delete button. Subclasses decide what an icon click does, how the time line looks
 * and which device action lists events. The constructor captures the actor and its base device,
 * and onCreateView fills each part through initialView. When the actor has no description and its
 * device is not an IP camera, showDescription calls get on that device action. The fragment is on
 * the EventBus between onAttach and onDetach, and on an OK result it copies the matching entry
 * from the device's cached event list.
 */
package com.obnonor.dch.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDEvent;
import com.obnonor.dch.device.MDEventMapping;
import com.obnonor.dch.device.MDHnapMapping;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.policy.MDPolicyActor;
import com.obnonor.dch.policy.MDPolicyNotifier;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.belderio.utils.DeviceIconUtil;

public abstract class PolicyActorFragment extends Fragment {
    public static final String TAG = "PolicyItemEditFragment";
    /**
     * Request code that subclasses pass to the host activity's startActivityForResult when the
     * icon is tapped, so the activity's onActivityResult sees 602.
     */
    public static final int REQUEST_SETTING = 602;

    protected MDPolicyActor mActor;
    protected TextView mTitleView;
    protected TextView mTimeView;
    protected ImageView mIconView;
    private ImageView mDeleteView;
    protected TextView mDescriptionView;

    /**
     * Decides in showDeleteView whether the delete button is shown and wired.
     */
    private Boolean isDeletable = true;
    /**
     * Must be set through setListener before a deletable row's delete button is tapped, because
     * the click handler calls it directly.
     */
    private OnItemDeletedListener mListener = null;

    /**
     * Base device read from the actor once, at construction; showTitle checks it for null before
     * using it.
     */
    private MDBaseDevice mDevice;

    abstract protected void onIconClicked();

    abstract protected void showDelayTime();

    abstract protected String getEventListActionName();

    /**
     * The actor must be non-null, since its base device is read here.
     */
    public PolicyActorFragment(MDPolicyActor actor, Boolean isDeletable) {
        mActor = actor;
        mDevice = actor.getBaseDevice();
        this.isDeletable = isDeletable;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here and unregistering in onDetach means onEvent results arrive only while
        // the fragment is attached to an activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_policy_actor, null);
        mIconView = (ImageView) view.findViewById(R.id.img_actor_icon);
        mTitleView = (TextView) view.findViewById(R.id.title);
        mDescriptionView = (TextView) view.findViewById(R.id.description);
        mTimeView = (TextView) view.findViewById(R.id.policy_item_text);
        mDeleteView = (ImageView) view.findViewById(R.id.policy_item_delete);

        // A scrolling movement method lets text longer than the view scroll inside its bounds.
        setScrollable(mTitleView, mDescriptionView, mTimeView);
        // Must run after the views are looked up, because every show method writes into them.
        initialView();
        return view;
    }

    private void setScrollable(TextView... textViews) {
        for(TextView textView: textViews){
            textView.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    public void initialView() {
        setupIcon();
        showTitle();
        showDescription();
        showDelayTime();
        showDeleteView(this.isDeletable);
    }

    protected void setupIcon() {
        DeviceIconUtil.setIconView(getActivity(), mDevice, mIconView, true);
        mIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onIconClicked();
            }
        });
    }

    protected void showTitle() {
        if (mDevice != null) {
            String title = mDevice.getDisplayName();
            mTitleView.setText(title);
        }
    }

    /**
     * Uses one of three sources. A description already stored on the actor is shown at once. For
     * an IP camera device the description comes from the event mapping: notifiers look it up by
     * id, module type and subtype, other actors by id alone. Otherwise the text is left as it is,
     * and the device action is asked to fetch the list.
     */
    protected void showDescription() {
        String description = mActor.getDescription();

        if (description != null) {
            mDescriptionView.setText(description);
        } else if (mDevice instanceof MDBaseIpcam) {
            MDEventMapping mapping = MDEventMapping.getInstance();
            boolean isNotifier = mActor instanceof MDPolicyNotifier;

            String id = mActor.getId();
            MDModule module = mActor.getModule();
            String s = isNotifier ? mapping.getEventIpcamDescription(id, module.getType(), module.getSubType())
                    : mapping.getActionIpcamDescription(id);
            mDescriptionView.setText(s);
        } else {
            MDDevice device = mActor.getDevice();
            MDHnapMapping mapping = MDManager.getInstance().getHnapMapping();
            MDAction action = mapping.getDeviceAction(device, getEventListActionName());

            if (action != null) {
                // Called with null; the reply is handled in onEvent, which filters
                // EventActionResult posts by action name.
                action.get(null);
            }
        }
    }

    /**
     * Receives the results of every action posted on the bus. It acts only when the status is OK
     * and the action name equals this fragment's list action, so results from other fragments'
     * lookups are ignored.
     */
    public void onEvent(MDAction.EventActionResult evt) {
        LogUtil.d("Action \""+ evt.action.getName() + "\" result: " + evt.result.status().name() + ", " + evt.result.msg());

        if (evt.result.status() == MDHnap.Result.Status.OK
                && evt.action.getName().equals(getEventListActionName())) {
            getAndDisplayDescription();
        }
    }

    /**
     * Reads the cached event list for the actor's module, with the notifier or reactor list chosen
     * by the actor's type. It takes the first entry whose id equals the actor's id and stores that
     * description on the actor, so a later showDescription uses it directly. A null list or no
     * match leaves the view unchanged.
     */
    protected void getAndDisplayDescription() {
        MDDevice device = mActor.getDevice();
        int moduleId = mActor.getModule().getId();
        boolean isNotifier = mActor instanceof MDPolicyNotifier;
        List<MDEvent> eventList = device.getCachedEventList(moduleId, isNotifier);

        if (eventList != null) {
            for (MDEvent event : eventList) {
                if (event.id.equals(mActor.getId())) {
                    mActor.setDescription(event.description);
                    mDescriptionView.setText(event.description);
                    break;
                }
            }
        }
    }

    public void setListener(OnItemDeletedListener listener) {
        mListener = listener;
    }

    /**
     * When hidden, the view is GONE, so it takes no space and no click listener is attached.
     */
    private void showDeleteView(boolean isShow) {

        if (isShow) {
            mDeleteView.setVisibility(View.VISIBLE);
            mDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.d("Item: " + mActor);
                    mListener.onItemDeleted(mActor);
                }
            });
        }
        //if it's not deletable, delete view hided.
        else {
            mDeleteView.setVisibility(View.GONE);
        }
    }

    public interface OnItemDeletedListener {
        void onItemDeleted(MDPolicyActor actor);
    }
}
