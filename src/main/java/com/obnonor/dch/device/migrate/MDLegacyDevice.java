/*
 * Models an older device that speaks HNAP and adds a migration path and a firmware upload.
 * migrate() renames the device to its model name, then sets its timezone, then sends bind info,
 * and each step starts only after the one before it succeeds. uploadFirmware picks a firmware file
 * from the app assets through a model-keyed JSON table and posts it to the device's CGI endpoint
 * on a new thread. Both init factories return the MDLegacyW215a1 subclass when the node or cloud
 * record reports that revision, which replaces the timezone and upload steps.
 */
package com.obnonor.dch.device.migrate;

import android.content.Context;
import android.content.res.AssetManager;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.hnap.MDHnapProperty;
import com.obnonor.lib.http.ProgressMultipartEntity;
import com.obnonor.lib.http.ProgressMultipartEntityCallback;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.cylatro.utils.ReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDLegacyDevice extends MDDevice {
    private static final String TAG = "MDLegacyDevice";

    /**
     * Set only by the cloud-record constructor; it stays null for a device built from a node.
     */
    protected String mPassword;
    
    /**
     * getClientForFirmwareUpload multiplies this by 1000 because the HTTP parameters take
     * milliseconds.
     */
    protected static final int TIMEOUT_UPLOAD_FIRMWARE = 180;   // seconds

    public static MDDevice init(MDNode node) {
        MDDevice device = null;
        if (node.isLegacyW215a1()) {
            LogUtil.e(TAG, "isW215a1");
            device = new MDLegacyW215a1(node);
        } else {
            LogUtil.e(TAG, "isLegacy");
            device = new MDLegacyDevice(node);
        }
        return device;
    }

    public static MDDevice init(MDCloudDevice cloudDevice) {
        return cloudDevice.isW215a1() ? new MDLegacyW215a1(cloudDevice) : new MDLegacyDevice(cloudDevice);
    }

    public MDLegacyDevice(MDNode node) {
        super(node);
    }
    
    public MDLegacyDevice(MDCloudDevice cloudDevice) {
        super(cloudDevice);

        mPassword = cloudDevice.mydlink.password;
    }

    public String getPassword() {
        return mPassword;
    }
    
    @Override
    protected Promise<Boolean> hnapSetTimezone(String id) {
        // sendBooleanHnap settles the deferred later; a build failure rejects it at once, so the
        // returned promise is already failed.
        Deferred<Boolean> deferred = new Deferred<Boolean>();

        try {
            MDHnap setCommand = MDHnap.build(this, "SetTimeSettings");
            String utcDate, utcTime;

            // Date and time are formatted separately, both in UTC, as year/month/day and 24-hour
            // hours:minutes:seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            utcDate = sdf.format(new Date());

            SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
            sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
            utcTime = sdf1.format(new Date());

            setCommand.addProperty(new MDHnapProperty("CurrentDate", MDProperty.Type.STRING, utcDate));
            setCommand.addProperty(new MDHnapProperty("CurrentTime", MDProperty.Type.STRING, utcTime));
            // Network time is switched on and daylight saving off, and the zone id is sent
            // unchanged; migrate passes the phone's default zone id.
            setCommand.addProperty(new MDHnapProperty("NTP", MDProperty.Type.STRING, "true"));
            setCommand.addProperty(new MDHnapProperty("NTPServer", MDProperty.Type.STRING, "ntp1.vendor.example"));
            setCommand.addProperty(new MDHnapProperty("TimeZone", MDProperty.Type.STRING, id));
            setCommand.addProperty(new MDHnapProperty("DaylightSaving", MDProperty.Type.STRING, "false"));

            sendBooleanHnap(setCommand, deferred);
        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    @Override
    public Promise<Boolean> setBindInfo(String username) {
        Deferred<Boolean> deferred = new Deferred<Boolean>();
        try {
            MDHnap setCommand = MDHnap.build(this, "SetmydlinkReg");

            // Registration and binding are both sent as "false" with only the account name filled;
            // the password and name fields are empty strings.
            setCommand.addProperty(new MDHnapProperty("Registration", MDProperty.Type.STRING, "false"));
            setCommand.addProperty(new MDHnapProperty("Binding", MDProperty.Type.STRING, "false"));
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
    
    /**
     * Returns null when the asset cannot be parsed or has no entry for mModel, because getString
     * throws JSONException for a missing key.
     */
    private String getFirmwareFilename() {
        String fileString = ReflectionUtil.loadJsonFromAsset("FirmwareList.json");
        String fileName = null;
        LogUtil.w(TAG, "ModelName:" + mModel);
        try {
            JSONObject objs = new JSONObject(fileString);
            // When the key is missing, the throw from this log line skips the assignment below, so
            // fileName stays null.
            LogUtil.w(TAG, "FirmwareName:" + objs.getString(mModel));
            fileName = objs.getString(mModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileName;
    }
    
    
    /**
     * Same upload with no progress callback.
     */
    public Promise<Boolean> uploadFirmware(final Context context) {
        return uploadFirmware(context, null);
    }
    
    public Promise<Boolean> uploadFirmware(final Context context, final ProgressMultipartEntityCallback callback) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        String ip = mNode.getIPAddress();
        // Seconds since the epoch, cast to int, give each request a distinct query; for 1700000000
        // the URL ends in "web_cgi.cgi?1700000000&request=UpgradeFW".
        int timestamp = (int) (System.currentTimeMillis() / 1000l);
        final String url = String.format(Locale.US, "http://%s:%d/web_cgi.cgi?%d&request=UpgradeFW", ip, mNode.getPort(), timestamp);
        LogUtil.e(TAG, "URL: " + url);

        // The returned promise comes back at once and is settled from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = getClientForFirmwareUpload();
                HttpPost connectHttpPost = new HttpPost(url);
                // The session cookie from getAuth() is sent as the uid cookie when present;
                // otherwise the post goes without it.
                final String cookieStr = getAuth().getCookie();
                if (cookieStr != null) connectHttpPost.addHeader("Cookie", "uid="+cookieStr);

                MultipartEntity entity = new ProgressMultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE,
                    callback
                );
                try {
                    String filename = getFirmwareFilename();
                    // A missing file name rejects before any network call, and the outer finally
                    // still shuts the client down.
                    if (filename == null) {
                        deferred.reject(new Exception("invalid firmware file"));
                    } else {
                        AssetManager am = context.getAssets();
                        final InputStream fw = am.open("firmware/" + filename);

                        // The length reported for the part is whatever available() returns on the
                        // asset stream, or 0 when that fails.
                        InputStreamBody file = new InputStreamBody(fw, filename) {
                            @Override
                            public long getContentLength() {
                                long contentLength = 0;
                                try {
                                    contentLength = fw.available();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    deferred.reject(e);
                                }
                                return contentLength;
                            }
                        };

                        entity.addPart("file1", file);
                        connectHttpPost.setEntity(entity);

                        try {
                            HttpResponse connectResponse = client.execute(connectHttpPost);
                            int connectionStatus = connectResponse.getStatusLine().getStatusCode();
                            // The response body is read and logged before the status is checked,
                            // whatever the status.
                            justForOutcomeLog(connectResponse, connectionStatus);
                            if (connectionStatus != HttpStatus.SC_OK) {
                                deferred.reject(new Exception("Post Status Error: " + connectionStatus));
                            } else {
                                deferred.resolve(true);
                            }
                        } catch (NullPointerException e) {
                            deferred.reject(e);
                        } finally {
                            try {
                                // The asset stream is closed whether the post succeeded, failed or
                                // threw.
                                fw.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (ClientProtocolException e) {
                    deferred.reject(e);
                } catch (IOException e) {
                    deferred.reject(e);
                } finally {
                    // Each upload builds its own client, so its connections are released here on
                    // every path.
                    client.getConnectionManager().shutdown();
                }

            }

            private void justForOutcomeLog(HttpResponse connectResponse, int connectionStatus) throws IOException {
                if (connectionStatus != HttpStatus.SC_OK) {
                    LogUtil.d(TAG, "ConnectionStatus is not OK.");
                }
                HttpEntity connnectionEntity = connectResponse.getEntity();
                InputStream inputStream = connnectionEntity.getContent();
                String outcome = StreamUtil.toString(inputStream);
                if (outcome != null) {
                    LogUtil.d(TAG, "Outcome: " + outcome);
                } else {
                    LogUtil.d(TAG, "Outcome is null.");
                }
            }
        }).start();

        return deferred.promise();
    }

    public Promise<Boolean> migrate(final Context context, final String username) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        // The nickname and timezone fields are changed only after the device accepts each command;
        // a failure at either step rejects the outer promise and skips the rest.
        hnapSetName(mModel).done(new Promise.Done<Boolean>() {

            @Override
            public void onDone(Boolean result) {
                LogUtil.d(TAG, "hnapSetName success");
                mNickname = mModel;

                hnapSetTimezone(TimeZone.getDefault().getID()).done(new Promise.Done<Boolean>() {

                    @Override
                    public void onDone(Boolean result) {
                        LogUtil.d(TAG, "hnapSetTimezone success");
                        mTimezone = TimeZone.getDefault().getID();

                        // The bind step's promise is handed on to the outer deferred, so migrate's
                        // result is setBindInfo's result.
                        setBindInfo(username).then(deferred);
                    }
                }).fail(new TransparentFail(deferred));
            }
        }).fail(new TransparentFail(deferred));

        return deferred.promise();
    }

    /**
     * Connect and read timeouts are both 180 s, that is 180000 ms; subclasses call this to get the
     * same limits.
     */
    protected HttpClient getClientForFirmwareUpload() {
        HttpParams defaultParam = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(defaultParam, TIMEOUT_UPLOAD_FIRMWARE * 1000);
        HttpConnectionParams.setSoTimeout(defaultParam, TIMEOUT_UPLOAD_FIRMWARE * 1000);
        return new DefaultHttpClient(defaultParam);
    }
}
