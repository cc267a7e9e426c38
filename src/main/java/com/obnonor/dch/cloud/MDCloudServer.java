/*
 * Declares the mobile cloud REST calls for Retrofit 1: each method returns void and hands its
 * result to a Callback, which receives the reply parsed as MDCloudResponse, or the raw Response
 * for mydlinkForgotPassword. Every call except mydlinkForgotPassword, signup and both signin
 * overloads sends the session token in a "token" header. Methods marked @FormUrlEncoded POST their
 * @Field arguments as a form body, and GET methods put @Query arguments in the URL. Several paths
 * have two overloads, one with a mid field and one without, and the variants lacking
 * @FormUrlEncoded post no body at all.
 */
package com.obnonor.dch.cloud;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Retrofit builds the implementation from these annotations and resolves each path against the
 * endpoint the adapter was given.
 */
public interface MDCloudServer {
	/**
	 * mydlink Forgot Password
	 */
	@GET("/mobile/v1/user/mydlink_forgot_password")
	public void mydlinkForgotPassword(@Query("language") String lang, Callback<Response> cb);

	/**
	 * Sign up a new account
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/user/signup")
	public void signup(@Field("email") String email, @Field("password") String password, @Field("country_code") String country_code, @Field("first_name") String first_name, @Field("last_name") String last_name, @Field("language") String language, @Field("mid") String mid,
			Callback<MDCloudResponse> cb);

	/**
	 * Login to cloud server
	 * 
	 * @param email
	 *            - email
	 * @param password
	 *            - password
	 * @param mid
	 *            - user unique id
	 * @param cb
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/user/signin")
	public void signin(@Field("email") String email, @Field("passwd") String password, @Field("mid") String mid, Callback<MDCloudResponse> cb);
	/**
	 * Same signin path as the overload above but without the mid field, so the form carries only
	 * email and passwd; signin's wire name is passwd, while signup sends password.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/user/signin")
	public void signin(@Field("email") String email, @Field("passwd") String password, Callback<MDCloudResponse> cb);

	/**
	 * Touring force logout
	 * 
	 * @param mid
	 *            - user unique id
	 * @param cb
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/user/logout")
	public void logout(@Header("token") String token, @Field("mid") String mid, Callback<MDCloudResponse> cb);
	@POST("/mobile/v1/user/logout")
	public void logout(@Header("token") String token, Callback<MDCloudResponse> cb);

	/**
	 * Initialize user data
	 * 
	 * @param mid
	 *            - user unique id
	 * @param cb
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/user/init")
	public void listAll(@Header("token") String token, @Field("mid") String mid, Callback<MDCloudResponse> cb);
	/**
	 * The mid-less form of listAll: the same init path, posted with only the token header and no
	 * body.
	 */
	@POST("/mobile/v1/user/init")
	public void listAll(@Header("token") String token, Callback<MDCloudResponse> cb);

	/**
	 * Refresh user token without re-login.
	 * 
	 * @param cb
	 */
	@POST("/mobile/v1/user/refresh_token")
	public void refreshToken(@Header("token") String token, Callback<MDCloudResponse> cb);

	/**
	 * Plain GET whose only input is the token header.
	 */
	@GET("/mobile/v1/user/profile")
	public void getUserProfile(@Header("token") String token, Callback<MDCloudResponse> cb);

	/**
	 * The bucket name travels in the query string, not in a form body.
	 */
	@GET("/mobile/v1/service/get_uploaded_url")
	public void getS3Url(@Header("token") String token, @Query("upload_bucket") String upload_bucket, Callback<MDCloudResponse> cb);

