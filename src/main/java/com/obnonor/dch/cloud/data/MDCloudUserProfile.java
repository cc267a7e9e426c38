/*
 * Copies the same sixteen profile fields one to one, either from a cloud reply's data body or from
 * an app-side MDUserProfile. Both directions therefore share one field set, named after the
 * cloud's JSON keys.
 */
package com.obnonor.dch.cloud.data;

import com.obnonor.dch.cloud.MDCloudResponse;
import com.obnonor.dch.user.MDUserProfile;

/**
 * The account's profile in the cloud's field names, as read from the profile reply or built from
 * an edited MDUserProfile to be sent.
 */
public class MDCloudUserProfile {
    public String user_id;
    public String email;
    public String language;
    public String first_name;
    public String middle_name;
    public String last_name;
    public int gender;
    public String picture;
    public int temperature_unit;
    public String country;
    public int room_number;
    public int floor_number;
    public int member_number;
    public String household_type;
    public String currency;
    public float electricity_rate;

    public MDCloudUserProfile(MDCloudResponse result) {
        // result.data must be present; a reply without a body throws NullPointerException here.
        MDCloudResponse.MDCloudResponseBody data = result.data;
        user_id = data.user_id;
        email = data.email;
        language = data.language;
        first_name = data.first_name;
        middle_name = data.middle_name;
        last_name = data.last_name;
        gender = data.gender;
        picture = data.picture;
        temperature_unit = data.temperature_unit;
        country = data.country;
        room_number = data.room_number;
        floor_number = data.floor_number;
        member_number = data.member_number;
        household_type = data.household_type;
        currency = data.currency;
        electricity_rate = data.electricity_rate;
    }

    /**
     * Reads each value through the profile's getters, so the cloud form matches the profile's
     * current state.
     */
    public MDCloudUserProfile(MDUserProfile profile) {
        user_id = profile.getUserId();
        email = profile.getEmail();
        language = profile.getLanguage();
        first_name = profile.getFirstName();
        middle_name = profile.getMiddleName();
        last_name = profile.getLastName();
        // The gender goes in its numeric form, matching the int field the reply fills.
        gender = profile.getGenderValue();
        picture = profile.getPictureUrl();
        temperature_unit = profile.getTemperatureUnit();
        country = profile.getCountry();
        room_number = profile.getRoomNumber();
        floor_number = profile.getFloorNumber();
        member_number = profile.getMemberNumber();
        // The household type is turned into its value string. If getHouseholdType returns null,
        // this throws NullPointerException.
        household_type = profile.getHouseholdType().getValue();
        currency = profile.getCurrency();
        electricity_rate = profile.getElectricityRate();
    }
}
