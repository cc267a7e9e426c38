/*
 * Edits a copy of the user profile taken from MDManager. initialInfo fills the views from that
 * copy. The gender radio group and the number pickers write into the copy at once. Names and
 * household type are written only in setProfileAndSave, which sends the copy through
 * MDManager.saveUserProfile and closes the screen on success. A cropped photo is uploaded through
 * the cloud, and the returned URL is stored in the copy. Sign-out calls logout and always goes on
 * to the sign-in screen, whether logout succeeds or fails.
 */
package com.obnonor.dch.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.ui.fragment.NumberPickerFragment;
import com.obnonor.dch.ui.view.HouseholdButton;
import com.obnonor.dch.user.Gender;
import com.obnonor.dch.user.HouseholdType;
import com.obnonor.dch.user.MDUserProfile;
import com.obnonor.lib.utils.LogUtil;

import org.cylatro.utils.ReflectionUtil;
import org.lanlato.utils.Promise;

public class UserProfileActivity extends BasePhotoSelectedAndCropActivity {
    private final String TAG = UserProfileActivity.class.getSimpleName();
    /**
     * A copy from getUserProfileCopy, so edits stay local until saveUserProfile succeeds.
     */
    private MDUserProfile mProfile;

    private ImageView mUserPicture;
    private TextView mUserName;
    private TextView mEmail;
    private Button mSignOut;
    private HouseholdButton mTypeBtn;
    private HouseholdButton mRoomsBtn;
    private HouseholdButton mFloorsBtn;
    private HouseholdButton mFamilyMembersBtn;

    private EditText mFirstName;
    private EditText mMiddleName;
    private EditText mLastName;
    private RadioGroup mGender;
    /**
     * The household type chosen in the dialog. It is kept apart from mProfile until
     * setProfileAndSave copies it in.
     */
    private HouseholdType mType;

