/*
 * Lists the user's Nest structures and their thermostats after logging in to Nest. onCreate starts
 * NestManager.login behind a progress dialog and posts a 30-second timeout. While started, the
 * activity receives EventBus events: auth success cancels the timeout, and a data-changed event
 * fills or refreshes the expandable list and toggles an empty-state layout. Tapping an online
 * thermostat opens its detail screen, and the logout menu, after confirmation, logs out, opens the
 * login screen and closes this one.
 */
package com.obnonor.dch.ui.nest.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.dch.ui.nest.adapter.NestDeviceListAdapter;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.nest.NestManager;
import com.obnonor.nest.NestStructure;
import com.obnonor.nest.NestThermostat;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class NestDeviceListActivity extends BaseActivity {

	/**
	 * 30000 ms = 30 s to wait for authentication before offering a retry.
	 */
	private static final int TIMEOUT_MILLISECS = 30000;

	private ExpandableListView mListView;

	private View mEmptyLayout;

	private NestDeviceListAdapter mAdapter;

	private NestManager mManager;

	/**
	 * Created on the thread that constructs the activity, the main thread, so the timeout runnable
	 * runs there and may touch dialogs.
	 */
	private Handler mHandler = new Handler();

	private DialogInterface.OnClickListener onLogoutConfirmDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			NestManager nestManager = NestManager.getInstance();
			nestManager.logout();
			NestLoginActivity.go(NestDeviceListActivity.this);
			NestDeviceListActivity.this.finish();
		}
	};

	private ExpandableListView.OnChildClickListener onThermostatClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			NestThermostat thermostat = NestDeviceListActivity.this.mAdapter.getChild(groupPosition, childPosition);
			// Offline thermostats are listed but tapping them opens nothing; returning false
			// leaves the click unconsumed either way.
			if (thermostat.online) {
				NestDeviceDetailActivity.go(NestDeviceListActivity.this, thermostat);
			}
			return false;
		}
	};

	private DialogInterface.OnClickListener onTimeoutClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			NestDeviceListActivity.this.finish();
		}
	};

	private Runnable mTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			dismissProgressDialog();
			// Runs only if no NestAuthSuccess removed it within the timeout; the alert gets
			// onTimeoutClickListener, which finishes this activity.
			showTryAgainAlert(onTimeoutClickListener);
		}
	};

	public static final void go(Context context) {
		Intent intent = new Intent(context, NestDeviceListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_device_list_layout);

		initialToolbar();
		initialInfo();
		initialComponent();
		loginNestAuth();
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_logout, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_logout:
			showLogoutConfirmDialog();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initialToolbar() {
		setToolbarTitle(getString(R.string.work_with_nest));
		setToolbarBackEnabled(true);
	}

	private void initialInfo() {
		mManager = NestManager.getInstance();
	}

	private void initialComponent() {
		mEmptyLayout = findViewById(R.id.empty_device_layout);
		TextView emptyTitle = (TextView) findViewById(R.id.empty_device_list_title);
		emptyTitle.setText(getString(R.string.nest_device_list_no_devices_added_title));
		TextView emptyDescription = (TextView) findViewById(R.id.empty_device_list_description);
		emptyDescription.setText(getString(R.string.nest_device_list_no_devices_added_message));
		mListView = (ExpandableListView) findViewById(R.id.default_device_list);
		mListView.setOnChildClickListener(onThermostatClickListener);
	}

	private void loginNestAuth() {
		showProgressDialog();
		mManager.login();
		// The timeout is posted after login() returns; NestAuthSuccess removes it with
		// removeCallbacks.
		mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MILLISECS);
	}

	private void initOrUpdateAdapter(ArrayList<NestStructure> list) {
		// The adapter is built once and reused; later data sets go through update, so the list
		// view keeps its adapter.
		if (mAdapter != null) {
			mAdapter.update(list);
		} else {
			mAdapter = new NestDeviceListAdapter(this, list);
			mListView.setAdapter(mAdapter);
		}
	}

	private void showLogoutConfirmDialog() {
		String title = getString(R.string.nest_device_list_deauthorization_alert_title);
		DialogUtil.show(this, title, R.string.nest_device_list_deauthorization_alert_message, R.string.yes, onLogoutConfirmDialogClickListener, R.string.no, null);
	}

	public void onEventMainThread(NestManager.NestAuthSuccess event) {
		LogUtil.v("NestAuthSuccess");
		// Success only cancels the timeout; the progress dialog stays until NestDataChanged
		// delivers the structures.
		mHandler.removeCallbacks(mTimeoutRunnable);
	}

	public void onEventMainThread(NestManager.NestAuthFailed event) {
		LogUtil.v("NestAuthFail");
		dismissProgressDialog();
	}

	public void onEventMainThread(NestManager.NestDataChanged event) {
		LogUtil.v("NestDeviceListActivity NestDataChanged");
		dismissProgressDialog();
		ArrayList<NestStructure> list = event.list;
		// A null or empty list counts as no devices and shows the empty layout, yet it is still
		// passed on to the adapter.
		boolean hasDevice = list != null && list.size() > 0;
		mEmptyLayout.setVisibility(hasDevice ? View.GONE : View.VISIBLE);
		initOrUpdateAdapter(list);
	}

	public void onEventMainThread(NestManager.NestDataRateLimit event) {
		// Nest rate limiting shows the same blocked alert as the detail screen.
		showAlertDialog(R.string.nest_error_blocked_message);
	}
}
