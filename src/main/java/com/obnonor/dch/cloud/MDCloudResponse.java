/*
 * Gives every MDCloudServer callback one reply shape: a top-level data object holding a single
 * flat body. Each endpoint fills only the fields it returns, and the rest keep Java defaults
 * (null, 0, 0f).
 */
package com.obnonor.dch.cloud;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.cloud.data.MDCloudGroup;
import com.obnonor.dch.cloud.data.MDCloudMeterReportItem;
import com.obnonor.dch.cloud.data.MDCloudPolicy;
import com.obnonor.dch.cloud.data.MDCloudRelay;

import java.util.List;

public class MDCloudResponse {

	public MDCloudResponseBody data;

	/**
	 * One body type for all endpoints, so a caller must know which fields its own call fills.
	 */
	public class MDCloudResponseBody {
		public String did;
		public int type;
		public String mid;
		public int group_id;

		public String token;

		public String api_site;
		public String user_id;

        /**
         * upload_bucket has the same name as the query parameter that getS3Url sends.
         */
        public String upload_bucket;
        public String upload_url;

		// Login and get relay server information
		public String access_token;
		public String relay_server;
		public String relay_hash;

		public String country;
		public String last_name;
		public String middle_name;
		public String first_name;
		public String language;
		public String email;
		public String code;
		public String picture;
		public String household_type;
		public String currency;

		public int gender;
		public int migration;
		/**
		 * policy_index has the same name as the int form field sent by setPolicy, setPolicyEnabled
		 * and removePolicy, and group_id matches the group calls' field.
		 */
		public int policy_index;
		public int temperature_unit;
		public int room_number;
		public int floor_number;
		public int member_number;

		public float electricity_rate;

		/**
		 * List your device
		 */
		public List<MDCloudDevice> devices;
		public List<MDCloudGroup> groups;
		public List<MDCloudPolicy> policy_list;

		public MDCloudRelay mobile_relay;
		public List<MDCloudMeterReportItem> items;

		public MDCloudDevice.MDCloudDeviceMydlink mydlink;
		
		public int total_items;
		public float total_val;
		public String unit;
		
	}
}
