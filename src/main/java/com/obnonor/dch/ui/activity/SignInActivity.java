/*
 * Runs the login screen. It pre-fills a remembered username from shared preferences and binds to
 * MDManagerService while the activity is started, so that an MDManager is available for sending
 * credentials. Auto-login starts only when "remember me" was saved and the manager already holds a
 * token. It can start from the service connection or from the sticky manager-initialized event,
 * and the progress dialog keeps it from starting twice. Manual and automatic logins share onLogin
 * and onLoginError, which close the dialog and either leave for the next screen or show the error.
 * On API 23 and later, creation also asks for camera, storage and coarse-location permissions.
 */
package com.obnonor.dch.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlinkmyhome.R;
import com.google.android.gms.common.api.Status;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.MDManagerService;
import com.obnonor.dch.oauth2.MDGoogleOAuth2Manager;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.nest.NestManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lanlato.utils.Promise;

public class SignInActivity extends BaseToolbarActivity {

	/**
	 * The system property mdcloud.forgot_password can replace this endpoint. The current language
	 * code is appended straight after the trailing "language=" parameter.
	 */
	private static final String API_FORGOT_PASSWORD = System.getProperty("mdcloud.forgot_password", "https://api.homecloud.example/mobile/v1/user/forgot_password?language=");

	/**
	 * Set by the service connection and reset to null in onStop. While it is null, the login click
	 * saves preferences but sends no credentials.
	 */
	private MDManager mManager					= null;
	/**
	 * Read once in onCreate from the saved preference, not from the checkbox. It decides whether
	 * auto-login is attempted.
	 */
	private boolean mRememberMe					= false;
	private boolean mServiceBound				= false;
	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private CheckBox mRememberCheckBox;
	private Button mLoginButton;
	private TextView mSignUpTextView;
	private TextView mForgetPwdTextView;

	private Context mContext;

	/**
	 * CLEAR_TASK together with NEW_TASK empties the existing task, so sign-in becomes the only
	 * screen, and any Context can start it.
	 */
	public static void go(Context context) {
		Intent intentToLogin = new Intent(context, SignInActivity.class);
		intentToLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentToLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentToLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intentToLogin);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception from the permission request is only printed, so the screen still builds.
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				checkPermission();
				if (requestPermissionList.size() != 0) {
					requestPermissions();
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		mContext = this;

		setContentView(R.layout.activity_sign_in);
		getToolbar().setVisibility(View.GONE);

		mUsernameEditText = (EditText) findViewById(R.id.signin_email);
		mPasswordEditText = (EditText) findViewById(R.id.signin_pwd);
		mRememberCheckBox = (CheckBox) findViewById(R.id.signin_check);

		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE);
		String username = pref.getString(getString(R.string.preference_key_login_username), null);
		mRememberMe = pref.getBoolean(getString(R.string.preference_key_login_remember), false);
		LogUtil.d(TAG, "remember:" + mRememberMe);
		mRememberCheckBox.setChecked(mRememberMe);
		// The username is shown only when the saved remember flag is true.
		if (mRememberMe && username != null) {
			mUsernameEditText.setText(username);
		}

		mLoginButton = (Button) findViewById(R.id.signin_confirm);
		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = mUsernameEditText.getText().toString();
				String password = mPasswordEditText.getText().toString();
				boolean remember = mRememberCheckBox.isChecked();

