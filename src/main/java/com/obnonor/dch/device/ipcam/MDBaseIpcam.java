/*
 * Abstract base for IP camera devices. It owns an MDTunnel to the camera and runs a small
 * connection state machine (INIT, PREPARING, READY, CLOSING, ERROR) that tunnel callbacks drive,
 * posting each change on the default EventBus. Settings are read and written through getConfig and
 * setConfig. These cache one key/value map per category in mConfigs and leave transport to the
 * subclass _getConfig/_setConfig hooks; typed getters and setters then translate the maps through
 * abstract parser and param-builder hooks. Account operations (name, password, timezone, binding)
 * use HNAP get-then-set sequences, and snapshots are cached as files. Static init factories pick a
 * concrete subclass by model through reflection.
 */
package com.obnonor.dch.device.ipcam;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.device.ipcam.audio.BaseAudioPlayer;
import com.obnonor.dch.device.ipcam.capability.MDCameraCapability;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.SdPlaybackManager;
import com.obnonor.dch.device.ipcam.videoprofile.IpcamProfileInfo;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.hnap.MDHnapProperty;
import com.obnonor.dch.tunnel.MDTunnel;
import com.obnonor.dch.tunnel.MDTunnelListener;
import com.obnonor.lib.player2.video.SixUriTexturePlayer;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

/**
 * Implements MDTunnelListener so that the tunnel built in each constructor reports back to
 * onTunnelStateChanged. Subclasses supply the transport, the config parsers and the player hooks.
 */
public abstract class MDBaseIpcam extends MDDevice implements MDTunnelListener {
	private static final String TAG = "MDBaseIpcam";

	/**
	 * Sent as the username for audio credentials and in SetDeviceSettings2; the password always
	 * comes from mPassword.
	 */
	private static final String DEFAULT_USERNAME = "admin";

    private static final String API_GET_INFO = "common/info.cgi";
    private static final String API_GET_MOTION_JPEG_STREAM = "video/mjpg.cgi";
    /**
     * Relative stream paths like this are joined to the tunnel data host with a slash, as in
     * getVideoStreamUrlFromProfile.
     */
    protected static final String API_GET_H264_STREAM = "video/video.cgi";
    /**
     * Key under which a profile ID goes into the params map of a Video config read; see
     * getVideoResolutionFromProfileId.
     */
    protected static final String API_VIDEO_CONFIG_PARAM_PROFILEID = "profileid";
    /**
     * Key in the Stream config whose value is the profile count; _getVideoProfiles parses it as an
     * integer and probes IDs 1 through that count.
     */
    protected static final String API_VIDEO_PROFILE_NUM = "vprofilenum";

    public static enum MDDayNightMode { Day, Night, Auto, Unknown };

    public static enum MDVideoResolution {
        UNKNOWN,
        _180p,
        _240p,
        _360p,
        _480p,
        _720p,
        _1080p;

        /**
         * Compares declaration order, so UNKNOWN sorts below every real resolution. For example,
         * _720p.greaterThan(_480p) is true because ordinal 5 is greater than 4.
         */
        public boolean greaterThan(MDVideoResolution target) {
            return ordinal() > target.ordinal();
        }
    };

    /**
     * Connection lifecycle of the camera; mState changes only through goIpcamState.
     */
    public static enum MDIpcamState { INIT, PREPARING, READY, CLOSING, ERROR };

    /**
     * Starts at INIT; prepare and setup read it to decide whether to connect, promote to READY or
     * re-announce.
     */
    protected MDIpcamState mState = MDIpcamState.INIT;
    protected String mMydlinkNumber;
    protected MDTunnel mTunnel;
    /**
     * Taken from the cloud record or the node at construction and replaced only after setPassword
     * succeeds; it is also the audio player password.
     */
    protected String mPassword;

    protected String mModelName;

    protected boolean mMicTurnedOn = false;

	/**
	 * Cache of derived option lists keyed by plain strings ("VideoResolutionOptions",
	 * "VideoProfiles"). Values are stored as Object and cast back by their getters.
	 */
	protected HashMap<String, Object> mCapabilities = new HashMap<String, Object>();

    /**
     * One category per group of camera settings; each category maps to exactly one cached entry in
     * mConfigs.
     */
    protected static enum MDIpcamConfigType { Stream, Video, Mic, DayNight, MotionDetection, SoundDetection, Sensor, PrivacyMode };
	/**
	 * Last map read from the camera, or returned by it after a write, per category; filled by
	 * OnConfigAccessDone and cleared only by close(true).
	 */
	protected HashMap<MDIpcamConfigType, HashMap<String, String>> mConfigs
	    = new HashMap<MDIpcamConfigType, HashMap<String, String>>();

    /**
     * Prefix for the reflective lookup in init; class names from MDCameraCapability must name
     * classes in this package.
     */
    private static final String packageName = "com.obnonor.dch.device.ipcam";

	/**
	 * Optional audio player; setAudio checks it for null before use, so a subclass may leave it
	 * unset.
	 */
	protected BaseAudioPlayer mAudioPlayer;
	protected SixUriTexturePlayer mVideoPlayer;
	protected SdPlaybackManager mPlaybackManager;

	/**
	 * Cloud variant: the tunnel is built from the MAC, the password and the nested credentials
	 * block of the cloud record, and this object registers as its listener before any connect.
	 */
	public MDBaseIpcam(MDCloudDevice cloudDevice) {
		super(cloudDevice);
	    LogUtil.e(TAG, this.getClass().getCanonicalName());

		mPassword = cloudDevice.mydlink.password;
		mMydlinkNumber = cloudDevice.mydlink.mydlink_id;
		mTunnel = new MDTunnel(cloudDevice.mac, mPassword, cloudDevice.mydlink);
		mTunnel.setListener(this);
	}

	/**
	 * Local-node variant: the tunnel targets the node's MAC and IP directly. mMydlinkNumber stays
	 * null here, so equals falls back to MAC comparison for cameras built this way.
	 */
	public MDBaseIpcam(MDNode node) {
		super(node);
        mPassword = node.getPassword();

		mTunnel = new MDTunnel(node.getMACAddress(), node.getIPAddress(), mPassword);
		mTunnel.setListener(this);
	}

	/**
	 * Plain prefix test on the model string; a null model throws NullPointerException.
	 */
	public static boolean supportsModel(String model) {
		return model.startsWith("DCS-");
	}

