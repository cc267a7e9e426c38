/*
 * Collects details for a new account and registers it through an MDManager bound from
 * MDManagerService between onStart and onStop. Text watchers, the agree checkbox, country
 * selection and country clearing all rerun checkData. checkData enables the confirm button only
 * when the confirmation password matches, email and country are filled and the terms box is
 * ticked. On confirm, a password shorter than six characters is rejected before any request.
 * Otherwise NestManager is logged out and the map from getAccountInfo is sent to signup. Success
 * shows a verify-account dialog whose OK opens the main screen, and failure shows the error text.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.MDManagerService;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.nest.NestManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.lanlato.utils.Promise;

public class SignUpActivity extends BaseToolbarActivity {
	public static final String TAG = SignUpActivity.class.getSimpleName();
	
	/**
	 * The activity itself, used as the Context for dialogs and navigation.
	 */
	private final Activity mContext = this;
	private EditText mFirstNameEditText;
	private EditText mLastNameEditText;
	private EditText mEmailEditText;
	private EditText mPwdEditText;
	private EditText mPwdCheckEditText;
	private TextView mCountryTextView;
	private ImageView mCountryCancelBtn;
	private CheckBox mAgreeCheckBox;
	private Button mConfirmBtn;
	private TextView mLoginBtn;
	/**
	 * Set only from a successful country result. checkData tests the country text view, not this
	 * field.
	 */
	private String mCountryCode;

	private MDManager mManager = null;
	private boolean mBound = false;

	/**
	 * SINGLE_TOP with CLEAR_TOP reuses an existing sign-up instance and removes screens above it,
	 * instead of stacking a new copy.
	 */
	public static void go(Activity from) {
		Intent intentToSignup = new Intent(from, SignUpActivity.class);
		intentToSignup.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intentToSignup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intentToSignup);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_up);
		getToolbar().setVisibility(View.GONE);

		initView();

		// Only email and the two password fields are watched, because the name fields are optional
		// for checkData.
		mEmailEditText.addTextChangedListener(checkWatcher);
		mPwdEditText.addTextChangedListener(checkWatcher);
		mPwdCheckEditText.addTextChangedListener(checkWatcher);
		mCountryTextView.setOnClickListener(mClickListener);
		mCountryCancelBtn.setOnClickListener(mClickListener);
		mAgreeCheckBox.setOnClickListener(mClickListener);
		mConfirmBtn.setOnClickListener(mClickListener);
		mLoginBtn.setOnClickListener(mClickListener);
		
		setTermsAndCondition();
	}
	
    private void setTermsAndCondition() {    	
        View termsAndCondView = findViewById(R.id.signup_terms);    
        termsAndCondView.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
		         String[] items = { getString(R.string.terms_of_use), 
		        		 			getString(R.string.privacy_policy)};

		         AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		         builder.setItems(items, mTermItemsOnClickListener)
		         .setNegativeButton(R.string.cancel, null)
		         .show();
			}
		});
    }

	@Override
	protected void onStart() {
		super.onStart();

		// mBound guards against binding twice. It holds bindService's result, so a failed bind is
		// retried on the next start.
		if (!mBound) {
			Intent intentToManagerService = new Intent(this, MDManagerService.class);
			mBound = bindService(intentToManagerService, mManagerServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		// Unbinding also drops the manager, so confirm depends on the next connection.
		if (mBound) {
			unbindService(mManagerServiceConnection);
			mBound = false;
			mManager = null;
		}

		super.onStop();
	}
	
	private final ServiceConnection mManagerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d(TAG, "Connected to manager service");
			mManager = (MDManager)service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Results under request code 100 carry the ExtraCountryCode and ExtraCountryName
			// extras. A canceled result leaves the current country unchanged.
			case 100:
				if (resultCode == Activity.RESULT_OK) {
					mCountryCode = data.getStringExtra("ExtraCountryCode");
					String mCountryName = data.getStringExtra("ExtraCountryName");
					mCountryTextView.setText(mCountryName);
					mCountryCancelBtn.setVisibility(View.VISIBLE);
					checkData();
				}
				break;
			default:
		}
	}

	private void initView() {
		mFirstNameEditText = (EditText) findViewById(R.id.signup_first_name);
		mLastNameEditText = (EditText) findViewById(R.id.signup_last_name);
		mEmailEditText = (EditText) findViewById(R.id.signup_email);
		mPwdEditText = (EditText) findViewById(R.id.signup_pwd);
		mPwdCheckEditText = (EditText) findViewById(R.id.signup_pwd_check);
		mCountryTextView = (TextView) findViewById(R.id.signup_country);
		mCountryCancelBtn = (ImageView) findViewById(R.id.signup_country_cancel);
		mAgreeCheckBox = (CheckBox) findViewById(R.id.signup_agree);
		mConfirmBtn = (Button) findViewById(R.id.signup_confirm);
		mLoginBtn = (TextView) findViewById(R.id.signup_login);
	}

	private DialogInterface.OnClickListener mTermItemsOnClickListener = new DialogInterface.OnClickListener() {        
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which follows the order of the items array: 0 for terms of use, 1 for privacy
			// policy.
			SignUpTermsActivity.go(mContext, which);
		}
	};

	private void setTextViewDrawable(TextView textView, int left, int right) {
		// Resource IDs go in the left and right slots. Top and bottom are 0, which means no
		// drawable.
		textView.setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.signup_country_cancel:
				mCountryTextView.setText(null);
				// INVISIBLE hides the clear button but keeps its layout space.
				v.setVisibility(View.INVISIBLE);
				checkData();
				break;

			case R.id.signup_country:
				SelectCountryActivity.go(SignUpActivity.this);
				break;

			case R.id.signup_agree:
				checkData();
				break;

			case R.id.signup_confirm:
			    // checkData has already made both passwords match, so only the length is checked
			    // here. A five-character password shows the alert and sends nothing.
			    if (mPwdEditText.getText().length() < 6 ) {
			    	DialogUtil.alert(mContext,getString(R.string.check_password_length),getString(R.string.ok));
			    	break;
			    }
			    
				showProgressDialog();
				NestManager.getInstance().logout();
				mManager.signup(getAccountInfo())
					.done(onSignup)
					.fail(onSignupError);
				break;
				
			case R.id.signup_login:
			    // SignInActivity.go clears the task, and finish() also closes this screen.
			    SignInActivity.go(SignUpActivity.this);
			    finish();
				break;
			}
		}
	};

	private TextWatcher checkWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkData();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * An empty confirmation returns false and leaves the icon as it is. For "abc123" against
	 * "abc12", the wrong-mark icon is set and false is returned. Only an exact match shows the
	 * check mark and returns true.
	 */
	private boolean checkPwd() {
		String originalPwd = mPwdEditText.getText().toString();
		String checkPwdString = mPwdCheckEditText.getText().toString();
	    if (checkPwdString.length() != 0) {
	    	if (checkPwdString.equals(originalPwd)) {
	    		setTextViewDrawable(mPwdCheckEditText, R.drawable.signup_lock, R.drawable.signup_check_mark);
	    		return true;
	    	}
	    	else {
	    		setTextViewDrawable(mPwdCheckEditText, R.drawable.signup_lock, R.drawable.signup_check_mark_wrong);
	    	}
	    }
	    return false;
	}
	
	private void checkData() {
		// The password check runs first, so its icon updates on every call even when another
		// condition fails.
		if (checkPwd() && hasData(mEmailEditText) && hasData(mCountryTextView)
				&& mAgreeCheckBox.isChecked()) {
			mConfirmBtn.setEnabled(true);
		} else{
			mConfirmBtn.setEnabled(false);
		}
	}

	private boolean hasData(TextView textView) {
		return textView.getText().length() != 0;
	}

	private Promise.DoneOnMainThread<Boolean> onSignup =
			new Promise.DoneOnMainThread<Boolean>() {
		@Override
		public void onDone(Boolean result) {
			dismissProgressDialog();
			showVerifyAlertDialog();
		}
	};

	private Promise.FailOnMainThread onSignupError =
			new Promise.FailOnMainThread() {
		@Override
		public void onFail(Exception e) {
			dismissProgressDialog();
			LogUtil.i(TAG, e.getMessage());
			DialogUtil.alert(mContext,e.getLocalizedMessage(),mContext.getString(R.string.ok));
		}
	};
	
	/**
	 * Shown after a successful signup. Pressing OK opens the main screen and finishes sign-up.
	 */
	private void showVerifyAlertDialog() {
		DialogUtil.show(mContext,
	            R.string.please_verify_account,
	            R.string.account_not_verified,
	            R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
					    toMainActivity();						
					}
		        }, -1, null);
	}	
	
    private void toMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a main screen that is already on top, and finish() drops sign-up from
        // the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

	private Map<String, String> getAccountInfo() {
		Map<String, String> info = new HashMap<String, String>();
		
		String firstName = null;
		String lastName = null;
		String email = mEmailEditText.getText().toString();
		String password = mPwdEditText.getText().toString();
		Locale current = getResources().getConfiguration().locale;
    	String languageCode = current.getLanguage();
		
		// First and last names are added only when filled in. With both left empty, the map holds
		// just email, password, country_code and language.
		if (hasData(mFirstNameEditText)) {
			firstName = mFirstNameEditText.getText().toString();
			info.put("first_name", firstName);
		}
		if (hasData(mLastNameEditText)) {
			lastName = mLastNameEditText.getText().toString();
			info.put("last_name", lastName);
		}
				
		info.put("email", email);
		info.put("password", password);
		info.put("country_code", mCountryCode);
		// language is the device locale's language code, as in the sign-in forgot-password link.
		info.put("language", languageCode);
		
		return info;
	}

}
