/*
 * Adapts the parent camera controller to cameras that use a CGI-style HTTP API. Each config type
 * maps to a `.cgi` endpoint, and settings are read and posted through `mTunnel` as string maps.
 * The remaining methods convert between those maps and typed values: resolution, mic, day/night,
 * motion detection and sound detection. Every setter map also sends `ConfigReboot=No`. The motion
 * and sound enable toggles copy the other fields from `mConfigs`, the cached config maps, so a
 * prior read of that type keeps the camera's current values. The class also parses sound-level
 * notifications, turns off access-point mode on a worker thread and picks an H.264 or Motion JPEG
 * player.
 */
package com.obnonor.dch.device.ipcam;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.ipcam.audio.WavAudioPlayer;
import com.obnonor.dch.device.ipcam.video.MDLegacyTexturePlayer;
import com.obnonor.dch.device.ipcam.video.MDMotionJpegTexturePlayer;
import com.obnonor.dch.device.ipcam.videoprofile.IpcamProfileInfo;
import com.obnonor.dch.device.ipcam.videoprofile.LegacyIpcamProfileInfo;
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

public class MDHLegacyCamera extends MDHNipcaCamera {
	
    /**
     * 
     * Supported Ipcams
     *  
     */
	public static boolean supportsModel(String model) {
		// Matches a model by prefix or by asking `DCS5025L`; a null model throws
		// NullPointerException at `startsWith`.
		return (model.startsWith("DCS-5010") || DCS5025L.supportsModel(model)) ? true : false;
		
	}
	
	private static final String TAG = "MDHLegacyCam";
	/**
	 * Passed to `String.indexOf(int)`, so it finds the first U+0000 character in the decoded
	 * notification buffer.
	 */
	protected final  int asciiNUL = 0;
	
	public MDHLegacyCamera(MDNode node) {
        super(node);
    }
	
	/**
	 * Only this cloud-device constructor creates a `WavAudioPlayer`; the node constructor leaves
	 * `mAudioPlayer` to the parent.
	 */
	public MDHLegacyCamera(MDCloudDevice cloudDevice) {
		super(cloudDevice);
		mAudioPlayer = new WavAudioPlayer();
		
	}
	
	/**
     * 
     * PCM
     * 
     */
	
	@Override
	protected String getPcmApi() {
		return LEGACY_API_PCM;
	}
	
	/**
     * 
     * Configs
     * 
     */
	
	private static final String LEGACY_API_PCM                          = "audio.cgi";
	private static final String LEGACY_API_VIDEO_CONFIG                  = "image.cgi";
    private static final String LEGACY_API_VIDEO_CONFIG_PARAM_RESOLUTION = "VideoResolution";
    private static final String LEGACY_API_VIDEO_CONFIG_PARAM_RESOLUTION_264 = "VideoResolution264";
    private static final String LEGACY_API_PARAM_CONFIG_REBOOT = "ConfigReboot";
    private static final String LEGACY_API_VIDEO_CONFIG_PARAM_QUALITY = "CompressionRate";
    private static final String LEGACY_API_VIDEO_CONFIG_PARAM_FRAME_RATE = "FrameRate";
    private static final String LEGACY_API_VIDEO_CONFIG_PARAM_QUALITY_DEFAULT = "2";
    private static final String LEGACY_API_VIDEO_CONFIG_PARAM_FRAME_RATE_DEFAULT = "7";
    private static final String LEGACY_API_TURN_ON_MIC = "audiocfg.cgi";
    private static final String LEGACY_API_TURN_ON_MIC_PARAM = "AudioEnable";
    private static final String LEGACY_API_DAY_NIGHT_MODE = "daynight.cgi";
    private static final String LEGACY_API_DAY_NIGHT_MODE_PARA = "DayNightMode";
    private static final String LEGACY_API_MOTION_DETECTION = "motion.cgi";
    private static final String LEGACY_API_MOTION_DETECTION_AREA = "MotionDetectionBlockSet";
    private static final String LEGACY_API_MOTION_DETECTION_ENABLED = "MotionDetectionEnable";
    private static final String LEGACY_API_MOTION_DETECTION_AREA_FULL = "1111111111111111111111111";
    private static final String LEGACY_API_MOTION_DETECTION_AREA_EMPTY = "0000000000000000000000000";
    private static final String LEGACY_API_MOTION_DETECTION_SENSITIVITY = "MotionDetectionSensitivity";
    private static final String LEGACY_API_MOTION_DETECTION_SENSITIVITY_DEFAULT = "80";
    private static final String LEGACY_API_ACCESS_POINT_MODE = "wireless.cgi";
    private static final String LEGACY_API_ACCESS_POINT_MODE_PARAM = "APEnable";
    private static final String LEGACY_API_SOUND_DETECTION = "sdbdetection.cgi";
    private static final String LEGACY_API_SOUND_DETECTION_ENABLED = "SoundDetectionEnable";
    private static final String LEGACY_API_SOUND_DETECTION_SENSITIVITY = "SoundDetectionDB";
    private static final String NIPCA_API_SOUND_DETECTION_NOTIFY = "sounddb.cgi";
    private static final String API_GET_H264_STREAM      = "h264.cgi";
    
