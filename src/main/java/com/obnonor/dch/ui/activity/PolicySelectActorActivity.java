/*
 * Builds one list with two kinds of rows. General actions come first, then devices, where each
 * device row stands for a list of modules from MDActorListUtil.getActorModules. The adapter and
 * the click listener map positions the same way: positions below the general action count index
 * mGeneralActions, and later positions index mDeviceModules after subtracting that count. A click
 * either finishes at once with a result (a general action, or a module when only the module is
 * wanted) or opens a set-up screen and forwards its OK result. The reactors extra is parsed once
 * in onCreate and used both to drop used general actions and to filter device modules.
 */
package com.obnonor.dch.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDEvent;
import com.obnonor.dch.device.MDEventMapping;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.policy.MDPolicyActor;
import com.obnonor.dch.policy.MDPolicyReactor;
import com.obnonor.dch.ui.config.PolicyImageConfig;
import com.obnonor.dch.utils.MDActorListUtil;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.belderio.utils.DeviceIconUtil;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Picks a device and one of its modules for a policy role ("ExtraRole"). With "JustGetModule" the
 * module itself goes back ("ExtraModuleDeviceId", "ExtraModule"); otherwise the module's actor is
 * set up in PolicySetNotifierActivity or PolicySetReactorActivity and that result ("ExtraRole",
 * "ExtraActor", "ExtraIsCamera") goes back. For reactors the general actions are listed first, and
 * modules already used by "ExtraReactors" are left out.
 */
public class PolicySelectActorActivity extends BaseToolbarActivity {

    public static final String EXTRA_ROLE = "ExtraRole";
    public static final String EXTRA_JUST_GET_MODULE = "JustGetModule";
    public static final String EXTRA_REACTORS = "ExtraReactors";
    /**
     * The module, device and camera keys hold the same strings as in PolicySetActorActivity, which
     * reads them from the intent started in onModuleSelected.
     */
    public static final String EXTRA_MODULE_DEVICE_ID = "ExtraModuleDeviceId";
    public static final String EXTRA_MODULE = "ExtraModule";
    public static final String EXTRA_ACTOR = "ExtraActor";
    public static final String EXTRA_IS_CAMERA = "ExtraIsCamera";

    /**
     * Request code for the set-up screen; onActivityResult forwards only results carrying this
     * code.
     */
    private static final int REQUEST_SET_ACTOR = 603;

    private MDModule.Role mRole;
    private boolean mJustGetModule;

