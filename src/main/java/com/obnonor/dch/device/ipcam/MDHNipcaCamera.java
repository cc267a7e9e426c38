/*
 * Adapts one family of network cameras to the MDBaseIpcam contract by mapping each setting to a
 * CGI path on the camera and translating between key/value maps and typed values. Config reads and
 * writes use getApiForConfig to pick the path, then go through mTunnel. The _get* methods parse a
 * fetched map, and the _getParamFor* methods build the map to post; several of them fill missing
 * fields from the cached mConfigs entry. PTZ moves, snapshots, sound notifications and
 * access-point shutdown start a worker thread and return a Deferred's promise, which the tunnel
 * callback settles. Sound notifications keep their current SoundNotifyThread in
 * mSoundNotifyThread, and getSoundNotifyThread stops it before replacing it.
 */
package com.obnonor.dch.device.ipcam;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.ipcam.audio.MDNipcaAudioPlayer;
import com.obnonor.dch.device.ipcam.soundnotify.SoundNotifyThread;
import com.obnonor.dch.device.ipcam.video.MDMotionJpegTexturePlayer;
import com.obnonor.dch.device.ipcam.video.MDNipcaTexturePlayer;
import com.obnonor.dch.device.ipcam.videoprofile.IpcamProfileInfo;
import com.obnonor.dch.device.ipcam.videoprofile.NipcaIpcamProfileInfo;
import com.obnonor.lib.player2.video.SixUriTexturePlayer;
import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

/**
 * Protected constants and the overridable hooks getSnapshotUrl, getApiForConfig,
 * _loadVideoResolutionDummyParams and _getSoundNotifyCommand let subclasses swap paths or
 * parameters while reusing the request flow written here.
 */
public class MDHNipcaCamera extends MDBaseIpcam {
    private static final String TAG = "MDHNipcaCamera";

    // PCM api
    private static final String NIPCA_API_PCM = "audio/ACAS.cgi?profileid=2";

    // video config param settings
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_QUALITY = "quality";
    /**
     * Fixed codec settings that _loadVideoResolutionDummyParams sends with a resolution change.
     * Motion-JPEG uses the fixed-quality mode, Medium quality and 5 fps; H.264 uses CBR at 15 fps
     * with the high bit rate.
     */
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_QUALITY_DEFAULT = "Medium";
    private static final String NIPCA_API_VIDEO_CONFIG_PARAM_RESOLUTION = "resolution";
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_MODE = "qualitymode";
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_MODE_JPEG = "Fixquality";
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_MODE_H264 = "CBR";
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_FRAME_RATE = "framerate";
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_FRAME_RATE_JPEG = "5";
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_FRAME_RATE_H264 = "15";
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_BIT_RATE = "bitrate";
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_BIT_RATE_H264_HIGH = "768";
    protected static final String NIPCA_API_VIDEO_CONFIG_PARAM_BIT_RATE_H264_LOW = "512";

    /**
     * Switch values for sensor mirror and flip and for the access-point enable flag; the mic,
     * motion, PIR and sound toggles use yes and no instead.
     */
    protected static final String NIPCA_API_CONFIG_PARAM_ON = "on";
    protected static final String NIPCA_API_CONFIG_PARAM_OFF = "off";

    // config api
    protected static final String NIPCA_API_STREAM_CONFIG = "config/stream_info.cgi";
    private static final String NIPCA_API_VIDEO_CONFIG = "config/video.cgi";
    private static final String NIPCA_API_TURN_ON_MIC = "config/mic.cgi";
    /**
     * The mic is toggled with enable=yes or enable=no, the same pair _getMicEnabled reads back.
     */
    private static final String NIPCA_API_TURN_ON_MIC_PARAM = "enable";
    private static final String NIPCA_API_DAY_NIGHT_MODE = "config/icr.cgi";
    private static final String NIPCA_API_DAY_NIGHT_MODE_PARAM = "mode";
    private static final String NIPCA_API_MOTION_DETECTION = "config/motion.cgi";
    private static final String NIPCA_API_MOTION_DETECTION_ENABLED = "enable";
    private static final String NIPCA_API_MOTION_DETECTION_AREA = "mbmask";
    private static final String NIPCA_API_MOTION_DETECTION_SENSITIVITY = "sensitivity";
    /**
     * Fallback sensitivity for both motion and PIR requests when the cached motion config lacks a
     * value.
     */
    private static final String NIPCA_API_MOTION_DETECTION_SENSITIVITY_DEFAULT = "80";
    private static final String NIPCA_API_MOTION_DETECTION_PIR = "pir";
    private static final String NIPCA_API_MOTION_DETECTION_PIR_SENSITIVITY = "pir_sensitivity";
    /**
     * Mask sent when motion detection is turned off and no cached mask exists; the constant below
     * is sent when it is turned on in the same situation.
     */
    private static final String NIPCA_API_MOTION_DETECTION_AREA_EMPTY = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";