	/**
	 * Resolves the endpoint for a config type; the getter and setter both depend on it. An
	 * unlisted type logs and yields null, which each caller handles on its own.
	 */
	@Override
	protected String getApiForConfig(MDIpcamConfigType type) {
		
		String api; 
				
		switch(type) {
			case Stream:
            	api = "config/stream_info.cgi";
            	break;
            case Video:
            	api = LEGACY_API_VIDEO_CONFIG;
            	break;
            case Mic:
            	api = LEGACY_API_TURN_ON_MIC;
            	break;
            case DayNight:
            	api = LEGACY_API_DAY_NIGHT_MODE;
            	break;
            case MotionDetection:
            	api = LEGACY_API_MOTION_DETECTION;
            	break;
            case SoundDetection:
            	api = LEGACY_API_SOUND_DETECTION;
            	break;
            default:        		
				api = null;
				LogUtil.e(TAG, "Undefined config type: " + type.name());
		}
		
		return api;
	}

	/**
	 * Wraps the tunnel read in a new deferred, so an undefined type still returns a promise,
	 * already rejected, instead of throwing.
	 */
	@Override
	protected Promise<HashMap<String, String>> _getConfig(MDIpcamConfigType type, HashMap<String, String> params) {
		
		Deferred<HashMap<String, String>> deferred = new Deferred<HashMap<String, String>>();
		
		String api =  getApiForConfig(type);
		List<NameValuePair> listparams = hashMapToNameValuePairList(params);
		
		if (api != null) mTunnel.getInfo(api, listparams, null).then(deferred);
		else deferred.reject(new Exception("Undefined api for config type: " + type.name()));
						
		return deferred.promise();
	}

	/**
	 * Posts the map to the type's endpoint; for an unlisted type the result is null rather than a
	 * promise, so callers must check it.
	 */
	@Override
	protected Promise<HashMap<String, String>> _setConfig(MDIpcamConfigType type, HashMap<String, String> config) {
		
		String api = getApiForConfig(type);		
		List<NameValuePair> params = hashMapToNameValuePairList(config);
		return (api != null) ? mTunnel.postInfo(api, params) : null;
	}

	@Override
	protected IpcamProfileInfo _getVideoProfileByID(HashMap<String, String> config,
			int profileID) {
		return new LegacyIpcamProfileInfo(config, profileID);
	}
	
	/**
	 * Reads the `VideoResolution` code: "1" gives 240p, "2" gives 480p and "3" gives 720p. A
	 * missing key, another code or a null map all give `UNKNOWN`, and only the first two log.
	 */
	@Override
	protected MDVideoResolution _getVideoResolution(HashMap<String, String> config) {
		
		MDVideoResolution res = MDVideoResolution.UNKNOWN;
		
		if (config != null) {
			String sdr = config.get(LEGACY_API_VIDEO_CONFIG_PARAM_RESOLUTION);
			if (sdr != null) {			
				if (sdr.equals("1")) {
					res = MDVideoResolution._240p;			
				} else if (sdr.equals("2")) {
					res = MDVideoResolution._480p;
				} else if (sdr.equals("3")) {
					res = MDVideoResolution._720p;
				} else {
		        	LogUtil.e(TAG, "Unknown resolution: " + sdr);
				}
				
			} else {
				LogUtil.e(TAG, "resolution not found");
			}
			
		}
		
		return res;
	}
	
