/*
 * Presents a searchable list of time zones loaded from a bundled JSON asset and returns the chosen
 * zone to the caller. onCreate reads the extras first, then builds the hint popup, then the list,
 * because the adapter reads mIsIpcam when it loads and onResume shows the popup. Each change of
 * search text reloads the adapter with a case-insensitive substring filter. Tapping a row returns
 * the zone name and its 1-based position in the unfiltered list. When the screen is not
 * cancellable, neither back nor a cancel menu item lets the user leave without a choice.
 */
package com.obnonor.dch.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.config.MDTimeZone;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTimeZoneActivity extends BaseSearchToolbarActivity implements SearchView.OnQueryTextListener{
	
	/**
	 * Starts the picker for a result with request code 0, so the result arrives in the given
	 * activity's onActivityResult.
	 */
	public static void go(Activity activity, boolean isIpcam, boolean cancellable){
		Intent intent = new Intent(activity, SelectTimeZoneActivity.class);
		
		intent.putExtra(SelectTimeZoneActivity.IS_IPCAM, isIpcam);
		intent.putExtra(SelectTimeZoneActivity.CANCELLABLE, cancellable);
		activity.startActivityForResult(intent, 0);
	}
	
	private static final String IS_IPCAM = "isIpcam";
	
	public static final String CANCELLABLE = "cancellable";

	public static final String TIME_ZONE = "timezone";
	public static final String TIME_ZONE_INDEX = "timezoneIndex";
	
    private FrameLayout mFrameLayout;
    
    private PopupWindow mPopupWindow;
    private ListView mListView;
    private TimeZoneAdapter mAdapter;
    
    private boolean mIsIpcam;
    private boolean mCancellable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_time_zone);
		initialInfo();
		initPopuptWindow();
        initialComponent();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Posted so that the popup is anchored after the search view has been laid out; setting
		// the frame foreground to full alpha dims the content behind the popup.
		mSearchView.post(new Runnable(){

			@Override
			public void run() {
				mFrameLayout.getForeground().setAlpha(255);
				mPopupWindow.showAsDropDown(mSearchView);
				mPopupWindow.setFocusable(true);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mCancellable) {
			getMenuInflater().inflate(R.menu.menu_cancel, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_cancel:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onQueryTextChange(final String newText) {
		// The Handler binds to the calling thread's looper, which is the UI thread here, so
		// filtering runs after this callback returns; returning false keeps the search view's
		// default handling.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged(newText);
			}
		};
		handler.post(runnable);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Back is swallowed unless the screen is cancellable.
		if (mCancellable) {
			super.onBackPressed();
		}
	}
	
	private void initialInfo() {
		Intent intent = getIntent();
		mIsIpcam = intent.getBooleanExtra(IS_IPCAM, false);
		// Cancellable defaults to true when the extra is absent.
		mCancellable = intent.getBooleanExtra(CANCELLABLE, true);
	}
	
	private void initPopuptWindow() {
		mFrameLayout = (FrameLayout) findViewById(R.id.country_frame);
		View mPopupLayout = LayoutInflater.from(this).inflate(R.layout.timezone_popup, null);

		mPopupWindow = new PopupWindow(mPopupLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Any touch, inside or outside the popup, dismisses it and clears the dimming; returning
		// true consumes that touch.
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mPopupWindow.dismiss();
				mFrameLayout.getForeground().setAlpha(0);
				return true;
			}

		});
	}
	
	private void initialComponent(){
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        
        mListView = (ListView)findViewById(R.id.list_time_zone);
		
		mAdapter = new TimeZoneAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent data = new Intent();
				MDTimeZone tz = (MDTimeZone) mAdapter.getItem(position);
				data.putExtra(TIME_ZONE, tz.getTimeZone());
				// The index is sent as a string, while the name is sent as it is.
				data.putExtra(TIME_ZONE_INDEX, tz.getTimeZoneIndex() + "");
				setResult(RESULT_OK, data);
				finish();
			}
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change in scroll state clears the dimming foreground.
				mFrameLayout.getForeground().setAlpha(0);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
    }
	
	private class TimeZoneAdapter extends BaseAdapter{
		private final String TAG = "TimeZoneAdapter";
		private final String TIME_ZONE_LIST_NAME = "TimezoneList.json";
		private ArrayList<MDTimeZone> mDefaultTZList;
		private Context mContext;
		private String mSeachKeyword = "";
		
		public TimeZoneAdapter(Context context) {
			mContext = context;
			getNewTimezone();
		}
		
		@SuppressLint("DefaultLocale")
		private void getNewTimezone() {
			String timezoneListStr = ReflectionUtil.loadJsonFromAsset(TIME_ZONE_LIST_NAME);
			mDefaultTZList = new ArrayList<MDTimeZone>();
			
			try {
				JSONObject tzJsonOb = new JSONObject(timezoneListStr);
				
				JSONArray tzJsonArray = tzJsonOb
						.getJSONArray(mIsIpcam ? "ipcam" : "regular");
				
				for (int i = 0; i < tzJsonArray.length(); i++) {
					String tz_tmp = tzJsonArray.getString(i);
					if (tz_tmp.toLowerCase().contains(mSeachKeyword.toLowerCase())){
						// The index is i + 1 in the unfiltered array, so it stays the same
						// whatever the keyword: with keyword "abc", a match at i = 4 keeps index
						// 5.
						MDTimeZone timeZone = new MDTimeZone(i + 1, tz_tmp);
						mDefaultTZList.add(timeZone);
					}
				}
			} catch (JSONException e) {
				// On a parse error, the list keeps whatever entries were added before the failure,
				// which may be none.
				LogUtil.e(TAG, e.toString());
			}

			
		}
		
		@Override
		public int getCount() {
			return mDefaultTZList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDefaultTZList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses a recycled row when one is given and inflates a new row only otherwise.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(R.layout.cell_time_zone, null);
	            
	        }
			
			TextView label = (TextView) row.findViewById(R.id.time_zone_text_view);
			MDTimeZone tmpTZ = (MDTimeZone) getItem(position);
			label.setText(tmpTZ.getTimeZone());
			
			return row;
		}
		
		public void notifyDataSetChanged(String newText) {
			// The new keyword must be stored before reloading, because getNewTimezone filters on
			// mSeachKeyword.
			mSeachKeyword = newText;
			getNewTimezone();
			super.notifyDataSetChanged();
		}
		
	}
}
