package com.obnonor.dch.device;

import android.graphics.Bitmap;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.cloud.data.MDCloudMeterReport;
import com.obnonor.dch.device.ipcam.MDHLegacyCamera;
import com.obnonor.dch.device.ipcam.MDHNipcaCamera;
import com.obnonor.dch.device.ipcam.MDHNotSupportedCamera;
import com.obnonor.dch.device.schedule.MDSchedule;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.lib.utils.LogUtil;

import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

/**
 * The base abstract device class for any device that will be discovered and managed by the SDK. This class contains various basic information of the specific device.
 * 
 */
public abstract class MDBaseDevice implements MDActionContainer, MDModuleContainer {
    private static final String TAG = "MDBaseDevice";

    static final String JSON_NICKNAME = "json_nickname";
    static final String JSON_MODEL = "json_model";
    static final String JSON_DEVICE_ID = "json_device_id";
    static final String JSON_MAC = "json_mac";
    static final String JSON_HWVERSION = "json_hwversion";
    static final String JSON_TIMEZONE = "json_timezone";
    static final String JSON_FIRMWARE_VERSION = "json_firmware_version";
    static final String JSON_FIRMWARE_STATUS = "json_firmware_status";
    static final String JSON_FIRMWARE_STATE = "json_firmware_state";
    static final String JSON_DECOR_COLOR = "json_decor_color";
    static final String JSON_DECOR_IMGSOURCE = "json_decor_imgsource";
    static final String JSON_DECOR_IMGVALUE = "json_decor_imgvalue";
    static final String JSON_CREDS_USERNAME = "json_creds_username";
    static final String JSON_CREDS_PASSWORD = "json_creds_password";
    static final String JSON_ENDPOINT_ISLOCAL = "json_enpoint_islocal";
    static final String JSON_ENDPOINT_LOCALIP = "json_enpoint_localip";
    static final String JSON_ENDPOINT_LOCALPORT = "json_endpoint_localport";
    static final String JSON_ENDPOINT_REMOTESRV = "json_enpoint_remotesrv";
    static final String JSON_ENDPOINT_REMOTETT = "json_endpoint_remotett";

    /**
     * Define the device type of a {@link MDBaseDevice}.
     *
     */
    public enum Type {
        /**
         * the device type is unknown
         */
        Unknown,

        /**
         * the device type is basic smart plug
         */
        PlugBasic,

        /**
         * the device type is advanced smart plug
         */
        PlugAdvanced,

        /**
         * the device type is mydlink home gateway
         */
        Gateway,

        /**
         * the device type is water detector
         */
        WaterDetector,

        /**
         * the device type is motion detector
         */
        MotionDetector,

        /**
         * the device type is smoke detector
         */
        SmokeDetector,

        /**
         * the device type is sound detector
         */
        SoundDetector,

        /**
         * the device type is siren based on integrated speaker
         */
        SirenS2,

        /**
         * the device type is siren base don integrated horn speaker
         */
        SirenZ5,

        /**
         * the device type is door sensor
         */
        DoorSensor,

        /**
         * the device type is passive infrared detector
         */
        PIR,

        /**
         * the device type is meter device
         */
        Meter,

        /**
         * the device type supports HLNCntRsp
         */
        IPCamLegacy,

        /**
         * the device type supports nipca
         */
        IPCamNipca,

        /**
         * the device type supports nothing
         */
        IPCamNotSupported,

        /**
         * the device type is door lock
         */
        DoorLock
    }

    private static class Endpoint {
        String mUrl;
        String mLocalIPAddress;
        int mLocalPort;
        String mRemoteServer;
        String mRemoteTT;
        boolean mIsLocal = true;
        MDBaseDevice mDevice;

        static Endpoint local(MDBaseDevice device, String ipAddress, int port) {
            Endpoint e = new Endpoint();
            e.mLocalIPAddress = ipAddress;
            e.mLocalPort = port;
            e.mIsLocal = true;
            e.mDevice = device;
            return e;
        }

        static Endpoint cloud(MDBaseDevice device, String remoteServer, String remoteTT) {
            Endpoint e = new Endpoint();
            e.mRemoteServer = remoteServer;
            e.mRemoteTT = remoteTT;
            e.mIsLocal = false;
            e.mDevice = device;
            return e;
        }

