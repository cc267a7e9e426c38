/*
 * Shows the lock's user codes in a grid with a header, and lets the user open one to edit or add a
 * new one. On creation it resolves the device from the launching intent and reads the cached
 * result of the user-code-list action. Only valid codes go to the adapter, and the grid is wired
 * to it. Tapping an entry or the footer opens the edit screen and finishes this one. The edit
 * screen later starts a fresh instance, which rereads the cache.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.yalelock.UserCode;
import com.obnonor.dch.device.yalelock.UserCodeList;
import com.obnonor.dch.ui.adapter.DeviceDetailAdapter;
import com.obnonor.dch.ui.adapter.UserCodeAdapter;
import com.obnonor.dch.ui.view.HeaderGridView;

import java.util.ArrayList;

import org.json.JSONArray;

public class AccessManagementActivity extends BaseActivity {

	private HeaderGridView mGridView;
	private UserCodeAdapter mAdapter;
	private UserCodeList mList;
	private ArrayList<UserCode> mValidList;

	public static final void go(Activity from, MDBaseDevice device) {
		Intent intent = IntentWithDevice(from, AccessManagementActivity.class,
				device);
		from.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_access_management);

		initialToolbar();

		// Must run before initialInfo, which reads mDevice to find the list action.
		initialDevice();

		initialInfo();

		initialComponent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	private void initialToolbar() {
		setToolbarTitle(R.string.device_detail_access_management);
		setToolbarBackEnabled(true);
	}

	private void initialInfo() {
		// get user code list to show from yale lock
		DeviceDetailAdapter.ActionType actionType = DeviceDetailAdapter.ActionType.SmartLockUserCodeList;
		MDAction action = mDevice.getAction(actionType.name());
		
		// No request is made here; the screen shows whatever list was last fetched and cached for
		// this action.
		JSONArray jsonArray = (JSONArray) action.getCached();

		mList = new UserCodeList(jsonArray);
		// The adapter gets only valid entries, while mList keeps every slot, so adapter positions
		// and mList.size() count different things.
		mValidList = mList.getValidUserCodeArray();
		mAdapter = new UserCodeAdapter(this, mValidList);
	}

	private void initialComponent() {
		mGridView = (HeaderGridView) this
				.findViewById(R.id.grid_user_code_view);

		// HeaderView
		View headerView = LayoutInflater.from(this).inflate(
				R.layout.cell_user_code_grid_view_header_view, null);
		mGridView.addHeaderView(headerView);

		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View v,
				int position, long id) {
			// skip the header row positions
			position = position - 2;
			// Header taps produce negative positions after the shift and are ignored.
			if (position >= 0) {
				boolean isFooter = mAdapter
						.isFooter(position);
				if (isFooter) {
					// The footer position is compared with the total slot count, not the number of
					// valid codes. For example, position 5 with 20 slots opens the first empty
					// slot as a new code, while position 20 shows the over-limit message instead.
					if (position < mList.size()) {
						UserCode userCode = mList.getFirstEmptyUserCode();
						goToAccessManagementEditActivity(userCode, true);
					} else {
						showAlertDialog(R.string.yale_lock_user_over_20_msg);
					}
				} else {
					// Positions index the valid list held by the adapter, not mList.
					UserCode userCode = mAdapter
							.getItem(position);
					goToAccessManagementEditActivity(userCode, false);
				}
			}
		}
	};

	private void goToAccessManagementEditActivity(UserCode userCode,
			boolean isNewUserCode) {
		AccessManagementEditActivity.go(this, mDevice, userCode, isNewUserCode);
		// This screen finishes because the edit screen starts a new list screen when it leaves,
		// and that new screen rebuilds from the cache.
		finish();	
	}

}