	/**
	 * Factory for local nodes. It maps the model to a class name, loads that class from this
	 * package and calls its public (MDNode) constructor. A null class name and each caught
	 * reflection failure fall through to MDHNotSupportedCamera, so those cases yield a device
	 * object instead of an exception.
	 */
	public static MDDevice init(MDNode node) {
		String model = node.getModelNumber();
		String className = MDCameraCapability.getInstance().classNameForModel(model);
		if (className != null) {
            try {
                Class<?> clientClass = Class.forName(packageName + "." + className);
                Constructor<?> constructor = clientClass.getConstructor(MDNode.class);
                return (MDDevice)constructor.newInstance(node);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

		return new MDHNotSupportedCamera(node);
	}

    /**
     * Same lookup as the node factory, but the chosen class needs a public (MDCloudDevice)
     * constructor.
     */
    public static MDDevice init(MDCloudDevice cloudDevice) {
        String model = cloudDevice.model;
        String className = MDCameraCapability.getInstance().classNameForModel(model);
        if (className != null) {
            try {
                Class<?> clientClass = Class.forName(packageName + "." + className);
                Constructor<?> constructor = clientClass.getConstructor(MDCloudDevice.class);
                return (MDDevice)constructor.newInstance(cloudDevice);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return new MDHNotSupportedCamera(cloudDevice);
    }

    public String getMydlinkNumber() {
        return mMydlinkNumber;
    }

	/**
	 * Each capability flag below is a lookup in the MDCameraCapability singleton keyed by mModel;
	 * none of them contacts the device.
	 */
	public boolean use264() {
		return MDCameraCapability.getInstance().supportH264ForModel(mModel);
	}

	public boolean hasPTZ() {
		return MDCameraCapability.getInstance().ptzforModel(mModel);
	}

	public boolean hasMotionDetection() {
		return MDCameraCapability.getInstance().motionDetectionForModel(mModel);
	}

	public boolean hasSoundDetection() {
		return MDCameraCapability.getInstance().soundDetectionForModel(mModel);
	}

	public boolean hasCeilingMount() {
		return MDCameraCapability.getInstance().ceilingMountForModel(mModel);
	}

	public boolean hasSdPlayback() {
		return MDCameraCapability.getInstance().playbackForMode(mModel);
	}

	public boolean hasMotionPir() {
		return MDCameraCapability.getInstance().pirForModel(mModel);
	}

	public boolean hasPrivacyMode() {
		return MDCameraCapability.getInstance().privacyModeForModel(mModel);
	}

	public boolean useResolutionChanged() {
		return MDCameraCapability.getInstance().changeResolutionForModel(mModel);
	}

	public boolean useProfileChanged() {
		return MDCameraCapability.getInstance().changeProfileForModel(mModel);
	}

	/**
	 * Base cameras report no auth cookie, and getAuthCookie returns null to match; a subclass that
	 * overrides one should override the other.
	 */
	public boolean hasAuthCookie() {
		return false;
	}

	/**
	 * Delegates to the tunnel, so the answer follows whatever path the tunnel currently uses.
	 */
	public boolean isLocalMode() {
		return mTunnel.isLocalMode();
	}

	public boolean needDisableAPMode() {
		return MDCameraCapability.getInstance().disableApModeForModel(mModel);
	}

	/**
	 * Entry point for opening the camera. From INIT, ERROR or CLOSING it moves to PREPARING and
	 * starts the tunnel; READY comes later, when the tunnel reports READY and setup runs. While
	 * READY it re-posts the READY event so that new listeners learn the state. While PREPARING it
	 * does nothing, so repeated calls open no extra connections.
	 */
	public void prepare() {
	    LogUtil.v(TAG, "Prepare in state: " + mState.name());
		switch(mState) {
            case INIT:
            case ERROR:
            case CLOSING:
                // PREPARING is posted before connect because setup promotes to READY only from
                // PREPARING, so a tunnel READY callback that arrives during connect still
                // succeeds.
                goIpcamState(MDIpcamState.PREPARING, false);
                mTunnel.connect();
                break;
            case READY:
                LogUtil.v(TAG, "Already ready, force notify");
                // force=true posts the event even though the state is unchanged.
                goIpcamState(MDIpcamState.READY, true);
                break;
            case PREPARING:
                break;
            default:
                LogUtil.e(TAG, "Prepare in unexpected state: " + mState.name());
                break;
		}
	}

	/**
	 * Runs on tunnel READY. The base version only promotes PREPARING to READY, so READY callbacks
	 * in other states, such as CLOSING, leave mState alone.
	 */
	protected void setup() {
	    if (mState == MDIpcamState.PREPARING) {
	        goIpcamState(MDIpcamState.READY, false);
	    }
	}

    @Override
    public Promise<MDDeviceBindInfo> getBindInfo() {
        final Deferred<MDDeviceBindInfo> deferred = new Deferred<MDDeviceBindInfo>();
        try {
            MDHnap getCommand = MDHnap.build(this, "GetmydlinkRegInfo");
            sendHnap(getCommand).done(new Promise.Done<MDHnap>() {
                @Override
                public void onDone(MDHnap getResult) {
					String footprint = getResult.getProperty("Footprint").toString().replace("\n", "");
					String mydlinkId = getResult.getProperty("mydlinknumber").toString().replace("\n", "");
					MDDevice.MDDeviceBindInfo info = new MDDevice.MDDeviceBindInfo();
					info.footprint = footprint;
					info.mydlinkId = mydlinkId;
					deferred.resolve(info);
                }
            }).fail(new MDBaseDevice.TransparentFail(deferred));
        } catch (MDHnapException e) {
            e.setInteractive(true);
            deferred.reject(e);
        }
        return deferred.promise();
    }

    @Override
    public Promise<Boolean> setBindInfo(String username) {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        try {
            MDHnap setCommand = MDHnap.build(this, "SetmydlinkReg");
            if (mNode.isLegacy()) {
                setCommand.addProperty(new MDHnapProperty("Registration", MDProperty.Type.STRING, "false"));
                setCommand.addProperty(new MDHnapProperty("Binding", MDProperty.Type.STRING, "false"));
            }
            else {
                setCommand.addProperty(new MDHnapProperty("Registration", MDProperty.Type.STRING, ""));
                setCommand.addProperty(new MDHnapProperty("Binding", MDProperty.Type.STRING, ""));
            }
            setCommand.addProperty(new MDHnapProperty("Account", MDProperty.Type.STRING, username));
            setCommand.addProperty(new MDHnapProperty("Password", MDProperty.Type.STRING, ""));
            setCommand.addProperty(new MDHnapProperty("FirstName", MDProperty.Type.STRING, ""));
            setCommand.addProperty(new MDHnapProperty("LastName", MDProperty.Type.STRING, ""));
            sendBooleanHnap(setCommand, deferred);
        } catch (MDHnapException e) {
            deferred.reject(e);
        }
        return deferred.promise();
    }

    @Override
    public Promise<Boolean> resetBindInfo() {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        try {
            MDHnap resetCommand = MDHnap.build(this, "SetmydlinkUnregistration");
            resetCommand.addProperty(new MDHnapProperty("Unregistration", MDProperty.Type.STRING, "true"));
            sendBooleanHnap(resetCommand, deferred);
        } catch (MDHnapException e) {
            deferred.reject(e);
        }
        return deferred.promise();
    }

	@Override
	public Promise<Boolean> setNickName(final String nickname) {
		final Deferred<Boolean> deferred = new Deferred<Boolean>();
		if (onCloud()) {
			MDCloud cloud = MDManager.getInstance().getCloud();
			cloud.setDeviceName(this, nickname).done(new Promise.Done<Boolean>() {
				@Override
				public void onDone(Boolean result) {
					mNickname = nickname;
				}
			}).then(deferred);
		}
		else {
			hnapSetName(nickname).done(new Promise.Done<Boolean>() {
				@Override
				public void onDone(Boolean result) {
					mNickname = nickname;
				}
			}).then(deferred);
		}

		return deferred.promise();
	}

    /**
     * Read-modify-write. It fetches GetDeviceSettings, then sends SetDeviceSettings that echoes
     * back PresentationURL and CAPTCHA from the read, with ChangePassword fixed to "true". A null
     * name keeps the camera's current name, which is how setPassword changes only the password;
     * hnapSetName passes mPassword so that only the name changes.
     */
    protected Promise<Boolean> hnapSetNameAndPassword(final String name, final String password) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        try {
            MDHnap getCommand = MDHnap.build(this, "GetDeviceSettings");
            sendHnap(getCommand).done(new Promise.Done<MDHnap>() {
                @Override
                public void onDone(MDHnap getResult) {
                    try {
                        String presentationUrl = getResult.getProperty("PresentationURL").toString();
                        String captcha = "";
                        try {
                            captcha = getResult.getProperty("CAPTCHA").toString();
                        } catch (RuntimeException e) {
                            //Ignore this one; a missing or empty CAPTCHA tag keeps the empty default.
                        }
                        String nameToSet = name;
                        // A null name reads the current name back so that SetDeviceSettings does
                        // not overwrite it.
                        if (nameToSet == null) {
                            // Fall back to the misspelled "DeviceNmae" tag
                            try {
                                nameToSet = getResult.getProperty("DeviceName").toString();
                            }
                            catch (RuntimeException e) {
                                nameToSet = getResult.getProperty("DeviceNmae").toString();
                            }
                        }
                        // The password goes into AdminPassword only after getAuth().encrypt has
                        // encoded it.
                        String encodedPassword = getAuth().encrypt(password);
                        MDHnap setCommand = MDHnap.build(MDBaseIpcam.this, "SetDeviceSettings");
                        setCommand.addProperty(new MDHnapProperty("DeviceName", MDProperty.Type.STRING, nameToSet));
                        setCommand.addProperty(new MDHnapProperty("ChangePassword", MDProperty.Type.STRING, "true"));
                        setCommand.addProperty(new MDHnapProperty("AdminPassword", MDProperty.Type.STRING, encodedPassword));
                        setCommand.addProperty(new MDHnapProperty("PresentationURL", MDProperty.Type.STRING, presentationUrl));
                        setCommand.addProperty(new MDHnapProperty("CAPTCHA", MDProperty.Type.STRING, captcha));
                        // The set command is built inside the done callback, so a build failure
                        // there still rejects the same deferred.
                        sendBooleanHnap(setCommand, deferred);
                    } catch (MDHnapException e) {
                        deferred.reject(e);
                    }
                }
            }).fail(new MDBaseDevice.TransparentFail(deferred));
        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    @Override
    protected Promise<Boolean> hnapSetName(String name) {
        return hnapSetNameAndPassword(name, mPassword);
    }

    // Uses the generic device HNAP name setter instead of the camera one.
    protected Promise<Boolean> homeDeviceHnapSetName(String name) {
        return super.hnapSetName(name);
    }

	/**
	 * mPassword is updated only when the result is exactly Boolean.TRUE, so after a false or
	 * failed result later audio credentials and name changes keep the old password. The chained
	 * promise is returned directly rather than through a new deferred.
	 */
	public Promise<Boolean> setPassword(final String password) {
		return hnapSetNameAndPassword(null, password).done(new Promise.Done<Boolean>() {
			@Override
			public void onDone(Boolean result) {
				if (Boolean.TRUE.equals(result)) {
					mPassword = password;
				}
			}
		});
	}

	/**
	 * When getDeviceID() is non-null, only the local mTimezone is set and the promise resolves
	 * true without any device command. Otherwise the numeric code goes to the camera over HNAP,
	 * and mTimezone follows on success.
	 */
	public Promise<Boolean> setTimezone(final int timezoneCode, final String timezone) 
	{
		final Deferred<Boolean> deferred = new Deferred<Boolean>();
		if (getDeviceID() != null) {
			mTimezone = timezone;
			deferred.resolve(true);
		}
		else {
			hnapSetTimezone(timezoneCode).done(new Promise.Done<Boolean>() {
				@Override
				public void onDone(Boolean result) {
					mTimezone = timezone;
				}
			}).then(deferred);
		}
		return deferred.promise();
	}

    /**
     * Reads GetDeviceSettings2 only to carry Locale forward, then writes SetDeviceSettings2. The
     * code is sent as a decimal string (code 8 becomes "8"), along with an empty TZLocation and
     * fixed "true" values for AutoAdjustDST and SSL.
     */
    protected Promise<Boolean> hnapSetTimezone(final int code) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        try {
            MDHnap getCommand = MDHnap.build(this, "GetDeviceSettings2");
            sendHnap(getCommand).done(new Promise.Done<MDHnap>() {
                @Override
                public void onDone(MDHnap getResult) {
                    try {
                        String locale = getResult.getProperty("Locale").toString();
                        MDHnap setCommand = MDHnap.build(MDBaseIpcam.this, "SetDeviceSettings2");
                        setCommand.addProperty(new MDHnapProperty("Username", MDProperty.Type.STRING, MDBaseIpcam.DEFAULT_USERNAME));
                        setCommand.addProperty(new MDHnapProperty("TimeZone", MDProperty.Type.STRING, "" + code));
                        setCommand.addProperty(new MDHnapProperty("TZLocation", MDProperty.Type.STRING, ""));
                        setCommand.addProperty(new MDHnapProperty("AutoAdjustDST", MDProperty.Type.STRING, "true"));
                        setCommand.addProperty(new MDHnapProperty("Locale", MDProperty.Type.STRING, locale));
                        setCommand.addProperty(new MDHnapProperty("SSL", MDProperty.Type.STRING, "true"));
                        sendBooleanHnap(setCommand, deferred);
                    } catch (MDHnapException e) {
                        deferred.reject(e);
                    }
                }
            }).fail(new MDBaseDevice.TransparentFail(deferred));
        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

	/**
	 * Hook that returns the path after the host; the base takes it from the profile, and
	 * subclasses may rewrite it.
	 */
	protected String _getVideoStreamApiFromProfile(IpcamProfileInfo profile) {
		return profile.getVideoApi();
	}

	/**
	 * For a data host H and a profile video API P the result is H + "/" + P. It is null whenever
	 * the tunnel reports no data host.
	 */
	public String getVideoStreamUrlFromProfile(IpcamProfileInfo profile) {
        String host = mTunnel.getDataHost();
		if (host != null) {
			return host + "/" + _getVideoStreamApiFromProfile(profile);
		}
		return null;
	}
	
	public HashMap<String, String> getAuthCookie() {
		return null;
	}
	
    @Override
    public void init() {
        LogUtil.i(TAG, "INIT device: " + getDisplayName());
        changeStatus(Status.OFFLINE);
        if (mIsOnline) {
            if (mIsLocalDevice) {
	            changeStatus(Status.LOGGING_IN);
            } else {
                // Cloud devices are marked ready right away.
                changeStatus(Status.READY);
            }
        }
    }

    /**
     * Stops audio only; unlike close, it leaves the tunnel and the state machine as they are.
     */
    public void stop() {
        setAudio(false);
    }
    
	/**
	 * Posts CLOSING and disconnects the tunnel. With reset true it also drops every cached config
	 * and the snapshot file, so the next getters go to the camera. mCapabilities is not cleared,
	 * so cached resolution and profile lists survive a reset.
	 */
	public void close(boolean reset) {
        goIpcamState(MDIpcamState.CLOSING, false);

        mTunnel.disconnect();
		if (reset) {
		    mConfigs.clear();
            removeCachedSnapshot();
		}
	}
	
	public abstract SixUriTexturePlayer getVideoPlayer();

    /**
     * Same host-plus-path rule as the video URL, using the subclass getPcmApi path; null when
     * there is no data host.
     */
    public String getPcmUrl() {
        String host = mTunnel.getDataHost();
        if (host != null) {
            return host + "/" + getPcmApi();
        }
        return null;
    }

    protected abstract String getPcmApi();

    /**
     * Precondition: mAudioPlayer is non-null, which callers check first. The credentials are the
     * default username and the current mPassword.
     */
    protected void setAudioUrl(String url) {
        mAudioPlayer.setUrl(url);
        mAudioPlayer.setUsername(MDBaseIpcam.DEFAULT_USERNAME);
        mAudioPlayer.setPassword(mPassword);
    }

    /**
     * Turning audio on needs both a player and a PCM URL. It then starts playback and asks the
     * camera to enable its mic without force, which skips the request when the cached Mic config
     * already says enabled; that mic promise is not awaited. on=false, or on=true with no player,
     * takes the else branch: it stops the player if there is one and rejects otherwise.
     */
    public Promise<Boolean> setAudio(boolean on) {
        Deferred<Boolean> deferred = new Deferred<Boolean>();

        if (on && mAudioPlayer != null) {
            String url = getPcmUrl();
            if (url != null) {
                if (mAudioPlayer != null) {
                    setAudioUrl(url);
                    mAudioPlayer.start();
                    setMicEnabled(true, false); //Ignore value change
                    deferred.resolve(true);
                } else {
                    deferred.reject(new Exception("Audio player is null"));
                }
            } else {
                deferred.reject(new Exception("Unable to get pcm url"));
            }
        } else {
            if (mAudioPlayer != null) {
                mAudioPlayer.stop();
                deferred.resolve(true);
            } else {
                deferred.reject(new Exception("Audio player is null"));
            }
        }
        return deferred.promise();
    }
    
    /**
     * Shared success callback for config reads and writes. It stores the camera's returned map as
     * the new cache entry for its type, so a write also refreshes what later cached reads return.
     */
    protected class OnConfigAccessDone extends Promise.Done<HashMap<String, String>> {
        MDIpcamConfigType type;

        public OnConfigAccessDone(MDIpcamConfigType type) {
            this.type = type;
        }

        @Override
        public void onDone(HashMap<String, String> result) {
            LogUtil.v(TAG, type.name() + " / " + result.toString());
            mConfigs.put(type, result);
        }
    }

    /**
     * Convenience form that sends no extra request params.
     */
    protected Promise<HashMap<String, String>> getConfig(MDIpcamConfigType type, boolean refresh) {
        return getConfig(type, null, refresh);
    }

    /**
     * Returns the cached map unless refresh is true or nothing is cached. params do not take part
     * in the cache key, so while refresh is false a cached Video map is returned whatever
     * profileid is passed.
     */
    protected Promise<HashMap<String, String>> getConfig(final MDIpcamConfigType type, final HashMap<String, String> params, final boolean refresh) {
        Deferred<HashMap<String, String>> deferred = new Deferred<HashMap<String, String>>();
        HashMap<String, String> cachedConfig = mConfigs.get(type);
        if (refresh || cachedConfig == null) {
            _getConfig(type, params).done(new OnConfigAccessDone(type)).then(deferred);
        } else {
            deferred.resolve(cachedConfig);
        }
        return deferred.promise();
    }

    /**
     * No cache check is made. On success the returned map replaces the cached one through
     * OnConfigAccessDone, and the same promise is returned to the caller.
     */
    protected Promise<HashMap<String, String>> setConfig(MDIpcamConfigType type, HashMap<String, String> config) {
        return _setConfig(type, config).done(new OnConfigAccessDone(type));
    }

    /**
     * Subclass transport for reading one category; params may be null.
     */
    protected abstract Promise<HashMap<String, String>> _getConfig(MDIpcamConfigType type, HashMap<String, String> params);

    protected abstract Promise<HashMap<String, String>> _setConfig(MDIpcamConfigType type, HashMap<String, String> config);

    /**
     * Reads the Stream config and asks the chosen profile for its options: all-profile options
     * when the model supports profile change, local-profile options when it supports resolution
     * change, and an empty list otherwise. Profile change wins when both flags are true.
     */
    private Promise<List<MDVideoResolution>> _getVideoResolutionOptions(final int profileID, boolean refresh) {
        final Deferred<List<MDVideoResolution>> deferred = new Deferred<List<MDVideoResolution>>();
        getConfig(MDIpcamConfigType.Stream, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                IpcamProfileInfo profile = _getVideoProfileByID(config, profileID);
                if (useProfileChanged()) {
                    deferred.resolve(profile.getAllProfileResolutionOptions());
                }
                else if (useResolutionChanged()) {
                    deferred.resolve(profile.getLocalProfileResolutionOptions());
                }
                else {
                    deferred.resolve(new ArrayList<MDVideoResolution>());
                }

            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * Cached in mCapabilities under a single key whatever the profileID, so the cached list is
     * returned for any profile until a call passes refresh true.
     */
    public Promise<List<MDVideoResolution>> getVideoResolutionOptions(final int profileID, boolean refresh) {
        final Deferred<List<MDVideoResolution>> deferred = new Deferred<List<MDVideoResolution>>();
        final List<MDVideoResolution> cachedVideoResolutionOptions = (List<MDVideoResolution>) mCapabilities.get("VideoResolutionOptions");
        if (!refresh && cachedVideoResolutionOptions != null) {
            deferred.resolve(cachedVideoResolutionOptions);
        } else {
            _getVideoResolutionOptions(profileID, refresh).done(new Promise.Done<List<MDVideoResolution>>() {
                @Override
                public void onDone(List<MDVideoResolution> videoResolutionOptions) {
                    mCapabilities.put("VideoResolutionOptions", videoResolutionOptions);
                }
            }).then(deferred);
        }

        return deferred.promise();
    }

    /**
     * Profiles are numbered from 1: vprofilenum "3" probes IDs 1, 2 and 3 and keeps those whose
     * codec type matches. A count of 0 or less yields an empty list, and a null config rejects.
     */
    private Promise<List<IpcamProfileInfo>> _getVideoProfiles(final IpcamProfileInfo.CodecType codecType, boolean refresh) {
        final Deferred<List<IpcamProfileInfo>> deferred = new Deferred<List<IpcamProfileInfo>>();
        getConfig(MDIpcamConfigType.Stream, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                if(config != null) {
                    List<IpcamProfileInfo> profiles = new ArrayList<IpcamProfileInfo>();
                    // Integer.valueOf throws NumberFormatException when the count is missing or
                    // not numeric.
                    int numberOfProfile = Integer.valueOf(config.get(MDBaseIpcam.API_VIDEO_PROFILE_NUM));
                    if(numberOfProfile > 0) {
                        for (int index_id = 1; index_id <= numberOfProfile; index_id++) {
                            IpcamProfileInfo profile = _getVideoProfileByID(config, index_id);
                            if(profile.getType() == codecType) {
                                profiles.add(profile);
                            }
                        }
                    }
                    deferred.resolve(profiles);
                }
                else {
                    deferred.reject(new Exception("can not get stream info"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * Same single-key caching as the resolution options: the cached list is returned for any
     * codecType until refresh is true.
     */
    public Promise<List<IpcamProfileInfo>> getVideoProfiles(IpcamProfileInfo.CodecType codecType, boolean refresh) {
        final Deferred<List<IpcamProfileInfo>> deferred = new Deferred<List<IpcamProfileInfo>>();
        final List<IpcamProfileInfo> cachedVideoProfiles = (List<IpcamProfileInfo>) mCapabilities.get("VideoProfiles");
        if (!refresh && cachedVideoProfiles != null) {
            deferred.resolve(cachedVideoProfiles);
        } else {
            _getVideoProfiles(codecType, refresh).done(new Promise.Done<List<IpcamProfileInfo>>() {
                @Override
                public void onDone(List<IpcamProfileInfo> videoProfiles) {
                    mCapabilities.put("VideoProfiles", videoProfiles);
                }
            }).then(deferred);
        }

        return deferred.promise();
    }

    /**
     * Passes the profile ID as a request parameter on the Video read and maps the result with
     * _getVideoResolution.
     */
    public Promise<MDVideoResolution> getVideoResolutionFromProfileId(int profileID, boolean refresh) {
        Deferred<MDVideoResolution> deferred = new Deferred<MDVideoResolution>();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(API_VIDEO_CONFIG_PARAM_PROFILEID, String.valueOf(profileID));
        getConfig(MDIpcamConfigType.Video, params, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                deferred.resolve(_getVideoResolution(config));
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * Write-then-verify pattern shared by the setters below. A subclass hook builds the params,
     * they are written, and the camera's returned map is parsed again; the promise resolves only
     * if that map reports the requested value. A null params map rejects before any request is
     * sent.
     */
    public Promise<Void> setVideoResolutionToProfileId(int profileId, final MDVideoResolution resolution) {
    	Deferred<Void> deferred = new Deferred<Void>();
    	HashMap<String, String> newConfig = _getParamForVideoResolution(profileId, resolution);
    	if (newConfig != null) {
            setConfig(MDIpcamConfigType.Video, newConfig).done(new Promise.Done<HashMap<String, String>>() {
                @Override
                public void onDone(HashMap<String, String> config) {
                    MDVideoResolution newResolution = _getVideoResolution(config);
                    if (resolution == newResolution) {
                        deferred.resolve(null);
                    } else {
                        deferred.reject(new Exception("Resolution not changed"));
                    }
                }
            }).fail(new MDBaseDevice.TransparentFail(deferred));
    	} else {
    	    deferred.reject(new Exception("Unable to get parameters to set config"));
    	}
        return deferred.promise();
    }

    /**
     * Reads only the cache. Null means no Mic config has been fetched or written yet, not that the
     * mic is off.
     */
    protected Boolean getCachedMicEnabled() {
        Boolean enabled = null;

        HashMap<String, String> micConfig = mConfigs.get(MDIpcamConfigType.Mic);
        if (micConfig != null) {
            enabled = _getMicEnabled(micConfig);
        }
        return enabled;
    }

    protected Promise<Void> _setMicEnabled(final boolean enabled) {
        Deferred<Void> deferred = new Deferred<Void>();
        HashMap<String, String> newConfig = _getParamForMicEnabled(enabled);
        if (newConfig != null) {
            setConfig(MDIpcamConfigType.Mic, newConfig).done(new Promise.Done<HashMap<String, String>>() {
                @Override
                public void onDone(HashMap<String, String> config) {
                    boolean newEnabled = _getMicEnabled(config);
                    if (enabled == newEnabled) {
                        deferred.resolve(null);
                    } else {
                        deferred.reject(new Exception("Mic state not changed"));
                    }
                }
            }).fail(new MDBaseDevice.TransparentFail(deferred));
        } else {
    	    deferred.reject(new Exception("Unable to get parameters to set config"));
    	}
    	return deferred.promise();
    }

    /**
     * The device call is skipped only when force is false and the cache holds the same value; an
     * unknown cache state always writes. cachedMicEnabled != enabled compares a Boolean with a
     * boolean, so it unboxes, which is safe only after the null test before it.
     */
    public Promise<Void> setMicEnabled(final boolean enabled, boolean force) {
        Deferred<Void> deferred = new Deferred<Void>();
    	Boolean cachedMicEnabled = getCachedMicEnabled();
    	if (force || cachedMicEnabled == null || cachedMicEnabled != enabled) {
            _setMicEnabled(enabled).then(deferred);
    	} else {
            deferred.resolve(null);
    	}
    	return deferred.promise();
    }

    /**
     * The subclass parses the mode from the DayNight map, which comes from the cache unless
     * refresh is true.
     */
    public Promise<MDDayNightMode> getDayNightMode(boolean refresh) {
    	Deferred<MDDayNightMode> deferred = new Deferred<MDDayNightMode>();
    	getConfig(MDIpcamConfigType.DayNight, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
            	deferred.resolve(_getDayNightMode(config));
            }
    	}).fail(new MDBaseDevice.TransparentFail(deferred));

    	return deferred.promise();
    }

    /**
     * Rejects without any request when the subclass builds no params (returns null) for the given
     * mode.
     */
    public Promise<Void> setDayNightMode(final MDDayNightMode mode) {
        Deferred<Void> deferred = new Deferred<Void>();
    	HashMap<String, String> newConfig = _getParamForDayNightMode(mode);
    	if (newConfig != null) {
            setConfig(MDIpcamConfigType.DayNight, newConfig).done(new Promise.Done<HashMap<String, String>>() {
                @Override
                public void onDone(HashMap<String, String> config) {
                    MDDayNightMode newMode = _getDayNightMode(config);
                    if (mode == newMode) {
                        deferred.resolve(null);
                    } else {
                        deferred.reject(new Exception("Day night mode not changed"));
                    }
                }
            }).fail(new MDBaseDevice.TransparentFail(deferred));
    	} else {
    	    deferred.reject(new Exception("Unable to get parameters to set config"));
    	}
    	return deferred.promise();
    }

    /**
     * Motion enable, area, sensitivity and the PIR values all come from the one MotionDetection
     * cache entry, so a refresh in any of these getters updates what the others read.
     */
    public Promise<Boolean> getMotionDetectionEnabled(boolean refresh) {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        getConfig(MDIpcamConfigType.MotionDetection, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                deferred.resolve(_getMotionDetectionEnabled(config));
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * Verification re-parses only the enabled flag from the map the camera returns.
     */
    public Promise<Void> setMotionDetectionEnabled(final boolean enabled) {
        Deferred<Void> deferred = new Deferred<Void>();
        HashMap<String, String> newConfig = _getParamForMotionDetectionEnabled(enabled);
        setConfig(MDIpcamConfigType.MotionDetection, newConfig).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                boolean newEnabled = _getMotionDetectionEnabled(config);
                if (enabled == newEnabled) {
                    deferred.resolve(null);
                } else {
                    deferred.reject(new Exception("Motion detection state not changed"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * The area is a boolean grid whose shape is set by the subclass parser.
     */
    public Promise<boolean[][]> getMotionDetectionArea(boolean refresh) {
        Deferred<boolean[][]> deferred = new Deferred<boolean[][]>();
        getConfig(MDIpcamConfigType.MotionDetection, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                deferred.resolve(_getMotionDetectionArea(config));
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    public Promise<Integer> getMotionDetectionSensitivity(boolean refresh) {
        Deferred<Integer> deferred = new Deferred<Integer>();
    	getConfig(MDIpcamConfigType.MotionDetection, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
            	deferred.resolve(_getMotionDetectionSensitivity(config));
            }
    	}).fail(new MDBaseDevice.TransparentFail(deferred));

    	return deferred.promise();
    }

    /**
     * Builds one MDMotionDetection from the three parsers and rejects when isValid() returns
     * false.
     */
    public Promise<MDMotionDetection> getMotionDetection(boolean refresh) {
        Deferred<MDMotionDetection> deferred = new Deferred<MDMotionDetection>();
        getConfig(MDIpcamConfigType.MotionDetection, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                MDMotionDetection info = new MDMotionDetection();
                info.enabled = _getMotionDetectionEnabled(config);
                info.sensitivity = _getMotionDetectionSensitivity(config);
                info.area = _getMotionDetectionArea(config);

                if (info.isValid()) {
                    deferred.resolve(info);
                } else {
                    deferred.reject(new Exception("Invalid motion detection info"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * Verified with equals between the requested record and one re-parsed from the returned map,
     * so the result depends on how MDMotionDetection.equals compares enable, sensitivity and area.
     */
    public Promise<Void> setMotionDetection(final MDMotionDetection info) {
        Deferred<Void> deferred = new Deferred<Void>();
        HashMap<String, String> newConfig = _getParamForMotionDetection(info);
        setConfig(MDIpcamConfigType.MotionDetection, newConfig).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                MDMotionDetection newInfo = new MDMotionDetection();
                newInfo.enabled = _getMotionDetectionEnabled(config);
                newInfo.sensitivity = _getMotionDetectionSensitivity(config);
                newInfo.area = _getMotionDetectionArea(config);

                if (info.equals(newInfo)) {
                    deferred.resolve(null);
                } else {
                    deferred.reject(new Exception("Motion detection not changed"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

	// PIR Motion Detection
    public Promise<Boolean> getMotionDetectionPirEnabled(boolean refresh) {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        getConfig(MDIpcamConfigType.MotionDetection, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                deferred.resolve(_getMotionDetectionPirEnabled(config));
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    public Promise<Void> setMotionDetectionPirEnabled(final boolean enabled) {
        Deferred<Void> deferred = new Deferred<Void>();
        HashMap<String, String> newConfig = _getParamForMotionDetectionPirEnabled(enabled);
        setConfig(MDIpcamConfigType.MotionDetection, newConfig).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                boolean newEnabled = _getMotionDetectionPirEnabled(config);
                if (enabled == newEnabled) {
                    deferred.resolve(null);
                } else {
                    deferred.reject(new Exception("Motion detection state not changed"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    public Promise<Integer> getMotionDetectionPirSensitivity(boolean refresh) {
        Deferred<Integer> deferred = new Deferred<Integer>();
    	getConfig(MDIpcamConfigType.MotionDetection, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
            	deferred.resolve(_getMotionDetectionPirSensitivity(config));
            }
    	}).fail(new MDBaseDevice.TransparentFail(deferred));

    	return deferred.promise();
    }

    /**
     * Verification compares only enabled and sensitivity with ==; the area is neither parsed nor
     * checked for PIR.
     */
    public Promise<Void> setMotionDetectionPir(final MDMotionDetection info) {
        Deferred<Void> deferred = new Deferred<Void>();
        HashMap<String, String> newConfig = _getParamForMotionDetectionPir(info);
        setConfig(MDIpcamConfigType.MotionDetection, newConfig).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                MDMotionDetection newInfo = new MDMotionDetection();
                newInfo.enabled = _getMotionDetectionPirEnabled(config);
                newInfo.sensitivity = _getMotionDetectionPirSensitivity(config);

                if (info.enabled == newInfo.enabled && info.sensitivity == newInfo.sensitivity) {
                    deferred.resolve(null);
                } else {
                    deferred.reject(new Exception("Motion detection not changed"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * Reads the SoundDetection entry, from the cache unless refresh is true.
     */
    public Promise<Boolean> getSoundDetectionEnabled(boolean refresh) {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        getConfig(MDIpcamConfigType.SoundDetection, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                deferred.resolve(_getSoundDetectionEnabled(config));
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    public Promise<Void> setSoundDetectionEnabled(final boolean enabled) {
        Deferred<Void> deferred = new Deferred<Void>();
        HashMap<String, String> newConfig = _getParamForSoundDetectionEnabled(enabled);
        setConfig(MDIpcamConfigType.SoundDetection, newConfig).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                boolean newEnabled = _getSoundDetectionEnabled(config);
                if (enabled == newEnabled) {
                    deferred.resolve(null);
                } else {
                    deferred.reject(new Exception("Sound detection state not changed"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * Combines the enable flag and the threshold, and rejects when isValid() returns false.
     */
    public Promise<MDSoundDetection> getSoundDetection(boolean refresh) {
        Deferred<MDSoundDetection> deferred = new Deferred<MDSoundDetection>();
        getConfig(MDIpcamConfigType.SoundDetection, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                MDSoundDetection info = new MDSoundDetection();
                info.enabled = _getSoundDetectionEnabled(config);
                info.threshold = _getSoundDetectionThreshold(config);

                if (info.isValid()) {
                    deferred.resolve(info);
                } else {
                    deferred.reject(new Exception("Invalid sound detection info"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * Verified through MDSoundDetection.equals against the enable flag and threshold re-parsed
     * from the returned map.
     */
    public Promise<Void> setSoundDetection(final MDSoundDetection info) {
        Deferred<Void> deferred = new Deferred<Void>();
        HashMap<String, String> newConfig = _getParamForSoundDetection(info);
        setConfig(MDIpcamConfigType.SoundDetection, newConfig).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                MDSoundDetection newInfo = new MDSoundDetection();
                newInfo.enabled = _getSoundDetectionEnabled(config);
                newInfo.threshold = _getSoundDetectionThreshold(config);

                if (info.equals(newInfo)) {
                    deferred.resolve(null);
                } else {
                    deferred.reject(new Exception("Sound detection not changed"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * The ceiling-mount flag lives in the Sensor config category.
     */
    public Promise<Boolean> getIsCeilingMount(boolean refresh) {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        getConfig(MDIpcamConfigType.Sensor, refresh).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> result) {
                boolean isCeiling = _getCeilingConfig(result);
                deferred.resolve(isCeiling);
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));
        return deferred.promise();
    }


    /**
     * Resolves with the confirmed value rather than null, unlike the Void setters above.
     */
    public Promise<Boolean> setCeilingMount(final boolean enable) {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        HashMap<String, String> newConfig = _setCeilingConfig(enable);
        setConfig(MDIpcamConfigType.Sensor, newConfig).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                boolean result = _getCeilingConfig(config);

                if (enable == result) {
                    deferred.resolve(enable);
                } else {
                    deferred.reject(new Exception("CeilingMode not changed"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));
        return deferred.promise();
    }

    /**
     * When the model supports privacy mode, the state is read fresh from the camera on every call;
     * models without support resolve false without a request.
     */
    public Promise<Boolean> getPrivacyModeState() {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        if (hasPrivacyMode()) {
            getConfig(MDIpcamConfigType.PrivacyMode, true).done(new Promise.Done<HashMap<String, String>>() {
                @Override
                public void onDone(HashMap<String, String> result) {
                    boolean isPrivacyMode = _getPrivacyModeConfig(result);
                    deferred.resolve(isPrivacyMode);
                }
            }).fail(new MDBaseDevice.TransparentFail(deferred));
        }
        else {
            deferred.resolve(false);
        }

        return deferred.promise();
    }

    /**
     * The write is sent without checking hasPrivacyMode; the returned state is then compared with
     * the request.
     */
    public Promise<Boolean> setPrivacyMode(final boolean enable) {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        HashMap<String, String> newConfig = _setPrivacyModeConfig(enable);
        setConfig(MDIpcamConfigType.PrivacyMode, newConfig).done(new Promise.Done<HashMap<String, String>>() {
            @Override
            public void onDone(HashMap<String, String> config) {
                boolean result = _getPrivacyModeConfig(config);

                if (enable == result) {
                    deferred.resolve(enable);
                } else {
                    deferred.reject(new Exception("Privacy mode not changed"));
                }
            }
        }).fail(new MDBaseDevice.TransparentFail(deferred));
        return deferred.promise();
    }

    public abstract Promise<Boolean> disableAccessPointMode();

    /**
     * Returns the cached file path when the file exists and refresh is false. Otherwise it fetches
     * a stream from the subclass, writes it to that same path and resolves with the path.
     */
    public Promise<String> getSnapshot(boolean refresh) {
        Deferred<String> deferred = new Deferred<String>();
        final String snapshotPath = getCachedSnapshotPath();
        File snapshotFile = new File(snapshotPath);
        if (!refresh && snapshotFile != null && snapshotFile.exists()) {
            deferred.resolve(snapshotPath);
        } else {
            LogUtil.e(TAG, "Retrieve Snapshot");
            _getSnapshot().done(new Promise.Done<InputStream>() {
                @Override
                public void onDone(InputStream inputStream) {
                    // Resolves with the path only after the whole stream has been written and
                    // closed.
                    if (saveCachedSnapshot(inputStream)) {
                        deferred.resolve(snapshotPath);
                    }
                    else {
                        deferred.reject(new Exception("Unable to save snapshot"));
                    }
                }
            }).fail(new MDBaseDevice.TransparentFail(deferred));
        }
        return deferred.promise();
    }
    
	protected abstract Promise<InputStream> _getSnapshot();
	
	/**
	 * A cache dir /c and device ID X give /c/snapshot_X.img. A null device ID yields the literal
	 * name snapshot_null.img, which every such device shares.
	 */
	private String getCachedSnapshotPath() {
		File cacheDir = MDManager.getInstance().getCacheDir();
		return cacheDir.getAbsolutePath() + "/snapshot_" + getDeviceID() + ".img";
	}
	
	/**
	 * Copies in 8 KiB chunks until read returns -1. saved becomes true only after the loop and
	 * both closes succeed, so any IO failure leaves it false. The finally block closes both
	 * streams again on every path, so the input stream is released even when the file cannot be
	 * opened.
	 */
	private boolean saveCachedSnapshot(InputStream inputStream) {
        boolean saved = false;
		String snapShotPath = getCachedSnapshotPath();
		File snapShotFile = new File(snapShotPath);
		OutputStream os = null;
		try {
            os = new FileOutputStream(snapShotFile);
            byte[] buffer = new byte[8 * 1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.close();
            inputStream.close();
			saved = true;
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        return saved;
    }

    /**
     * Deletes the snapshot file if it exists; the result of delete is ignored.
     */
    private void removeCachedSnapshot() {
        String snapShotPath = getCachedSnapshotPath();
        File snapShotFile = new File(snapShotPath);
        if (snapShotFile != null && snapShotFile.exists()) {
            snapShotFile.delete();
        }
    }
	
	/**
	 * Null unless a subclass assigns mPlaybackManager; the base never sets it.
	 */
	public SdPlaybackManager getSdPlaybackManager() {
		return mPlaybackManager;
	}
	
	public abstract Promise<Boolean> setSoundNotifyEnabled(Boolean enabled);
    public abstract int _parseSoundNotifyValue(InputStream result);

	/**
	 * Asks the cloud for fresh tunnel info for this device ID, hands it to the tunnel and chains
	 * the tunnel's promise into the result. A cloud failure rejects directly.
	 */
	public Promise<Boolean> update() {
		final Deferred<Boolean> deferred = new Deferred<Boolean>();
		MDCloud cloud = MDManager.getInstance().getCloud();
		cloud.updateTunnelInfo(getDeviceID()).done(new Promise.Done<MDCloudDevice.MDCloudDeviceMydlink>() {
			@Override
			public void onDone(MDCloudDevice.MDCloudDeviceMydlink result) {
				mTunnel.update(result).then(deferred);
			}
		}).fail(new Promise.Fail() {
			@Override
			public void onFail(Exception e) {
				deferred.reject(e);
			}
		});
		return deferred.promise();
	}

    @Override 
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof MDBaseIpcam) {
            MDBaseIpcam target = (MDBaseIpcam) object;
            String targetMydlinkId = target.getMydlinkNumber();
            String myMydlinkId = getMydlinkNumber();
            if (targetMydlinkId != null && myMydlinkId != null) {
                result = targetMydlinkId.equals(myMydlinkId);
            }
            else {
                String targetMac = target.getMACAddress();
                String myMac = getMACAddress();
                if (targetMac != null && myMac != null && targetMac.equals(myMac)) {
                    result = true;
                }
            }
        }
        else {
            result = super.equals(object);
        }
        return result;
    }

    @Override
    public void onTunnelStateChanged(MDTunnel tunnel, MDTunnel.MDTunnelState state) {
        LogUtil.v(TAG, "onTunnelStateChanged " + state.name());
        switch(state) {
        	case INIT: 
                goIpcamState(MDIpcamState.INIT, false);
                break;
        	case READY: 
        	    setup();
        	    break;
        	case ERROR: 
                goIpcamState(MDIpcamState.ERROR, false);
                break;
			default:
				break;
        }
    }

    /**
     * Payload that goroIpcamState posts on the default EventBus, carrying the camera and its new
     * state.
     */
    public class EventIpcamStateChanged {
        public MDBaseIpcam ipcam;
        public MDIpcamState state;

        public EventIpcamStateChanged(MDBaseIpcam ipcam, MDIpcamState state) {
            this.ipcam = ipcam;
            this.state = state;
        }
    }
    
    /**
     * Posts only on a real change unless force is set; prepare uses force to re-announce READY.
     * The event is built after the assignment, so it always carries the requested state.
     */
    protected void goIpcamState(MDIpcamState state, boolean force) {
        if (force || mState != state) {
            mState = state;
            EventBus.getDefault().post(new EventIpcamStateChanged(this, mState));
        }
    }

    public boolean isReady() {
        return mState == MDIpcamState.READY;
    }

    /**
     * Returns null, not an empty list, for a null or empty map. Pair order follows HashMap
     * iteration order, which is unspecified.
     */
    protected List<NameValuePair> hashMapToNameValuePairList(HashMap<String, String> hashMap) {
        List<NameValuePair> list = null;
        if (hashMap != null && hashMap.size() > 0) {
            list = new ArrayList<NameValuePair>();
            for (String key: hashMap.keySet()) {
                String value = hashMap.get(key);
                list.add(new BasicNameValuePair(key, value));
            }
        }
        return list;
    }

    /**
     * Each setting has a parser that reads it from a config map and a builder for the params to
     * write; the setters use the parser again on the returned map to confirm the change.
     */
    protected abstract boolean _getMicEnabled(HashMap<String, String> config);
    protected abstract HashMap<String, String> _getParamForMicEnabled(boolean enabled);

    protected abstract MDDayNightMode _getDayNightMode(HashMap<String, String> config);
    protected abstract HashMap<String, String> _getParamForDayNightMode(MDDayNightMode mode);

    protected abstract boolean _getMotionDetectionEnabled(HashMap<String, String> config);
    protected abstract HashMap<String, String> _getParamForMotionDetectionEnabled(boolean enabled);

    protected abstract boolean[][] _getMotionDetectionArea(HashMap<String, String> config);
    protected abstract int _getMotionDetectionSensitivity(HashMap<String, String> config);
    protected abstract HashMap<String, String> _getParamForMotionDetection(MDMotionDetection info);

    protected abstract boolean _getMotionDetectionPirEnabled(HashMap<String, String> config);
    protected abstract HashMap<String, String> _getParamForMotionDetectionPirEnabled(boolean enabled);

    protected abstract int _getMotionDetectionPirSensitivity(HashMap<String, String> config);
    protected abstract HashMap<String, String> _getParamForMotionDetectionPir(MDMotionDetection info);

    protected abstract boolean _getSoundDetectionEnabled(HashMap<String, String> config);
    protected abstract HashMap<String, String> _getParamForSoundDetectionEnabled(boolean enabled);

    protected abstract int _getSoundDetectionThreshold(HashMap<String, String> config);
    protected abstract HashMap<String, String> _getParamForSoundDetection(MDSoundDetection info);

    protected abstract boolean _getCeilingConfig(HashMap<String, String> config);
    protected abstract HashMap<String, String> _setCeilingConfig(boolean enable);

    protected abstract boolean _getPrivacyModeConfig(HashMap<String, String> config);
    protected abstract HashMap<String, String> _setPrivacyModeConfig(boolean enable);

    /**
     * _getVideoProfiles calls this with IDs starting at 1, one call per counted profile.
     */
    protected abstract IpcamProfileInfo _getVideoProfileByID(HashMap<String, String> config, int profileID);
    protected abstract MDVideoResolution _getVideoResolution(HashMap<String, String> config);
    protected abstract HashMap<String, String> _getParamForVideoResolution(int profileId, MDVideoResolution resolution);
    /**
     * Pan and tilt are passed through as given; their units and ranges are left to the subclass.
     */
    public abstract Promise<Boolean> setPTZ(int pan, int tilt);
    public abstract Promise<Boolean> setPTZGoHome();

}