	/**
	 * Inverse of `_getVideoResolution`; any resolution outside the three supported ones returns
	 * null rather than an empty map.
	 */
	@Override
	protected HashMap<String, String> _getParamForVideoResolution(int profileID,
			MDVideoResolution resolution) {
		
		HashMap<String, String> result = null;
		
		String sdr = null;
		switch (resolution) {
            case _240p:
                sdr = "1";
                break;
            case _480p:
                sdr = "2";
                break;
            case _720p:
                sdr = "3";
                break;
            default:
            	LogUtil.e(TAG, "Unsupported resolution: " + resolution);
                break;
        }
		
		if (sdr != null) {		
			result = new HashMap<String, String>();
			// The same code goes into both the plain and the H.264 resolution keys, so both
			// streams switch together.
			result.put(LEGACY_API_VIDEO_CONFIG_PARAM_RESOLUTION, sdr);
			result.put(LEGACY_API_VIDEO_CONFIG_PARAM_RESOLUTION_264, sdr);
			result.put(LEGACY_API_PARAM_CONFIG_REBOOT, "No");
			// Compression rate and frame rate are always reset to their defaults here, whatever
			// they were before.
			result.put(LEGACY_API_VIDEO_CONFIG_PARAM_QUALITY, LEGACY_API_VIDEO_CONFIG_PARAM_QUALITY_DEFAULT);
			result.put(LEGACY_API_VIDEO_CONFIG_PARAM_FRAME_RATE, LEGACY_API_VIDEO_CONFIG_PARAM_FRAME_RATE_DEFAULT);
		}
		
		return result;
		
	}

	/**
	 * True only when `AudioEnable` is exactly "1"; a null map, missing key or any other text reads
	 * as disabled.
	 */
	@Override
	protected boolean _getMicEnabled(HashMap<String, String> config) {
		
		boolean res = false;
		
		if (config != null) {
			
			String enabledString = config.get(LEGACY_API_TURN_ON_MIC_PARAM);
			if (enabledString != null) {
				res = enabledString.equals("1");
			}
		}
		
		return res;
	}

	@Override
	protected HashMap<String, String> _getParamForMicEnabled(boolean enabled) {
		
		HashMap<String, String> res = new HashMap<String, String>();
		res.put(LEGACY_API_TURN_ON_MIC_PARAM, (enabled == true) ? "1" : "0");
		res.put(LEGACY_API_PARAM_CONFIG_REBOOT, "No");
		
		return res;
	}

	/**
	 * Codes "0", "2" and "3" give Auto, Day and Night. Any other code, including "1", and a null
	 * map give Unknown.
	 */
	@Override
	protected MDDayNightMode _getDayNightMode(HashMap<String, String> config) {
		
		
		MDDayNightMode res = MDDayNightMode.Unknown;
		
		if (config != null) {
			String modeString = config.get(LEGACY_API_DAY_NIGHT_MODE_PARA);
			if (modeString == null) {
				// mode missing from the config: stays Unknown
			} else if (modeString.equals("0")) {
				res = MDDayNightMode.Auto;
			} else if (modeString.equals("2")) {
				res = MDDayNightMode.Day;
			} else if (modeString.equals("3")) {
				res = MDDayNightMode.Night;
			}
		}
		
		return res;
	}

