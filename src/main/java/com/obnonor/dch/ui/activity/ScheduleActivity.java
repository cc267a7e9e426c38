/*
 * Shows a device's on/off schedules in two tabs, basic and advanced, lets the user add, edit,
 * select and remove them, and sends every change back to the device. On create it reads the
 * device's MDSchedule model and converts it into view lists: Schedule objects for basic, and JSON
 * objects holding a time grid for advanced. List adapters display these lists inside fragments
 * that are swapped per tab. Adding or editing launches an editor activity, with index -1 for a new
 * entry; its result is written into both the model and the view list at the same position before
 * an update promise is sent. At most one schedule across both tabs is selected, tracked by name in
 * the model and by a selected flag on each view entry.
 */
package com.obnonor.dch.ui.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.schedule.AdvancedScheduleHelper;
import com.obnonor.dch.device.schedule.MDAdvancedSchedule;
import com.obnonor.dch.device.schedule.MDBasicSchedule;
import com.obnonor.dch.device.schedule.MDSchedule;
import com.obnonor.dch.device.schedule.Time;
import com.obnonor.dch.device.schedule.util.Interval;
import com.obnonor.dch.ui.adapter.ScheduleAdvancedListAdapter;
import com.obnonor.dch.ui.adapter.ScheduleBasicListAdapter;
import com.obnonor.dch.ui.fragment.NoScheduleFragment;
import com.obnonor.dch.ui.fragment.ScheduleListFragment;
import com.obnonor.dch.ui.schedule.Schedule;
import com.obnonor.dch.ui.schedule.ScheduleArray;
import com.obnonor.dch.ui.schedule.ScheduleDays;
import com.obnonor.lib.utils.LogUtil;
import com.yalantis.pulltorefresh.library.PullToRefreshView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cylatro.utils.TimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Promise;

/**
 * Uses mDevice, initialDevice and the progress-dialog helpers from BaseActivity; each view list
 * below must stay index-aligned with the matching model list.
 */
public class ScheduleActivity extends BaseActivity {
	public static final String TAG = "ScheduleActivity";
	public static final String IS_BASIC = "isBasic";
	
	private Context mContext;
	
	private TextView mScheduleBasic;
	private TextView mScheduleAdvanced;
	private int mDefaultBlueColor ;
	private int mDefaultWhiteColor;
	private LinearLayout mSwitchContent;
	
	/**
	 * Static, so the chosen tab is shared by every instance of this activity and outlives it;
	 * onCreate resets it from the IS_BASIC extra, and the selected schedule's type can then
	 * override it.
	 */
	private static boolean sIsBasic = true;

	//Schedule
	private MDSchedule mdSchedule;
	/**
	 * Seconds since midnight, used as both the start and the end of the blank basic schedule
	 * handed to the editor.
	 */
	private final int TIME_0000_SECOND = 0;
	
	//Basic schedule
	private List<MDBasicSchedule> basicScheduleList;  
	/**
	 * Built by convertMDScheduleToScheduleArray in model order, so position i here matches the
	 * model's basic schedule i. The adapter holds this same object, which is why it is cleared and
	 * refilled rather than replaced.
	 */
	private ScheduleArray mDeviceBasicScheduleArray = new ScheduleArray();
	private ScheduleBasicListAdapter mBasicAdapter;
	private ScheduleListFragment mScheduleFragmentBasic;
	private NoScheduleFragment mNoScheduleFragmentBasic;

	
	//Advanced schedule
	private List<MDAdvancedSchedule> advancedScheduleList;
	/**
	 * Each entry is a JSON object with a selected flag, the schedule name and the time grid under
	 * the helper's SCHEDULE key; it follows the same position rule as the basic array.
	 */
	private ArrayList<JSONObject> mDeviceAdvancedScheduleArray = new ArrayList<JSONObject>();
	private AdvancedScheduleHelper mAdvancedScheduleHelper = new AdvancedScheduleHelper();
	private ScheduleAdvancedListAdapter mAdvancedAdapter;
	private ScheduleListFragment mScheduleFragmentAdvanced;
	private NoScheduleFragment mNoScheduleFragmentAdvanced;
	/**
	 * Set to basic or advanced by the conversion when a schedule's name matches the model's
	 * selected name; it stays empty when nothing matches.
	 */
	private String selectedScheduleType = "";
	
	//push to refresh
	private PullToRefreshView mRefreshView;
	
	/**
	 * Starts this screen for the device; isBasic picks the tab shown first unless the selected
	 * schedule is advanced.
	 */
	public static final void go(Context caller, MDBaseDevice device, Boolean isBasic){
		Intent intent = IntentWithDevice(caller,ScheduleActivity.class,device);
        intent.putExtra(IS_BASIC,isBasic);
		caller.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_schedule);
		mContext=this;
		// Defaults to the basic tab when the extra is missing.
		sIsBasic= getIntent().getBooleanExtra(IS_BASIC, true); 
		
