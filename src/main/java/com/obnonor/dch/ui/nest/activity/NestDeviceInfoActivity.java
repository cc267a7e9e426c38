/*
 * Shows a read-only information page for one thermostat passed in the launching Intent. onCreate
 * reads the thermostat and sets a fixed toolbar title. It then fills a theme header and three
 * label/value rows for product name, firmware version and last connection. Nothing is refreshed
 * after creation.
 */
package com.obnonor.dch.ui.nest.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.activity.BaseActivity;
import com.obnonor.dch.ui.config.BGImageConfig;
import com.obnonor.dch.ui.fragment.DetailThemeFragment;
import com.obnonor.nest.NestThermostat;

public class NestDeviceInfoActivity extends BaseActivity {

	private static final String THERMOSTAT = "thermostat";

	private DetailThemeFragment mThemeFragment;

	private RelativeLayout mProductLayout;

	private RelativeLayout mFirmwareLayout;

	private RelativeLayout mLastConnectionLayout;

	private NestThermostat mThermostat;

	/**
	 * Mirrors the detail screen's launcher: the thermostat travels as a Serializable extra under
	 * THERMOSTAT.
	 */
	public static final void go(Context context, NestThermostat thermostat) {
		Intent intent = new Intent(context, NestDeviceInfoActivity.class);
		intent.putExtra(THERMOSTAT, thermostat);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nest_idevice_info);

		// initialInfo runs before initialComponent, which dereferences mThermostat for its name,
		// version and last connection.
		initialInfo();
		initialToolbar();
		initialComponent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initialInfo() {
		mThermostat = (NestThermostat) getIntent().getSerializableExtra(THERMOSTAT);
	}

	private void initialToolbar() {
		setToolbarTitle(R.string.information);
		setToolbarBackEnabled(true);
	}

	private void initialComponent() {
		// The theme fragment is looked up by id in the inflated layout, so setContentView must run
		// before this lookup.
		mThemeFragment = (DetailThemeFragment) getFragmentManager().findFragmentById(R.id.detail_theme);
		mThemeFragment.setEnable(false);
		mThemeFragment.setIcon(R.drawable.device_icon_rect_thermostat, getResources().getColor(R.color.blue));
		mThemeFragment.setBGColor(BGImageConfig.BGColor.BLUE);
		mThemeFragment.setTitle(mThermostat.name);

		// Each row layout contains views with the same list_title and list_data ids, so lookups
		// are scoped to the row's RelativeLayout to reach its own pair of TextViews.
		mProductLayout = (RelativeLayout) findViewById(R.id.product_name);
		TextView productTitle = (TextView) mProductLayout.findViewById(R.id.list_title);
		TextView product = (TextView) mProductLayout.findViewById(R.id.list_data);
		productTitle.setText(getString(R.string.product_name));
		product.setText(getString(R.string.nest_device_info_thermostat));

		mFirmwareLayout = (RelativeLayout) findViewById(R.id.firmware_version);
		TextView firmwareTitle = (TextView) mFirmwareLayout.findViewById(R.id.list_title);
		TextView firmware = (TextView) mFirmwareLayout.findViewById(R.id.list_data);
		firmwareTitle.setText(getString(R.string.firmware_version));
		firmware.setText(mThermostat.version);

		mLastConnectionLayout = (RelativeLayout) findViewById(R.id.last_connection);
		TextView lastConnectionTitle = (TextView) mLastConnectionLayout.findViewById(R.id.list_title);
		TextView lastConnection = (TextView) mLastConnectionLayout.findViewById(R.id.list_data);
		lastConnectionTitle.setText(getString(R.string.nest_device_info_last_connection));
		// The last connection text is formatted by the thermostat itself.
		lastConnection.setText(mThermostat.getLastConnectionString());
	}
}