	/**
	 * Mirror of `_getDayNightMode`; Unknown or any other mode hits the empty default and returns
	 * null.
	 */
	@Override
	protected HashMap<String, String> _getParamForDayNightMode(MDDayNightMode mode) {
		
		HashMap<String, String> res = null;
		
		String modeString = null;
		
		switch(mode) {
			case Auto: 
				modeString = "0";
				break;
			case Day:
				modeString = "2";
				break;
			case Night:
				modeString = "3";
				break;
			default: 
					
		}
		
		if (modeString != null) {
			res = new HashMap<String, String>();
			res.put(LEGACY_API_PARAM_CONFIG_REBOOT, "No");
			res.put(LEGACY_API_DAY_NIGHT_MODE_PARA, modeString);
		}
		
		return res;
	}

	@Override
	protected boolean _getMotionDetectionEnabled(HashMap<String, String> config) {
		
		boolean res = false;
		
		if (config != null) {
			String enabledString = config.get(LEGACY_API_MOTION_DETECTION_ENABLED);
			if (enabledString != null) {
				res = enabledString.equals("1");
			}
		}
		
		return res;
	}

	/**
	 * Sends the flag with the current block grid and sensitivity taken from the cached motion
	 * config. Without a cached map or key, it falls back to all cells on (when enabling) or all
	 * off (when disabling), and to sensitivity "80".
	 */
	@Override
	protected HashMap<String, String> _getParamForMotionDetectionEnabled(boolean enabled) {
		
		HashMap<String, String> res = new HashMap<String, String>();
		res.put(LEGACY_API_MOTION_DETECTION_ENABLED, (enabled == true) ? "1" : "0");
		
		String mdba = enabled ? LEGACY_API_MOTION_DETECTION_AREA_FULL : LEGACY_API_MOTION_DETECTION_AREA_EMPTY;
		String mds = LEGACY_API_MOTION_DETECTION_SENSITIVITY_DEFAULT;
		
		HashMap<String, String> info = mConfigs.get(MDIpcamConfigType.MotionDetection);
		if (info != null) {
			
			String key = LEGACY_API_MOTION_DETECTION_AREA;
			String val = info.get(key);
			if (val != null) mdba = val;
			
			key = LEGACY_API_MOTION_DETECTION_SENSITIVITY;
			val = info.get(key);
			if (val != null) mds = val;
		}
		
		res.put(LEGACY_API_MOTION_DETECTION_AREA, mdba);
		res.put(LEGACY_API_MOTION_DETECTION_SENSITIVITY, mds);
		res.put(LEGACY_API_PARAM_CONFIG_REBOOT, "No");
		return res;
	}

	/**
	 * Decodes the block string in row-major order into a 5x5 grid: cell (i, j) is character i*5+j,
	 * so (1, 2) is character 7. Only "1" counts as on. Strings shorter than 25 characters give
	 * null; characters past 25 are ignored.
	 */
	@Override
	protected boolean[][] _getMotionDetectionArea(HashMap<String, String> config) {
		
		boolean[][] res = null;
		
		if (config != null) {
			String area = config.get(LEGACY_API_MOTION_DETECTION_AREA);
			if (area != null && area.length() >= 25) {
				res = new boolean[5][5];
				
				for(int i = 0; i < 5; i++) {
					for(int j = 0; j < 5; j++) {
						int idx = i * 5 + j;
						String part = area.substring(idx, idx+1);
						boolean part_bool = part.equals("1");
						res[i][j] = part_bool;
					}
				}
				
			}
		}
		
		return res;
	}

	/**
	 * Returns the raw parsed number with no range check, or -1 when the map or key is missing.
	 * Non-numeric text throws NumberFormatException.
	 */
	@Override
	protected int _getMotionDetectionSensitivity(HashMap<String, String> config) {
		
		int res = -1;
		
		if (config != null) {
			String s = config.get(LEGACY_API_MOTION_DETECTION_SENSITIVITY);
			if (s != null) {
				res = Integer.parseInt(s);	
			}
			
		}
		
		return res;
		
	}