    private static final String NIPCA_API_MOTION_DETECTION_AREA_FULL = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    private static final String NIPCA_API_SENSOR_CONFIG = "config/sensor.cgi";
    private static final String NIPCA_API_SENSOR_CONFIG_MIRROR = "mirror";
    private static final String NIPCA_API_SENSOR_CONFIG_FLIP = "flip";
    protected static final String NIPCA_API_PRIVACY_MODE_CONFIG = "config/privacy.cgi";
    protected static final String NIPCA_API_PRIVACY_MODE_CONFIG_ENABLE = "enable";
    protected static final String NIPCA_API_PRIVACY_MODE_CONFIG_MANUAL = "manual";
    private static final String NIPCA_API_SOUND_DETECTION = "config/audio_detection.cgi";
    private static final String NIPCA_API_SOUND_DETECTION_ENABLED = "enable";
    private static final String NIPCA_API_SOUND_DETECTION_SENSITIVITY = "sensitivity";
    /**
     * Fallback sound sensitivity used when the cached sound config lacks a value.
     */
    private static final String NIPCA_API_SOUND_DETECTION_SENSITIVITY_DEFAULT = "80";

    /**
     * Streamed endpoint that setSoundNotifyEnabled opens; its stream is handed to a
     * SoundNotifyThread.
     */
    private static final String NIPCA_API_SOUND_DETECTION_NOTIFY = "config/notify_stream.cgi";

    // camera info
    protected static final String NIPCA_API_CAMERA_INFO = "config/camera_info.cgi";
    protected static final String NIPCA_API_CAMERA_INFO_NAME = "name";

    // Access point mode config
    private static final String NIPCA_API_ACCESS_POINT_MODE = "config/wireless_ap.cgi";
    private static final String NIPCA_API_ACCESS_POINT_MODE_PARAM = "enable";

    // for ptz event
    private static final String NIPCA_API_PTZ = "config/ptz_move_rel.cgi";
    /**
     * Relative pan and tilt step parameters, sent as plain decimal integers by setPTZ.
     */
    private static final String NIPCA_API_PTZ_PARAM_PANS = "p";
    private static final String NIPCA_API_PTZ_PARAM_TILTS = "t";

    // for ptz goHome
    private static final String NIPCA_API_PTZ_HOME = "config/ptz_home.cgi";

    // snapshot
    private static final String NIPCA_API_SNAPSHOT = "image/jpeg.cgi";

    private static final int asciiCR = 13;  // \r byte value
    /**
     * Key expected before the equals sign in a sound notification, as in audio_detect_val=42.
     */
    private final String soundNotifyToken = "audio_detect_val";

    /**
     * The current sound listener. getSoundNotifyThread replaces it, and disabling notifications
     * stops it.
     */
    protected SoundNotifyThread mSoundNotifyThread;

    /**
     * Accepts a model by a prefix match, or when either of the two related camera classes accepts
     * it.
     */
    public static boolean supportsModel(String model) {
        boolean supported = false;
        if (model.startsWith("DCS-935") || MDHLegacyCamera.supportsModel(model) || MDHNipcaAuthCamera.supportsModel(model)) {
            supported = true;
        }
        return supported;
    }

    /**
     * Unlike the cloud constructor, this one assigns no audio player here.
     */
    public MDHNipcaCamera(MDNode dev) {
        super(dev);
    }

    /**
     * Installs the audio player for this camera type after the base class has been set up.
     */
    public MDHNipcaCamera(MDCloudDevice dev) {
        super(dev);
        mAudioPlayer = new MDNipcaAudioPlayer();
    }

    @Override
    protected String getPcmApi() {
        return NIPCA_API_PCM;
    }

