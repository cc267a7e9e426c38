/*
 * Finishes setting up a newly added device by pushing the name, password and theme from a
 * ConfigThemeFragment to the device and the cloud through a chain of promise callbacks. Most
 * devices start at the name step; IP cameras other than MDHNipcaAuthCamera first set a password
 * and log in again. Timezone comes next, then bind info and firmware migration for legacy devices,
 * then cloud binding, then a theme upload or cloud set, and finally a device list refresh and
 * exit. Virtual devices go from the name step straight to theme or refresh. EventBus status events
 * resume the flow after each login, and the counters mTryFinishCount and mReloginCount allow three
 * retries or logins before an error dialog.
 */
package com.obnonor.dch.ui.config.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDDiscovery;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.cloud.MDCloudError;
import com.obnonor.dch.cloud.data.MDCloudErrorMsg;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDHNipcaAuthCamera;
import com.obnonor.dch.device.migrate.MDLegacyDevice;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.ui.activity.BaseToolbarActivity;
import com.obnonor.dch.ui.activity.MainActivity;
import com.obnonor.dch.ui.config.DeviceImageConfig;
import com.obnonor.dch.ui.config.bundlekit.BundleKitManager;
import com.obnonor.dch.ui.config.fragment.ConfigThemeFragment;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import org.cylatro.utils.NetWorkUtils;
import org.cylatro.utils.SoftKeyboardUtils;
import org.lanlato.utils.Promise;

public class NewDeviceSetupActivity extends BaseToolbarActivity implements View.OnClickListener {
	private final static String TAG = "NewDeviceSetupActivity";

	/**
	 * Compared by exact equality with the exception message in reloginOrRetry; any other wording
	 * falls through to a plain retry of the flow.
	 */
	private static final String NOT_LOGIN_ERROR = "HTTP request failed, HTTP status: 401";

	private ConfigThemeFragment mThemeFragment;
	private ConfigDefaultManual mConfiguration;
	private MDDevice mDevice;
	private MDBaseDevice mBaseDevice;
	private Button mFinishBtn;
	/**
	 * -1 when the caller gave no id; read only when the configuration is Z-Wave, to pick a child
	 * device out of mDevice.
	 */
	private int mZwaveId;
	/**
	 * Set on a Finish click and after a 401 login, cleared once the password is set; a READY event
	 * uses it to choose between restarting from startFinishSetupFlow and continuing at the name
	 * step.
	 */
	private boolean mIsFirstLogin;
	private final Handler mHandler = new Handler();

	private MigrateDialog mDialog;

	////////////////////////////////////////////////////////////////////////////
	//////////
	////////// Handle errors
	//////////
	////////////////////////////////////////////////////////////////////////////

	private boolean mPwdChanged = false;
	/**
	 * Two-party gate for legacy devices between refreshDeviceList and
	 * mDoNotOffPowerDialogListener: uploadOrSaveFirmware sets it false, the first of the two to
	 * run sets it back to true, and the second calls finishSetup.
	 */
	private boolean mCanFinish = true;
	/**
	 * Counts logins started by relogin, so a device that keeps reporting ERROR gets three login
	 * attempts.
	 */
	private int mReloginCount = 0;
	/**
	 * Shared by DefaultFail, handleHnapException and sendErrorMsgToCloud, so failures at different
	 * steps all count toward the same limit of three.
	 */
	private int mTryFinishCount = 0;
	/**
	 * Set once refreshDeviceList is reached, so a later READY event finishes the activity instead
	 * of starting the flow again.
	 */
	private boolean mAllDone = false;

	public static void go(Activity from, ConfigDefaultManual configuration, MDDevice device) {
		go(from, configuration, device, -1);
	}

	public static void go(Activity from, ConfigDefaultManual configuration, MDDevice device, int zwaveId) {
		Intent i = new Intent(from, NewDeviceSetupActivity.class);
		i.putExtra("configuration", configuration);
		// The device is handed over through the MDManager singleton rather than the Intent, so it
		// must be set before startActivity; getInfo reads it back.
		MDManager.getInstance().setSetupDevice(device); // FIXME put model, make MDDevice resolvable from parcel
		i.putExtra("VirtualModuleID", zwaveId);
		from.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_device_setup);
		setToolbarTitle(R.string.config_device_setup_action_title);