	/**
	 * Builds a full motion-detection post from `info`; `info.area` must be at least 5x5 for
	 * `getAreaCode`.
	 */
	@Override
	protected HashMap<String, String> _getParamForMotionDetection(
			MDMotionDetection info) {
		
		HashMap<String, String> res = new HashMap<String, String>();
		
		res.put(LEGACY_API_MOTION_DETECTION_ENABLED, (info.enabled == true) ? "1" : "0");
		String area = getAreaCode(info.area);
		res.put(LEGACY_API_MOTION_DETECTION_AREA, area);
		res.put(LEGACY_API_MOTION_DETECTION_SENSITIVITY, "" + info.sensitivity);
		res.put(LEGACY_API_PARAM_CONFIG_REBOOT, "No");
		
		
		return res;
	}
	/**
	 * Inverse of `_getMotionDetectionArea`: flattens rows then columns into a 25-character string
	 * of "1"/"0". A smaller array throws ArrayIndexOutOfBoundsException.
	 */
	private String getAreaCode(boolean[][] area) {
		
		String res = "";
		
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				if (area[i][j] == true) {
					res += "1";
				} else {
					res += "0";
				}
			}
		}
		
		return res;
	}

	/**
	 * True only when `SoundDetectionEnable` is exactly "1".
	 */
	@Override
	protected boolean _getSoundDetectionEnabled(HashMap<String, String> config) {
		
		boolean res = false;
		
		if (config != null) {
			String sdes = config.get(LEGACY_API_SOUND_DETECTION_ENABLED);
			if (sdes != null) {
				res = sdes.equals("1");	
			}
			
		}
		
		
		return res;
	}

	/**
	 * Keeps the cached `SoundDetectionDB` value if present; otherwise it sends the default from
	 * the sensitivity table.
	 */
	@Override
	protected HashMap<String, String> _getParamForSoundDetectionEnabled(
			boolean enabled) {
		
		HashMap<String, String> res = new HashMap<String, String>();
		
		res.put(LEGACY_API_SOUND_DETECTION_ENABLED, (enabled == true) ? "1" : "0");
		
		String sss = LEGACY_API_SOUND_DETECTION_SENSITIVITY_DEFAULT;
		
		HashMap<String, String> config = mConfigs.get(MDIpcamConfigType.SoundDetection);
		if (config != null) {
			String sdss = config.get(LEGACY_API_SOUND_DETECTION_SENSITIVITY);
			if (sdss != null) sss = sdss;
		}
		
		res.put(LEGACY_API_SOUND_DETECTION_SENSITIVITY, sss);
		res.put(LEGACY_API_PARAM_CONFIG_REBOOT, "No");
		
		
		return res;
	}
	
	/**
	 * The decibel thresholds that `_getSoundDetectionThreshold` accepts; entry 6 (80) serves as
	 * the default.
	 */
	private static final int[] LEGACY_API_SOUND_DETECTION_SENSITIVITIES = {
		50, 55, 60, 65, 70, 75, 80, 85, 90
	};
	/**
	 * Declared after its first use, but static finals initialise in textual order at class load,
	 * so it is set before any instance method runs.
	 */
	private static final String LEGACY_API_SOUND_DETECTION_SENSITIVITY_DEFAULT = 
		String.valueOf(LEGACY_API_SOUND_DETECTION_SENSITIVITIES[6]);

	/**
	 * Parses `SoundDetectionDB` and keeps it only if it is one of the table values. For example,
	 * "75" returns 75, while "72" returns -1. A missing value also gives -1, and non-numeric text
	 * throws NumberFormatException.
	 */
	@Override
	protected int _getSoundDetectionThreshold(HashMap<String, String> config) {
		
		int sens = -1;
		
		if (config != null) {
			String sensStr = config.get(LEGACY_API_SOUND_DETECTION_SENSITIVITY);
			if (sensStr != null) {
				sens = Integer.parseInt(sensStr);
				
				boolean found = false;

				// The `!found` guard stops the scan at the first match.
				for (int i = 0; !found && i < LEGACY_API_SOUND_DETECTION_SENSITIVITIES.length; i++) {
					int s = LEGACY_API_SOUND_DETECTION_SENSITIVITIES[i];
					if (sens == s) found = true;
				}
				
				if (found == false) sens = -1;
			}
			
			
			
			
		}
		
		return sens;
	}

	/**
	 * Unlike the reader, this writes `info.threshold` without checking it against the sensitivity
	 * table.
	 */
	@Override
	protected HashMap<String, String> _getParamForSoundDetection(MDSoundDetection info) {
		HashMap<String, String> res = new HashMap<String, String>();
		res.put(LEGACY_API_SOUND_DETECTION_ENABLED, (info.enabled == true) ? "1" : "0");
		
		int th = info.threshold;
		res.put(LEGACY_API_SOUND_DETECTION_SENSITIVITY, "" + th);
		res.put(LEGACY_API_PARAM_CONFIG_REBOOT, "No");
		
		return res;
	}

	@Override
	protected String _getSoundNotifyCommand() {
		return NIPCA_API_SOUND_DETECTION_NOTIFY;
	}

	/**
	 * Reads one chunk of at most 16 bytes and decodes it as UTF-8. The result is the code of a
	 * single character that comes before a NUL.
	 */
	@Override
    public int _parseSoundNotifyValue(InputStream inputStream) {
		
		int res = -1;
		
		int bufferLength = 16;
		byte[] buffer = new byte[bufferLength];
		try {
			// End of stream returns -1 without logging.
			if (inputStream.read(buffer) == -1) {
				
			} else {
				String s = new String(buffer, "UTF-8");
				int endIdx = 0;
				// If the NUL is at index 0 or absent, `endIdx` stays 0, so the string becomes
				// empty and the size check below logs and returns -1.
				if (s.indexOf(asciiNUL) > 0) endIdx = s.indexOf(asciiNUL);
				s = s.substring(0, endIdx);
				
				// Example: bytes 0x41, 0x00 decode to "A", which yields 65. Two or more characters
				// before the NUL log an error and yield -1.
				if (s.length() == 1) {	
					res = (int) s.charAt(0);
				} else {
					LogUtil.e(TAG, "Invaild notify format value (size > 1)");
				}
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}			
			
		
		return res;
	}
	
	/**
	 * Returns at once; the post runs on a new thread, and the promise settles later from the
	 * tunnel's outcome.
	 */
	@Override
	public Promise<Boolean> disableAccessPointMode() {
		
		final Deferred<Boolean> deferred = new Deferred<Boolean>();
		
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String apMode = "0";
				// Sends `APEnable=0` with `ConfigReboot=No`, matching the other setters.
				params.add(new BasicNameValuePair(LEGACY_API_ACCESS_POINT_MODE_PARAM, apMode));
				params.add(new BasicNameValuePair(LEGACY_API_PARAM_CONFIG_REBOOT, "No"));
				Promise<HashMap<String, String>> promise = mTunnel.postInfo(LEGACY_API_ACCESS_POINT_MODE, params);
				Promise.Done<HashMap<String, String>> done = new Promise.Done<HashMap<String,String>>() {

					@Override
					public void onDone(HashMap<String, String> result) {
						LogUtil.d("Disable AP Mode", "Success");
						
						// Logs each key of the reply before resolving with true; the reply content
						// does not affect the result.
						for (String key : result.keySet()) {							
							LogUtil.d(key, result.get(key));
						}
						
						deferred.resolve(true);
					}
					
				};
				
				
				// Failures from the post go to `TransparentFail`, which is built on the same
				// deferred.
				promise.done(done).fail(new TransparentFail(deferred));
			}
			
		});
		
		thread.start();
		
		
		
		return deferred.promise();
	}

	/**
	 * Builds a new player on every call and overwrites `mVideoPlayer`. `use264()` picks the H.264
	 * player; otherwise it uses the Motion JPEG player, which takes the auth cookie current at
	 * call time.
	 */
	@Override
	public SixUriTexturePlayer getVideoPlayer() {
		if (use264()) {
			mVideoPlayer = new MDLegacyTexturePlayer();
		} else {
			mVideoPlayer = new MDMotionJpegTexturePlayer(this.getAuthCookie());			
		}
		return mVideoPlayer;
	}
	
	
}
