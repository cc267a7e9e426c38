/*
 * Hosts the home screen: a three-page cyclic pager that the user cannot swipe, paged only through
 * the adapter. Device discovery is started and stopped as the second page of each cycle gains or
 * loses focus. While the activity is resumed it stays bound to the manager service and refreshes
 * all lists every five minutes. It also receives EventBus events from the first group list build
 * and from discovered devices, offering setup through InputPinCodeActivity for any new, supported
 * and bindable device.
 */
package com.obnonor.dch.ui.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDDiscovery;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.MDManagerService;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.config.ConfigAllTypeList;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.ui.FixedSpeedScroller;
import com.obnonor.dch.ui.JazzyViewPager;
import com.obnonor.dch.ui.adapter.MainAdapter;
import com.obnonor.dch.ui.config.activity.InputPinCodeActivity;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;
import com.tobishiba.circularviewpager.library.CircularPagerHandler;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
	private final static String TAG = "MainActivity";
	private final static String MODEL_IPCAM_PREFIX = "DCS";

	private MDDiscovery mDiscovery;
	/**
	 * MAC addresses the user answered "later" for, so the same device is not offered again while
	 * this activity exists.
	 */
	private Map<String, MDNode> mDiscoveredNodes = new HashMap<String, MDNode>();
	private ConfigAllTypeList mUiDeviceList;

	private JazzyViewPager mJazzy;
	private MainAdapter mAdapter;

	private Timer mListsUpdateTimer = null;
	private static final long LISTS_UPDATE_TIMEOUT = 300000; // 5 minutes

	private boolean mListConstructedFirstTime = true;

	public static void go(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP finishes any activities above an existing MainActivity, which is how other
		// screens return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The toolbar from the base layout is hidden; this screen shows only the pager.
		getToolbar().setVisibility(View.GONE);

		mUiDeviceList = new ConfigAllTypeList(this);

		setupJazziness();

		mDiscovery = MDManager.getInstance().getDiscovery();
		MDManager.getInstance().refreshPushToken();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The Timer fires once after LISTS_UPDATE_TIMEOUT; the task re-arms itself by stopping and
	 * restarting, which yields a repeating five-minute refresh. Synchronized, together with the
	 * null check, so there is never more than one pending timer.
	 */
	private synchronized void startListsUpdate() {
		if (mListsUpdateTimer == null) {
			mListsUpdateTimer = new Timer();
			mListsUpdateTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					MDManager.getInstance().updateAllLists();
					synchronized (MainActivity.this) {
						// If onPause ran stopListsUpdate while updateAllLists was in progress, the
						// field is null and the cycle is not restarted.
						if (mListsUpdateTimer != null) {
							stopListsUpdate();
							startListsUpdate();
						}
					}
				}

			}, LISTS_UPDATE_TIMEOUT);
		}
	}

	private synchronized void stopListsUpdate() {
		if (mListsUpdateTimer != null) {
			mListsUpdateTimer.cancel();
			mListsUpdateTimer.purge();
			mListsUpdateTimer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.e(TAG, "on RESUME");
		// Lists are refreshed immediately here, and then every five minutes by the timer started
		// just after.
		mAdapter.closeLeftSide();

		Intent intentToManagerService = new Intent(this, MDManagerService.class);
		// The bind is released in onPause, so the binding spans only the resumed period.
		bindService(intentToManagerService, mManagerServiceConnection,
				Context.BIND_AUTO_CREATE);

		// Discovery runs only while the second page of each cycle of three is shown
		int currentPage = mJazzy.getCurrentItem();
		if ((currentPage % 3) == 1) {
			mDiscovery.startDiscovery();
			LogUtil.e(TAG, "startDiscovery");
		}

		MDManager.getInstance().updateAllLists();
		startListsUpdate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.e(TAG, "on PAUSE");

		unbindService(mManagerServiceConnection);

		MDManager.getInstance().onUnbind();
		// Discovery is stopped whatever page is shown; onResume restarts it only when the current
		// page needs it.
		mDiscovery.stopDiscovery();
		LogUtil.e(TAG, "stopDiscovery");

		stopListsUpdate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!EventBus.getDefault().isRegistered(this)) {
			// Sticky registration also delivers the last posted sticky event at once, for example
			// a group list built before this activity started.
			EventBus.getDefault().registerSticky(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private final ServiceConnection mManagerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d(TAG, "Connected to manager service");
			
			MDManager mgr = MDManager.getInstance();
	        mgr.onBind();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	};

    @Override
	public void onBackPressed() {
		// Finishing first ensures this activity is closed even if super chooses not to.
		finish();
		super.onBackPressed();
	}
    
	private void setupJazziness() {
		mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_pager);
		mJazzy.setTransitionEffect(JazzyViewPager.TransitionEffect.CubeOut);
		mAdapter = new MainAdapter(this, getSupportFragmentManager(), mJazzy);
		mJazzy.setAdapter(mAdapter);
		
		mJazzy.setPagingEnabled(false);
		// Swallow all touches so the pages cannot be swiped by hand
		mJazzy.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// The circular handler wraps the pager's page changes and passes them on to both the
		// adapter and mPageChangeListener.
		CircularPagerHandler circularViewPagerHandler = new CircularPagerHandler(
				mJazzy);
		circularViewPagerHandler.addOnPageChangeListener(mAdapter);
		circularViewPagerHandler.addOnPageChangeListener(mPageChangeListener);

		mJazzy.setOnPageChangeListener(circularViewPagerHandler);
		setViewPagerScrollSpeed();
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int page) {

			// The same page rule as in onResume: for example, selected page 4 gives 4 % 3 == 1, so
			// discovery starts, while page 3 gives 0 and discovery stops.
			if ((page % 3) == 1) {
				mDiscovery.startDiscovery();
				LogUtil.e(TAG, "startDiscovery");
			}
			else {
				mDiscovery.stopDiscovery();
				LogUtil.e(TAG, "stopDiscovery");
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	public void onEventMainThread(MDManager.EventGroupListConstructed event) {
		// Only the first group list build counts: if it has no groups, the pager jumps straight to
		// page 2. The flag is cleared either way, so later builds never move the pager.
		if (mListConstructedFirstTime
				&& MDManager.getInstance().getGroupListCopy().size() == 0) {
			mJazzy.setCurrentItem(2);
		}

		mListConstructedFirstTime = false;
	}

	/**
	 * Delivered by EventBus without a thread mode, so it runs on the posting thread; the dialog is
	 * therefore created through a main-looper Handler.
	 */
	public void onEvent(MDDiscovery.EventDeviceDiscovered evt) {
		final MDNode node = evt.node;

		LogUtil.e(TAG, "Discovery node: " + node.getMACAddress());
		
		// A device is offered only if all of these hold: it reports as Sinker, can bind, is not
		// already known to the manager, was not declined here, is not a DCS camera model, is not
		// legacy, and its model number plus hardware version is listed in the device configuration
		// JSON.
		if (node.getDcs() != null && node.getDcs().equals("Sinker")
				&& node.canBind()
				&& !MDManager.getInstance().hasDevice(node.getMACAddress())
				&& (mDiscoveredNodes.get(node.getMACAddress()) == null)
				&& !node.getModelNumber().startsWith(MODEL_IPCAM_PREFIX)
				&& !node.isLegacy()
                && !node.isLegacyW215a1()
				&& mUiDeviceList.checkDeviceExistInJson(node.getModelNumber()
						+ node.getHardwareVersion())) {
			showAddDeviceDialog(node);
		}		
	}

	private AlertDialog addDeviceDialog = null;

	private void showAddDeviceDialog(final MDNode node) {
		// Checked twice because several discoveries can post runnables before the first one runs;
		// the check inside the runnable, on the main thread, lets only the first one open a
		// dialog.
		if (addDeviceDialog == null) {
			final String deviceName = node.getModelNumber()
					+ node.getHardwareVersion();
			new Handler(this.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					if (addDeviceDialog != null) {
						return;
					}
					addDeviceDialog = DialogUtil
							.show(MainActivity.this,
									String.format(
											MainActivity.this
													.getString(R.string.want_setup_new_device),
											node.getModelNumber()),
									getString(R.string.set_ip_up),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											// Cleared on either choice so later discoveries can
											// show a new dialog.
											addDeviceDialog = null;

											// deviceName is the same model-plus-hardware key that
											// passed checkDeviceExistInJson, so the configuration
											// lookup uses the key that was checked.
											final ConfigDefaultManual device = mUiDeviceList
													.getDeviceByName(deviceName);
											
											device.setDeviceMac(
													node.getMACAddress(), false);
											
											InputPinCodeActivity.go(
													MainActivity.this, device,
													node);
										}
									},
									getString(R.string.later),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											addDeviceDialog = null;
											mDiscoveredNodes.put(node.getMACAddress(), node);
										}
									});
				}
			});
		}
	}

	// Replaces the ViewPager's private scroller to control the page transition speed
	private void setViewPagerScrollSpeed() {
		try {
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					mJazzy.getContext());
			// If reflection fails, each exception is caught and ignored, and the pager keeps its
			// default scroller and speed.
			mScroller.set(mJazzy, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	public void startDiscovery() {
		mDiscovery.startDiscovery();
	}

	public void openLeftSide() {
		mAdapter.openLeftSide();

	}

	public void scrollToNextPage() {
		mAdapter.scrollToNextPage();
	}

}
