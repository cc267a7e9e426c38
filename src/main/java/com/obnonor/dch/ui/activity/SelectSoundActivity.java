/*
 * Lets the user pick one sound from a list of numeric sound codes supplied by the caller, and
 * returns the pick. The caller sends a JSON array string under SOUND_OPTIONS and the current code
 * under SOUND_SELECTED, and each row's label comes from the sound_list string array. Taps only
 * update mSeletedSound and redraw the rows. The toolbar back button and the hardware back key both
 * return that code with RESULT_OK.
 */
package com.obnonor.dch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectSoundActivity extends BaseActivity{
	public static final String TAG = "ChooseSoundActivity";
	
	public static final String SOUND_OPTIONS = "sound_options";
	public static final String SOUND_SELECTED = "sound_selected";
	
	
	private ChooseSoundAdapter mAdapter;
	private JSONArray mSoundArray;
	private int mSeletedSound;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_sound);
		
		setToolbarTitle(R.string.sound);
		
		setToolbarBackEnabled(true);
		
		final ListView listView=(ListView)findViewById(R.id.listview);
		
		String sound_options = getIntent().getStringExtra(SOUND_OPTIONS);
		// Without this extra, the current selection defaults to code 1.
		mSeletedSound = getIntent().getIntExtra(SOUND_SELECTED, 1);
		
		try {
			mSoundArray = new JSONArray(sound_options);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mAdapter = new ChooseSoundAdapter(mSoundArray);
		listView.setAdapter(mAdapter);
		
		// Marks the row whose code equals the incoming selection, stopping at the first match; if
		// no code matches, no row is checked.
		for(int i = 0; i<mAdapter.getCount(); i++){
			if(mAdapter.getItem(i) == mSeletedSound){
				listView.setItemChecked(i, true);
				break;
			}
		}
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				LogUtil.d(TAG, mAdapter.getItem(position) + "");
				mSeletedSound = mAdapter.getItem(position);
				// Redrawing makes getView recompute each row's checked state against the new
				// selection.
				mAdapter.notifyDataSetChanged();
				
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case android.R.id.home:
			Intent mIntent = new Intent();
			mIntent.putExtra(SOUND_SELECTED, mSeletedSound);
			setResult(RESULT_OK, mIntent);
			finish();
            break;
        default:
            break;
        }
        // Returns true for every item, so the menu event counts as handled even when it is not
        // home.
        return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key returns the selected sound to the caller
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent mIntent = new Intent();
			mIntent.putExtra(SOUND_SELECTED, mSeletedSound);
			setResult(RESULT_OK, mIntent);
			finish();
			return true;
		}
		    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Backs the list with the JSON array, and its items are the sound codes themselves.
	 */
	private class ChooseSoundAdapter extends BaseAdapter{
		
		private final String[] SOUND_LIST = getResources().getStringArray(R.array.sound_list);

		private JSONArray mJsonArray;
		
		public ChooseSoundAdapter(JSONArray array) {
			mJsonArray = array;
		}

		@Override
		public int getCount() {
			return mJsonArray.length();
		}

		@Override
		public Integer getItem(int position) {
			Integer result = null;
			try {
				result = mJsonArray.getInt(position);
			} catch (JSONException e) {
				e.printStackTrace();
				// An entry that cannot be read as an integer is reported as code 0.
				result = 0;
			}
			return result;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.cell_radiobutton_text, parent, false);
            CheckedTextView text1 = (CheckedTextView) row.findViewById(R.id.text1);
            
            // Codes are 1-based and wrap every ten labels: code 3 shows SOUND_LIST[2], and code 12
            // gives (12 - 1) % 10 = 1, so it shows SOUND_LIST[1].
            int id = (getItem(position)-1)%10;
            
            text1.setText(SOUND_LIST[id]);
            boolean isChecked = (mSeletedSound == getItem(position));
            text1.setChecked(isChecked);
            
            return row;
		}
		
	}
}
