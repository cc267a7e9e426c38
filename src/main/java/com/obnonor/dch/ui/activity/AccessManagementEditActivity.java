/*
 * Edits, creates or deletes one lock user code, then confirms the change by fetching the code list
 * again. The launching intent supplies the device, the UserCode slot and a flag for a new code.
 * Done is enabled only when a name is present, the code has at least four characters and the
 * confirmation matches. Saving or deleting sends the set action, waits ten seconds and requests
 * the list. It then returns to the list screen if the slot's time changed, or shows a try-again
 * alert if the time did not change or no OK result arrives within thirty seconds.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.yalelock.UserCode;
import com.obnonor.dch.device.yalelock.UserCodeList;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.lib.utils.DialogUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessManagementEditActivity extends BaseActivity {

	private static final String SET_USER_CODE_ACTION = "SmartLockUserCode";
	/**
	 * Must equal the ActionType name the list screen uses, since both look up the same device
	 * action.
	 */
	private static final String GET_USER_CODE_LIST_ACTION = "SmartLockUserCodeList";
	/**
	 * Despite the name, this extra carries the chosen slot when an existing code is edited too.
	 */
	private static final String EMPTY_USER_CODE = "emptyUserCode";
	private static final String IS_NEW = "isNew";
	/**
	 * Both delays are in seconds and are multiplied by 1000 for the Handler.
	 */
	private static final int REGET_USER_CODE_WAIT_TIME_SECOND = 10;
	private static final int GET_USER_CODE_LIST_TIMEOUT_SECOND = 30;

	private UserCode mUserCode;
	private boolean mIsNewUserCode;

	private MDAction mSetUserCodeAction;
	private MDAction mGetUserCodeListAction;

	private EditText mEditTextName;
	private EditText mEditTextCode;
	private EditText mEditTextCodeConfirmation;
	private ImageView mCheckIcon;
	/**
	 * Set only by checkPwd. It is true only when both code fields are non-empty and equal.
	 */
	private boolean mPwdConfirmation;
	private Button mBtnDone;
	private Button mBtnDelete;

	/**
	 * Runs the delayed refetch and the timeout on the UI thread; onPause removes both, so a
	 * confirmation still pending at that point never completes.
	 */
	private final Handler mHandler = new Handler();

	public static final void go(Activity from, MDBaseDevice device,
			UserCode emptyUserCode, boolean isNewUserCode) {
		Intent intent = IntentWithDevice(from,
				AccessManagementEditActivity.class, device);
		intent.putExtra(EMPTY_USER_CODE, emptyUserCode);
		intent.putExtra(IS_NEW, isNewUserCode);
		from.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_access_management);

		// Order matters: initialInfo needs mDevice, and the toolbar and form read mIsNewUserCode
		// and mUserCode set by initialInfo.
		initialDevice();

		initialInfo();

		initialToolbar();

		initialComponent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register EventBus
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		EventBus.getDefault().unregister(this);
		mHandler.removeCallbacks(mGetUserCodeById);
		mHandler.removeCallbacks(mGetListTimeOut);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_setup_device_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.config_setup_device_main_action_cancel:
			// Cancel, like Back, starts a new list screen instead of just finishing, because the
			// list screen finished itself when this one opened.
			goBackAccessManageManagementActivity();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		goBackAccessManageManagementActivity();
	}

	private void initialToolbar() {
		setToolbarTitle(mIsNewUserCode ? getString(R.string.yale_lock_user_code_title)
				: mUserCode.getName());
	}

	private void initialInfo() {
		mUserCode = (UserCode) getIntent().getSerializableExtra(EMPTY_USER_CODE);
		mIsNewUserCode = getIntent().getBooleanExtra(IS_NEW, false);
		mSetUserCodeAction = mDevice.getAction(SET_USER_CODE_ACTION);
		mGetUserCodeListAction = mDevice.getAction(GET_USER_CODE_LIST_ACTION);
	}

	private void initialComponent() {
		mEditTextName = (EditText) this.findViewById(R.id.user_code_name);
		// New codes start with an empty name; existing ones show their current name. Both code
		// fields always start empty.
		mEditTextName.setText(mIsNewUserCode ? "" : mUserCode.getName());
		mEditTextName.addTextChangedListener(checkWatcher);

		mEditTextCode = (EditText) this.findViewById(R.id.user_code_code);
		mEditTextCode.addTextChangedListener(checkWatcher);

		mCheckIcon = (ImageView) this.findViewById(R.id.user_code_check_icon);

		mEditTextCodeConfirmation = (EditText) this
				.findViewById(R.id.user_code_confirmation);
		mEditTextCodeConfirmation.addTextChangedListener(checkWatcher);

		mBtnDone = (Button) this.findViewById(R.id.user_code_done);
		mBtnDone.setOnClickListener(this.mDoneClickListener);
		
		mBtnDelete = (Button) this.findViewById(R.id.user_code_delete);
		mBtnDelete.setVisibility(mIsNewUserCode ? View.GONE : View.VISIBLE);
		mBtnDelete.setOnClickListener(this.mDeleteClickListener);
	}

	private TextWatcher checkWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Runs on every edit of any of the three fields. checkPwd must come first because
		// isAllDataCorrect reads the mPwdConfirmation it sets.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			checkPwd();
			mBtnDone.setEnabled(isAllDataCorrect());
		}

		public void afterTextChanged(Editable s) {
		}
	};
	
	private void checkPwd() {
		mCheckIcon.setVisibility(View.GONE);
		mPwdConfirmation = false;
		String originalPwd = mEditTextCode.getText().toString();
		String checkPwdString = mEditTextCodeConfirmation.getText().toString();

		// The icon stays hidden while either field is empty, and the confirmation counts as false.
		if (originalPwd.length() > 0 && checkPwdString.length() > 0) {
			mCheckIcon.setVisibility(View.VISIBLE);
			if (checkPwdString.equals(originalPwd)) {
				mCheckIcon.setBackgroundResource(R.drawable.signup_check_mark);
				mPwdConfirmation = true;
			} else {
				mCheckIcon
						.setBackgroundResource(R.drawable.signup_check_mark_wrong);
				mPwdConfirmation = false;
			}
		}
	}

	private boolean isAllDataCorrect() {
		// A length above 3 means at least four characters, so "123" is rejected and "1234" is
		// accepted.
		return mEditTextName.length() > 0 && mPwdConfirmation
				&& mEditTextCode.length() > 3;
	}

	private View.OnClickListener mDoneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			saveUserCode(mEditTextName.getText().toString(), mEditTextCode
					.getText().toString());
		}
	};
	
	private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Puts the code's name into the localized confirmation message; only Yes triggers the
			// delete.
			String msg = String.format(getString(R.string.yale_lock_user_code_delete_msg), mUserCode.getName());
			DialogUtil.show(AccessManagementEditActivity.this, msg,
					getString(R.string.yes), mDialogDeleteListener, 
					getString(R.string.no), null);
		}
	};

	private DialogInterface.OnClickListener mDialogDeleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// pass null name and null code for delete
			saveUserCode(null, null);
		}
	};
	
	/**
	 * The slot index travels as an integer. With org.json, putting a null value removes the key,
	 * so a delete sends only "Index".
	 */
	private void saveUserCode(String name, String code) {
		JSONObject userCodeObject = new JSONObject();
		try {
			userCodeObject.put("Index",
					Integer.parseInt(mUserCode.getIndex()));
			userCodeObject.put("UserName", name);
			userCodeObject.put("UserCode", code);

			// The set call's own result is not awaited; success is judged later by refetching the
			// list.
			mSetUserCodeAction.set(userCodeObject, null);
			
			showProgressDialog();
			// Gives the lock ten seconds to apply the change before the list is requested.
			mHandler.postDelayed(mGetUserCodeById,
					REGET_USER_CODE_WAIT_TIME_SECOND * 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * First stage of the confirmation: requests the list, whose result arrives in
	 * onEventMainThread, then arms the thirty-second timeout.
	 */
	private Runnable mGetUserCodeById = new Runnable() {

		@Override
		public void run() {
			// set action for reget user code by id
			mGetUserCodeListAction.get(null);

			// wait action for time out
			mHandler.postDelayed(mGetListTimeOut,
					GET_USER_CODE_LIST_TIMEOUT_SECOND * 1000);
		}
	};

	/**
	 * Fires only if no OK list result cancelled it in showResult.
	 */
	private Runnable mGetListTimeOut = new Runnable() {

		@Override
		public void run() {
			// show try again if user code list get time out
			userCodeEditTryAgainAlert();
		}
	};

	private void userCodeEditTryAgainAlert() {
		dismissProgressDialog();
		showTryAgainAlert();
	}

	public void onEventMainThread(MDAction.EventActionResult evt) {
		// Results from other actions and non-OK statuses are ignored, so a failed fetch is left to
		// the timeout.
		if (evt.action.getName() == mGetUserCodeListAction.getName()
				&& evt.result.status() == MDHnap.Result.Status.OK) {
			showResult(evt);
		}
	}

	private void showResult(MDAction.EventActionResult evt) {
		dismissProgressDialog();
		// cancel get user code list time out runnable
		mHandler.removeCallbacks(mGetListTimeOut);

		// new user code list
		final JSONArray jsonArray = (JSONArray) evt.value;
		UserCodeList newUserCodeList = new UserCodeList(jsonArray);

		// new user code
		UserCode userCode = newUserCodeList
				.getUserCodeByIndex(mUserCode.getIndex());

		// get list time is same with last
		String newCrestedTime = userCode.getTime();
		// The slot's time field shows whether the lock applied the change. For example, if the
		// time before the edit equals the refetched time, nothing changed and the user is asked to
		// try again.
		if (newCrestedTime.equals(mUserCode.getTime())) {
			// show try again
			userCodeEditTryAgainAlert();
		} else {
			goBackAccessManageManagementActivity();
		}

	}

	private void goBackAccessManageManagementActivity() {
		AccessManagementActivity.go(this, mDevice);
		finish();
	}

}