    /**
     * Stays empty unless the role is Reactor and a whole actor is wanted, so in every other case
     * each row is a device.
     */
    private List<MDEvent> mGeneralActions = new ArrayList<MDEvent>();
    /**
     * One inner list per device row; getView and onDeviceSelected read element 0, so each inner
     * list needs at least one module.
     */
    private List<List<MDModule>> mDeviceModules;

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_select_actor);

        setToolbarTitle(R.string.select_device);
        setToolbarBackEnabled(true);

        // Read before the lists are built, since both the general action filter and
        // getActorModules depend on the role.
        mRole = (MDModule.Role) getIntent().getSerializableExtra(EXTRA_ROLE);
        mJustGetModule = getIntent().getBooleanExtra(EXTRA_JUST_GET_MODULE, false);

        // Parsed for every role because getActorModules always receives it; an absent extra gives
        // an empty list.
        ArrayList<MDPolicyActor> existingActors = readExistingReactors();
        if (mRole == MDModule.Role.Reactor && !mJustGetModule) {
            // A general action is offered once per policy.
            for (MDEvent action : MDEventMapping.getInstance().getGeneralActions()) {
                // An action counts as used when its id equals any existing actor's id. For
                // example, with existing actors a and b, action b is left out.
                boolean used = false;
                for (MDPolicyActor actor : existingActors) {
                    used |= action.id.equals(actor.getId());
                }
                if (!used) {
                    mGeneralActions.add(action);
                }
            }
        }
        mDeviceModules = MDActorListUtil.getActorModules(mRole, existingActors);

        mListView = (ListView) findViewById(R.id.policy_select_actor_list);
        mListView.setAdapter(new ActorAdapter());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with 2 general actions, position 1 is general action 1 and position 3
                // is device row 1.
                if (position < mGeneralActions.size()) {
                    onGeneralActionSelected(mGeneralActions.get(position));
                } else {
                    onDeviceSelected(mDeviceModules.get(position - mGeneralActions.size()));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The set-up screen's result is the picker's result. Backing out of it returns here to
        // pick again.
        if (requestCode == REQUEST_SET_ACTOR && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Each array element becomes one MDPolicyReactor; on a JSON error the reactors parsed before
     * it are kept and the rest are dropped.
     */
    private ArrayList<MDPolicyActor> readExistingReactors() {
        ArrayList<MDPolicyActor> actors = new ArrayList<MDPolicyActor>();
        String reactorsString = getIntent().getStringExtra(EXTRA_REACTORS);
        if (reactorsString != null) {
            try {
                JSONArray reactors = new JSONArray(reactorsString);
                for (int i = 0; i < reactors.length(); i++) {
                    actors.add(new MDPolicyReactor(reactors.getJSONObject(i)));
                }
            } catch (JSONException e) {
                LogUtil.w(TAG, "Malformed reactor list: " + e.getMessage());
            }
        }
        return actors;
    }

    private void onGeneralActionSelected(MDEvent action) {
        // A general action has no module, so the reactor is built from the event alone and
        // returned without a set-up screen, never flagged as a camera.
        MDPolicyReactor reactor = new MDPolicyReactor(action);
        Intent data = new Intent();
        data.putExtra(EXTRA_ROLE, MDModule.Role.Reactor);
        data.putExtra(EXTRA_ACTOR, reactor.toJson().toString());
        data.putExtra(EXTRA_IS_CAMERA, false);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * A device with one usable module picks it at once; otherwise its modules are offered.
     */
    private void onDeviceSelected(final List<MDModule> modules) {
        if (modules.size() == 1) {
            onModuleSelected(modules.get(0));
            return;
        }
        String[] names = new String[modules.size()];
        for (int i = 0; i < modules.size(); i++) {
            MDModule module = modules.get(i);
            String name = module.getDisplayName();
            // Falls back to the module type when the display name is null or empty, so every
            // dialog item has a label.
            names[i] = (name == null || name.length() == 0) ? module.getType() : name;
        }
        // The title is taken from the first module's base device, the same name getView shows for
        // this row.
        new AlertDialog.Builder(this)
                .setTitle(modules.get(0).getBaseDevice().getDisplayName())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onModuleSelected(modules.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void onModuleSelected(MDModule module) {
        // The device is passed as its position in a fresh copy of the manager's list, and
        // PolicySetActorActivity looks it up by that index, so the list order must not change in
        // between. indexOf gives -1 for an unknown device, and the set-up screen then closes.
        int deviceIndex = MDManager.getInstance().getDeviceListCopy().indexOf(module.getDevice());
        String moduleString = module.toCache().toString();

        // The role goes back unchanged along with the module, and no camera flag is included.
        if (mJustGetModule) {
            Intent data = new Intent();
            data.putExtra(EXTRA_ROLE, mRole);
            data.putExtra(EXTRA_MODULE_DEVICE_ID, deviceIndex);
            data.putExtra(EXTRA_MODULE, moduleString);
            setResult(RESULT_OK, data);
            finish();
            return;
        }

        // Every role other than Notifier, Reactor included, opens the reactor screen.
        Class<?> setActorClass = (mRole == MDModule.Role.Notifier) ? PolicySetNotifierActivity.class : PolicySetReactorActivity.class;
        Intent intent = new Intent(this, setActorClass);
        intent.putExtra(EXTRA_MODULE_DEVICE_ID, deviceIndex);
        intent.putExtra(EXTRA_MODULE, moduleString);
        // In the notifier screen this flag selects event-mapping events instead of asking the
        // device for its event list.
        intent.putExtra(EXTRA_IS_CAMERA, module.getDevice() instanceof MDBaseIpcam);
        startActivityForResult(intent, REQUEST_SET_ACTOR);
    }

    /**
     * General actions first, then one row per device.
     */
    private class ActorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Must agree with the click listener's split of positions, or clicks would reach the
            // wrong row.
            return mGeneralActions.size() + mDeviceModules.size();
        }

        @Override
        public Object getItem(int position) {
            return position < mGeneralActions.size() ? mGeneralActions.get(position)
                    : mDeviceModules.get(position - mGeneralActions.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Recycled rows are reused as they are, so each branch below sets both the text
                // and the icon.
                view = getLayoutInflater().inflate(R.layout.cell_policy_action_content, parent, false);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.policy_item_icon);
            TextView text = (TextView) view.findViewById(R.id.policy_item_text);

            if (position < mGeneralActions.size()) {
                MDEvent action = mGeneralActions.get(position);
                text.setText(action.description);
                // The icon is cleared when the action id has no GeneralIcon, so a recycled row
                // does not keep another action's image.
                if (PolicyImageConfig.GeneralIcon.fromId(action.id) != null) {
                    icon.setImageResource(PolicyImageConfig.getIconResId(action.id));
                } else {
                    icon.setImageDrawable(null);
                }
            } else {
                MDModule module = mDeviceModules.get(position - mGeneralActions.size()).get(0);
                text.setText(module.getBaseDevice().getDisplayName());
                DeviceIconUtil.setIconView(PolicySelectActorActivity.this, module.getBaseDevice(), icon);
            }
            return view;
        }
    }
}