				// getText().toString() gives a string, so in practice both fields just have to be
				// non-empty. Otherwise a login-failure dialog appears.
				if (username != null && username.length() > 0 && password != null && password.length() > 0) {
					// The Google sign-out runs without waiting: its result is only logged and does
					// not hold up the login below.
					MDGoogleOAuth2Manager.signOut(SignInActivity.this)
							.done(new Promise.Done<Status>() {
								@Override
								public void onDone(Status status) {
									LogUtil.d(TAG, "Google oAuth2 sign out done. The status code:" + status.getStatusCode());
								}
							})
							.fail(new Promise.Fail() {
								@Override
								public void onFail(Exception e) {
									LogUtil.e(TAG, e.getMessage());
								}
							});

						// The remember flag is written every time, but the username only when the
						// box is checked. An unchecked login keeps any older username stored, yet
						// onCreate will not show it.
						SharedPreferences pref = getSharedPreferences(getString(R.string.preference_file), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean(getString(R.string.preference_key_login_remember), remember);
						if (remember) {
							editor.putString(getString(R.string.preference_key_login_username), username);
						}
						editor.commit();

					LogUtil.i(TAG, "Loggin in with " + username);
					if (mManager != null) {
						showProgressDialog();
						// Any NestManager session is logged out before the new account signs in.
						NestManager.getInstance().logout();
						mManager.signin(username,password)
								.fail(onLoginError)
								.done(onLogin);
					}
				} else {
					DialogUtil.show(mContext,
							R.string.login_fail_err_code,
							R.string.alert_login_fail_message,
							R.string.ok, null, -1, null);
				}
			}
		});
		
		mSignUpTextView = (TextView)findViewById(R.id.txt_signup);
		mSignUpTextView.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				// The cast holds because mContext is this activity. Finishing means Back does not
				// return to sign-in.
				SignUpActivity.go((Activity) mContext);
			    finish();
			}
		});
		
		mForgetPwdTextView = (TextView)findViewById(R.id.txt_forget_password);
		mForgetPwdTextView.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				// For an English locale, "en" is appended, so the link ends in "language=en".
				Locale current = getResources().getConfiguration().locale;
				String languageCode = current.getLanguage();
				String url = API_FORGOT_PASSWORD + languageCode;
				ForgetPasswordActivity.go((Activity) mContext, url);
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();

		// registerSticky also delivers an EventManagerInitialized that was posted before this
		// activity started. onStop unregisters it.
		EventBus.getDefault().registerSticky(this);

		// mServiceBound records whether bindService succeeded, so onStop unbinds only a real
		// binding.
		if (mManager == null) {
			Intent intentToManagerService = new Intent(this, MDManagerService.class);
			mServiceBound = bindService(intentToManagerService, mManagerServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);

		if (mServiceBound) {
			unbindService(mManagerServiceConnection);
			mServiceBound = false;
		}
		// Dropping the manager here makes the next onStart bind again.
		mManager = null;

		super.onStop();
	}

	private final ServiceConnection mManagerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d(TAG, "Connected to manager service");
			mManager = (MDManager)service;
			// The dialog check stops a second automatic login when this callback and onEvent both
			// see a token.
			if (mRememberMe && mManager.hasToken() && !mProgressBarDialog.isShowing()) {
				showProgressDialog();
				mManager.login()
						.done(onLogin)
						.fail(onLoginError);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {}
	};

	/**
	 * Called by EventBus. It repeats the auto-login test after the manager reports it is
	 * initialized, so a token that was not ready at connection time can still start a login.
	 */
	public void onEvent(MDManager.EventManagerInitialized evt) {
		if (mRememberMe && mManager != null && mManager.hasToken() && !mProgressBarDialog.isShowing()) {
			showProgressDialog();
			mManager.login()
					.done(onLogin)
					.fail(onLoginError);
		}
	}

	private Promise.DoneOnMainThread<Boolean> onLogin =
			new Promise.DoneOnMainThread<Boolean>() {
		@Override
		public void onDone(Boolean result) {
			dismissProgressDialog();
			// A migration number of 1 opens the migration screen, and any other value opens the
			// main screen. finish() removes sign-in from the back stack.
			if (mManager.getMigrationNumber() == 1) {
				MigrationActivity.go(mContext);
			} else {
				MainActivity.go(mContext);
			}

			finish();
		}
	};

	private Promise.FailOnMainThread onLoginError =
			new Promise.FailOnMainThread() {
		@Override
		public void onFail(Exception e) {
			dismissProgressDialog();
			LogUtil.i(TAG, e.getMessage());

			// The exception's localized message is shown as the alert text.
			DialogUtil.alert(mContext,e.getLocalizedMessage(),getString(R.string.ok));
		}
	};

	/**
	 * Filled by checkPermission and turned into the request array by requestPermissions.
	 */
	private List<String> requestPermissionList = new ArrayList<>();
	private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1001;

	@TargetApi(23)
	private void checkPermission() {
		// Cleared first so that repeated checks never add the same permission twice.
		requestPermissionList.clear();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			requestPermissionList.add(Manifest.permission.CAMERA);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			requestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
			requestPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

	}

	@TargetApi(23)
	private void requestPermissions() {
		// All permissions still denied go out in one request. The results come back to
		// onRequestPermissionsResult under this request code.
		String[] permissions = requestPermissionList.toArray(new String[requestPermissionList.size()]);
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
		} else {
			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
		}
	}

	@Override
	@TargetApi(26)
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull  int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
				// An empty grantResults array means nothing was decided, so nothing happens. Each
				// index lines up with the same index in permissions, and one denial is enough to
				// open settings.
				if (grantResults.length > 0) {
					List<String> deniedPermissions = new ArrayList<>();
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] == PackageManager.PERMISSION_DENIED)
							deniedPermissions.add(permissions[i]);
					}

					if (deniedPermissions.size() != 0) {
						showPermissionDeniedMessage();
					}
				}
				break;
		}
	}


	void showPermissionDeniedMessage(){
		// Opens this app's details page in system Settings, with a long toast telling the user to
		// set permissions there.
		Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		Toast.makeText(getApplicationContext(), "Permission required. Please go to Settings > Apps > [mydlink Home] > Permissions to set your permissions.", Toast.LENGTH_LONG).show();
	}

}