	public static void go(Context context) {
		Intent intent = new Intent(context, UserProfileActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);

		initialActionBar();
		initialComponent();
		initialInfo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_quit, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishAndSaveProfile();
                break;

            case R.id.action_quit:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
    @Override
    public void onBackPressed() {
        showUnsaveChangeDialog();
    }

	@Override
	protected void onPhotoCropped(final Bitmap picture) {
		showProgressDialog();
		MDManager manager = MDManager.getInstance();
		MDCloud cloud = manager.getCloud();

		cloud.uploadUserPicture(picture).done(new Promise.DoneOnMainThread<String>() {

			@Override
			public void onDone(String result) {
				mUserPicture.setImageBitmap(picture);
				mProfile.setPictureUrl(result);
				dismissProgressDialog();
			}
		}).fail(onTryAgainFailed);
	}

	private void initialActionBar() {
		setToolbarTitle(R.string.user_profile);
		setToolbarBackEnabled(true);
	}

    private void initialComponent() {
        mUserName = (TextView) findViewById(R.id.user_name);
        mEmail = (TextView) findViewById(R.id.user_email);
        mSignOut = (Button) findViewById(R.id.user_profile_sign_out);
        mTypeBtn = (HouseholdButton) findViewById(R.id.household_type);
        mRoomsBtn = (HouseholdButton) findViewById(R.id.household_rooms);
        mFloorsBtn = (HouseholdButton) findViewById(R.id.household_floors);
        mFamilyMembersBtn = (HouseholdButton) findViewById(R.id.household_family_members);
        mUserPicture = (ImageView) findViewById(R.id.user_picture);
        mFirstName = (EditText) findViewById(R.id.first_name);
        mMiddleName = (EditText) findViewById(R.id.middle_name);
        mLastName = (EditText) findViewById(R.id.last_name);
        mGender = (RadioGroup) findViewById(R.id.radioGroup_gender);

        mUserPicture.setOnClickListener(mTakeCameraListener);
        mGender.setOnCheckedChangeListener(mGenderCheckedChangeListener);
        mSignOut.setOnClickListener(mSignOutListener);
        mTypeBtn.setOnClickListener(mHouseholdClickListener);
        mRoomsBtn.setOnClickListener(mHouseholdClickListener);
        mFloorsBtn.setOnClickListener(mHouseholdClickListener);
        mFamilyMembersBtn.setOnClickListener(mHouseholdClickListener);
    }

	/**
	 * The gender listener is already attached here, so checking a radio calls it and writes the
	 * same gender back. A gender other than MALE or FEMALE leaves no radio checked.
	 */
	private void initialInfo() {
        MDManager manager = MDManager.getInstance();
        mProfile = manager.getUserProfileCopy();

		mProfile.showPictureOnImageView(this, mUserPicture, R.drawable.btn_camera);
        mUserName.setText(mProfile.getFullName());
		mEmail.setText(mProfile.getEmail());
        mFirstName.setText(mProfile.getFirstName());
        mMiddleName.setText(mProfile.getMiddleName());
        mLastName.setText(mProfile.getLastName());
        mType = mProfile.getHouseholdType();
        mTypeBtn.setText(mProfile.getHouseholdTypeString());

        // Counts are shown through getNumberString, so an unset count of 0 shows as empty text.
        mRoomsBtn.setText(getNumberString(mProfile.getRoomNumber()));
        mFloorsBtn.setText(getNumberString(mProfile.getFloorNumber()));
        mFamilyMembersBtn.setText(getNumberString(mProfile.getMemberNumber()));

        switch (mProfile.getGender()) {
            case MALE:
                mGender.check(R.id.radio_male);
                break;
            case FEMALE:
                mGender.check(R.id.radio_female);
                break;
        }
    }

	/**
	 * For example, 0 or a negative value gives "", 3 gives "3", and 12 gives the more_or_10
	 * string.
	 */
	public String getNumberString(int value) {
		String numberString = "";
		int number = value;
		if (number > 0) {
			if (number >= 10) {
				numberString = getString(R.string.more_or_10);
			} else {
				numberString = "" + number;
			}
		}
		return numberString;
	}

    /**
     * A list dialog whose listener receives the tapped item index. Cancel just dismisses it.
     */
    private void showMultiAlertDialog(int arrayId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(arrayId, listener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private void showMultiAlertDialogForHousehole() {
        showMultiAlertDialog(R.array.householdType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Relies on the householdType array listing its items in the same order as the
                // HouseholdType constants. The button label is found by using the enum's value as
                // a string-resource name.
                mType = HouseholdType.values()[which];
                String typeString = ReflectionUtil.getStringByName(mType.getValue());
                mTypeBtn.setText(typeString);
            }
        });
    }

    private void goToSignInActivity() {
        dismissProgressDialog();
        SignInActivity.go(UserProfileActivity.this);
    }

    private void finishAndSaveProfile() {
        // Both first and last name must be non-empty to save; otherwise an error alert is shown
        // and the screen stays open.
        if(isFirstAndLastNameValid()){
            setProfileAndSave();
        }else {
            showAlertDialog(R.string.empty_field_error);
        }
    }

    private boolean isFirstAndLastNameValid() {
        // Focus goes to the first empty required field, first name before last name. The middle
        // name may be empty.
        if(mFirstName.getText().length() <= 0){
            mFirstName.requestFocus();
        } else if(mLastName.getText().length() <= 0){
            mLastName.requestFocus();
        }
        return (mFirstName.getText().length() > 0) && (mLastName.getText().length() > 0);
    }

    /**
     * Gender and the household counts were already written by their listeners, so only names and
     * type are copied here. The progress dialog is dismissed by either the success or the failure
     * callback.
     */
    protected void setProfileAndSave() {
		mProfile.setFirstName(mFirstName.getText().toString());
		mProfile.setMiddleName(mMiddleName.getText().toString());
		mProfile.setLastName(mLastName.getText().toString());
        mProfile.setHouseholdType(mType);
        showProgressDialog();
        MDManager manager = MDManager.getInstance();
        manager.saveUserProfile(mProfile).done(onSaveProfileSucceed).fail(onTryAgainFailed);
    }

	private void showPicker(int arrayId, final HouseholdButton view, int currentIndex) {
		final String[] arrayString = getResources().getStringArray(arrayId);
		// Counts are 1-based and picker indexes 0-based. A room count of 3 opens at index 2, and
		// an unset 0 is clamped to index 0.
		NumberPickerFragment pickerFragment = NumberPickerFragment.newInstance(arrayString,
				Math.max(0, currentIndex - 1));

        pickerFragment.setOnNumberPickedListener(new NumberPickerFragment.OnNumberPickedListener() {
            @Override
            public void onNumberPicked(int which, String value) {
                // The button shows the picked array entry, and the stored count is the index plus
                // one, so entry 0 saves 1.
                view.setText(arrayString[which]);

                int number = which + 1;
                switch (view.getId()) {
                    case R.id.household_rooms:
                        mProfile.setRoomNumber(number);
                        break;
                    case R.id.household_floors:
                        mProfile.setFloorNumber(number);
                        break;
                    case R.id.household_family_members:
                        mProfile.setMemberNumber(number);
                        break;
                }
            }
        });
		pickerFragment.show(getSupportFragmentManager(), "TimePickerDialogFragment");
	}

    private View.OnClickListener mTakeCameraListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showMultiAlertDialog(R.array.choose_user_profile_detail_image, mSelectPictureDialogOnClickListener);
        }
    };

    private DialogInterface.OnClickListener mSelectPictureDialogOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Indexes follow the choose_user_profile_detail_image array: 0 picks a photo, 1 takes
            // one, and 2 resets the picture on the image view.
            switch (which) {
                case 0:
                    pickPhoto();
                    break;
                case 1:
                    takePhoto();
                    break;
                case 2:
                    mProfile.resetPictureUrl(mUserPicture);
                    break;
            }
        }
    };

    private View.OnClickListener mSignOutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The progress dialog is cleared in goToSignInActivity, which both logout outcomes
            // reach.
            showProgressDialog();

            MDManager manager = MDManager.getInstance();
            manager.logout().fail(onLogoutFail).done(onLogoutSucceed);
        }
    };

    private RadioGroup.OnCheckedChangeListener mGenderCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any id other than the male radio, including -1 when the group is cleared, records
            // FEMALE.
            switch (checkedId) {
                case R.id.radio_male:
                    mProfile.setGender(Gender.MALE);
                    break;
                default:
                    mProfile.setGender(Gender.FEMALE);
                    break;
            }
        }
    };

    private View.OnClickListener mHouseholdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.household_type:
                    showMultiAlertDialogForHousehole();
                    break;
                case R.id.household_rooms:
                    showPicker(R.array.householdNumber, mRoomsBtn, mProfile.getRoomNumber());
                    break;
                case R.id.household_floors:
                    showPicker(R.array.householdNumber, mFloorsBtn, mProfile.getFloorNumber());
                    break;
                case R.id.household_family_members:
                    showPicker(R.array.householdNumber, mFamilyMembersBtn, mProfile.getMemberNumber());
                    break;
            }
        }
    };

    /**
     * Runs only after the save resolves successfully: it clears the progress dialog and closes the
     * screen.
     */
    private Promise.Done<Boolean> onSaveProfileSucceed = new Promise.Done<Boolean>() {
        @Override
        public void onDone(Boolean result) {
            dismissProgressDialog();
            finish();
        }
    };

    private Promise.Done<Boolean> onLogoutSucceed = new Promise.Done<Boolean>() {

        @Override
        public void onDone(Boolean result) {
            goToSignInActivity();
        }
    };

    /**
     * A failed logout is only logged as a warning, and the user is still sent to sign-in.
     */
    private Promise.Fail onLogoutFail = new Promise.Fail() {

        @Override
        public void onFail(Exception e) {
            LogUtil.w(TAG, e.getLocalizedMessage());
            goToSignInActivity();
        }
    };


    /**
     * Shared by the picture upload and the profile save. The screen stays open with its edits, so
     * the user can retry.
     */
    private Promise.FailOnMainThread onTryAgainFailed = new Promise.FailOnMainThread() {

        @Override
        public void onFail(Exception e) {
            dismissProgressDialog();
            showTryAgainAlert();
        }
    };
}