		initialDevice();
		// Everything below needs the device's schedule model. The conversion must run before
		// initialSwitchContent, which reads the selectedScheduleType that the conversion sets.
		if(mDevice != null) {
			mdSchedule = mDevice.getSchedule();
			basicScheduleList = mdSchedule.getBasicScheduleList();
			advancedScheduleList = mdSchedule.getAdvancedScheduleList();
			convertMDScheduleToScheduleArray();
			initialActionBar();
			initialComponent();
			initialSwitchContent();			
		}
	}

	@Override
	protected void onResume() {
		// Also runs on every return from the editor activities, switching between the list and the
		// empty placeholder after the arrays have changed.
		updateFragment();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_device_schedule, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.device_schedule_add:

			if(sIsBasic) {
				// Caps each tab at five schedules; at five, the alert is shown instead of the
				// editor.
				if(mDeviceBasicScheduleArray.size()<5){
					// Index -1 marks a new entry, which onActivityResult checks to decide between
					// create and edit.
					ScheduleBasicActivity.go(this, -1, new Schedule(this, "", TIME_0000_SECOND, TIME_0000_SECOND));
					updateFragment();
				}
				else {
					new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.schedule_size_alert_msg))
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
							DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}
			else {
				if(mDeviceAdvancedScheduleArray.size()<5) {
					// The helper's initialSchedule supplies an empty grid for the new advanced
					// schedule.
					ScheduleAdvancedActivity.go(this, "", mAdvancedScheduleHelper.initialSchedule(), -1);
					updateFragment();
				}
				else {
					new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.schedule_size_alert_msg))
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
							DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();					
				}
			}

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (resultCode == RESULT_OK) {
    		// A missing schedule_type extra reads as 0 and is handled as a basic result.
    		if(data.getIntExtra("schedule_type",0) == 0){
    			int index = data.getIntExtra("index", -1);
    			Schedule schedule = (Schedule) data.getSerializableExtra("schedule");
    			if(index == -1){
    				// The model entry is created and filled before the view entry is appended, so
    				// both lists grow at the same position.
    				MDBasicSchedule mdBasicSchedule = mdSchedule.createBasicSchedule();
    				setBasicScheduleToMDBasicSchedule(mdBasicSchedule,schedule);
        			mDeviceBasicScheduleArray.add(schedule);
    			}
    			else {
    				MDBasicSchedule mdBasicSchedule = mdSchedule.getBasicSchedule(index);
    				String oldName = mdBasicSchedule.getName();
    				String newName = schedule.getScheduleName();
    				String selectedScheduleName = mdSchedule.getSelectedSchedule();
    				
    				// Only a rename of the currently selected schedule needs the selection redone,
    				// because the model tracks the selection by name.
    				boolean selectedNameChanged = false;
    				//Name change case
    				if(!oldName.equals(newName) && oldName.equals(selectedScheduleName)) {
    					selectedNameChanged = true;
    				}
    				
    				//set modified data to MDBasicSchedule
    				setBasicScheduleToMDBasicSchedule(mdBasicSchedule,schedule);
        			mDeviceBasicScheduleArray.set(index, schedule);
        			// setBasicScheduleToMDBasicSchedule has just marked the entry unselected,
        			// since its new name differs from the stored selected name. This call
        			// therefore sees it unselected, selects it again and sends the new name.
        			if(selectedNameChanged) {
        				setSelectedSchedule("basic", index);
        			}
    			}
    			mBasicAdapter.notifyDataSetChanged();
    			
    			//Update to device    			
    			showProgressDialog();
    	    	// DefaultDone closes the progress dialog once the list update resolves.
    	    	mdSchedule.updateBasicScheduleList()
    	    		.fail(new DefaultFail(TAG+" updateBasicScheduleList",true))
    	    		.done(new DefaultDone());
    			
    			// A new basic schedule is selected automatically; it is now the last entry.
    			if(index == -1) {
    				setSelectedSchedule("basic", mDeviceBasicScheduleArray.size() - 1);

    			}
    		}
    		else {
    			int index = data.getIntExtra("index", -1);
    			// Advanced schedules come back as a JSON string; if parsing fails, the error is
    			// logged and nothing is changed.
    			String advancedScheduleString = data.getExtras().getString("schedule");
    			try {
					JSONObject advancedSchedule = new JSONObject(advancedScheduleString);
					if(index == -1){
						addAdvancedSchedule(advancedSchedule);
					}
					else{
						editAdvancedSchecule(advancedSchedule, index);
					}
					
				} catch (JSONException e) {
					LogUtil.w("onActivityResult error" + e.toString());
				}
    			LogUtil.w("onActivityResult");
    		}        		
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private void initialActionBar() {
		this.setToolbarTitle(R.string.schedule);
        this.setToolbarBackEnabled(true);
	}
	
	private void initialComponent(){
		mSwitchContent = (LinearLayout) findViewById(R.id.device_schedule_switch_content);
		mScheduleBasic = (TextView) findViewById(R.id.device_schedule_switch_basic);
		mScheduleAdvanced = (TextView) findViewById(R.id.device_schedule_switch_advanced);
		mDefaultBlueColor = getResources().getColor(R.color.blue_config_dl_style);
		mDefaultWhiteColor = getResources().getColor(R.color.white);
		
		// Adapters wrap the same list objects that the conversion and the edit methods mutate, so
		// notifyDataSetChanged is enough to redraw them.
		mBasicAdapter = new ScheduleBasicListAdapter(this, mDeviceBasicScheduleArray);
		mScheduleFragmentBasic = new ScheduleListFragment(mBasicAdapter);

		mAdvancedAdapter = new ScheduleAdvancedListAdapter(this, mDeviceAdvancedScheduleArray);
		mScheduleFragmentAdvanced = new ScheduleListFragment(mAdvancedAdapter);
		
		mNoScheduleFragmentBasic = new NoScheduleFragment(getString(R.string.no_schedule_description_basic),
				R.drawable.no_schedule_bg_basic);
		mNoScheduleFragmentAdvanced = new NoScheduleFragment(getString(R.string.no_schedule_description_advanced),
				R.drawable.no_schedule_bg_advanced);
		
		
		// Pulling down reloads the schedules from the device.
		mRefreshView = (PullToRefreshView) findViewById(R.id.testRefresh);
		mRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshScheduleList(); 
			}
		});
		 
	}
	
	private void initialSwitchContent(){
		mScheduleBasic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!sIsBasic){
					sIsBasic= true;
					changeSwitchToBasic();
				}
				
			}
		});
		
		mScheduleAdvanced.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sIsBasic){
					sIsBasic= false;
					changeSwitchToAdvanced();
				}
				
			}
		});
		
		// Runs after the conversion, so an advanced selected schedule overrides the tab requested
		// in the intent. The reference comparison matches because the field is only ever assigned
		// string literals.
		if(selectedScheduleType == "advanced") {
			sIsBasic= false;
			changeSwitchToAdvanced();
		}
	}
	
	/**
	 * Shows the active tab's list, or that tab's placeholder fragment when it has no schedules.
	 */
	private void updateFragment(){
		if(sIsBasic) {
			if(mDeviceBasicScheduleArray.size() > 0) {
				changeFragmentTo(mScheduleFragmentBasic);
				mScheduleFragmentBasic.updateListView();
			}
			else {
				changeFragmentTo(mNoScheduleFragmentBasic);
			}
			
		}
		else {
			if(mDeviceAdvancedScheduleArray.size() > 0) {
				changeFragmentTo(mScheduleFragmentAdvanced);
				mScheduleFragmentAdvanced.updateListView();
			}
			else {
				changeFragmentTo(mNoScheduleFragmentAdvanced);

			}
		}
	}
	
	/**
	 * commitAllowingStateLoss lets the swap go through even after the activity's state has been
	 * saved, instead of throwing.
	 */
	private void changeFragmentTo(Fragment fragment){
		  this.getFragmentManager()
	        .beginTransaction()
	        .replace(R.id.device_schedule_content, fragment)
	        .commitAllowingStateLoss();
	}

	
	private void changeSwitchToBasic(){
		mScheduleBasic.setTextColor(mDefaultWhiteColor);
		mScheduleAdvanced.setTextColor(mDefaultBlueColor);
		startSwitchAnimation(R.drawable.schedule_switch_left);
	}
	
	private void changeSwitchToAdvanced(){
		mScheduleBasic.setTextColor(mDefaultBlueColor);
		mScheduleAdvanced.setTextColor(mDefaultWhiteColor);
		startSwitchAnimation(R.drawable.schedule_switch_right);
	}
	
	/**
	 * Sets the switch background to the left or right drawable, then rebuilds the content for the
	 * tab just chosen.
	 */
	private void startSwitchAnimation(int animationId) {
		mSwitchContent.setBackgroundResource(animationId);
				
		updateFragment();
	}
	
	/**
	 * On failure, only the spinner is stopped and the current lists stay as they are.
	 */
	private void refreshScheduleList() {
		 mdSchedule.fetch()
		 	.fail(new Promise.FailOnMainThread() {
				@Override
				public void onFail(Exception e) {
					LogUtil.w("Failed on MDSchedule."+e.toString());
					mRefreshView.setRefreshing(false);
				}
			 })
		 	.done(new Promise.Done<MDSchedule>() {
				@Override
				public void onDone(MDSchedule result) {
					// The fetched model replaces the old one, and the view arrays are rebuilt in
					// place so the existing adapters see the new data.
					mdSchedule = result;
					basicScheduleList.clear();
					// refresh basicScheduleList
					basicScheduleList = mdSchedule.getBasicScheduleList();
					
					advancedScheduleList = mdSchedule.getAdvancedScheduleList();
					
					convertMDScheduleToScheduleArray();
							
					mBasicAdapter.notifyDataSetChanged();
					mAdvancedAdapter.notifyDataSetChanged();
					mRefreshView.setRefreshing(false);
				 }
		 });
	}
	
	// Model to Data
	public void convertMDScheduleToScheduleArray() {
		//Option - clear the data and reload again 
		mDeviceBasicScheduleArray.clear();
		//Basic
		//=========================================
		String selectedScheduleName = mdSchedule.getSelectedSchedule();
		// Tracks whether any basic or advanced entry carries the model's selected name.
		boolean foundSelectedSchedule = false;
		if(basicScheduleList != null){
			for (int i = 0; i < basicScheduleList.size(); i++) { 
				// The count comes from basicScheduleList, but each entry is read through the model
				// by position.
				MDBasicSchedule mdBasicSchedule = mdSchedule.getBasicSchedule(i);
				String scheduleName = mdBasicSchedule.getName();
				Calendar scheduleStartTime = mdBasicSchedule.getTimeStart();
				// A missing start or end time falls back to the current time of day.
				if(scheduleStartTime==null) {
					scheduleStartTime = Calendar.getInstance();
				}
				Calendar scheduleEndTime = mdBasicSchedule.getTimeEnd();
				if(scheduleEndTime==null) {
					scheduleEndTime = Calendar.getInstance();
				}
				
				int hour = scheduleStartTime.get(Calendar.HOUR_OF_DAY);
				int min  = scheduleStartTime.get(Calendar.MINUTE);
				int convertTimeStart = TimeUtils.getSecondByHrAndMin(hour,min);
				
				hour = scheduleEndTime.get(Calendar.HOUR_OF_DAY);
				min  = scheduleEndTime.get(Calendar.MINUTE);
				int convertTimeEnd = TimeUtils.getSecondByHrAndMin(hour,min);
				
				//Set Name and Time to ScheduleArray
				Schedule schedule = new Schedule(this, scheduleName, convertTimeStart, convertTimeEnd);
				
				// Selection is matched by name. If entries in both tabs carry the selected name,
				// selectedScheduleType ends as advanced, because that loop runs last.
				boolean isSelected = scheduleName.equals(selectedScheduleName);
				schedule.setSelected(isSelected);
				if(isSelected){
					foundSelectedSchedule = true;
					selectedScheduleType = "basic";
				}
				
				//Set Cycle to ScheduleArray
				int cycleInMinute = mdBasicSchedule.getRepeatCycle();
				// Maps the repeat cycle in minutes to the editor's index: 15 to 1, 30 to 2, 60 to
				// 3 and 120 to 4. Any other value, including 0, becomes index 0.
				int cycleIndex = 0;
				if(cycleInMinute == 15) {
					cycleIndex = 1;
				}
				else if(cycleInMinute == 30) {
					cycleIndex = 2;
				}
				else if(cycleInMinute == 60){
					cycleIndex = 3;
				}
				else if(cycleInMinute == 120){
					cycleIndex = 4;
				}
				schedule.setScheduleCycle(cycleIndex);
				
				//Set scheduleDays to ScheduleArray
				ScheduleDays scheduleDays = new ScheduleDays(this);
				
				//Index 0 is Sunday (0x40), indexes 1-6 are Monday to Saturday
				if(mdBasicSchedule.getRepeatDay(0x40))
					scheduleDays.toggleIndex(0);

				if(mdBasicSchedule.getRepeatDay(0x01))
					scheduleDays.toggleIndex(1);

				if(mdBasicSchedule.getRepeatDay(0x02))
					scheduleDays.toggleIndex(2);

				if(mdBasicSchedule.getRepeatDay(0x04))
					scheduleDays.toggleIndex(3);

				if(mdBasicSchedule.getRepeatDay(0x08))
					scheduleDays.toggleIndex(4);

				if(mdBasicSchedule.getRepeatDay(0x10))
					scheduleDays.toggleIndex(5);

				if(mdBasicSchedule.getRepeatDay(0x20))
					scheduleDays.toggleIndex(6);

				schedule.setDays(scheduleDays);
				mDeviceBasicScheduleArray.add(schedule);
			}
		}
		
		//Advanced
		//=========================================
		mDeviceAdvancedScheduleArray.clear();
		if(advancedScheduleList != null){
			for (int i = 0; i < advancedScheduleList.size(); i++) { 

				MDAdvancedSchedule mdAdvancedSchedule = mdSchedule.getAdvancedSchedule(i);
				
				String scheduleName = mdAdvancedSchedule.getName();
				
				// Each advanced schedule starts from an empty grid from the helper, and each
				// stored interval is then painted onto it.
				JSONArray advancedSchedule = mAdvancedScheduleHelper.initialSchedule();
				boolean isSelected = scheduleName.equals(selectedScheduleName);
						
				if(isSelected){
					foundSelectedSchedule = true;
					selectedScheduleType = "advanced";
				}
				
				int monInt = 1;
				int sunInt = 7;
 				// The model numbers days 1 to 7 starting from Monday, with 7 as Sunday.
 				for (int dayInt = monInt; dayInt<=sunInt; dayInt++) {

					MDAdvancedSchedule.Day scheduleDay = mdAdvancedSchedule.getDay(dayInt);
					//Sunday is weekday 0 in the advanced schedule array
					int weekday = 0;
					if(dayInt != 7){
						weekday = dayInt;
					}
					for (int dayIndex=0; dayIndex < scheduleDay.size(); dayIndex++) {
						@SuppressWarnings("unchecked")
						Interval<Time> interval =(Interval<Time>) scheduleDay.getKeyAt(dayIndex);
   					 	String start = interval.getStart().toString();
   					 	String end = interval.getEnd().toString();
   					 	int tempStartPosition  = mAdvancedScheduleHelper.timeToGridPosition(start); 
   					 	int tempEndPosition = mAdvancedScheduleHelper.timeToGridPosition(end); 
   					 	// Without this step, an end at grid position 0 would become -1 after the
   					 	// decrement, so it is first moved to the grid count. The decrement then
   					 	// makes the end an inclusive last cell; for example, with a count of N, an
   					 	// end at 0 becomes N and then N-1.
   					 	if( tempEndPosition == 0){
   					 		tempEndPosition = ScheduleAdvancedActivity.getWeekdayGridCount();
   					 	}
   					 	tempEndPosition -= 1;
						mAdvancedScheduleHelper.addSchedule(advancedSchedule,weekday, tempStartPosition, tempEndPosition);
					}
				}
 				
 				//add ScheduleName and ScheduleArray to JSONObject
 				JSONObject temp = new JSONObject();
				// If a put fails, the entry is still added with whatever keys were already set.
				try {
					temp.put("selected", isSelected);
					temp.put(mAdvancedScheduleHelper.SCHEDULE_NAME, scheduleName);
					temp.put(mAdvancedScheduleHelper.SCHEDULE, advancedSchedule);					
				} catch (JSONException e) {
					LogUtil.e("advanced schedule to advanced schedule array erro:"+e.toString());
				}
				
				mDeviceAdvancedScheduleArray.add(temp);
			}
		}
		
		// When no entry matches, the model's selection is cleared locally; nothing is sent to the
		// device here.
		if(!foundSelectedSchedule) {
			mdSchedule.selectSchedule("");
		}				
	}
	
	
	/**
	 * Copies an edited Schedule back into a model entry: the name, the start and end hour and
	 * minute, the repeat cycle in minutes and the day bitmask. It also refreshes the Schedule's
	 * own selected flag from the model's selected name.
	 */
	public void setBasicScheduleToMDBasicSchedule(MDBasicSchedule mdBasicSchedule, Schedule schedule ) {
		//scheduleName
		String scheduleName = schedule.getScheduleName();
		mdBasicSchedule.setName(scheduleName);
		
		//scheduleStartTime
		
		int startTimeSecond = schedule.getStartTimeSecond();
		int hour = TimeUtils.getHourBySecond(startTimeSecond);
		int min = TimeUtils.getMinuteBySecond(startTimeSecond);
		// Only hour and minute are set; the other calendar fields keep what the model's calendar
		// holds, or the current time when it is null.
		Calendar timeStart = mdBasicSchedule.getTimeStart();
		if(timeStart==null) {
			timeStart = Calendar.getInstance();
		}
		timeStart.set(Calendar.HOUR_OF_DAY, hour);
		timeStart.set(Calendar.MINUTE, min);
		
		//scheduleEndTime
		int endTimeSecond = schedule.getEndTimeSecond();
		hour = TimeUtils.getHourBySecond(endTimeSecond);
		min = TimeUtils.getMinuteBySecond(endTimeSecond);
		Calendar timeEnd = mdBasicSchedule.getTimeEnd();
		if(timeEnd==null){
			timeEnd = Calendar.getInstance();
		}
		timeEnd.set(Calendar.HOUR_OF_DAY, hour);
		timeEnd.set(Calendar.MINUTE, min);
		
		//scheduleCycle
		int cycleIndex = schedule.getScheduleCycleIndex();
		// Inverse of the conversion's mapping; index 0 or any unknown index yields 0 minutes.
		int cycleInMinute = 0 ;
		if(cycleIndex == 1){
			cycleInMinute = 15;
		}
		else if(cycleIndex == 2){
			cycleInMinute = 30;
		}
		else if(cycleIndex == 3){
			cycleInMinute = 60;
		}
		else if(cycleIndex == 4){
			cycleInMinute = 120;
		}
		mdBasicSchedule.setRepeatCycle(cycleInMinute);
		
		//scheduleDays
		ScheduleDays days = schedule.getDays();
		// Builds the bitmask from the same day bits the conversion reads. For example, Sunday and
		// Monday selected give 0x40 | 0x01 = 0x41.
		int repeatDay = 0;
		for ( int index = 0 ; index < days.size() ; index++) {
			if(schedule.isDaysSelected(index)) {
				if(index == 0)
					repeatDay |= 0x40;
				if(index == 1)
					repeatDay |= 0x01;
				if(index == 2)
					repeatDay |= 0x02;
				if(index == 3)
					repeatDay |= 0x04;
				if(index == 4)
					repeatDay |= 0x08;
				if(index == 5)
					repeatDay |= 0x10;
				if(index == 6)
					repeatDay |= 0x20;
					
			}
		}
		String selectedScheduleName = mdSchedule.getSelectedSchedule();
		// The check uses the new name, so a renamed selected schedule ends up unselected here
		// until the caller selects it again.
		boolean isSelected = scheduleName.equals(selectedScheduleName);
		schedule.setSelected(isSelected);
		
		mdBasicSchedule.setRepeatDay(repeatDay);
	}
	
	
	 
	/**
	 * Replaces a model advanced schedule with the contents of a JSON entry. It sets the name,
	 * clears every day's intervals, then rebuilds them from the SCHEDULE array of per-day objects.
	 * Missing keys fall back to an empty name and no intervals.
	 */
	public void setAdvancedScheduleToMDAdvancedSchedule(MDAdvancedSchedule mdAdvancedSchedule, JSONObject schedule) {

		String scheduleName = "";
		JSONArray thisScheduleArray = new JSONArray();
		try {
			if(schedule.has(mAdvancedScheduleHelper.SCHEDULE_NAME))
				scheduleName = schedule.getString(mAdvancedScheduleHelper.SCHEDULE_NAME);
			if(schedule.has(mAdvancedScheduleHelper.SCHEDULE))
				thisScheduleArray = schedule.getJSONArray(mAdvancedScheduleHelper.SCHEDULE);
			
		} catch (Exception e) {
			LogUtil.e("set advancedSchedule to MDAdvancedSchedule error:"+e.toString());
		}
		
		//Set scheduleName
		mdAdvancedSchedule.setName(scheduleName);
		 
		int monInt = 1;
		int sunInt = 7;
		// Keys are copied out first and deleted afterwards, so the index loop never walks a day
		// that is shrinking under it.
		for (int dayInt = monInt; dayInt<=sunInt; dayInt++) {

			MDAdvancedSchedule.Day scheduleDay = mdAdvancedSchedule.getDay(dayInt);

			ArrayList<Interval<Time>> intervals = new ArrayList<Interval<Time>>();
			for (int dayIndex=0; dayIndex < scheduleDay.size(); dayIndex++) {
				@SuppressWarnings("unchecked")
				Interval<Time> interval =(Interval<Time>) scheduleDay.getKeyAt(dayIndex);
				intervals.add(interval);
			}
			
			for (int i = 0 ; i<intervals.size() ; i++ ) {
				scheduleDay.delete(intervals.get(i));

			}
		}
		
		for(int index=0 ; index<thisScheduleArray.length() ; index++){
			JSONObject daySchedule = new JSONObject();
			try {				
				int dayInt = 0;
				daySchedule = thisScheduleArray.getJSONObject(index);
				if(daySchedule.has(mAdvancedScheduleHelper.DAY)) {
					dayInt = daySchedule.getInt(mAdvancedScheduleHelper.DAY);
				}
				//星期日
				if(dayInt == 0) {
					// The JSON uses 0 for Sunday while the model uses 7, mirroring the mapping in
					// the conversion; a missing DAY key also lands on Sunday.
					dayInt = 7;
				}				
				MDAdvancedSchedule.Day mdScheduleDay = mdAdvancedSchedule.getDay(dayInt);
				
				JSONArray dailySchedule = new JSONArray();
				//timeInterval Array
				if(daySchedule.has(mAdvancedScheduleHelper.SCHEDULE_ARRAY)){
					dailySchedule = daySchedule.getJSONArray(mAdvancedScheduleHelper.SCHEDULE_ARRAY);
				}

				for(int sIndex=0 ; sIndex<dailySchedule.length() ; sIndex++){
					JSONObject timeInterval = new JSONObject();
					timeInterval = dailySchedule.getJSONObject(sIndex);
					//Json object for start time and end time of timeInterval
					String startTimeString = "";
					String endTimeString = "";
					// If END_TIME is missing while START_TIME is present, getString throws and the
					// outer catch skips the rest of that day.
					if(timeInterval.has(mAdvancedScheduleHelper.START_TIME)) {
						startTimeString = timeInterval.getString(mAdvancedScheduleHelper.START_TIME);
						endTimeString = timeInterval.getString(mAdvancedScheduleHelper.END_TIME);
						
						// An end of 00:00 is written as 24:00, so a block running to midnight ends
						// after its start.
						if(endTimeString.equals("00:00")) {
							endTimeString = "24:00";
						}
					}

					
					// A parse failure skips only this interval. Without START_TIME, the empty
					// strings are still handed to the parser.
					try {
						 Time startTime = Time.fromStr24(startTimeString);
						 Time endTime = Time.fromStr24(endTimeString);
						 LogUtil.w(TAG,"startTime:"+startTime);
						 LogUtil.w(TAG,"endTime:"+endTime);
						 Interval<Time> interval = new Interval<Time>(startTime, endTime);
						mdScheduleDay.addInterval(interval);
					} catch (ParseException e) {
						LogUtil.e("time of advanecd schedule error:"+e.toString());
					}
					
				}
				
			} catch (JSONException e) {
				LogUtil.e("advanced daily Schedule To MDAdvancedSchedule error:"+e.toString());
			}
			
			
			
		}
		
		//setSelected to MDAdvancedSchedule
		String selectedScheduleName = mdSchedule.getSelectedSchedule();
		// The selected flag is written back into the caller's JSON object, which then goes into
		// the view list.
		boolean isSelected = scheduleName.equals(selectedScheduleName);		
		try {
			schedule.put("selected", isSelected);
		} catch (JSONException e) {
			LogUtil.e("advanced Schedule To MDAdvancedSchedule error (set selected):"+ e.toString());
		}		
	}
	
	/**
	 * Toggles the selection on the entry at position in the given tab. A selected entry is
	 * deselected and the model's name is cleared; otherwise every entry in that tab is cleared and
	 * this one is selected by name. Either way, every entry of the other tab is cleared, so at
	 * most one schedule is selected, and the resulting name is sent to the device. Any type other
	 * than basic is handled as advanced.
	 */
	public void setSelectedSchedule(String scheduleType,  int position) {
		//Get whether the schedule is selected
		boolean thisScheduleSelected = false;
		if(scheduleType.equals("basic")) {
			thisScheduleSelected = mDeviceBasicScheduleArray.get(position).getSelected();
			//If ever selected
			if(thisScheduleSelected) {
				mDeviceBasicScheduleArray.get(position).setSelected(false);
				mdSchedule.selectSchedule("");
			}
			//If not
			else{
				
				for(int i=0 ; i<mDeviceBasicScheduleArray.size() ; i++){
					Schedule thisSchedule = mDeviceBasicScheduleArray.get(i);
					thisSchedule.setSelected(false);
				}
				
				Schedule selectedSchedule = mDeviceBasicScheduleArray.get(position);
				selectedSchedule.setSelected(true);
				//get this Schedule Name
				String scheduleName = selectedSchedule.getScheduleName();
				mdSchedule.selectSchedule(scheduleName);
			}
			
			for(int i=0 ; i<mDeviceAdvancedScheduleArray.size() ; i++){				
				JSONObject object = mDeviceAdvancedScheduleArray.get(i);
				try {
					object.put("selected", false);
				} catch (JSONException e) {
					LogUtil.e("setAdvancedSelectedSchedule error:"+e.toString());
				}
			}
			
		}
		
		else {
			JSONObject thisSchedule = new JSONObject();
			thisSchedule = mDeviceAdvancedScheduleArray.get(position);
			try {
				if(thisSchedule.has("selected"))
					thisScheduleSelected = thisSchedule.getBoolean("selected");
				
				if(thisScheduleSelected) {
					thisSchedule.put("selected", false);
					mdSchedule.selectSchedule("");					
				} else {
					for(int i=0 ; i<mDeviceAdvancedScheduleArray.size();i++){
						JSONObject temp = new JSONObject();
						thisSchedule=mDeviceAdvancedScheduleArray.get(i);
						thisSchedule.put("selected", false);		
					}
					//get this Schedule
					JSONObject selectedSchedule = mDeviceAdvancedScheduleArray.get(position);
					//set this Schedule to true
					selectedSchedule.put("selected", true);		
					String scheduleName = selectedSchedule.getString(mAdvancedScheduleHelper.SCHEDULE_NAME);
					mdSchedule.selectSchedule(scheduleName);
				}
			} catch (JSONException e) {
				LogUtil.e("setSelectedSchedule error:"+e.toString());
			}
			for(int i=0 ; i<mDeviceBasicScheduleArray.size() ; i++){
				mDeviceBasicScheduleArray.get(i).setSelected(false);
			}
			
			
		}		
		
		mBasicAdapter.notifyDataSetChanged();
		mAdvancedAdapter.notifyDataSetChanged();
		showProgressDialog();
		mdSchedule.updateSelectedScheduleName()
    		.fail(new DefaultFail(TAG+" updateSelectedScheduleName",true))
    		.done(new DefaultDone());
	}
	
	/**
	 * Relies on the view array and the model list sharing positions. When the removed entry is the
	 * selected one, the selection is cleared and sent first; then the shortened list is sent.
	 */
	public void removeBasicSchedule(int position) {
		
		//If ever selected
		boolean thisScheduleSelected = mDeviceBasicScheduleArray.get(position).getSelected();
		if(thisScheduleSelected){
			mdSchedule.selectSchedule("");
			showProgressDialog();
			mdSchedule.updateSelectedScheduleName()
	    		.fail(new DefaultFail(TAG+" updateSelectedScheduleName",true))
	    		.done(new DefaultDone());
		}
		mDeviceBasicScheduleArray.remove(position);		
		mdSchedule.removeBasicSchedule(position);
		showProgressDialog();
		mdSchedule.updateBasicScheduleList()
			.fail(new DefaultFail(TAG+" updateBasicScheduleList",true))
			.done(new DefaultDone());	
		mBasicAdapter.notifyDataSetChanged();

	}
	
	/**
	 * Returns the names in list order, read from the view array rather than from the model.
	 */
	public ArrayList<String> getBasicScheduleNames() {
		ArrayList<String> scheduleNames = new ArrayList<String>();
		for(int i=0 ; i<mDeviceBasicScheduleArray.size() ; i++){
			Schedule tempSchedule = mDeviceBasicScheduleArray.get(i);
			String tempName =tempSchedule.getScheduleName();
			scheduleNames.add(tempName);
		}
		return scheduleNames;
	}

	/**
	 * The selected flag written by setAdvancedScheduleToMDAdvancedSchedule is then toggled by
	 * setSelectedSchedule, which selects the new last entry and sends its name.
	 */
	public void addAdvancedSchedule(JSONObject schedule){
		//add data
		MDAdvancedSchedule mdAdvancedSchedule = mdSchedule.createAdvancedSchedule();
		setAdvancedScheduleToMDAdvancedSchedule(mdAdvancedSchedule, schedule);
		mDeviceAdvancedScheduleArray.add(schedule);
		//update UI
		mAdvancedAdapter.notifyDataSetChanged();
		//update to device
		showProgressDialog();
    	mdSchedule.updateAdvancedScheduleList()
    		.fail(new DefaultFail(TAG+" updateAdvancedScheduleList",true))
    		.done(new DefaultDone());
    	
    	//set to selected
    	setSelectedSchedule("advanced", mDeviceAdvancedScheduleArray.size() - 1);
	}
	
	/**
	 * Follows the same rename rule as the basic edit in onActivityResult: only a rename of the
	 * selected schedule triggers reselection.
	 */
	public void editAdvancedSchecule(JSONObject schedule, int index) {
		showProgressDialog();
		JSONObject originSchedule = mDeviceAdvancedScheduleArray.get(index);
		//If Name Changed?
		String oldName = "";
		String newName = "";
		boolean selectedNameChanged = false;
		try {
			if(originSchedule.has(mAdvancedScheduleHelper.SCHEDULE_NAME))
				oldName = originSchedule.getString(mAdvancedScheduleHelper.SCHEDULE_NAME);
			if(schedule.has(mAdvancedScheduleHelper.SCHEDULE_NAME))
				newName = schedule.getString(mAdvancedScheduleHelper.SCHEDULE_NAME);
			
			String selectedScheduleName = mdSchedule.getSelectedSchedule();
			
			//Name change case
			if(!oldName.equals(newName) && oldName.equals(selectedScheduleName))
				selectedNameChanged = true;
			
		} catch (JSONException e) {
			LogUtil.e("removeAdvancedSchedule error:"+e.toString());
		}
		
		// setAdvancedScheduleToMDAdvancedSchedule writes the new flag into schedule, which
		// replaces the stored entry before any reselection reads it.
		MDAdvancedSchedule mdAdvancedSchedule = mdSchedule.getAdvancedSchedule(index);
		setAdvancedScheduleToMDAdvancedSchedule(mdAdvancedSchedule, schedule);
		mDeviceAdvancedScheduleArray.set(index, schedule);
		
		if(selectedNameChanged) {
			setSelectedSchedule("advanced", index);
		}
		
		//update UI
		mAdvancedAdapter.notifyDataSetChanged();
		//update to device
		mdSchedule.updateAdvancedScheduleList()
			.fail(new DefaultFail(TAG+" updateAdvancedScheduleList",true))
    		.done(new DefaultDone());
		
	}
	
	/**
	 * Reads the selected flag before removing, so the device's selected name can be cleared first;
	 * the view entry and the model entry are then removed at the same index.
	 */
	public void removeAdvancedSchedule(int index){
		
		//If ever selected
		boolean thisScheduleSelected = false;
		
		JSONObject thisSchedule = new JSONObject();
		thisSchedule = mDeviceAdvancedScheduleArray.get(index);
		try {
			if(thisSchedule.has("selected"))
				thisScheduleSelected = thisSchedule.getBoolean("selected");
			if(thisScheduleSelected){
				mdSchedule.selectSchedule("");
				showProgressDialog();
				mdSchedule.updateSelectedScheduleName()
		    		.fail(new DefaultFail(TAG+" updateSelectedScheduleName",true))
		    		.done(new DefaultDone());
			}
		} catch (JSONException e) {
			LogUtil.e("removeAdvancedSchedule error:"+e.toString());
		}
		
		mDeviceAdvancedScheduleArray.remove(index);		
		mdSchedule.removeAdvancedSchedule(index);
		//update UI
		mAdvancedAdapter.notifyDataSetChanged();
		//update device
		showProgressDialog();
		mdSchedule.updateAdvancedScheduleList()
			.fail(new DefaultFail(TAG+" updateSelectedScheduleName",true))
    		.done(new DefaultDone());
		
	}
	
	/**
	 * An entry without a name key contributes an empty string; a JSON error stops the loop and
	 * returns the names gathered so far.
	 */
	public ArrayList<String> getAdvancedScheduleNames() {
		ArrayList<String> scheduleNames = new ArrayList<String>();
		try {
			for(int i=0 ; i<mDeviceAdvancedScheduleArray.size() ; i++){
				JSONObject tempSchedule = mDeviceAdvancedScheduleArray.get(i);
				String tempName = "";
				if(tempSchedule.has(mAdvancedScheduleHelper.SCHEDULE_NAME))
					tempName =tempSchedule.getString(mAdvancedScheduleHelper.SCHEDULE_NAME);
				scheduleNames.add(tempName);
			}
		} catch (JSONException e) {
			LogUtil.e("getAdvancedScheduleNames error:"+e.toString());
		}
		return scheduleNames;
	}
	
	/**
	 * Completion handler for the update promises; it only closes the progress dialog.
	 */
	private  class DefaultDone extends Promise.Done<Boolean> {
		@Override
		public void onDone(Boolean result) {
			dismissProgressDialog();
		}
	}
	
}
