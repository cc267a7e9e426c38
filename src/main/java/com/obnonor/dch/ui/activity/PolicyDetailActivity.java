/*
 * Edits one policy, made of a notifier that triggers it and a list of reactors, on a working copy,
 * then saves it through MDManager. onCreate reads the index extra: a negative index starts a new
 * MDPolicy, and any other index clones that entry from the manager's copied list. Results from the
 * actor selection and setting screens arrive in onActivityResult, which patches mPolicy, and
 * onResume then rebuilds every fragment from it. Deletions reported by child fragments go through
 * onItemDeleted, which also rebuilds. The confirm button validates the name, then either adds the
 * policy or commits it, and finishes the activity only when that succeeds.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDEventMapping;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.policy.MDPolicy;
import com.obnonor.dch.policy.MDPolicyActor;
import com.obnonor.dch.policy.MDPolicyNotifier;
import com.obnonor.dch.policy.MDPolicyReactor;
import com.obnonor.dch.ui.fragment.PolicyActorAddFragment;
import com.obnonor.dch.ui.fragment.PolicyActorFragment;
import com.obnonor.dch.ui.fragment.PolicyNotifierFragment;
import com.obnonor.dch.ui.fragment.PolicyReactorFragment;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Promise;

/**
 * Implements the actor fragments' delete listener, so the notifier and reactor fragments built in
 * updateUI report removals here.
 */
public class PolicyDetailActivity extends BaseActivity implements PolicyActorFragment.OnItemDeletedListener {

    public static final String EXTRA_POLICY_INDEX = "ExtraPolicyIndex";
    /**
     * Only setAddResponderFragment checks this cap, by hiding the add slot once the reactor list
     * reaches it.
     */
    public static final int MAX_REACTOR_NUMBER = 3;
    public static final String TAG = PolicyDetailActivity.class.getSimpleName();

    private LinearLayout mRespondersLayout;
    private View mNotificationView;
    private EditText mTitleTextView;
    private Button mConfirmButton;
    private ImageView mToggleButton;

    private Context mContext;

    /**
     * Holds -1 when the intent carried no index, which initialPolicy treats as creating a new
     * policy.
     */
    private int mPolicyIndex;
    private MDPolicy mPolicy;
    /**
     * Boxed Boolean set only in initialPolicy, so initialActionBar and the fragment builders must
     * run after it or unboxing a null would throw.
     */
    private Boolean isNewPolicy;

    /**
     * Used only for a new policy; the Integer result is ignored, and success just closes the
     * progress dialog and the screen.
     */
    private Promise.Done<Integer> onAddPolicyDone = new Promise.Done<Integer>()
    {
        @Override
        public void onDone(Integer result) {
            dismissProgressDialog();
            finish();
        }
    };

    /**
     * Shared by the add path and the commit path, so any save failure leaves the activity open
     * with the user's edits and shows the exception's localized message.
     */
    private Promise.Fail onAddPolicyFail = new Promise.FailOnMainThread() {
        @Override
        public void onFail(Exception e) {
            dismissProgressDialog();
            LogUtil.i(TAG, e.getMessage());
            DialogUtil.alert(mContext, e.getLocalizedMessage(), getString(R.string.ok));
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_detail);

        mContext = this;

        mPolicyIndex = getIntent().getIntExtra(EXTRA_POLICY_INDEX, -1);

        /*
         * Initial view and button.
         */
        mTitleTextView = (EditText) findViewById(R.id.txt_title);
        mNotificationView = findViewById(R.id.notification);
        mRespondersLayout = (LinearLayout) findViewById(R.id.layout_responder);
        mToggleButton = (ImageView) mNotificationView.findViewById(R.id.btn_toggle);
        mConfirmButton = (Button) findViewById(R.id.btn_done);

        // Order matters: initialActionBar and initialView both read mPolicy and isNewPolicy, which
        // initialPolicy sets.
        initialPolicy();

        initialActionBar();

        initialView();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so a notifier or reactor returned
        // from a child screen is already in mPolicy when this rebuild runs.
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_quit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_quit:
                finish();
                break;
            default:
                break;
        }