		// getInfo must run first because initialComponent gives mBaseDevice to the fragment and
		// reads the model from mDevice.
		getInfo();
		initialComponent();
	}

	@Override
	protected void onResume() {
		// Registered only between onResume and onPause, so status events that arrive while paused
		// never reach onEvent.
		EventBus.getDefault().register(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	/**
	 * Back presses are swallowed, so the screen closes only through finishSetup.
	 */
	public void onBackPressed() {
	}

	// this will invoke onTextChanged
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.config_device_setup_btn_finish:
			// The flow starts only when onTitleTextChanged returns true; otherwise the click does
			// nothing.
			if (mThemeFragment.onTitleTextChanged()) {
				LogUtil.w(TAG, "Click Finish.");
				SoftKeyboardUtils.hideSoftKeyboard(this, mFinishBtn);
				showProgressDialog();
				mIsFirstLogin = true;
				startFinishSetupFlow();
			}
		}
	}

	private void startFinishSetupFlow() {
		LogUtil.w(TAG, "Start finish setup flow.");

		// TODO: add flow abstraction targeting device type
		String newPassword = mThemeFragment.getPassword();
		String newDeviceName = mThemeFragment.getName();
		// For other IP cameras the password is checked in order: empty, more than 20 characters,
		// then ASCII letters and digits only. For example "cam2024" is sent to the camera, while
		// "cam_2024" shows the invalid-password dialog and the device is not called.
		if (mBaseDevice instanceof MDBaseIpcam) {
			if (mBaseDevice instanceof MDHNipcaAuthCamera) {
				mBaseDevice.setNickName(newDeviceName)
						.done(onDeviceNameSet).fail(new DefaultFail("name set"));
			} else {
				if (newPassword.length() <= 0) {
					showPasswordDialog(R.string.setup_dialog_enterpassword);
				} else if (newPassword.length() > 20) {
					showPasswordDialog(R.string.setup_dialog_ipcam_pwd_too_long);
				} else if (!newPassword.matches("^[a-zA-Z0-9]+$")) {
					// not allow symbols
					showPasswordDialog(R.string.setup_dialog_ipcam_pwd_invalid);
				} else {
					MDBaseIpcam ipcam = (MDBaseIpcam)mBaseDevice;
					ipcam.setPassword(newPassword).done(onDevicePasswordSet).fail(new DefaultFail("password set"));
				}
			}
		} else {
			mBaseDevice.setNickName(newDeviceName).done(onDeviceNameSet).fail(new DefaultFail("name set"));
		}
	}

	private void getInfo() {
		mConfiguration = (ConfigDefaultManual)getIntent().getSerializableExtra("configuration");
		mDevice = MDManager.getInstance().getSetupDevice();
		mZwaveId = getIntent().getIntExtra("VirtualModuleID", -1);

		// For Z-Wave the configured device is the child at mZwaveId inside mDevice. mDevice stays
		// the top-level device used for MAC matching, cloud binding and legacy steps.
		if (mConfiguration.isZwave()) {
			mBaseDevice = mDevice.getDevice(mZwaveId);
		} else {
			mBaseDevice = mDevice;
		}
	}

	private void initialComponent() {
		mFinishBtn = (Button)findViewById(R.id.config_device_setup_btn_finish);
		mThemeFragment = (ConfigThemeFragment)getFragmentManager().findFragmentById(R.id.fragment_theme);
		mThemeFragment.setBaseDevice(mBaseDevice);
		mFinishBtn.setOnClickListener(this);

		mDialog = new MigrateDialog(this, mDevice.getModel());
	}

	public void onEvent(MDDevice.EventStatusChanged evt) {
		LogUtil.w(TAG, evt.device.getMACAddress());
		// Events from other devices are ignored. The match is against the current mDevice, which
		// login may have replaced.
		if (evt.device.getMACAddress().equals(mDevice.getMACAddress())) {
			String newDeviceName = mThemeFragment.getName();
			switch (evt.status) {
			case READY:
				// Important to set name
				if (mConfiguration.isZwave()) {
					mBaseDevice = mDevice.getDevice(mZwaveId);
				} else {
					mBaseDevice = mDevice;
				}
				// mAllDone is checked first, so a READY after the flow ended just finishes.
				// Otherwise a first login restarts the whole flow, and a login after a password
				// change continues at the name step.
				if (mAllDone) {
					finishSetup();
				} else if (mIsFirstLogin) {
					startFinishSetupFlow();
				} else {
					mBaseDevice.setNickName(newDeviceName).done(onDeviceNameSet).fail(new DefaultFail("name set"));
				}
				break;
			case ERROR:
				// An ERROR status starts another login attempt, counted in mReloginCount.
				relogin();
				break;
			}
		}
	}

	/**
	 * The result of a login arrives later as an EventStatusChanged in onEvent, not as a return
	 * value. If discovery has no node for the configured MAC, the error dialog is shown and the
	 * flow stops.
	 */
	private void login() {
		String newPassword = mThemeFragment.getPassword();
		MDDiscovery discovery = MDManager.getInstance().getDiscovery();
		String mac = mConfiguration.getDeviceMac();
		LogUtil.w(TAG, "Login to device mac " + mac);
		MDNode node = discovery.getNode(mac);
		if (node != null) {
			LogUtil.w(TAG, "Start to login");
			String userName;
			if (node.isIpcam()) {
				userName = "admin";
			} else {
				userName = "Admin";
			}
			// The user name depends on the node type. The password is the new one after a
			// successful password change, and the configuration's PIN code before that.
			node.setAuth(userName, mPwdChanged ? newPassword : mConfiguration.getDevicePinCode());
			// Replaces mDevice with a new instance built from the re-authenticated node. The MAC
			// check in onEvent and all later steps use this instance, which is why READY resets
			// mBaseDevice from it.
			mDevice = MDDevice.init(node);
			mDevice.init();
		} else {
			LogUtil.e(TAG, "Unable to login, null node");
			showErrorDialog();
		}
	}

	private void relogin() {
		mReloginCount++;
		// Calls one to three log in; the fourth shows the error dialog, which also resets the
		// count to zero.
		if (mReloginCount <= 3) {
			LogUtil.w(TAG, "Relogin:" + mReloginCount);
			login();
		} else {
			showErrorDialog();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//////////
	////////// Logic
	//////////
	////////////////////////////////////////////////////////////////////////////

	private void updateTheme() {
		// Either branch ends in onCloudSetSuccess and then refreshDeviceList, so a dirty theme
		// takes the place of the cloud.setDevice call in updateOrSetDevice.
		boolean useIcon = mThemeFragment.useIcon();
		String colorString = mThemeFragment.getBgColor();
		if (useIcon) {
			DeviceImageConfig.DeviceIcon icon = mThemeFragment.getIcon();
			String iconIdString = String.valueOf(icon.getId());
			mBaseDevice.getDecor().setIcon(iconIdString, colorString)
				.done(onCloudSetSuccess)
				.fail(new DefaultFail("cloud set")); // check error code behavior
		} else {
			Bitmap photo = mThemeFragment.getPhoto();
			mBaseDevice.getDecor()
				.setIcon(photo, colorString)
				.done(onCloudSetSuccess)
				.fail(new DefaultFail("cloud set"));
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//////////
	////////// Finish + Error
	//////////
	////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// If the name field has focus and a finger lifts outside both that field and the toolbar,
		// the title is committed as a Finish click would do it. The event is still passed on in
		// every case.
		View v = getCurrentFocus();
		if (v != null) {
			Boolean isEditTextFocused = v.getId() == R.id.config_device_setup_device_edit1;
			Boolean isUpMotion = ev.getAction() == MotionEvent.ACTION_UP;
			if (isUpMotion && isEditTextFocused) {
				// touch outside editTxt and toolbar
				if (!pointInsideView(ev, v) && !(getToolbar() != null && pointInsideView(ev, getToolbar()))) {
					mThemeFragment.onTitleTextChanged();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean pointInsideView(MotionEvent ev, View v) {
		int[] vCoordinates = new int[2];
		v.getLocationOnScreen(vCoordinates);
		// Maps the raw screen point into the parent's coordinates to match getLeft and getRight.
		// For example, with the view at screen x 100, left 20 and right 120, a raw x of 150 gives
		// 150 + 20 - 100 = 70, which lies inside 20 to 120. Points on the edges count as inside.
		float x = ev.getRawX() + v.getLeft() - vCoordinates[0];
		float y = ev.getRawY() + v.getTop() - vCoordinates[1];
		if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
			return false;
		}
		return true;
	}

	// Defer this after add all devices is succeeded.
	private Runnable refreshDeviceList = new Runnable() {
		@Override
		public void run() {
			MDManager.getInstance().refreshDeviceList();
		}
	};

	/**
	 * Posted by refreshDeviceList for devices that are not legacy, so setup still ends if no READY
	 * event sets it off.
	 */
	private Runnable checkTimeout = new Runnable() {
		@Override
		public void run() {
			finishSetup();
		}
	};

	private void refreshDeviceList() {
		// Set before anything is posted, so a READY event from this point on calls finishSetup.
		mAllDone = true;
		// Delay the refresh for real devices
		int delayTime = (mDevice instanceof MDBaseDevice) ? 7000 : 0;
		mHandler.postDelayed(refreshDeviceList, delayTime);
		if (mDevice instanceof MDLegacyDevice) {
			// finish now unless the firmware upload dialog is still pending
			if (mCanFinish) {
				finishSetup();
			} else {
				mCanFinish = true;
			}
		} else {
			// Finish setup after 20 sec at the latest.
			mHandler.removeCallbacks(checkTimeout);
			mHandler.postDelayed(checkTimeout, 20 * 1000);
		}
	}

	/**
	 * Reached from the timeout, from READY after mAllDone, and from the legacy gate. For bundle
	 * kits it marks this device done and records it as the kit's first device unless the
	 * configuration says otherwise; otherwise it opens MainActivity. The timeout is cancelled so
	 * it cannot fire after the activity closes.
	 */
	private void finishSetup() {
		dismissProgressDialog(); // just in case still exists
		LogUtil.w(TAG, "Finish setup");
		if (mConfiguration.isBundleKit()) {
			BundleKitManager manager = BundleKitManager.getInstance();
			manager.finishThisDeviceSetup(mConfiguration);
			if (!mConfiguration.isNotFirstInBundleKit()) {
				manager.setFirstDevice(mDevice);
			}
		}
		else {
			MainActivity.go(this);
		}
		mHandler.removeCallbacks(checkTimeout);
		finish();
	}

	/**
	 * Binds the top-level mDevice to the account, even when a Z-Wave child is being configured.
	 */
	private void addDeviceInCloud() {
		MDCloud cloud = MDManager.getInstance().getCloud();
		cloud.addDevice(mDevice) //
			.done(onCloudBindSuccess)
			.fail(onAddDeviceFail);
	}

	private void showErrorDialog() {
		showErrorDialog(null);
	}

	/**
	 * Posted through mHandler, which was created with the activity on its thread, so the dialog is
	 * built there wherever the caller runs.
	 */
	private void showErrorDialog(final String error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LogUtil.w(TAG, "Show error dialog.");
				// reset counters so the flow can be tried again
				mTryFinishCount = 0;
				mReloginCount = 0;
				dismissProgressDialog();
				String errorDescription;
				// A null error shows the generic bind failure text, with extra lines for IP
				// cameras; a string from showPasswordDialog is shown unchanged.
				if (error == null) {
					errorDescription = getString(R.string.setup_dialog_bind_failed);
					// add more description for ipcam
					if (mConfiguration.isIpcamDevice()) {
						String resetErrorDescription = "\n\n(" + getString(R.string.setup_dialog_ipcam_bind_failed) + ")";
						errorDescription += resetErrorDescription;
						// append the phone IP when it is in the 10.255.255.x range
						if (NetWorkUtils.getIp(NewDeviceSetupActivity.this).startsWith("10.255.255")) {
							String ipMsg = "\n\nIP:" + NetWorkUtils.getIp(NewDeviceSetupActivity.this);
							errorDescription += ipMsg;
						}
					}
				} else {
					errorDescription = error;
				}
				DialogUtil.alert(NewDeviceSetupActivity.this, errorDescription, R.string.ok);
			}
		});
	}

	/**
	 * Also moves focus back to the password field. The flow stops here until Finish is pressed
	 * again.
	 */
	private void showPasswordDialog(int stringId) {
		String error = getString(stringId);
		showErrorDialog(error);
		mThemeFragment.focusPassword();
	}

	/**
	 * For example, if the user closes the power dialog before refreshDeviceList runs, this sets
	 * mCanFinish to true and refreshDeviceList then finishes; in the other order, this call
	 * finishes.
	 */
	private DialogInterface.OnClickListener mDoNotOffPowerDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mCanFinish) {
				finishSetup();
			} else {
				mCanFinish = true;
			}
		}
	};

	/**
	 * The cause text is used only in the log. On the first three failures the whole flow restarts
	 * from startFinishSetupFlow, or for HNAP errors goes through reloginOrRetry, rather than
	 * repeating just the failed step.
	 */
	private class DefaultFail extends Promise.Fail {
		String cause;

		public DefaultFail(String cause) {
			this.cause = cause;
		}

		@Override
		public void onFail(Exception e) {
			LogUtil.e(TAG, cause + " failed:" + e.toString());

			mTryFinishCount++;
			LogUtil.w(TAG, "Try finish count:" + mTryFinishCount);
			if (mTryFinishCount <= 3) {
				if (e instanceof MDHnapException) {
					reloginOrRetry(e);
				} else {
					startFinishSetupFlow();
				}
			} else {
				// only the failed tries over three times, it will show error dialog.
				showErrorDialog();
			}
		}
	}

	/**
	 * With mPwdChanged set, the next login uses the new password, and with mIsFirstLogin cleared,
	 * the READY event that follows continues at the name step.
	 */
	private Promise.Done<Boolean> onDevicePasswordSet = new Promise.Done<Boolean>() {
		public void onDone(Boolean result) {
			LogUtil.w(TAG, "Device.setPassword success");
			mIsFirstLogin = false; // first login passed
			// changed password, need to login again
			mPwdChanged = true;
			relogin();
		}
	};

	/**
	 * Virtual devices skip timezone and cloud binding. Other IP cameras also send a numeric
	 * timezone index parsed from the configuration; a non-numeric index makes parseInt throw
	 * inside this callback.
	 */
	private Promise.Done<Boolean> onDeviceNameSet = new Promise.Done<Boolean>() {
		public void onDone(Boolean result) {
			LogUtil.w(TAG, "Device.setName success");
			String timezone = mConfiguration.getDeviceTimeZone();
			if (mBaseDevice instanceof MDVirtualDevice) {
				if (mThemeFragment.isDirty()) {
					updateTheme();
				} else {
					refreshDeviceList();
				}
			} else if (mBaseDevice instanceof MDBaseIpcam) {
				if(mBaseDevice instanceof MDHNipcaAuthCamera){ //TODO move to HNapIpcam
					LogUtil.w(TAG, "Set LHIpcam Timezone");
					mBaseDevice.setTimezone(timezone)
							.done(onDeviceTimezoneSet)
							.fail(new DefaultFail("timezone set"));
				} else {
					LogUtil.w(TAG, "Set Timezone for IPCam");
					MDBaseIpcam ipcam = (MDBaseIpcam)mBaseDevice;
					int timezoneCode = Integer.parseInt(mConfiguration.getDeviceTimeZoneIndex());
					ipcam.setTimezone(timezoneCode, timezone).done(onDeviceTimezoneSet).fail(new DefaultFail("timezone set"));
				}
			} else {
				LogUtil.w(TAG, "Set Timezone");
				mBaseDevice.setTimezone(timezone).done(onDeviceTimezoneSet).fail(new DefaultFail("timezone set"));
			}
		}
	};

	/**
	 * Devices that are not legacy go straight to cloud binding; legacy ones go through bind info
	 * and firmware migration first.
	 */
	private Promise.Done<Boolean> onDeviceTimezoneSet = new Promise.Done<Boolean>() {
		public void onDone(Boolean result) {
			LogUtil.w(TAG, "Device.setTimezone success");
			if (mDevice instanceof MDLegacyDevice) {
				// wait 5 sec before setting the bind info
				mHandler.postDelayed(setBindInfo, 5000);
			} else {
				addDeviceInCloud();
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////
	//////////
	////////// Legacy flow
	//////////
	////////////////////////////////////////////////////////////////////////////

	private Runnable setBindInfo = new Runnable() {
		@Override
		public void run() {
			// The account's user name is written to the device as its bind info.
			String username = MDManager.getInstance().getUsername();
			mDevice.setBindInfo(username).done(onDeviceBindInfoSet).fail(onSetBindInfoFail);
		}
	};

	private Promise.Done<Boolean> onDeviceBindInfoSet = new Promise.Done<Boolean>() {
		public void onDone(Boolean result) {
			uploadOrSaveFirmware();
		}
	};

	/**
	 * Reached after both success and failure of setBindInfo, so a bind info failure does not stop
	 * the migration.
	 */
	private void uploadOrSaveFirmware() {
		LogUtil.w(TAG, "Device.setBindInfo success");
		if (mDevice instanceof MDLegacyDevice) {
			final MDLegacyDevice legacy = (MDLegacyDevice)mDevice;
			// Bundle kits only save the device in the migrate list instead of showing the upload dialog.
			if (mConfiguration.isBundleKit()) {
				BundleKitManager manager = BundleKitManager.getInstance();
				manager.saveThisDeviceInNeedMigrateList(legacy)
					.done(onDeviceAddFirmwareUploadedList)
					.fail(new DefaultFail("upload firmware"));
			} else {
				// hold finishing until both the upload and the power warning dialog are done
				mCanFinish = false;
				// Upload success goes on to cloud binding, while finishing waits on the mCanFinish
				// gate shared with the power dialog listener.
				mDialog.uploadFirmware(legacy, mDoNotOffPowerDialogListener)
					.done(onDeviceFirmwareUploaded)
					.fail(new DefaultFail("upload firmware"));
			}
		} else {
			LogUtil.e(TAG, "Must be legacy device to upload firmware");
		}
	}

	private Promise.Done<Boolean> onDeviceAddFirmwareUploadedList = new Promise.Done<Boolean>() {
		public void onDone(Boolean result) {
			LogUtil.w(TAG, "Device.addFirmwareUploadedList success");
			addDeviceInCloud();
		}
	};

	private Promise.Done<Boolean> onDeviceFirmwareUploaded = new Promise.Done<Boolean>() {
		public void onDone(Boolean result) {
			LogUtil.w(TAG, "Device.firmwareUploaded success");
			addDeviceInCloud();
		}
	};

	////////////////////////////////////////////////////////////////////////////
	//////////
	////////// Cloud.addDevice callbacks
	//////////
	////////////////////////////////////////////////////////////////////////////

	private Promise.Done<Boolean> onCloudBindSuccess = new Promise.Done<Boolean>() {
		public void onDone(Boolean result) {
			updateOrSetDevice();
		}
	};

	/**
	 * setDevice is sent the configured device, which is the Z-Wave child where there is one, while
	 * addDevice sent mDevice. Success and failure of setDevice both lead to refreshDeviceList.
	 */
	private void updateOrSetDevice() {
		LogUtil.w(TAG, "MDCloud.addDevice success");
		if (mThemeFragment.isDirty()) {
			updateTheme();
		} else {
			MDCloud cloud = MDManager.getInstance().getCloud();
			cloud.setDevice(mBaseDevice) //
				.done(onCloudSetSuccess)
				.fail(onCloudSetFail);
		}
	}

	// MDCloud.setDevice
	private Promise.Done<Boolean> onCloudSetSuccess = new Promise.Done<Boolean>() {
		public void onDone(Boolean result) {
			LogUtil.w(TAG, "MDCloud.setDevice success");
			refreshDeviceList();
		}
	};

	private Promise.Fail onSetBindInfoFail = new Promise.Fail() {
		@Override
		public void onFail(Exception error) {
			LogUtil.w(TAG, "Set BindInfo fail but ignore it.");
			uploadOrSaveFirmware();
		}
	};

	// MDCloud.addDevice
	private Promise.Fail onAddDeviceFail = new Promise.Fail() {
		// Interactive HNAP errors count toward the retry limit. Non-interactive ones, and any
		// other error on a legacy device, are ignored and the flow goes on as if binding had
		// worked. Every other error shows the dialog at once. The report is sent after handling,
		// so it sees the updated count.
		public void onFail(Exception error) {
			LogUtil.w(TAG, "Bind cloud fail.");
			if (error instanceof MDHnapException) {
				handleHnapException(error);
			} else {
				handleAnotherException(error);
			}
			// Report to error msg to cloud server.
			sendErrorMsgToCloud(error);
		}

		private void handleHnapException(Exception error) {
			MDHnapException hnapException = ((MDHnapException)error);
			if (hnapException.isInteractive()) {
				LogUtil.e(TAG, "Retry hnap.");
				mTryFinishCount++;
				// only the failed tries over three times, it will show error dialog.
				if (mTryFinishCount <= 3) {
					reloginOrRetry(error);
				} else {
					showErrorDialog();
				}
			} else {
				LogUtil.w(TAG, "Ignore error.");
				updateOrSetDevice();
			}
		}

		private void handleAnotherException(Exception error) {
			if (mDevice instanceof MDLegacyDevice) {
				LogUtil.w(TAG, "Ignore error.");
				updateOrSetDevice();
			} else {
				LogUtil.e(TAG, "Bind cloud fail:" + error.toString());
				showErrorDialog();
			}
		}
	};

	/**
	 * A null message, or any message other than the 401 text, restarts the flow without a new
	 * login.
	 */
	private void reloginOrRetry(Exception error) {
		// a 401 response means the auth info is gone and the device needs a new login
		if (error.getMessage() != null) {
			if (error.getMessage().equals(NOT_LOGIN_ERROR)) {
				LogUtil.e(TAG, "Not login.");
				mIsFirstLogin = true; // restart the full flow once the device is ready
				login();
			} else {
				startFinishSetupFlow();
			}
		} else {
			startFinishSetupFlow();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//////////
	////////// Cloud.setDevice callbacks
	//////////
	////////////////////////////////////////////////////////////////////////////

	private Promise.Fail onCloudSetFail = new Promise.Fail() {
		// A failed cloud set does not block setup; the device list is still refreshed and the
		// activity finishes.
		public void onFail(Exception error) {
			LogUtil.w(TAG, "MDCloud.setDevice fail");
			refreshDeviceList();
		}
	};

	/**
	 * The report is built from the user's email and the device's model, MAC and hardware version.
	 * For example, a cloud error with code 7 is sent as code "7" with retry "1", and any other
	 * error on the second try is sent as "error" with retry "2". Nothing is sent once the count
	 * passes three.
	 */
	private void sendErrorMsgToCloud(Exception error) {
		MDManager manager = MDManager.getInstance();
		boolean isCloudError = error instanceof MDCloudError;
		String email = manager.getUserProfileCopy().getEmail();
		String model = mDevice.getModel();
		String mac = mDevice.getMACAddress();
		String hwVersion = mDevice.getHWVersion();
		String errorCode = isCloudError ? ((MDCloudError)error).getCode() + "" : "error";
		// cloud errors are reported with a retry count of 1
		String retry = mTryFinishCount + "";
		if (isCloudError) {
			retry = 1 + "";
		}
		// Max of report three times.
		if (mTryFinishCount <= 3) {
			MDCloudErrorMsg errorMsg = new MDCloudErrorMsg(email, model, mac, hwVersion, errorCode, retry);
			MDCloud cloud = MDManager.getInstance().getCloud();
			cloud.sendErrorMsg(errorMsg);
		}
	}
}