    /**
     * Builds a fresh player on every call and stores it in mVideoPlayer, so a previous player is
     * replaced rather than reused. The motion-JPEG player is given the auth cookie; the H.264
     * player is not.
     */
    @Override
    public SixUriTexturePlayer getVideoPlayer() {
        if (use264()) {
            mVideoPlayer = new MDNipcaTexturePlayer();
        } else {
            mVideoPlayer = new MDMotionJpegTexturePlayer(getAuthCookie());
        }
        return mVideoPlayer;
    }

    /**
     * Posts a relative move on a worker thread. The promise resolves true once the tunnel reports
     * completion, and the response map is not inspected.
     */
    @Override
    public Promise<Boolean> setPTZ(int newPans, int newTilts) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair(NIPCA_API_PTZ_PARAM_PANS, String.valueOf(newPans)));
                params.add(new BasicNameValuePair(NIPCA_API_PTZ_PARAM_TILTS, String.valueOf(newTilts)));

                mTunnel.postInfo(NIPCA_API_PTZ, params).done(new Promise.Done<HashMap<String, String>>() {
                    @Override
                    public void onDone(HashMap<String, String> result) {
                        deferred.resolve(true);
                    }
                });
            }
        });
        thr.start();
        return deferred.promise();
    }

    /**
     * Same pattern as setPTZ, but posts act=go to the home path with no pan or tilt values.
     */
    @Override
    public Promise<Boolean> setPTZGoHome() {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("act", "go"));
                mTunnel.postInfo(NIPCA_API_PTZ_HOME, params).done(new Promise.Done<HashMap<String, String>>() {
                    @Override
                    public void onDone(HashMap<String, String> result) {
                        deferred.resolve(true);
                    }
                });
            }
        });
        thr.start();
        return deferred.promise();
    }

    /**
     * Overridable, so a subclass can point _getSnapshot at another path while keeping its
     * threading and cookie handling.
     */
    protected String getSnapshotUrl() {
        return NIPCA_API_SNAPSHOT;
    }

    /**
     * Fetches the image stream with the auth cookie on a worker thread. It rejects with a null
     * reason when the tunnel yields no stream, so callers must not assume an Exception.
     */
    @Override
    public Promise<InputStream> _getSnapshot() {
        final Deferred<InputStream> deferred = new Deferred<InputStream>();
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                mTunnel.getInputStream(getSnapshotUrl(), getAuthCookie()).done(new Promise.Done<InputStream>() {
                    @Override
                    public void onDone(InputStream result) {
                        if (result == null) {
                            deferred.reject(null);
                        } else {
                            deferred.resolve(result);
                        }
                    }
                });
            }
        });
        thr.start();
        return deferred.promise();
    }

    /**
     * Maps a config type to its CGI path. Any type not listed logs an error and yields null, which
     * _getConfig turns into a rejection and _setConfig into a null return.
     */
    protected String getApiForConfig(MDIpcamConfigType type) {
        String api = null;
        switch (type) {
            case Stream:
                api = NIPCA_API_STREAM_CONFIG;
                break;
            case Video:
                api = NIPCA_API_VIDEO_CONFIG;
                break;
            case Mic:
                api = NIPCA_API_TURN_ON_MIC;
                break;
            case DayNight:
                api = NIPCA_API_DAY_NIGHT_MODE;
                break;
            case MotionDetection:
                api = NIPCA_API_MOTION_DETECTION;
                break;
            case SoundDetection:
                api = NIPCA_API_SOUND_DETECTION;
                break;
            case Sensor:
                api = NIPCA_API_SENSOR_CONFIG;
                break;
            case PrivacyMode:
                api = NIPCA_API_PRIVACY_MODE_CONFIG;
                break;
            default:
                LogUtil.e(TAG, "Undefined config type: " + type.name());
                break;
        }
        return api;
    }

    /**
     * A null path rejects the promise immediately. Otherwise the tunnel's result reaches the
     * caller through the deferred.
     */
    @Override
    protected Promise<HashMap<String, String>> _getConfig(MDIpcamConfigType type, HashMap<String, String> params) {
        Deferred<HashMap<String, String>> deferred = new Deferred<HashMap<String, String>>();
        String api = getApiForConfig(type);
        List<NameValuePair> nvParams = hashMapToNameValuePairList(params);
        if (api != null) {
            mTunnel.getInfo(api, nvParams, null).then(deferred);
        } else {
            deferred.reject(new Exception("Undefined api for config type: " + type.name()));
        }
        return deferred.promise();
    }

    /**
     * Unlike _getConfig, an unmapped type returns null instead of a rejected promise, so callers
     * must null-check before chaining.
     */
    @Override
    protected Promise<HashMap<String, String>> _setConfig(MDIpcamConfigType type, HashMap<String, String> config) {
        String api = getApiForConfig(type);
        List<NameValuePair> params = hashMapToNameValuePairList(config);
        return (api != null) ? mTunnel.postInfo(api, params) : null;
    }

    @Override
    protected IpcamProfileInfo _getVideoProfileByID(HashMap<String, String> config, int profileID) {
        return new NipcaIpcamProfileInfo(config, profileID);
    }

    /**
     * Returns UNKNOWN for a null map, and also when the resolution key is missing, which it logs.
     * A present code string is translated by IpcamProfileInfo.
     */
    @Override
    protected MDVideoResolution _getVideoResolution(HashMap<String, String> config) {
        MDVideoResolution ret = MDVideoResolution.UNKNOWN;
        if (config != null) {
            String codeStr = config.get(NIPCA_API_VIDEO_CONFIG_PARAM_RESOLUTION);
            if (codeStr != null) {
                ret = IpcamProfileInfo.getVideoResolutionByCode(codeStr);
            } else {
                LogUtil.e(TAG, "resolution not found");
            }
        }
        return ret;
    }

    /**
     * Returns null when the resolution has no code, so no request body exists. Otherwise the map
     * carries profileid, the resolution code and the codec settings; under H.264 that is
     * profileid=1, resolution, qualitymode=CBR, framerate=15 and bitrate=768.
     */
    @Override
    protected HashMap<String, String> _getParamForVideoResolution(int profileID, MDVideoResolution resolution) {
        String resolutionCode = IpcamProfileInfo.getCodeByVideoResolution(resolution);
        HashMap<String, String> ret = null;
        if (resolutionCode != null) {
            ret = new HashMap<String, String>();
            ret.put("profileid", String.valueOf(profileID));
            ret.put(NIPCA_API_VIDEO_CONFIG_PARAM_RESOLUTION, resolutionCode);
            // Added after the resolution keys, so a subclass map that also held profileid or
            // resolution would overwrite them.
            ret.putAll(_loadVideoResolutionDummyParams(profileID));
        }
        return ret;
    }

    /**
     * Chooses codec settings with use264(), the same switch getVideoPlayer uses to pick the
     * player.
     */
    protected HashMap<String, String> _loadVideoResolutionDummyParams(int profileID) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (use264()) {
            map.put(NIPCA_API_VIDEO_CONFIG_PARAM_MODE, NIPCA_API_VIDEO_CONFIG_PARAM_MODE_H264);
            map.put(NIPCA_API_VIDEO_CONFIG_PARAM_FRAME_RATE, NIPCA_API_VIDEO_CONFIG_PARAM_FRAME_RATE_H264);
            map.put(NIPCA_API_VIDEO_CONFIG_PARAM_BIT_RATE, NIPCA_API_VIDEO_CONFIG_PARAM_BIT_RATE_H264_HIGH);
        } else {
            map.put(NIPCA_API_VIDEO_CONFIG_PARAM_MODE, NIPCA_API_VIDEO_CONFIG_PARAM_MODE_JPEG);
            map.put(NIPCA_API_VIDEO_CONFIG_PARAM_QUALITY, NIPCA_API_VIDEO_CONFIG_PARAM_QUALITY_DEFAULT);
            map.put(NIPCA_API_VIDEO_CONFIG_PARAM_FRAME_RATE, NIPCA_API_VIDEO_CONFIG_PARAM_FRAME_RATE_JPEG);
        }
        return map;
    }

    /**
     * Only the exact string yes counts as enabled; a null map, a missing key or any other value
     * gives false.
     */
    @Override
    protected boolean _getMicEnabled(HashMap<String, String> config) {
        boolean ret = false;
        if (config != null) {
            String str = config.get("enable");
            if (str != null) {
                ret = (str.equals("yes"));
            }
        }
        return ret;
    }

    /**
     * Produces enable=yes or enable=no, which _getMicEnabled reads back.
     */
    @Override
    protected HashMap<String, String> _getParamForMicEnabled(boolean enabled) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NIPCA_API_TURN_ON_MIC_PARAM, (enabled ? "yes" : "no"));
        return map;
    }

    /**
     * Matches the three mode strings exactly. Any other value stays Unknown, and so does a null
     * map.
     */
    @Override
    protected MDDayNightMode _getDayNightMode(HashMap<String, String> config) {
        MDDayNightMode ret = MDDayNightMode.Unknown;
        if (config != null) {
            String modeStr = config.get(NIPCA_API_DAY_NIGHT_MODE_PARAM);
            if (modeStr.equals("auto")) {
                ret = MDDayNightMode.Auto;
            } else if (modeStr.equals("day")) {
                ret = MDDayNightMode.Day;
            } else if (modeStr.equals("night")) {
                ret = MDDayNightMode.Night;
            }
        }
        return ret;
    }

    /**
     * Returns null for Unknown or any mode without a string, so no day/night body is built.
     */
    @Override
    protected HashMap<String, String> _getParamForDayNightMode(MDDayNightMode mode) {
        String modeStr = null;
        switch (mode) {
            case Auto:
                modeStr = "auto";
                break;
            case Day:
                modeStr = "day";
                break;
            case Night:
                modeStr = "night";
                break;
            default:
                break;
        }
        HashMap<String, String> ret = null;
        if (modeStr != null) {
            ret = new HashMap<String, String>();
            ret.put(NIPCA_API_DAY_NIGHT_MODE_PARAM, modeStr);
        }
        return ret;
    }

    @Override
    protected boolean _getMotionDetectionEnabled(HashMap<String, String> config) {
        boolean ret = false;
        if (config != null) {
            String enableStr = config.get(NIPCA_API_MOTION_DETECTION_ENABLED);
            if (enableStr != null) {
                ret = (enableStr.equals("yes"));
            }
        }
        return ret;
    }

    /**
     * Builds a full motion request, not just the flag, carrying area and sensitivity over from the
     * cached MotionDetection config in mConfigs. Without a cached value, the mask falls back to
     * the full or empty constant depending on enabled, and the sensitivity to 80.
     */
    @Override
    protected HashMap<String, String> _getParamForMotionDetectionEnabled(boolean enabled) {
        HashMap<String, String> map = new HashMap<String, String>();
        String enableStr = (enabled ? "yes" : "no");
        map.put(NIPCA_API_MOTION_DETECTION_ENABLED, enableStr);

        HashMap<String, String> motionConfigMap = mConfigs.get(MDIpcamConfigType.MotionDetection);
        String areaStr = enabled ? NIPCA_API_MOTION_DETECTION_AREA_FULL : NIPCA_API_MOTION_DETECTION_AREA_EMPTY;  // default to be full area detection or no area detection
        String sensitivityStr = NIPCA_API_MOTION_DETECTION_SENSITIVITY_DEFAULT;  // default to be NIPCA_API_MOTION_DETECTION_SENSITIVITY_DEFAULT
        if (motionConfigMap != null) {
            String tmpAreaStr = motionConfigMap.get(NIPCA_API_MOTION_DETECTION_AREA);
            if (tmpAreaStr != null) {
                areaStr = tmpAreaStr;
            }
            String tmpSensitivityStr = motionConfigMap.get(NIPCA_API_MOTION_DETECTION_SENSITIVITY);
            if (tmpSensitivityStr != null) {
                sensitivityStr = tmpSensitivityStr;
            }
        }
        map.put(NIPCA_API_MOTION_DETECTION_AREA, areaStr);
        map.put(NIPCA_API_MOTION_DETECTION_SENSITIVITY, sensitivityStr);
        return map;
    }

    /**
     * Returns -1 when the map or key is absent. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    @Override
    protected int _getMotionDetectionSensitivity(HashMap<String, String> config) {
        int ret = -1;
        if (config != null) {
            String sensitivityStr = config.get(NIPCA_API_MOTION_DETECTION_SENSITIVITY);
            if (sensitivityStr != null) {
                ret = Integer.parseInt(sensitivityStr);
            }
        }
        return ret;
    }

    /**
     * Samples the mask into a 5x5 grid by reading one character per cell, at position r*60 + c*2.
     * For example, cell (2, 3) reads position 126, the first character of that cell's pair in the
     * first of its six repeated rows. A null map or a mask shorter than 25 characters gives null.
     */
    @Override
    protected boolean[][] _getMotionDetectionArea(HashMap<String, String> config) {
        boolean ret[][] = null;
        if (config != null) {
            String areaStr = config.get(NIPCA_API_MOTION_DETECTION_AREA);
            if ((areaStr != null) && (areaStr.length() >= 25)) {
                ret = new boolean[5][5];
                for (int r = 0; r < 5; ++r) {
                    for (int c = 0; c < 5; ++c) {
                        // each grid row spans 6 mask rows of 10 chars
                        int startPos = r * 60 + c * 2;
                        // Only the first character of each two-character cell is checked, and any
                        // character other than 0 marks the cell active.
                        String codeStr = areaStr.substring(startPos, startPos + 1);
                        ret[r][c] = !(codeStr.equals("0"));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Sends the flag, the 300-character mask from getAreaCode and the sensitivity as a decimal
     * string.
     */
    @Override
    protected HashMap<String, String> _getParamForMotionDetection(MDMotionDetection info) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NIPCA_API_MOTION_DETECTION_ENABLED, (info.enabled ? "yes" : "no"));
        String areaStr = getAreaCode(info.area);
        map.put(NIPCA_API_MOTION_DETECTION_AREA, areaStr);
        map.put(NIPCA_API_MOTION_DETECTION_SENSITIVITY, ("" + info.sensitivity));
        return map;
    }

    /**
     * Expands a 5x5 grid into the layout that _getMotionDetectionArea reads: each grid row becomes
     * ten characters, FF or 00 per cell, written six times. The outer loop visits i = 0, 6, 12, 18
     * and 24, and i / repeat maps these to rows 0 to 4. A row of true,false,false,false,true
     * yields FF000000FF six times, and five such blocks make 300 characters. area needs at least
     * five rows of five entries.
     */
    private String getAreaCode(boolean[][] area) {
        String areaString = "";
        int minRow = 0;
        int maxRow = 30; // 5 grid rows, each repeated 6 times
        int repeat = 5; // because of we only have 5 region
        final int ROW_EACH_TIME = 6; // see above
        int minCol = 0;
        int maxCol = 10; // 5 grid columns, 2 chars each
        final int ONE_CHAR_A_TIME = 2;
        for (int i = minRow; i < maxRow; i = i + ROW_EACH_TIME) {
            String rowAreaCode = "";
            for (int j = minCol; j < maxCol; j = j + ONE_CHAR_A_TIME) {
                int row = i / repeat;
                int col = j / ONE_CHAR_A_TIME;
                if (area[row][col])
                    rowAreaCode += "FF";
                else
                    rowAreaCode += "00";
            }
            // Writing the row six times gives each grid cell a block six rows tall and two
            // characters wide.
            for (int k = 0; k < ROW_EACH_TIME; k++) {
                areaString += rowAreaCode;
            }
        }
        return areaString;
    }

    /**
     * Like the motion enable builder, this keeps the cached PIR sensitivity, which it reads from
     * the MotionDetection config. Otherwise it falls back to the motion default of 80.
     */
    @Override
    protected HashMap<String, String> _getParamForMotionDetectionPirEnabled(boolean enabled) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NIPCA_API_MOTION_DETECTION_PIR, (enabled ? "yes" : "no"));

        HashMap<String, String> motionConfigMap = mConfigs.get(MDIpcamConfigType.MotionDetection);
        String sensitivityStr = NIPCA_API_MOTION_DETECTION_SENSITIVITY_DEFAULT;  // default to be NIPCA_API_MOTION_DETECTION_SENSITIVITY_DEFAULT
        if (motionConfigMap != null) {
            String tmpSensitivityStr = motionConfigMap.get(NIPCA_API_MOTION_DETECTION_PIR_SENSITIVITY);
            if (tmpSensitivityStr != null) {
                sensitivityStr = tmpSensitivityStr;
            }
        }
        map.put(NIPCA_API_MOTION_DETECTION_PIR_SENSITIVITY, sensitivityStr);
        return map;
    }

    @Override
    protected boolean _getMotionDetectionPirEnabled(HashMap<String, String> config) {
        boolean ret = false;
        if (config != null) {
            String enableStr = config.get(NIPCA_API_MOTION_DETECTION_PIR);
            if (enableStr != null) {
                ret = (enableStr.equals("yes"));
            }
        }
        return ret;
    }

    /**
     * Returns -1 when the key is absent, and parses the same way as the motion sensitivity.
     */
    @Override
    protected int _getMotionDetectionPirSensitivity(HashMap<String, String> config) {
        int ret = -1;
        if (config != null) {
            String sensitivityStr = config.get(NIPCA_API_MOTION_DETECTION_PIR_SENSITIVITY);
            if (sensitivityStr != null) {
                ret = Integer.parseInt(sensitivityStr);
            }
        }
        return ret;
    }

    /**
     * Reuses MDMotionDetection, taking its enabled flag as the PIR flag and its sensitivity as the
     * PIR sensitivity; the area is not sent.
     */
    @Override
    protected HashMap<String, String> _getParamForMotionDetectionPir(MDMotionDetection info) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NIPCA_API_MOTION_DETECTION_PIR, (info.enabled ? "yes" : "no"));
        map.put(NIPCA_API_MOTION_DETECTION_PIR_SENSITIVITY, ("" + info.sensitivity));
        return map;
    }

    @Override
    protected boolean _getSoundDetectionEnabled(HashMap<String, String> config) {
        boolean ret = false;
        if (config != null) {
            String enableStr = config.get(NIPCA_API_SOUND_DETECTION_ENABLED);
            if (enableStr != null) {
                ret = enableStr.equals("yes");
            }
        }
        return ret;
    }

    /**
     * Keeps the cached sound sensitivity from mConfigs, falling back to 80, so toggling the flag
     * does not reset the threshold.
     */
    @Override
    protected HashMap<String, String> _getParamForSoundDetectionEnabled(boolean enabled) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NIPCA_API_SOUND_DETECTION_ENABLED, (enabled ? "yes" : "no"));

        HashMap<String, String> soundConfigMap = mConfigs.get(MDIpcamConfigType.SoundDetection);
        String sensitivityStr = NIPCA_API_SOUND_DETECTION_SENSITIVITY_DEFAULT;  // default to be NIPCA_API_SOUND_DETECTION_SENSITIVITY_DEFAULT
        if (soundConfigMap != null) {
            String tmpSensitivityStr = soundConfigMap.get(NIPCA_API_SOUND_DETECTION_SENSITIVITY);
            if (tmpSensitivityStr != null) {
                sensitivityStr = tmpSensitivityStr;
            }
        }
        map.put(NIPCA_API_SOUND_DETECTION_SENSITIVITY, sensitivityStr);
        return map;
    }

    /**
     * The threshold is read from the sensitivity key, and _getParamForSoundDetection writes it
     * back under that same key; -1 means the key is absent.
     */
    @Override
    protected int _getSoundDetectionThreshold(HashMap<String, String> config) {
        int ret = -1;
        if (config != null) {
            String sensitivityStr = config.get(NIPCA_API_SOUND_DETECTION_SENSITIVITY);
            if (sensitivityStr != null) {
                ret = Integer.parseInt(sensitivityStr);
            }
        }
        return ret;
    }

    @Override
    protected HashMap<String, String> _getParamForSoundDetection(MDSoundDetection info) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NIPCA_API_SOUND_DETECTION_ENABLED, (info.enabled ? "yes" : "no"));
        map.put(NIPCA_API_SOUND_DETECTION_SENSITIVITY, ("" + info.threshold));
        return map;
    }

    /**
     * Overridable, so a subclass can change the notify path or return null; a null path makes
     * setSoundNotifyEnabled reject at once.
     */
    protected String _getSoundNotifyCommand() {
        return NIPCA_API_SOUND_DETECTION_NOTIFY;
    }

    /**
     * Enabling opens the notify stream on a worker thread and hands it to a new SoundNotifyThread
     * before resolving true. Disabling stops the current thread and resolves false, which reports
     * the new state rather than a failure.
     */
    @Override
    public Promise<Boolean> setSoundNotifyEnabled(final Boolean enable) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        LogUtil.e(TAG, "set enabled " + enable);

        final String soundDetectionNotifyCmd = _getSoundNotifyCommand();
        if (soundDetectionNotifyCmd != null) {
            Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (enable.equals(true)) {
                        mTunnel.getInputStream(soundDetectionNotifyCmd, getAuthCookie()).done(new Promise.Done<InputStream>() {
                            @Override
                            public void onDone(InputStream result) {
                                if (result != null) {
                                    SoundNotifyThread thread = getSoundNotifyThread(result);
                                    thread.startNotify();
                                    deferred.resolve(true);
                                } else {
                                    deferred.reject(new Exception("can not get sound notify input stream"));
                                }
                            }
                        });
                    } else {
                        if (mSoundNotifyThread != null) {
                            mSoundNotifyThread.stopNotify();
                        }
                        deferred.resolve(false);
                    }
                }
            });
            thr.start();
        } else {
            deferred.reject(new Exception("null notify cgi command"));
        }

        return deferred.promise();
    }

    /**
     * Tells any running listener to stop before replacing the field, so the earlier stream's
     * thread is not left active beside the new one.
     */
    protected SoundNotifyThread getSoundNotifyThread(InputStream stream) {
        if (mSoundNotifyThread != null) {
            mSoundNotifyThread.stopNotify();
        }
        mSoundNotifyThread = new SoundNotifyThread(this, stream);
        return mSoundNotifyThread;
    }

    /**
     * Reads one chunk of up to 60 bytes, cuts it at the first carriage return and parses
     * key=value; audio_detect_val=42 followed by CR LF returns 42. A chunk with no CR gives index
     * 0 and an empty string, so it returns -1, as it does at end of stream, on an I/O error or for
     * a different key.
     */
    @Override
    public int _parseSoundNotifyValue(InputStream inputStream) {
        int value = -1;
        int index = 0;
        byte[] byteBuf = new byte[60];
        String parString = null;

        try {
            if (inputStream.read(byteBuf) != -1) {
                parString = new String(byteBuf, "UTF-8");
                index = (parString.indexOf(asciiCR) >= 0) ? parString.indexOf(asciiCR) : 0;
                // Everything from the CR onward is dropped, including any later notification that
                // arrived in the same chunk.
                parString = parString.substring(0, index);
                if (parString.length() > 0) {
                    String[] result = parString.split("=");
                    if (result[0].equals(soundNotifyToken)) {
                        value = Integer.valueOf(result[1]);
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }

        return value;
    }

    /**
     * Ceiling mounting is reported only when both mirror and flip are on; either one alone counts
     * as not mounted.
     */
    @Override
    public boolean _getCeilingConfig(HashMap<String, String> configMap) {
        String mirror = configMap.get(NIPCA_API_SENSOR_CONFIG_MIRROR);
        String flip = configMap.get(NIPCA_API_SENSOR_CONFIG_FLIP);
        return mirror.equals(NIPCA_API_CONFIG_PARAM_ON) && flip.equals(NIPCA_API_CONFIG_PARAM_ON);
    }

    /**
     * Sets mirror and flip together, so one call always produces a pair that _getCeilingConfig
     * reads as on or as off.
     */
    @Override
    public HashMap<String, String> _setCeilingConfig(boolean enable) {
        HashMap<String, String> configParam = new HashMap<String, String>();
        if (enable) {
            configParam.put(NIPCA_API_SENSOR_CONFIG_MIRROR, NIPCA_API_CONFIG_PARAM_ON);
            configParam.put(NIPCA_API_SENSOR_CONFIG_FLIP, NIPCA_API_CONFIG_PARAM_ON);
        } else {
            configParam.put(NIPCA_API_SENSOR_CONFIG_MIRROR, NIPCA_API_CONFIG_PARAM_OFF);
            configParam.put(NIPCA_API_SENSOR_CONFIG_FLIP, NIPCA_API_CONFIG_PARAM_OFF);
        }
        return configParam;
    }

    @Override
    protected boolean _getPrivacyModeConfig(HashMap<String, String> configMap) {
        return false;
    }

    @Override
    protected HashMap<String, String> _setPrivacyModeConfig(boolean enable) {
        return null;
    }

    /**
     * Posts enable=off to the access-point path on a worker thread, logs each returned key and
     * value, and then resolves true.
     */
    @Override
    public Promise<Boolean> disableAccessPointMode() {
        final Deferred<Boolean> deferred = new Deferred<>();
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                String enableParam = NIPCA_API_CONFIG_PARAM_OFF;
                params.add(new BasicNameValuePair(NIPCA_API_ACCESS_POINT_MODE_PARAM, enableParam));

                mTunnel.postInfo(NIPCA_API_ACCESS_POINT_MODE, params).done(new Promise.Done<HashMap<String, String>>() {
                    @Override
                    public void onDone(HashMap<String, String> result) {
                        LogUtil.d("Disable AP Mode", "Success");
                        for (String k : result.keySet()) {
                            LogUtil.d(k, result.get(k));
                        }
                        deferred.resolve(true);
                    }
                });
            }
        });
        thr.start();
        return deferred.promise();
    }
}