	/**
	 * The int and float parameters cannot be null, so each call sends gender, temperature_unit,
	 * room_number, floor_number, member_number and electricity_rate. Retrofit turns each value
	 * into text, so 0.15f goes as "0.15".
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/user/update")
	public void updateUserProfile(@Header("token") String token, @Field("language") String language, @Field("first_name") String first_name, @Field("middle_name") String middle_name, @Field("last_name") String last_name, @Field("gender") int gender,
			@Field("picture") String picture, @Field("temperature_unit") int temperature_unit, @Field("country") String country, @Field("room_number") int room_number, @Field("floor_number") int floor_number, @Field("member_number") int member_number, @Field("household_type") String household_type,
			@Field("currency") String currency, @Field("electricity_rate") float electricity_rate, Callback<MDCloudResponse> cb);

	/**
	 * Add normal device
	 * 
	 * @param did
	 *            - device id to bind user
	 * @param cb
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/device/bind")
	public void addDevice(@Header("token") String token, @Field("did") String did, @Field("footprint") String mac, Callback<MDCloudResponse> cb);

	/**
	 * Remove normal device
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/device/remove")
	public void removeDevice(@Header("token") String token, @Field("did") String did, Callback<MDCloudResponse> cb);

	/**
	 * Get device information
	 * 
	 * @param did
	 *            - device id
	 * @param cb
	 */
	@GET("/mobile/v1/device/info")
	public void getDevice(@Header("token") String token, @Query("did") String did, Callback<MDCloudResponse> cb);

	/**
	 * did picks the device to update; nickname, color, image_type, image_value and timezone all
	 * travel in one form along with vm_id and module_id.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/device/update")
	public void setDevice(@Header("token") String token, @Field("did") String did, @Field("vm_id") String vm_id, @Field("module_id") String module_id, @Field("nickname") String nickname, @Field("color") String color, @Field("image_type") int image_type, @Field("image_value") String image_value,
			@Field("timezone") String timezone, Callback<MDCloudResponse> cb);

	/**
	 * The parameter is named device, but the form field is sortable, and the whole order goes as
	 * one String.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/device/update_sortable")
	public void sortDevices(@Header("token") String token, @Field("sortable") String device, Callback<MDCloudResponse> cb);

	/**
	 * Paged report query with eight query parameters; start_date and end_date go as ints,
	 * alongside page and offset.
	 */
	@GET("/mobile/v1/device/report")
	public void getMeterReport(@Header("token") String token, @Query("did") String did, @Query("module_id") int module_id, @Query("type") int type, @Query("start_date") int start, @Query("end_date") int end, @Query("page") int page, @Query("offset") int offset, Callback<MDCloudResponse> cb);

	/**
	 * Shares the report path with the overload above; Retrofit tells them apart only by Java
	 * signature. This one sends end_date as a String and no start, page or offset.
	 */
	@GET("/mobile/v1/device/report")
	public void getMeterReport(@Header("token") String token, @Query("did") String did, @Query("module_id") int module_id, @Query("type") int type, @Query("end_date") String end_date, Callback<MDCloudResponse> cb);

	/**
	 * Updates device firmware status after a firmware upgrade
	 * 
	 * @param did
	 *            - meter did
	 * @param vm_id
	 * @param mid
	 *            - user unique ID
	 * @param upgrade_status
	 * @param cb
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/device/fw_upgrade")
	public void upgradeDeviceFirmware(@Header("token") String token, @Field("did") String did, @Field("vm_id") String vm_id, @Field("mid") String mid, @Field("upgrade_status") int upgrade_status, Callback<MDCloudResponse> cb);

	/**
	 * Add legacy device
	 * 
	 * @param mac
	 *            device mac
	 * @param model
	 *            device model
	 * @param hardwareVersion
	 *            hardware version
	 * @param cb
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/device/migration")
	public void addLegacy(@Header("token") String token, @Field("mac") String mac, @Field("model") String model, @Field("hardware_version") String hardwareVersion, Callback<MDCloudResponse> cb);

	/**
	 * Add device
	 * 
	 * @param mac
	 *            device mac
	 * @param uid
	 *            register did of mydlink
	 * @param cb
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/device/bind_mydlink")
	public void addIpcam(@Header("token") String token, @Field("mac") String mac, @Field("mydlink_id") String uid, @Field("footprint") String footprint, Callback<MDCloudResponse> cb);

	/**
	 * list all group information
	 * 
	 * @param cb
	 */
	@GET("/mobile/v1/group/all")
	public void listGroup(@Header("token") String token, Callback<MDCloudResponse> cb);

