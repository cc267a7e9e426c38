/*
 * Shows a grid of selectable icons and returns the tapped one to the calling activity. The caller
 * passes a DetailThemeFragment.Mode under EXTRA_ICON_TYPE, and onCreate reads it before building
 * the adapter because getIconResIds switches on it. A tap returns the grid position under
 * EXTRA_ICON_NO with RESULT_OK, and the caller resolves that position against the same icon array.
 */
package com.obnonor.dch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.adapter.SelectIconAdapter;
import com.obnonor.dch.ui.config.DeviceImageConfig;
import com.obnonor.dch.ui.config.GroupImageConfig;
import com.obnonor.dch.ui.fragment.DetailThemeFragment;

public class SelectIconActivity extends BaseActivity{

	public static final String EXTRA_ICON_TYPE = "ExtraIconType";
	public static final String EXTRA_ICON_TYPE_DEVICE = "Device";
	public static final String EXTRA_ICON_TYPE_GROUP = "Group";
	
	public static final String EXTRA_ICON_NO = "ExtraIconNo";
	
	DetailThemeFragment.Mode mMode = null;
	
	private int mIconNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icon_selection);
		
		setToolbarTitle(R.string.select_icon);
		
		mMode = (DetailThemeFragment.Mode) getIntent().getSerializableExtra(EXTRA_ICON_TYPE);
		
		GridView gridView = (GridView)findViewById(R.id.grid_icon_view);
		gridView.setAdapter(new SelectIconAdapter(this, getIconResIds()));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is an index into the array from getIconResIds, not a drawable
				// resource ID.
				mIconNo = position;
				
				Intent data = new Intent();
				data.putExtra(EXTRA_ICON_NO, mIconNo);
				setResult(RESULT_OK, data);
				finish();
			}
			
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED and no
		// icon number.
		case R.id.action_cancel:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public int[] getIconResIds(){
		int[] iconResIds = null;
		// DEVICE selects the device icon set; every other mode falls through to the group icon
		// set.
		switch (mMode) {
		case DEVICE:
			iconResIds = DeviceImageConfig.DEVICE_SELECTABLE_ICON_RES_IDS;
			break;
		default:
			iconResIds = GroupImageConfig.GROUP_ICON_RES_IDS;
			break;
		}
		
		return iconResIds;
	}
	
}