        public boolean isLocal() {
            return mIsLocal;
        }

        public String url() {
            if (mUrl == null) {
                if (mIsLocal && mDevice.mCredentials != null) {
                    String username = mDevice.mCredentials.username;
                    String password = mDevice.mCredentials.password;
                    if (username != null && password != null && mLocalIPAddress != null && mLocalPort > 0 && mLocalPort < 65535) {
                        mUrl = "http://" + username + ":" + password + "@" + mLocalIPAddress + ":" + mLocalPort + "/HNAP1/";
                    }
                } else if (!mIsLocal && mDevice.mDeviceID != null && mRemoteServer != null) {
                    mUrl = String.format(Locale.US,
                            "https://%s/ws/api/requestProxy/127.0.0.1:8080/HNAP1?did=%s&%s", mRemoteServer, mDevice.mDeviceID, mRemoteTT);
                }
            }
            return mUrl;
        }
    }

    /**
     * Encapsulates all the credentials of a device.
     *
     */
    public static class Credentials {
        private String username;
        private String password;
        private String auth_key;

        Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        Credentials(String auth_key) {
            this.auth_key = auth_key;
        }

        /**
         * Returns the username of a device.
         * @return the username of a device, or null if none is set
         */
        public String getUsername() {
            return username;
        }

        /**
         * Returns the password of a device.
         * @return the password of a device, or null if none is set
         */
        public String getPassword() {
            return password;
        }

        /**
         * Returns if a {@link Credentials} object has user name and password.
         * @return true if user name and password are present.
         */
        public boolean hasUsernamePassword() {
            return (username != null && password != null);
        }

        /**
         * Returns if a {@link Credentials} object has authentication key field.
         * @return true if authentication key is present.
         */
        public boolean hasAuthKey() {
            return (auth_key != null);
        }
    }

    /**
     * Encapsulates the firmware information of a device.
     *
     */
    public static class Firmware {
        /**
         * Define the possible firmware status of a device.
         *
         */
        public enum Status {
            /**
             * the firmware is up-to-date
             */
            UP_TO_DATE,

            /**
             * the device is has optional firmware upgrade
             */
            OPTIONAL,

            /**
             * the device is has required firmware upgrade
             */
            REQUIRED,

            /**
             * the device is migrating to mydlink home
             */
            MIGRATION;

            static Status fromCode(int code) {
                Status status = null;
                switch (code) {
                    case 0:
                        status = UP_TO_DATE;
                        break;
                    case 1:
                        status = OPTIONAL;
                        break;
                    case 2:
                        status = REQUIRED;
                        break;
                    case 3:
                        status = MIGRATION;
                        break;
                    default:
                        status = UP_TO_DATE;
                }

                return status;
            }
        }

        /**
         * Define the possible firmware upgrade status of a device.
         *
         */
        public enum State {
            /**
             * the firmware servers are idle
             */
            IDLE(0),

            /**
             * the firmware is downloading new package
             */
            DOWNLOADING(1),

            /**
             * the firmware fails to download new package
             */
            DOWNLOADING_FAIL(-1),

            /**
             * the firmware is upgrading
             */
            UPGRADING(2),

            /**
             * the firmware fails to upgrade
             */
            UPGRADING_FAIL(-2);

            public int val;

            State(int val) {
                this.val = val;
            }

            public static State fromCode(int code) {
                State state = null;
                switch (code) {
                    case 0:
                        state = IDLE;
                        break;
                    case 1:
                        state = DOWNLOADING;
                        break;
                    case -1:
                        state = DOWNLOADING_FAIL;
                        break;
                    case 2:
                        state = UPGRADING;
                        break;
                    case -2:
                        state = UPGRADING_FAIL;
                        break;
                    default:
                        state = IDLE;
                }

                return state;
            }
        }

        public String version;
        public Status status = Status.UP_TO_DATE;
        public State state = State.IDLE;

        Firmware(String version, int status, int state) {
            this.version = version;
            this.status = Status.fromCode(status);
            this.state = State.fromCode(state);
        }

        public void setState(State state) {
            this.state = state;
        }

        public void setState(int stateCode) {
            setState(State.fromCode(stateCode));
        }