	/**
	 * The new group's members go in one String field named devices, the same field name
	 * setGroupDevice uses.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/group/add")
	public void addGroup(@Header("token") String token, @Field("nickname") String nickname, @Field("color") String color, @Field("image_type") int image_type, @Field("image_value") String image_value, @Field("devices") String devices, Callback<MDCloudResponse> cb);

	/**
	 * update group
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/group/update")
	public void setGroup(@Header("token") String token, @Field("group_id") int group_id, @Field("nickname") String nickname, @Field("color") String color, @Field("image_type") int image_type, @Field("image_value") String image_value, Callback<MDCloudResponse> cb);

	/**
	 * Changes only a group's members, picked by group_id; setGroup carries the name, color and
	 * image instead.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/group/update_devices")
	public void setGroupDevice(@Header("token") String token, @Field("group_id") int group_id, @Field("devices") String devices, Callback<MDCloudResponse> cb);

	/**
	 * The group ids in their new order, comma-joined in one String field, as sortDevices does.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/group/update_sortable")
	public void sortGroup(@Header("token") String token, @Field("sortable") String groups, Callback<MDCloudResponse> cb);

	/**
	 * The group to delete is chosen by its int group_id alone.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/group/remove")
	public void removeGroup(@Header("token") String token, @Field("group_id") int group_id, Callback<MDCloudResponse> cb);

	/**
	 * Like listGroup and listPolicy, this GET takes only the token header.
	 */
	@GET("/mobile/v1/device/all")
	public void listDevice(@Header("token") String token, Callback<MDCloudResponse> cb);

	/**
	 * No policy_index is sent here; notifier and reactor each travel as one String, and
	 * policy_notification as an int.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/policy/add")
	public void addPolicy(@Header("token") String token, @Field("policy_name") String policy_name, @Field("policy_desc") String policy_desc, @Field("policy_notification") int policy_notification, @Field("notifier") String notifier, @Field("reactor") String reactor, Callback<MDCloudResponse> cb);

	/**
	 * Same fields as addPolicy, plus policy_index, which names the policy to overwrite.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/policy/update")
	public void setPolicy(@Header("token") String token, @Field("policy_index") int policy_index, @Field("policy_name") String policy_name, @Field("policy_desc") String policy_desc, @Field("policy_notification") int policy_notification, @Field("notifier") String notifier,
			@Field("reactor") String reactor, Callback<MDCloudResponse> cb);

	/**
	 * policy_enable is an int, not a boolean, so callers must pass a number.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/policy/update_policy_enable")
	public void setPolicyEnabled(@Header("token") String token, @Field("policy_index") int policy_index, @Field("policy_enable") int policy_enable, Callback<MDCloudResponse> cb);

	/**
	 * Removes the policy chosen by policy_index; no other field is sent.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/policy/remove")
	public void removePolicy(@Header("token") String token, @Field("policy_index") int policy_index, Callback<MDCloudResponse> cb);

	/**
	 * Needs only the token header.
	 */
	@GET("/mobile/v1/policy/all")
	public void listPolicy(@Header("token") String token, Callback<MDCloudResponse> cb);

	/**
	 * Register device for notification
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/user/register_push_token")
	public void registerPushToken(@Header("token") String token, @Field("app_id") String app_id, @Field("platform") String platform, @Field("push_token") String push_token, @Field("language") String language, @Field("deve") int deve, Callback<MDCloudResponse> cb);

	/**
	 * get mobile relay token
	 * 
	 * @param mid
	 *            - user unique id
	 * @param cb
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/user/get_mobile_relay")
	public void getRelay(@Header("token") String token, @Field("mid") String mid, Callback<MDCloudResponse> cb);
	@POST("/mobile/v1/user/get_mobile_relay")
	public void getRelay(@Header("token") String token, Callback<MDCloudResponse> cb);

	/**
	 * The service field picks which activation code the server is asked for.
	 */
	@FormUrlEncoded
	@POST("/mobile/v1/user/get_activation_code")
	public void getActivationCode(@Header("token") String token, @Field("service") String service, Callback<MDCloudResponse> cb);
}