        // Returns true for every item, including ones this switch ignores.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PolicyActorAddFragment.REQUEST_SELECT_ACTOR:
            case PolicyActorFragment.REQUEST_SETTING:
                if (resultCode == Activity.RESULT_OK) {
                    // Extras carry the role, the actor as a JSON string, and whether it came from
                    // a camera device, which selects a different parser in getReactorfromJson.
                    MDModule.Role role = (MDModule.Role) data.getSerializableExtra("ExtraRole");
                    final String actor = data.getStringExtra("ExtraActor");
                    final boolean isCameraDevice = data.getBooleanExtra("ExtraIsCamera", false);

                    // A Notifier result replaces the single notifier. A Reactor result replaces
                    // the reactor at ExtraReactorIndex when present, and otherwise -1 means it is
                    // appended.
                    switch (role) {
                        case Notifier:
                            MDPolicyNotifier notifier = getNotifierfromJson(actor);
                            mPolicy.setNotifier(notifier, false);
                            break;

                        case Reactor:
                            MDPolicyReactor reactor = getReactorfromJson(actor, isCameraDevice);
                            int reactorIndex = data.getIntExtra("ExtraReactorIndex", -1);

                            if (reactorIndex != -1) {
                                mPolicy.setReactor(reactorIndex, reactor, false);
                            } else {
                                mPolicy.addReactor(reactor, false);
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initialPolicy() {
        // If mPolicyIndex < 0, it means to create a new policy.
        if (mPolicyIndex < 0) {
            mPolicy = new MDPolicy();
            isNewPolicy = true;
        } else {
            // Edits go to a clone of the manager's entry, and the stored entry is replaced through
            // setPolicy only after a commit succeeds.
            MDPolicy originalPolicy = MDManager.getInstance().getPolicyListCopy().get(mPolicyIndex);

            try {
                mPolicy = originalPolicy.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            isNewPolicy = false;
        }
    }

    private void initialActionBar() {

        // Starts from the generic title and then overrides it with the policy's name when editing.
        setToolbarTitle(R.string.new_action);

        // For an existing policy, use its name as the action bar title.
        if (!isNewPolicy) {
            setToolbarTitle(mPolicy.getName());
        }
    }


    private void initialView() {

        // Policy Name
        if (mPolicy.getName() != null) {
            mTitleTextView.setText(mPolicy.getName());
        }

        // Policy's Notification
        mToggleButton.setSelected(mPolicy.getNotification());
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                mPolicy.setNotification(v.isSelected(), false);
            }
        });

        //Create/Update button
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means "  Night  " is validated and saved as "Night", and an all-space
                // entry counts as empty.
                String name = mTitleTextView.getText().toString().trim();

                // A failed check has already shown its own alert, so the progress dialog only
                // appears for a name that passed.
                if (checkName(name)) {
                    showProgressDialog();
                    mPolicy.setName(name, false);
                    checkDescription();
                    updateToCloud();
                }
            }
        });
    }

    private Boolean checkName(String name) {

        // Check if there are no words entered.
        if (name.length() == 0) {
            DialogUtil.alert(mContext, R.string.warning_edittext_empty_error_msg, R.string.ok);
            return false;
        }

        // Check for a name already used by another policy.
        List<MDPolicy> policyList = MDManager.getInstance().getPolicyListCopy();

        for (MDPolicy policy : policyList) {
            // Comparison ignores case, and a match with the policy's own current name is allowed.
            // For example, renaming an existing "Door" to "door" passes, but a new policy named
            // "door" fails when "Door" exists, because a new policy's name is null.
            if (name.equalsIgnoreCase(policy.getName()) && !name.equalsIgnoreCase(mPolicy.getName())) {
                DialogUtil.alert(mContext, R.string.warning_name_duplicated_error_msg, R.string.ok);

                return false;
            }
        }

        // The pattern comes from a string resource, and the name is rejected only when the whole
        // name matches it.
        if (name.matches(getString(R.string.warning_excluded_punctuation))) {
            DialogUtil.alert(this, R.string.warning_edittext_punctuation, R.string.ok);

            return false;
        }

        return true;
    }

    private void checkDescription() {
        // A policy without a description takes its name as the description before it is saved.
        if (mPolicy.getDescription() == null) {
            mPolicy.setDescription(mPolicy.getName(), false);
            LogUtil.d(TAG, "policy description: " + mPolicy.getDescription());
        }
    }

    private void updateToCloud() {

        if (this.isNewPolicy) {
            // If mPolicy is a new policy, execute addPolicy.
            MDManager.getInstance().addPolicy(mPolicy).done(onAddPolicyDone).fail(onAddPolicyFail);
        } else {
            // An existing policy is committed as a whole, and on success the manager's list slot
            // at the original index is overwritten with this copy.
            mPolicy.commit().done(new Promise.Done<Boolean>()
            {
                @Override
                public void onDone(Boolean result) {
                    MDManager.getInstance().setPolicy(mPolicyIndex, mPolicy);
                    dismissProgressDialog();
                    finish();
                }
            }).fail(onAddPolicyFail);
        }
    }

    private void updateUI() {
    	// Rebuild order fixes the on-screen order: notifier first, then reactors, then the add
    	// slot appended after them, then the visibility of the notification row and confirm
    	// button.
    	setNotifierFragment();
        setResponderFragments();
        setAddResponderFragment();
        setNotificationAndButton();
    }

    private void setNotifierFragment() {

        LinearLayout triggerLayout = (LinearLayout) findViewById(R.id.layout_trigger);
        // Fragments are removed before the container's views, so each rebuild starts from an empty
        // container.
        removeFragments(R.id.layout_trigger);
        triggerLayout.removeAllViews();

        MDPolicyNotifier notifier = mPolicy.getNotifier();
        
        Fragment notifierFragment;
        // Without a notifier, an add placeholder for the Notifier role takes its place.
        if (!hasNotifier()) {
        	notifierFragment = new PolicyActorAddFragment(MDModule.Role.Notifier);
        } else {
        	notifierFragment = new PolicyNotifierFragment(notifier, isNewPolicy);
            ((PolicyNotifierFragment)notifierFragment).setListener(this);
        }
        
        addFragment(R.id.layout_trigger, notifierFragment);
    }

    private void setResponderFragments() {

        removeFragments(R.id.layout_responder);
        mRespondersLayout.removeAllViews();

        int reactorCount = mPolicy.getReactorList().size();

        for (int i = 0; i < reactorCount; i++) {

            MDPolicyReactor reactor = mPolicy.getReactor(i);

            // The first reactor always gets an arrow, and a later one only when its delay exceeds
            // the previous reactor's. For delays 0, 0, 5, arrows appear before the first and
            // third, so reactors with equal delay sit together.
            if (i == 0) {
                addArrow(mRespondersLayout);
            } else {
                MDPolicyReactor lastReactor = mPolicy.getReactor(i - 1);

                if (reactor.getDelay() > lastReactor.getDelay()) {
                    addArrow(mRespondersLayout);
                }
            }

           // The reactor's position in the list is passed into its fragment along with the
           // new-policy flag.
           PolicyReactorFragment responderFragment = new PolicyReactorFragment(reactor, mPolicy.getReactorList().indexOf(reactor), isNewPolicy);
           responderFragment.setListener(this);
            
            addFragment(R.id.layout_responder, responderFragment);
        }
    }

    private void setAddResponderFragment() {
        // If the current is NEW Action Mode, and the reactor count is less than MAX, then show add Reactor fragment.
        if (isNewPolicy && mPolicy.getReactorList().size() < MAX_REACTOR_NUMBER) {
            addArrow(mRespondersLayout);

            PolicyActorAddFragment addResponderFragment = new PolicyActorAddFragment(MDModule.Role.Reactor);
            addFragment(R.id.layout_responder, addResponderFragment);
            
            // Set after the add has executed, so the slot stays inactive until a notifier has been
            // chosen.
            addResponderFragment.setActive(hasNotifier());
        }
    }

    private void addArrow(LinearLayout layout) {
    	// Inflated with no parent and then appended, so each arrow sits in order between the
    	// fragments added to the same layout.
    	View arrow = getLayoutInflater().inflate(R.layout.cell_policy_detail_arrow, null);
    	layout.addView(arrow);
    }

    private void addFragment(final int id, final Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(id, fragment);
        fragmentTransaction.commit();
        // Executing at once keeps successive adds into one container in call order and lets
        // findFragmentById see them immediately.
        fragmentManager.executePendingTransactions();
    }

    private void removeFragments(final int id) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment;
        // findFragmentById returns one fragment at a time, so the loop removes and executes until
        // the container has none. Without executing, the same fragment would be found again.
        while ((fragment = fragmentManager.findFragmentById(id)) != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
            fragmentManager.executePendingTransactions();
        }
    }

    private boolean hasNotifier() {
    	return (mPolicy.getNotifier() != null);
    }
    
    private void setNotificationAndButton() {

        // Notification settings and the confirm button stay hidden until there is a notifier and
        // at least one reactor.
        if (mPolicy.getNotifier() == null || mPolicy.getReactorList().size() < 1) {
            mNotificationView.setVisibility(View.GONE);
            mConfirmButton.setVisibility(View.GONE);
        } else {
            mNotificationView.setVisibility(View.VISIBLE);
            mConfirmButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemDeleted(MDPolicyActor actor) {

        // The actor's runtime type decides whether the notifier is cleared or that reactor is
        // removed from the list.
        if (actor instanceof MDPolicyNotifier) {
        	mPolicy.setNotifier(null, false);
        } else if (actor instanceof MDPolicyReactor) {
        	mPolicy.removeReactor((MDPolicyReactor) actor, false);
        }

        updateUI();
    }

    private MDPolicyNotifier getNotifierfromJson(String json){

        // Stays null when the JSON fails to parse; the exception is only printed.
        MDPolicyNotifier notifier = null;

        try {
            JSONObject obj = new JSONObject(json);
            notifier = new MDPolicyNotifier(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notifier;
    }

    private MDPolicyReactor getReactorfromJson(String json, boolean isCamera){

        MDPolicyReactor reactor = null;

        try {
            // Camera reactors are looked up from the raw string through MDEventMapping instead of
            // being parsed as JSON.
            if (isCamera) {
                reactor = MDEventMapping.getInstance().getCameraReactorByString(json);
            } else {
                JSONObject obj = new JSONObject(json);
                reactor = new MDPolicyReactor(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reactor;
    }

    /**
     * Returns the working copy being edited, not the entry held by MDManager.
     */
    public MDPolicy getPolicy(){
        return mPolicy;
    }
}