        /**
         * Compares two firmware versions
         * @param otherVersion
         * @return -1 if the firmware version of the object is less than,
         *    0 if they are equal or
         *    1 if the object has newer firmware version
         */
        public int compare(String otherVersion) {
            return compare(version, otherVersion);
        }

        static int compare(String ver1, String ver2) {
            int result = 0;

            try {
                Matcher mv1 = FIRMWARE_RX.matcher(ver1);
                Matcher mv2 = FIRMWARE_RX.matcher(ver2);
                if (mv1.matches() && mv2.matches()) {
                    Float f1 = Float.parseFloat(mv1.group(1));
                    Float f2 = Float.parseFloat(mv2.group(1));

                    if (Math.abs(f1 - f2) < 1e-6f) {
                        return 0;
                    }
                    if (f1 < f2) {
                        result = -1;
                    } else if (f1 > f2) {
                        result = 1;
                    }
                }
            } catch (IllegalStateException e) {
                LogUtil.w(TAG, "Failed to get numeric equivalent of firmware version.");
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "Failed to parse firmware version to numeric equivalent.");
            }

            return result;
        }
    }

    /**
     * Encapsulate the color and icon configuration of a device.
     *
     */
    public static class Decor {
        /**
         * Define the possible icon sources.
         *
         */
        public enum ImageSource {
            /**
             * customized icon from URL
             */
            URL,
            /**
             * predefined icon supplied by mydlink cloud
             */
            PREDEFINED;

            static ImageSource fromCode(int code) {
                ImageSource source = null;

                switch (code) {
                    case 0:
                        source = URL;
                        break;
                    case 1:
                        source = PREDEFINED;
                        break;
                    default:
                        source = PREDEFINED;
                }

                return source;
            }
        }

        public String color;
        public ImageSource imgSource;
        public String imgValue;
        public MDBaseDevice device;

        Decor(MDBaseDevice device, String color, int imgType, String imgValue) {
            this.device = device;
            this.color = color;
            this.imgSource = ImageSource.fromCode(imgType);
            this.imgValue = imgValue;
        }

        /**
         * Sets the icon with predefined or saved image file.
         * @param iconId the identifier of predefined icon or the image file name on mydlink cloud.
         * @param color the color tag for the icon
         * @return Deferred object of this asynchronous operation.
         */
        public Promise<Boolean> setIcon(String iconId, String color) {
            // Construct new decor object
            Decor newDecor = new Decor(device, color, ImageSource.PREDEFINED.ordinal(), iconId);
            return setDecor(newDecor);
        }

        /**
         * Uploads a customized icon to mydlink cloud and sets it as the icon of the device.
         * @param icon the {@link Bitmap} of a picture to be the device icon.
         * @param color the color tag for the icon
         * @return Deferred object of this asynchronous operation.
         */
        public Promise<Boolean> setIcon(Bitmap icon, String color) {
            final Deferred<Boolean> deferred = new Deferred<>();
            MDCloud cloud = MDManager.getInstance().getCloud();

            // Upload new icon image to cloud
            Promise<String> uploadDeviceIconResult = cloud.uploadDeviceIcon(icon);
            uploadDeviceIconResult.done(new Promise.Done<String>() {
                public void onDone(final String result) {
                    // Construct new decor object
                    Decor newDecor = new Decor(device, color, ImageSource.URL.ordinal(), result);

                    // Set new icon
                    setDecor(newDecor).done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            deferred.resolve(true);
                        }
                    }).fail(new Promise.Fail() {
                        @Override
                        public void onFail(Exception e) {
                            deferred.reject(e);
                        }
                    });
                }
            }).fail(new Promise.Fail() {
                @Override
                public void onFail(Exception e) {
                    deferred.reject(e);
                }
            });

            return deferred.promise();
        }

        private Promise<Boolean> setDecor(final Decor newDecor) {
            final Deferred<Boolean> deferred = new Deferred<>();
            MDCloud cloud = MDManager.getInstance().getCloud();

            // Send new decor info to cloud
            Promise<Boolean> setResult = cloud.setDeviceDecor(newDecor);
            setResult.done(new Promise.Done<Boolean>() {
                public void onDone(Boolean result) {
                    if (result) {
                        // Update decor properties only after cloud operation successes
                        LogUtil.i(TAG, "onDone newDecor-color:" + newDecor.color + ",imgSource:" + newDecor.imgSource + ",imgValue:" + newDecor.imgValue);
                        Decor.this.color = newDecor.color;
                        Decor.this.imgSource = newDecor.imgSource;
                        Decor.this.imgValue = newDecor.imgValue;

                        deferred.resolve(true);
                    } else {
                        deferred.resolve(false);
                    }
                }
            }).fail(new Promise.Fail() {
                @Override
                public void onFail(Exception e) {
                    deferred.reject(e);
                }
            });

            return deferred.promise();
        }
    }

    protected boolean mIsOnline;
    protected String mModel;

    private Endpoint mEndpoint;
    protected String mNickname;
    private String mMACAddress;
    protected String mHWVersion;
    private Credentials mCredentials;

    private String mDeviceID;
    protected String mTimezone;
    protected Firmware mFirmware;
    private Decor mDecor;

    protected MDDeviceInfo mInfo;

    private boolean mObtainedSupportedDeviceActions = false;

    protected Type mType = Type.Unknown;

    MDBaseDevice(MDNode discoveryInfo) {
        mModel = discoveryInfo.getModelNumber();
        mMACAddress = discoveryInfo.getMACAddress();
        mHWVersion = discoveryInfo.getHardwareVersion();
        mCredentials = new Credentials(discoveryInfo.getUsername(), discoveryInfo.getPassword());
        mEndpoint = Endpoint.local(this, discoveryInfo.getIPAddress(), discoveryInfo.getPort());

        // Initialize empty cloud objects
        mDecor = new Decor(this, null, 1, null);
        mFirmware = new Firmware(null, 0, 0);

        mInfo = new MDDeviceInfo(this);

        mIsOnline = true;

        determineType(mModel);
    }

    protected MDBaseDevice(MDCloudDevice cloudDevice) {
        mDeviceID = cloudDevice.did;
        mModel = cloudDevice.model;
        mMACAddress = cloudDevice.mac;
        mNickname = cloudDevice.nickname;
        mHWVersion = cloudDevice.hardware_version;
        mTimezone = cloudDevice.timezone;
        mEndpoint = Endpoint.cloud(this, cloudDevice.relay.server, cloudDevice.relay.p);
        if (cloudDevice.image.value != null && cloudDevice.image.value.length() > 0)
            mDecor = new Decor(this, cloudDevice.color, cloudDevice.image.type, cloudDevice.image.value);
        else
            mDecor = new Decor(this, cloudDevice.color, Decor.ImageSource.PREDEFINED.ordinal(), null);
        mFirmware = new Firmware(cloudDevice.firmware.version, cloudDevice.firmware.uptodate, cloudDevice.firmware.upgrade_status);
        mCredentials = new Credentials(null, null);

        mInfo = new MDDeviceInfo(this);

        mIsOnline = (cloudDevice.online == 1);

        determineType(mModel);
    }

    MDBaseDevice(MDCloudDevice.MDCloudDeviceVirtualModule cloudVM) {
        mModel = cloudVM.model;
        mNickname = cloudVM.vm_nickname;
        mHWVersion = cloudVM.hardware_version;

        mEndpoint = Endpoint.local(this, null, 80);

        if (cloudVM.image.value != null && cloudVM.image.value.length() > 0)
            mDecor = new Decor(this, cloudVM.color, cloudVM.image.type, cloudVM.image.value);
        else
            mDecor = new Decor(this, cloudVM.color, Decor.ImageSource.PREDEFINED.ordinal(), null);
        mFirmware = new Firmware(cloudVM.firmware.version, cloudVM.firmware.uptodate, cloudVM.firmware.upgrade_status);
        mCredentials = new Credentials(null, null);

        mInfo = new MDDeviceInfo(this);

        mIsOnline = (cloudVM.online == 1);

        determineType(mModel);
    }

    MDBaseDevice(JSONObject cachedDevice) {
        mModel = cachedDevice.optString(JSON_MODEL, null);
        mMACAddress = cachedDevice.optString(JSON_MAC, null);
        mHWVersion = cachedDevice.optString(JSON_HWVERSION, null);
        mNickname = cachedDevice.optString(JSON_NICKNAME, null);
        mTimezone = cachedDevice.optString(JSON_TIMEZONE, null);
        mDeviceID = cachedDevice.optString(JSON_DEVICE_ID, null);
        mFirmware = new Firmware(cachedDevice.optString(JSON_FIRMWARE_VERSION, null),
            cachedDevice.optInt(JSON_FIRMWARE_STATUS, 0),
            0);
        mDecor = new Decor(this, cachedDevice.optString(JSON_DECOR_COLOR, null),
            cachedDevice.optInt(JSON_DECOR_IMGSOURCE, 1),
            cachedDevice.optString(JSON_DECOR_IMGVALUE, null));
        mCredentials = new Credentials(cachedDevice.optString(JSON_CREDS_USERNAME, null),
            cachedDevice.optString(JSON_CREDS_PASSWORD, null));
        boolean isLocal = cachedDevice.optBoolean(JSON_ENDPOINT_ISLOCAL, true);
        if (isLocal) {
            mEndpoint = Endpoint.local(this,
                cachedDevice.optString(JSON_ENDPOINT_LOCALIP, null),
                cachedDevice.optInt(JSON_ENDPOINT_LOCALPORT, 80));
        } else {
            mEndpoint = Endpoint.cloud(this,
                cachedDevice.optString(JSON_ENDPOINT_REMOTESRV, null),
                cachedDevice.optString(JSON_ENDPOINT_REMOTETT, null));
        }

        mInfo = new MDDeviceInfo(this);

        mIsOnline = true;

        determineType(mModel);
    }

    void updateFromCloud(MDCloudDevice cloudDevice) {
        mDeviceID = cloudDevice.did;
        mModel = cloudDevice.model;
        mMACAddress = cloudDevice.mac;
        mNickname = cloudDevice.nickname;
        mHWVersion = cloudDevice.hardware_version;
        mTimezone = cloudDevice.timezone;
        mEndpoint = Endpoint.cloud(this, cloudDevice.relay.server, cloudDevice.relay.p);
        if (cloudDevice.image.value != null && cloudDevice.image.value.length() > 0)
            mDecor = new Decor(this, cloudDevice.color, cloudDevice.image.type, cloudDevice.image.value);
        else
            mDecor = new Decor(this, cloudDevice.color, Decor.ImageSource.PREDEFINED.ordinal(), null);
        mFirmware = new Firmware(cloudDevice.firmware.version, cloudDevice.firmware.uptodate, cloudDevice.firmware.upgrade_status);
        mCredentials = new Credentials(null, null);

        mInfo.update();

        mIsOnline = (cloudDevice.online == 1);

        determineType(mModel);
    }

    protected void updateFromCache(JSONObject cachedDevice) {

    }

    JSONObject cache(JSONObject json) {
        try {
            json.put(JSON_DEVICE_ID, mDeviceID);
            json.put(JSON_NICKNAME, mNickname);
            json.put(JSON_MAC, mMACAddress);
            json.put(JSON_HWVERSION, mHWVersion);
            json.put(JSON_MODEL, mModel);
            json.put(JSON_TIMEZONE, mTimezone);
            json.put(JSON_FIRMWARE_VERSION, mFirmware.version);
            json.put(JSON_FIRMWARE_STATUS, mFirmware.status.ordinal());
            json.put(JSON_FIRMWARE_STATE, mFirmware.state.ordinal());
            json.put(JSON_DECOR_COLOR, mDecor.color);
            json.put(JSON_DECOR_IMGSOURCE, mDecor.imgSource.ordinal());
            json.put(JSON_DECOR_IMGVALUE, mDecor.imgValue);
            json.put(JSON_CREDS_USERNAME, mCredentials.username);
            json.put(JSON_CREDS_PASSWORD, mCredentials.password);
            json.put(JSON_ENDPOINT_ISLOCAL, mEndpoint.mIsLocal);
            json.put(JSON_ENDPOINT_LOCALIP, mEndpoint.mLocalIPAddress);
            json.put(JSON_ENDPOINT_LOCALPORT, mEndpoint.mLocalPort);
            json.put(JSON_ENDPOINT_REMOTESRV, mEndpoint.mRemoteServer);
            json.put(JSON_ENDPOINT_REMOTETT, mEndpoint.mRemoteTT);
        } catch (JSONException e) {
            LogUtil.e(TAG, "Failed to serialize base device parameter: " + e.getLocalizedMessage());
        }

        return json;
    }

    protected void obtainSupportedDeviceActions(MDHnapMapping hnapMapping) {
        if (!mObtainedSupportedDeviceActions) {
            mInfo.obtainSupportedDeviceActions(hnapMapping);
            mObtainedSupportedDeviceActions = true;
        }
    }

    /**
     * Gets the name of a device. Returns the nick name if one is set, otherwise the model name.
     * @return the nick name or model name of a device.
     */
    public String getDisplayName() {
        return (mNickname!=null && mNickname.length() > 0) ? mNickname : mModel;
    }

    protected abstract Promise<Boolean> hnapSetName(String newName);

    /**
     * Sets a new name of a device.
     * @param newName The {@link String} of the new name. It must be a valid device name.
     * @return Deferred object of this asynchronous operation.
     */
    public Promise<Boolean> setNickName(final String newName) {
        final Deferred<Boolean> deferred = new Deferred<>();

        if (onCloud()) {
            MDCloud cloud = MDManager.getInstance().getCloud();
            cloud.setDeviceName(this, newName)
                .done(new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        mNickname = newName;
                        hnapSetName(newName); // Also set name on device
                    }
                })
                .then(deferred);
        } else {
            hnapSetName(newName).done(new Promise.Done<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    mNickname = newName;
                }
            }).then(deferred);
        }

        return deferred.promise();
    }

    /**
     * Gets the {@link Type} of a device.
     * @return a {@link Type} value of the {@link MDBaseDevice}. Unknown if there is no matching.
     */
    public Type getType() { return mType; }

    /**
     * Gets the registered model string of a device.
     * @return the model string of a device.
     */
    public String getModel() { return mModel; }

    /**
     * Gets the decoration data of a device.
     * @return {@link Decor} object of this device.
     */
    public Decor getDecor() { return mDecor; }

    /**
     * Gets the firmware data of a device.
     * @return the {@link Firmware} object of this device.
     */
    public Firmware getFirmware() { return mFirmware; }

    /**
     * Gets the HNAP call URL string of a device.
     * @return the URL string of a device.
     */
    public String getUrl() { return mEndpoint.url(); }

    /**
     * Check if a device is in local area network.
     * @return true if a device is in local area network. Otherwise, return false for accessing from cloud.
     */
    public boolean isLocal() { return mEndpoint.isLocal(); }

    /**
     * Gets the MAC address of a device.
     * @return the MAC address of a device.
     */
    public String getMACAddress() { return  mMACAddress; }

    /**
     * Gets the currently stored local IP address of a device. It may not be the real one on the network.
     * @return the IP address string of a device. Null if it is not in local area network.
     */
    public String getIPAddress() { return mEndpoint.mLocalIPAddress; }

    /**
     * Gets the device identifier with which a device will be identified in mydlink cloud. It is only valid for mydlink home.
     * @return the device identifier of a device. Default null for others.
     */
    public String getDeviceID() { return mDeviceID; }

    /**
     * Returns if a device is online.
     * @return true if the device is online.
     */
    public abstract boolean isOnline();

    protected abstract boolean onCloud();

    /**
     * Sets the device identifier.
     * The identifier is an essential value for operating on mydlink cloud.
     * @param deviceID the {@link String} device identifier to be set.
     */
    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    /**
     * Gets the credentials needed to by a device.
     * @return the {@link Credentials} object of a device.
     */
    public Credentials getCredentials() { return mCredentials; }

    /**
     * Gets the {@link MDDeviceInfo} of a device.
     * @return the {@link MDDeviceInfo} which describes all modules of a device.
     */
    public MDDeviceInfo getInfo() { return mInfo; }

    /**
     * Gets the hardware version of a device.
     * @return the String of the hardware version of a device.
     */
    public String getHWVersion() { return mHWVersion; }

    /**
     * Sets the online status of a device.
     * @param isOnline the {@link boolean} status of the online state of a device.
     */
    public void setOnline(boolean isOnline) {
        mIsOnline = isOnline;
    }

    /**
     * Gets the iana string of the timezone of a device.
     * @return the timezone iana string of a device. Default null.
     */
    public String getTimezone() {
        return mTimezone;
    }

    private String mTimezoneIndex;

    public void setTimezoneIndex(String index) {
        mTimezoneIndex = index;
    }

    public String getTimezoneIndex() {
        return mTimezoneIndex;
    }

    /**
     * Gets the time zone of a device.
     * @return the {@link TimeZone} of a device.
     */
    public TimeZone getTimeZone() {
        TimeZone timezone = TimeZone.getTimeZone(getTimezone());
        if (!timezone.getID().startsWith(getTimezone()))
            timezone = TimeZone.getDefault();

        return timezone;
    }

    /**
     * Sets time zone of a device.
     * @param timezoneString the {@link String} time zone value.
     * @return Deferred object of this asynchronous operation.
     */
    public abstract Promise<Boolean> setTimezone(String timezoneString);

    /**
     * Sets firmware upgrade state of a device.
     * @param state the {@link Firmware.State} to be set.
     * @return Deferred object of this asynchronous operation.
     */
    public Promise<Boolean> upgradeFirmware(Firmware.State state) {
        final Deferred<Boolean> deferred = new Deferred<>();
        MDCloud cloud = MDManager.getInstance().getCloud();

        cloud.upgradeDeviceFirmware(this, state).then(deferred);

        return deferred.promise();
    }

    /**
     * Gets the meter data of a device.
     * @param moduleId the module identifier for the meter.
     * @param reportType the {@link MDCloudMeterReport.ReportType} of the operation.
     * @param endTime the {@link String} end time of the meter data.
     * @return Deferred object of the {@link MDCloudMeterReport}.
     */
    public Promise<MDCloudMeterReport> getMeterReport(int moduleId, MDCloudMeterReport.ReportType reportType, String endTime) {
        final Deferred<MDCloudMeterReport> deferred = new Deferred<>();
        MDCloud cloud = MDManager.getInstance().getCloud();

        cloud.getMeterReport(this, moduleId, reportType, endTime).then(deferred);

        return deferred.promise();
    }

    public int getStatusStringId() {
        int statusStringId = R.string.firmware_migrate_require;
        Firmware.State firmwareState = mFirmware.state;
        Firmware.Status firmwareStatus = mFirmware.status;

        if (
            firmwareState == Firmware.State.DOWNLOADING ||
            firmwareState == Firmware.State.UPGRADING) {
            statusStringId = R.string.install_new_firmware_percent;
        } else if (firmwareStatus == Firmware.Status.MIGRATION) {
            switch(firmwareState) {
                case UPGRADING_FAIL:
                    statusStringId = R.string.firmware_migrate_failed;
                    break;
                case IDLE:
                    statusStringId = R.string.firmware_migrate_require;
                    break;
                default:
                    statusStringId = R.string.install_new_firmware_percent;
                    break;
            }
        } else if (this.isOnline()) {
            if (firmwareState == Firmware.State.DOWNLOADING_FAIL) {
                statusStringId = R.string.firmware_download_fail;
            } else if (this instanceof MDHNotSupportedCamera) {
                statusStringId = -1;
            } else {
                switch(firmwareStatus) {
                    case UP_TO_DATE:
                        statusStringId = -1;
                        break;
                    case OPTIONAL:
                        statusStringId = R.string.new_firmware_available;
                        break;
                    case REQUIRED:
                        statusStringId = R.string.firmware_migrate_require;
                        break;
                    default:
                        statusStringId = -1;
                        break;
                }
            }
        } else {
            statusStringId = R.string.offline;
        }

        return statusStringId;
    }

    public abstract MDSchedule getSchedule();

    static final Pattern FIRMWARE_RX = Pattern.compile("^(\\d+.?\\d*)[A-Za-z]*$");

    private static final String SI_KEY_MAC = "mac";
    private static final String SI_KEY_MODEL_NUMBER = "model_number";

    private static final String MODEL_GATEWAY_PREFIX = "DCH-G";
    private static final String MODEL_WATER_DETECTOR_PREFIX = "DCH-S160";
    private static final String MODEL_MOTION_DETECTOR_PREFIX = "DCH-S15";
    private static final String MODEL_SMOKE_DETECTOR_PREFIX = "DCH-Z3";
    private static final String MODEL_SOUND_DETECTOR_PREFIX = "DCH-S165";
    private static final String MODEL_PLUG_BASIC_PREFIX = "DSP-W1";
    private static final String MODEL_PLUG_ADVANCED_PREFIX = "DSP-W2";
    private static final String MODEL_SIREN_Z5_PREFIX = "DCH-Z5";
    private static final String MODEL_SIREN_S2_PREFIX = "DCH-S2";
    private static final String MODEL_METER_PREFIX = "DCH-Z7";
    private static final String MODEL_DOOR_PREFIX = "DCH-Z11";
    private static final String MODEL_PIR_PREFIX = "DCH-Z12";
    private static final String MODEL_LOCK_PREFIX = "Yale";

    private void determineType(String modelName) {
        if (modelName.startsWith(MODEL_PLUG_BASIC_PREFIX))
            mType = Type.PlugBasic;
        else if (modelName.startsWith(MODEL_PLUG_ADVANCED_PREFIX))
            mType = Type.PlugAdvanced;
        else if (modelName.startsWith(MODEL_GATEWAY_PREFIX))
            mType = Type.Gateway;
        else if (modelName.startsWith(MODEL_WATER_DETECTOR_PREFIX))
            mType = Type.WaterDetector;
        else if (modelName.startsWith(MODEL_MOTION_DETECTOR_PREFIX))
            mType = Type.MotionDetector;
        else if (modelName.startsWith(MODEL_SMOKE_DETECTOR_PREFIX))
            mType = Type.SmokeDetector;
        else if (modelName.startsWith(MODEL_SOUND_DETECTOR_PREFIX))
            mType = Type.SoundDetector;
        else if (modelName.startsWith(MODEL_SIREN_S2_PREFIX))
            mType = Type.SirenS2;
        else if (modelName.startsWith(MODEL_SIREN_Z5_PREFIX))
            mType = Type.SirenZ5;
        else if (modelName.startsWith(MODEL_DOOR_PREFIX))
            mType = Type.DoorSensor;
        else if (modelName.startsWith(MODEL_PIR_PREFIX))
            mType = Type.PIR;
        else if (modelName.startsWith(MODEL_METER_PREFIX))
            mType = Type.Meter;
        else if (modelName.startsWith(MODEL_LOCK_PREFIX))
            mType = Type.DoorLock;
        else if (MDHLegacyCamera.supportsModel(modelName))
            mType = Type.IPCamLegacy;
        else if (MDHNipcaCamera.supportsModel(modelName))
            mType = Type.IPCamNipca;
        else if (MDHNotSupportedCamera.supportsModel(modelName))
            mType = Type.IPCamNotSupported;
        else
            mType = Type.Unknown;
    }

    protected Promise<MDHnap> sendHnap(MDHnap hnapCommand) {
        final Deferred<MDHnap> deferred = new Deferred<>();
        final MDHnap.Callback hnapCallback = new MDHnap.Callback() {
            public void requestStarted(MDHnap.Verb verb, String action) {}
            public void requestFinished(MDHnap.Verb verb, String action, MDHnap call) {
                MDHnap.Result result = call.getResult();

                if (result.status() == MDHnap.Result.Status.OK) {
                    deferred.resolve(call);
                } else {
                    MDHnapException ex = new MDHnapException("HNAP command " + action + " returns bad result");
                    ex.setInteractive(true);
                    deferred.reject(ex);
                }
            }
            public void requestException(MDHnap.Verb verb, String action, MDHnapException ex, MDHnap call) {
                deferred.reject(ex);
            }
            public void requestEnded(MDHnap.Verb verb, String action) {}
        };

        hnapCommand.callAsync(hnapCallback);

        return deferred.promise();
    }

    protected void sendBooleanHnap(MDHnap hnapCommand, final Deferred<Boolean> booleanDeferred) {
        sendHnap(hnapCommand).done(new Promise.Done<MDHnap>() {
            @Override
            public void onDone(MDHnap result) {
                booleanDeferred.resolve(true);
            }
        }).fail(new TransparentFail(booleanDeferred));
    }

    public static class TransparentFail extends Promise.Fail {
        Deferred booleanDeferred;

        public TransparentFail(Deferred deferred) {
            booleanDeferred = deferred;
        }

        @Override
        public void onFail(Exception e) {
            booleanDeferred.reject(e);
        }
    }
}
