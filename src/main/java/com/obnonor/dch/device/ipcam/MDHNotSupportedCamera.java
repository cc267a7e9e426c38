/*
 * Represents a camera that this app does not drive itself: every device-control and configuration
 * override here answers with null, false, -1 or an unknown enum value. Its working path hands the
 * camera off to an outside app. getOpenOutsideIntent() asks the shared cloud object to refresh
 * this device's tunnel info. It then combines the cloud site with the device's id and access token
 * into two ';'-joined strings, encrypts and Base64-encodes each, and puts them as extras "arg" and
 * "arg2" on an explicit Intent for a fixed activity in that app. canOpenOutside() reports whether
 * that activity is installed, so callers can check before launching.
 */
package com.obnonor.dch.device.ipcam;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Base64;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.ipcam.videoprofile.IpcamProfileInfo;
import com.obnonor.lib.player2.video.SixUriTexturePlayer;
import com.obnonor.lib.utils.LogUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDHNotSupportedCamera extends MDBaseIpcam {
	private final static String TAG = "MDHNotSupportedCamera";
	/**
	 * Key passed to SimpleCrypto.encrypt for both intent arguments, so the receiving app must
	 * decrypt with the same key.
	 */
	private static final String OPEN_OUT_SEED = "YOUR_OPEN_OUT_SEED";
	/**
	 * Package of the outside app; also the prefix of the target activity's fully qualified class
	 * name.
	 */
	public static final String OPEN_OUT_APP_PKG = "com.drarano.mydlink";
	private static final String OPEN_OUT_APP_ID = "mydlinkmyhome";
	private static final String OPEN_OUT_BEHAVIOR = "liveview";
	private static final String OPEN_OUT_MESSAGE = "";
	private static final String OPEN_OUT_USERNAME = "";
	private static final String OPEN_OUT_PASSWORD = "";
	
	public MDHNotSupportedCamera(MDNode node) {
		super(node);
	}
	
	public MDHNotSupportedCamera(MDCloudDevice cloudDevice){
		super(cloudDevice);
	}

	@Override
	protected String getPcmApi() {
		return null;
	}

	@Override
	public Promise<Boolean> setPTZ(int newPans, int newTilts) {
		return null;
	}

	@Override
	public Promise<Boolean> setPTZGoHome() {
		return null;
	}

	@Override
	public Promise<InputStream> _getSnapshot() {
		return null;
	}

	@Override
	protected Promise<HashMap<String, String>> _getConfig(
			MDIpcamConfigType type, HashMap<String, String> extraParams) {
		return null;
	}

	@Override
	protected Promise<HashMap<String, String>> _setConfig(
			MDIpcamConfigType type, HashMap<String, String> flatConfig) {
		return null;
	}

	@Override
	protected IpcamProfileInfo _getVideoProfileByID(
			HashMap<String, String> flatConfig, int profileID) {
		return null;
	}

	@Override
	protected MDDayNightMode _getDayNightMode(HashMap<String, String> config) {
		return MDDayNightMode.Unknown;
	}

	@Override
	protected HashMap<String, String> _getParamForDayNightMode(MDDayNightMode mode) {
		return null;
	}

	@Override
	protected MDVideoResolution _getVideoResolution(HashMap<String, String> config) {
		return MDVideoResolution.UNKNOWN;
	}

	@Override
	protected HashMap<String, String> _getParamForVideoResolution(int profileID,
			MDVideoResolution resolution) {
		return null;
	}

	@Override
	protected boolean _getMicEnabled(HashMap<String, String> config) {
		return false;
	}

	@Override
	protected HashMap<String, String> _getParamForMicEnabled(boolean enabled) {
		return null;
	}

	@Override
	protected boolean _getMotionDetectionEnabled(HashMap<String, String> config) {
		return false;
	}

	@Override
	protected HashMap<String, String> _getParamForMotionDetectionEnabled(
			boolean enabled) {
		return null;
	}

	@Override
	protected boolean[][] _getMotionDetectionArea(HashMap<String, String> config) {
		return null;
	}

	@Override
	protected int _getMotionDetectionSensitivity(HashMap<String, String> config) {
		return -1;
	}

	protected MDMotionDetection _getMotionDetection(HashMap<String, String> config) {
		return null;
	}

	@Override
	protected HashMap<String, String> _getParamForMotionDetection(MDMotionDetection value) {
		return null;
	}
	
	@Override
	protected boolean _getMotionDetectionPirEnabled(HashMap<String, String> config) {
		return false;
	}

	@Override
	protected HashMap<String, String> _getParamForMotionDetectionPirEnabled(boolean enabled) {
		return null;
	}		
	
	@Override
	protected int _getMotionDetectionPirSensitivity(HashMap<String, String> config) {
		return -1;
	}
	
	@Override
	protected HashMap<String, String> _getParamForMotionDetectionPir(MDMotionDetection value) {
		return null;
	}
	
	@Override
	protected boolean _getSoundDetectionEnabled(HashMap<String, String> config) {
		return false;
	}

	@Override
	protected HashMap<String, String> _getParamForSoundDetectionEnabled(boolean enabled) {
		return null;
	}

	@Override
	protected int _getSoundDetectionThreshold(HashMap<String, String> config) {
		return -1;
	}

	@Override
	protected HashMap<String, String> _getParamForSoundDetection(MDSoundDetection value) {
		return null;
	}
	
	@Override
	public Promise<Boolean> setSoundNotifyEnabled(Boolean enable) {
		return null;
	}

	@Override
	public int _parseSoundNotifyValue(InputStream result) {
		return -1;
	}	
	
	@Override
	public Promise<Boolean> disableAccessPointMode() {
		return null;
	}

	@Override
	protected boolean _getCeilingConfig(HashMap<String, String> config) {
		return false;
	}

	@Override
	protected HashMap<String, String> _setCeilingConfig(boolean enable) {
		return null;
	}

	@Override
	protected boolean _getPrivacyModeConfig(HashMap<String, String> config) {
		return false;
	}

	@Override
	protected HashMap<String, String> _setPrivacyModeConfig(boolean enable) {
		return null;
	}
	
	/**
	 * Joins the inputs with ';' between items and none at the ends, e.g. ("a", "b", "c") gives
	 * "a;b;c" and no inputs give "". Separators inside an input are not escaped, and a null input
	 * is appended as the text "null" by string concatenation.
	 */
	private String concate(String ... inputs) {
		String output = "";
		for(int i=0; i<inputs.length; i++) {
			String input = inputs[i];
			if(i>0)
				output = output+";";
			output = output+input;
		}
		return output;
	}
	
	/**
	 * Encrypts with the fixed seed, then Base64-encodes the ciphertext string's bytes in the
	 * platform default charset. NO_WRAP keeps line breaks out of the extra. Any exception is
	 * printed and yields null, which the caller treats as failure.
	 */
	private String encryptAndEncode(final String original) {
		String result = null;
		try {
			String encrypt = SimpleCrypto.encrypt(MDHNotSupportedCamera.OPEN_OUT_SEED, original);
			result = Base64.encodeToString(encrypt.getBytes(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The Intent names only a component and has no action or data, so it can resolve only to that
	 * one activity.
	 */
	private Intent getOpenOutsideBaseIntent() {
		Intent intent = new Intent();
		ComponentName com = new ComponentName(OPEN_OUT_APP_PKG, OPEN_OUT_APP_PKG + ".gui.ThirdPartyActivity");
		intent.setComponent(com);
		return intent;
	}
	
	/**
	 * Returns null when any input is null, when either payload fails to encrypt, or when the site
	 * cannot be URL-encoded.
	 */
	private Intent getOpenOutsideIntent(String token, String mydlinkId, String site) {
		if(token == null || mydlinkId == null || site == null) {
			return null;
		}
		try {
			// First payload, in order: message, username, device id.
			String originalArg = concate(OPEN_OUT_MESSAGE, OPEN_OUT_USERNAME, mydlinkId);
			String arg = encryptAndEncode(originalArg);
			// URL-encoding turns ';' into "%3B", so a site such as "a;b" cannot add a field to the
			// ';'-separated payload below.
			String encodedSite = URLEncoder.encode(site, "UTF-8");
			// Second payload field order is site, token, app id, behavior, password; the receiver
			// splits on ';' by position, so the order must stay fixed.
			String originalArg2 = concate(encodedSite, token, OPEN_OUT_APP_ID, OPEN_OUT_BEHAVIOR, OPEN_OUT_PASSWORD);
			String arg2 = encryptAndEncode(originalArg2);
			// originalArg2 carries the access token, so it is not logged
			LogUtil.v(TAG, "ARG: " + originalArg);
			if(arg != null && arg2 != null) {
				Intent intent = getOpenOutsideBaseIntent();
				Bundle bundle = new Bundle();
				bundle.putString("arg", arg);
				bundle.putString("arg2", arg2);
				intent.putExtras(bundle);
				return intent;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Queries with flags 0 using the bare component Intent; a non-empty result means the target
	 * activity exists. Extras play no part in the check.
	 */
	public boolean canOpenOutside(Context context) {
		Intent intent = getOpenOutsideBaseIntent();
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		return infos!=null && infos.size()>0;
	}
	
	/**
	 * Asynchronous: the promise resolves only after the cloud refresh succeeds and the intent is
	 * built. It rejects when building returns null, and cloud failures go to TransparentFail with
	 * the same deferred.
	 */
	public Promise<Intent> getOpenOutsideIntent() {
		final Deferred<Intent> deferred = new Deferred<Intent>();
		String did = getDeviceID();
		final MDCloud cloud = MDManager.getInstance().getCloud();
		cloud.updateTunnelInfo(did).done(new Promise.Done<MDCloudDevice.MDCloudDeviceMydlink>() {

			@Override
			public void onDone(MDCloudDevice.MDCloudDeviceMydlink ipcamInfo) {
				// The site comes from the cloud object, while the id and token come from the
				// refreshed device record.
				String site = cloud.getSite();
				String mydlinkId = ipcamInfo.mydlink_id;
				String token = ipcamInfo.access_token;
				// A missing id or token in the record makes this null, which rejects the promise
				// below.
				Intent intent = getOpenOutsideIntent(token, mydlinkId, site);
				if(intent != null) {
					deferred.resolve(intent);
				} else {
					deferred.reject(new Exception("Unable to construct intent"));
				}
			}
			
		}).fail(new MDBaseDevice.TransparentFail(deferred));
		return deferred.promise();
	}

	@Override
	public SixUriTexturePlayer getVideoPlayer() {
		return null;
	}
}
