/*
 * Runs a network camera that needs a challenge-based login before its CGI APIs can be used, and
 * layers that login onto the parent camera class. During setup, apiLogin sends a request step that
 * returns a challenge, public key and cookie, waits half a second, then sends a login step with
 * the encrypted password. Success moves a PREPARING camera to READY and starts a keep-alive loop
 * on the main looper. The MDApiAuth and cookie from login are shared state: config, snapshot,
 * stream, audio, sound, nickname and keep-alive calls rebuild their paths with a fresh ts and sid
 * and send the uid cookie.
 */
package com.obnonor.dch.device.ipcam;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.device.ipcam.audio.MDNipcaAudioPlayer;
import com.obnonor.dch.device.ipcam.auth.MDApiAuth;
import com.obnonor.dch.device.ipcam.nipca.sdplayback.NipcaAuthSdPlaybackManager;
import com.obnonor.dch.device.ipcam.videoprofile.IpcamProfileInfo;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.hnap.MDHnapProperty;
import com.obnonor.dch.tunnel.MDTunnel;
import com.obnonor.lib.utils.LogUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDHNipcaAuthCamera extends MDHNipcaCamera{
    private static final String TAG = MDHNipcaAuthCamera.class.getSimpleName();
    /**
     * Main-looper handler that schedules the keep-alive. It is null while no loop is active, and
     * the keep-alive reply checks it before rescheduling, so stopping takes effect even while a
     * request is in flight.
     */
    Handler mKeepAliveHandler = null;


    /**
     * Matches the model string by prefix against three fixed model families, so model names with
     * extra suffixes also match.
     */
    public static boolean supportsModel(String model) {
        return model.startsWith("DCS-8200LH") || model.startsWith("DCS-8330LH") || model.startsWith("DCS-935LH");
    }


    public MDHNipcaAuthCamera(MDCloudDevice cloudDevice){
        super(cloudDevice);

        // Cloud devices open the tunnel by MAC plus a cloud-side value and no IP address. Only
        // this constructor creates the SD playback manager that login later hands credentials to.
        mTunnel = new MDTunnel(cloudDevice.mac, null, cloudDevice.mydlink);
        mTunnel.setListener(this);

        mPlaybackManager = new NipcaAuthSdPlaybackManager(mTunnel);
    }

    public MDHNipcaAuthCamera(MDNode node){
        super(node);
        // Local nodes open the tunnel by MAC and LAN IP with no cloud-side value.
        mTunnel = new MDTunnel(node.getMACAddress(), node.getIPAddress(), (String) null);
        mTunnel.setListener(this);
    }

    @Override
    protected Promise<Boolean> hnapSetNameAndPassword(String name, String password) {
        // Only the name is sent; the password argument is not used here.
        return homeDeviceHnapSetName(name);
    }

    @Override
    public boolean needDisableAPMode() {
        return false;
    }

    @Override
    protected Promise<Boolean> hnapSetTimezone(String timezone) {
        // Sends SetDeviceSettings2 with the given zone as TZLocation and fixed user, DST, locale
        // and SSL values. sendBooleanHnap settles the deferred, and an error while building the
        // command rejects it instead.
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        try{
            MDHnap setCommand = MDHnap.build(this, "SetDeviceSettings2");
            setCommand.addProperty(new MDHnapProperty("Username", MDProperty.Type.STRING, "admin"));
            setCommand.addProperty(new MDHnapProperty("TimeZone", MDProperty.Type.STRING, ""));
            setCommand.addProperty(new MDHnapProperty("TZLocation", MDProperty.Type.STRING, timezone));
            setCommand.addProperty(new MDHnapProperty("AutoAdjustDST", MDProperty.Type.STRING, "true"));
            setCommand.addProperty(new MDHnapProperty("Locale", MDProperty.Type.STRING, "en-US"));
            setCommand.addProperty(new MDHnapProperty("SSL", MDProperty.Type.STRING, "true"));
            sendBooleanHnap(setCommand, deferred);

        }catch (MDHnapException e) {
            deferred.reject(e);
        }
        return deferred.promise();
    }

    @Override
    public Promise<Boolean> disableAccessPointMode() {
        return null;
    }

    /******************************
     * state transition functions *
     ******************************/
    // prepare by logging in with the password and storing the auth cookie
    @Override
    protected void setup() {
        // The outcome reaches the state machine through apiLogin's own callbacks, so the returned
        // promise is not needed here.
        apiLogin();
    }

    private static final String LH_API_AUTH_CHALLENGE = "Challenge";
    private static final String LH_API_AUTH_LOGINPUBLICKEY = "PublicKey";
    private static final String LH_API_AUTH_LOGINCOOKIE = "Cookie";
    private static final String LH_API_AUTH_USERNAME = "username";
    private static final String LH_API_AUTH_RESULT = "LoginResult";
    private static final String LH_API_AUTH_RESULT_OK = "OK";
    private static final String LH_API_AUTH_LOGINPASSWORD = "loginpassword";
    private static final String KEEPALIVESUCCESS = "yes";
    /**
     * 2*60*1000 + 30*1000 = 150000 ms, so a healthy session is pinged every two and a half minutes
     * after the first ping at 5 s.
     */
    private static final long LEEPALIVEDURATION = 2*60*1000+30*1000;


    private static final String LH_API_AUTH_RESULT_SUCCESS = "success";

    private static final String NIPCA_API_PCM = "audio/ACAS.cgi?profileid=1";
    private static final String LH_API_AUTH_LOGINCGI = "common/authentication.cgi";
    private static final String LH_API_AUTH_ACT = "act";
    private static final String LH_API_AUTH_ACT_REQUEST = "request";
    private static final String LH_API_AUTH_ACT_LOGIN = "login";
    private static final String LH_API_AUTH_KEEPALIVE = "config/keepalive.cgi";

    /**
     * User name sent in both login steps; it is fixed and is not read from the device record.
     */
    private static final String LH_API_AUTH_USERNAME_DEFAULT = "Admin";

    /**
     * Created fresh from mPassword at each login request. It holds the challenge and supplies the
     * encrypted password and the per-call sid. While it is null, no authenticated path can be
     * built.
     */
    private MDApiAuth mApiAuth;
    /**
     * Cookie value from the request step, sent back as uid=<value>. It stays null until a request
     * step succeeds.
     */
    private String mAuthCookie;

    /**
     * Both callbacks act only while the camera is still PREPARING, so a late login result after a
     * state change does not move the state. The caller gets the same promise that the callbacks
     * watch.
     */
    public Promise<Boolean> apiLogin() {
        Promise.Done<Boolean> done = new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                if (result) {
                    if (mState == MDIpcamState.PREPARING) {
                        startKeepAlive();
                        goIpcamState(MDIpcamState.READY, false);
                    }
                }
            }
        };

        Promise.Fail fail = new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                if (mState == MDIpcamState.PREPARING) {
                    LogUtil.e(TAG, "setup failed by \"" + e.getLocalizedMessage() + "\"");
                    goIpcamState(MDIpcamState.ERROR, false);
                }
            }
        };

        Deferred<Boolean> loginResult = new Deferred<>();
        apiLoginRequest(loginResult).done(done).fail(fail);
        return loginResult.promise();
    }

    /**
     * Step one of login: GET authentication.cgi?act=request&username=Admin and read the challenge,
     * public key and cookie from the parsed reply. A LoginResult other than OK, or a tunnel
     * failure, rejects loginResult. The same deferred is passed on to the confirm step.
     */
    private Promise<Boolean> apiLoginRequest(final Deferred<Boolean> loginResult) {
        mApiAuth = new MDApiAuth(mPassword);
        String api = LH_API_AUTH_LOGINCGI + new Uri.Builder()
                .appendQueryParameter(LH_API_AUTH_ACT, LH_API_AUTH_ACT_REQUEST)
                .appendQueryParameter(LH_API_AUTH_USERNAME, LH_API_AUTH_USERNAME_DEFAULT).toString();
        LogUtil.i(TAG, "Request api:" + api);
        mTunnel.getInfo(api)
                .done(new Promise.Done<HashMap<String, String>>() {
                    @Override
                    public void onDone(HashMap<String, String> result) {
                        LogUtil.i(TAG, "Request result: " + result.toString());
                        if (result.get(LH_API_AUTH_RESULT).equals(LH_API_AUTH_RESULT_OK)) {
                            String challenge = result.get(LH_API_AUTH_CHALLENGE);
                            String publicKey = result.get(LH_API_AUTH_LOGINPUBLICKEY);
                            mAuthCookie = result.get(LH_API_AUTH_LOGINCOOKIE);
                            // Set before the confirm step, which asks mApiAuth for the encrypted
                            // password.
                            mApiAuth.setChallenge(challenge, publicKey);

                            // Playback requests get the same auth helper and cookie map, so they
                            // use this session's credentials.
                            if(hasSdPlayback())
                                mPlaybackManager.setAuth(mApiAuth, getAuthCookie());

                            // The confirm step runs half a second after the challenge arrives. If
                            // the sleep is interrupted, the stack trace is printed and no confirm
                            // request is sent.
                            try {
                                Thread.sleep(500);
                                apiLoginConfirm(loginResult);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            loginResult.reject(new Exception("unauthorized"));
                        }
                    }
                })
                .fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        loginResult.reject(e);
                    }
                });
        return loginResult.promise();
    }

    /**
     * Step two: GET act=login with the encrypted password, sending the cookie from step one. The
     * body is read as key=value. For example "k=success\r\n" becomes ["k", "success"] after CR/LF
     * removal and a split on the first '=', which resolves true. Any other value, or a body with
     * no '=', rejects as unauthorized.
     */
    private Promise<Boolean> apiLoginConfirm(final Deferred<Boolean> loginResult) {
        String api = LH_API_AUTH_LOGINCGI + new Uri.Builder()
                .appendQueryParameter(LH_API_AUTH_ACT, LH_API_AUTH_ACT_LOGIN)
                .appendQueryParameter(LH_API_AUTH_USERNAME, LH_API_AUTH_USERNAME_DEFAULT)
                .appendQueryParameter(LH_API_AUTH_LOGINPASSWORD, mApiAuth.getEncryptedPassword()).toString();
        LogUtil.i(TAG, "Confirm api:" + api);
        mTunnel.getString(api, null, getAuthCookie())
                .done(new Promise.Done<String>() {
                    @Override
                    public void onDone(String result) {
                        LogUtil.e(TAG, result);
                        String[] authResult = result.replaceAll("(\\r|\\n)", "").split("=", 2);
                        if (authResult.length < 2) {
                            loginResult.reject(new Exception("unauthorized"));
                            return;
                        }
                        LogUtil.e(TAG, authResult[1] +"  "+ authResult[0]);
                        if (authResult[1].equals(LH_API_AUTH_RESULT_SUCCESS)) {
                            loginResult.resolve(true);
                        } else {
                            loginResult.reject(new Exception("unauthorized"));
                        }
                    }
                })
                .fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        loginResult.reject(e);
                    }
                });
        return loginResult.promise();
    }


    @Override
    public boolean hasAuthCookie() {
        // Always reports a cookie, even before login has stored one.
        return true;
    }

    @Override
    public HashMap<String, String> getAuthCookie() {
        HashMap<String, String> cookie = null;
        if (mAuthCookie != null) {
            cookie = new HashMap<String, String>();
            cookie.put("Cookie", "uid=" + mAuthCookie);
        }
        return cookie;
    }

    @Override
    protected Promise<HashMap<String, String>> _getConfig(MDIpcamConfigType type, HashMap<String, String> params) {
        Deferred<HashMap<String, String>> deferred = new Deferred<>();

        String originalApi = getApiForConfig(type);
        String api = getApiforConfigWithAuthParameter(originalApi, params);
        LogUtil.d(TAG, "api parameter string: " + api);

        if (api != null) {
            mTunnel.getInfo(api, null, getAuthCookie()).then(deferred);
        }

        else {
            deferred.reject(new Exception("Undefined api for config type: " + type.name()));
        }
        return deferred.promise();
    }

    @Override
    protected Promise<HashMap<String, String>> _setConfig(MDIpcamConfigType type, HashMap<String, String> config) {
        String oldApi = getApiForConfig(type);
        String api = getApiforConfigWithAuthParameter(oldApi, config);
        return api != null ? mTunnel.postInfo(api, null, getAuthCookie()) : null;
    }

    /**
     * Convenience form with no extra parameters.
     */
    private String getApiforConfigWithAuthParameter(String api) {
        return getApiforConfigWithAuthParameter(api, null);
    }

    /**
     * Splits any existing query off the path and merges otherParam over it, so equal keys are
     * replaced. It then rebuilds the query and appends ts as the current milliseconds and sid from
     * mApiAuth for the bare path and that time. Example: audio/ACAS.cgi?profileid=1 has the bare
     * path audio/ACAS.cgi and becomes audio/ACAS.cgi?profileid=1&ts=<ms>&sid=<sid>. The merged map
     * is a HashMap, so the original parameter order is not kept. Null comes back when api or
     * mApiAuth is null.
     */
    private String getApiforConfigWithAuthParameter(String api, HashMap<String, String> otherParam) {
        String apiWithAuth;
        if (api == null || mApiAuth == null) {
            apiWithAuth = null;
        }

        else {
            HashMap<String, String> existsParam = new HashMap<>();
            Uri.Builder uriBuilder = new Uri.Builder();

            // parsing string
            if (api.contains("?")) {
                // Splitting on runs of ? and & leaves the bare path in the first slot and one
                // key=value pair in each later slot. Each pair is split at its first '=', so a
                // value may itself contain '='.
                String[] temp = api.split("[?&]+");
                api = temp[0];
                String[] paramUnit = Arrays.copyOfRange(temp, 1, temp.length);
                for (String unit : paramUnit) {
                    String[] keyValue = unit.split("=", 2);
                    existsParam.put(keyValue[0], keyValue[1]);
                }
            }

            if (otherParam != null) {
                existsParam.putAll(otherParam);
            }

            // add other parameters which exists
            Iterator<Map.Entry<String, String>> iter = existsParam.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }

            // add ts and sid
            long timeStamp = Calendar.getInstance().getTimeInMillis();
            uriBuilder.appendQueryParameter("ts", String.valueOf(timeStamp))
                      .appendQueryParameter("sid", mApiAuth.sidForApi(api, timeStamp));

            apiWithAuth = api + uriBuilder.toString();
        }
        return apiWithAuth;
    }

    @Override
    protected HashMap<String, String> _loadVideoResolutionDummyParams(int profileID) {
        HashMap<String, String> config = new HashMap<String, String>();

        if (profileID != 1) {
            config.put("qualitymode", "CBR");
            config.put("framerate", "15");

            if (profileID == 2) {
                config.put("bitrate", "768");
            }

            else if (profileID == 3) {
                config.put("bitrate", "512");
            }
        }

        else {
            if (profileID == 1) {
                config.put("qualitymode", "Fixquality");
                config.put("quality", "Medium");
                config.put("framerate", "5");
            }

            else {
                LogUtil.e(TAG, "Undefined profileID");
            }
        }

        return config;
    }

    @Override
    protected boolean _getPrivacyModeConfig(HashMap<String, String> config) {
        // True only when manual is on; off and any other value give false.
        return config.get("manual").equals("on") ? true : config.get("manual").equals("off") ? false : false;
    }

    @Override
    protected HashMap<String, String> _setPrivacyModeConfig(boolean enable) {
        // Privacy is set through the manual flag, and enable stays yes in both cases.
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("manual", enable ? "on" : "off");
        config.put("enable", "yes");
        return config;
    }

    @Override
    protected String getSnapshotUrl() {
        // The parent's snapshot path is re-signed with a fresh ts and sid, so each call yields a
        // new URL.
        String originalApi = super.getSnapshotUrl();
        return getApiforConfigWithAuthParameter(originalApi);
    }

    @Override
    public String _getVideoStreamApiFromProfile(IpcamProfileInfo profile) {
        // The parent's stream path for the profile gets the same ts and sid signing.
        String originalApi = super._getVideoStreamApiFromProfile(profile);
        return getApiforConfigWithAuthParameter(originalApi);
    }

    @Override
    protected String getPcmApi() {
        // The fixed PCM audio path keeps its profileid=1 query and gets ts and sid added.
        String originalApi = NIPCA_API_PCM;
        return getApiforConfigWithAuthParameter(originalApi);
    }

    @Override
    protected void setAudioUrl(String url) {
        // The cookie header is attached after the parent call, and only for an MDNipcaAudioPlayer;
        // other players get no cookie here.
        super.setAudioUrl(url);
        if (mAudioPlayer instanceof MDNipcaAudioPlayer) {
            ((MDNipcaAudioPlayer) mAudioPlayer).setCookieHeader(getAuthCookie());
        }
    }

    @Override
    protected String _getSoundNotifyCommand() {
        // The parent's sound-notify path is signed like the other camera calls.
        String originalApi = super._getSoundNotifyCommand();
        return getApiforConfigWithAuthParameter(originalApi);
    }

    @Override
    public void close(boolean reset) {
        // Stopping first means no ping is left scheduled after close.
        stopKeepAlive();
        super.close(reset);
    }

    /**
     * Each run POSTs the signed keep-alive path with the cookie. A status of yes schedules the
     * next run 150 s later. Any other status, or a failed request, moves the camera to ERROR and
     * ends the loop. Rescheduling is skipped if stopKeepAlive has cleared the handler in the
     * meantime.
     */
    final Runnable mKeepAlive = new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            mTunnel.postInfo(getApiforConfigWithAuthParameter(LH_API_AUTH_KEEPALIVE), null, getAuthCookie())
                    .done(new Promise.Done<HashMap<String, String>>() {
                        @Override
                        public void onDone(HashMap<String, String> result) {
                            LogUtil.e(TAG, result.toString());
                            if(result.get("status").equals(KEEPALIVESUCCESS))
                            {
                                if(mKeepAliveHandler != null && mKeepAlive != null)
                                    mKeepAliveHandler.postDelayed(mKeepAlive, LEEPALIVEDURATION);
                            }
                            else
                            {
                                goIpcamState(MDIpcamState.ERROR, true);
                            }
                        }
                    })
                    .fail(new Promise.Fail() {
                @Override
                public void onFail(Exception e) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                    goIpcamState(MDIpcamState.ERROR, true);
                }
            });
        }
    };
    /**
     * Clears any running loop first, so repeated logins never leave two loops scheduled. It then
     * schedules the first ping 5 s later on the main looper.
     */
    private void startKeepAlive() {
        stopKeepAlive();
        mKeepAliveHandler = new Handler(Looper.getMainLooper());
        mKeepAliveHandler.postDelayed(mKeepAlive, 5000);
    }

    /**
     * Removes the pending run and drops the handler. A reply already in flight then sees a null
     * handler and does not reschedule.
     */
    private void stopKeepAlive() {
        if(mKeepAliveHandler != null) {
            mKeepAliveHandler.removeCallbacks(mKeepAlive);
        }
        mKeepAliveHandler = null;
    }


    @Override
    public Promise<Boolean> setNickName(final String nickname) {
        final Deferred<Boolean> deferred = new Deferred<>();
        final Promise.Fail fail = new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                deferred.reject(e);
            }
        };

        final HashMap<String, String> param = new HashMap<String, String>();
        param.put("name", nickname);

        super
                .setNickName(nickname)
                .done(new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        if(onCloud())
                        {
                            if(result)
                            {
                                mTunnel.postInfo(getApiforConfigWithAuthParameter("config/camera_info.cgi", param), null, getAuthCookie())
                                        .done(new Promise.Done<HashMap<String, String>>() {
                                            @Override
                                            public void onDone(
                                                    HashMap<String, String> result) {
                                                if(result.containsKey("name") && result.get("name").equals(nickname))
                                                    deferred.resolve(true);
                                                else
                                                    deferred.reject(new Exception("Set nickname fail"));
                                            }
                                        })
                                        .fail(fail);
                            }
                            else
                                deferred.resolve(false);
                        }
                        else
                            deferred.resolve(result);

                    }
                }).fail(fail);

        return deferred.promise();
    }
}
