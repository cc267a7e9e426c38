/*
 * Holds a user's profile, built from a cloud profile record by passing each field through its
 * setter so the setters' normalisation applies. The gender code becomes a Gender, the household
 * string becomes a HouseholdType, and a null or empty currency becomes GBP. The class also shows
 * the user's picture in an ImageView, fetching it through SixImageCache. The view's tag is used to
 * drop results that arrive after the view was pointed at another picture or reset.
 */
package com.obnonor.dch.user;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.cloud.data.MDCloudUserProfile;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.image.SixImageCache;

import org.cylatro.utils.ReflectionUtil;

public class MDUserProfile {

	/**
	 * Used whenever setCurrency gets a null or empty code, including during construction.
	 */
	private static final String DEFAULT_CURRENCY = "GBP";
	
	/**
	 * Throws NullPointerException if household_type in the record is null, since
	 * setHouseholdTypeByString switches on it.
	 */
	public MDUserProfile(MDCloudUserProfile result){
		setUserId(result.user_id);
		setEmail(result.email);
		setLanguage(result.language);
		setFirstName(result.first_name);
		setMiddleName(result.middle_name);
		setLastName(result.last_name);
		setGenderValue(result.gender);
		setPictureUrl(result.picture);
		setTemperatureUnit(result.temperature_unit);
		setCountry(result.country);
		setRoomNumber(result.room_number);
		setFloorNumber(result.floor_number);
		setMemberNumber(result.member_number);
		setHouseholdTypeByString(result.household_type);
		setCurrency(result.currency);
		setElectricityRate(result.electricity_rate);
	}
	

	private String user_id;
	private String email;
	private String language;
	private String first_name;
	private String middle_name;
	private String last_name;
	private Gender gender;
	private String pictureUrl;
	private int temperature_unit;
	private String country;
	private int room_number;
	private int floor_number;
	private int member_number;
	private HouseholdType household_type;
	private String currency;
	private float electricity_rate;

	public String getUserId() {
		return user_id;
	}

	public void setUserId(String user_id) {
		this.user_id = user_id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getFirstName() {
		return first_name;
	}

	public void setFirstName(String first_name) {
		this.first_name = first_name;
	}

	public String getMiddleName() {
		return middle_name;
	}

	public void setMiddleName(String middle_name) {
		this.middle_name = middle_name;
	}

	public String getLastName() {
		return last_name;
	}

	public String getFullName() {
		// The middle name is left out. A null part appears as the text "null" through string
		// concatenation.
		return first_name + " " + last_name;
	}

	public void setLastName(String last_name) {
		this.last_name = last_name;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public int getGenderValue(){
		// Throws NullPointerException while gender is unset, which happens when the constructor
		// received a code other than -1, 0 or 1.
		return gender.getValue();
	}
	
	public void setGenderValue(int genderNumber){
		// Codes other than -1, 0 and 1 match no case and leave gender as it was.
		switch(genderNumber){
			case -1:
				gender = Gender.NOT_CHOOSE;
				break;
			case 0:
				gender = Gender.FEMALE;
				break;
			case 1:
				gender = Gender.MALE;
				break;
		}
	}
	
	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public void showPictureOnImageView(final Context context, final ImageView pictureView) {
		showPictureOnImageView(context, pictureView, 0);
	}

	public void showPictureOnImageView(final Context context, final ImageView pictureView, int defaultPictureId) {

		// The tag is set before any fetch so onCache can tell whether this view still wants this
		// URL. pictureUrl must not be null here.
		pictureView.setTag(pictureUrl);

		if (pictureUrl.length() == 0) {
			int picturePhotoUserId = R.drawable.photo_user;
			// A defaultPictureId of 0 means no default was given, so the generic user photo is
			// shown.
			pictureView.setImageResource(defaultPictureId == 0 ? picturePhotoUserId : defaultPictureId);
		} else {

			SixImageCache.getInstance(context).fetch(pictureUrl, new SixCacheCallback<String, Drawable>() {

				@Override
				public void onProgress(String key, long total, long sofar) {
				}

				// A failed fetch leaves the view's current image in place.
				@Override
				public void onFail(String key, String message) {
				}

				@Override
				public void onCache(final String key, final Drawable item) {
					// only apply the image if the view still shows this picture
					if (key.equals(pictureView.getTag().toString())) {
						// The Handler is created inside the callback, so setImageDrawable runs on
						// the looper of whichever thread delivers onCache.
						new Handler().post(new Runnable() {

							@Override
							public void run() {
								pictureView.setImageDrawable(item);
							}

						});
					}
				}
			}, true);
		}
	}

	public void resetPictureUrl(ImageView resetTarget) {
		// Clearing the tag makes any fetch still in flight for the old URL fail the tag check in
		// onCache.
		resetTarget.setTag("");
		resetTarget.setImageResource(R.drawable.btn_camera);
		this.pictureUrl = "";
	}

	public int getTemperatureUnit() {
		return temperature_unit;
	}

	public void setTemperatureUnit(int temperature_unit) {
		this.temperature_unit = temperature_unit;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public int getRoomNumber() {
		return room_number;
	}

	public void setRoomNumber(int room_number) {
		this.room_number = room_number;
	}

	public int getFloorNumber() {
		return floor_number;
	}

	public void setFloorNumber(int floor_number) {
		this.floor_number = floor_number;
	}

	public int getMemberNumber() {
		return member_number;
	}

	public void setMemberNumber(int member_number) {
		this.member_number = member_number;
	}

	public HouseholdType getHouseholdType(){
		return household_type;
	}
	
	public String getHouseholdTypeString() {
		String typeString = "";
		// UNKNOWN skips the lookup and returns the initial empty value.
		if( household_type != HouseholdType.UNKNOWN ){
			typeString = ReflectionUtil.getStringByName(household_type.getValue());
		}
		return typeString;
	}

	public void setHouseholdType(HouseholdType householdType) {
		household_type = householdType;
	}
	
	public void setHouseholdTypeByString(String household_type) {
		// Matching is exact and case-sensitive. Any other value maps to UNKNOWN, and null throws
		// NullPointerException.
		switch (household_type) {
		case "house":
			this.household_type = HouseholdType.HOUSE;
			break;
		case "apartment":
			this.household_type = HouseholdType.APARTMENT;
			break;
		default:
			this.household_type = HouseholdType.UNKNOWN;
			break;
		}
	}
	
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		// Null or empty falls back to DEFAULT_CURRENCY, so after this runs getCurrency never
		// returns null or empty.
		if( currency != null && !currency.isEmpty()){
			this.currency = currency;
		}else{
			this.currency = DEFAULT_CURRENCY;
		}
	}

	public float getElectricityRate() {
		return electricity_rate;
	}

	public void setElectricityRate(float electricity_rate) {
		this.electricity_rate = electricity_rate;
	}
}
