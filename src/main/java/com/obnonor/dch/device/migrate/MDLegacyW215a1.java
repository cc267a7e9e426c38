/*
 * Handles one hardware revision of the legacy device, whose timezone and firmware upgrade work
 * differently. The timezone is written by reading the first socket's settings and writing them
 * back with only the description changed. A firmware upgrade is three chained steps: a form login
 * to the device's CGI, a multipart upload of the asset file to the same CGI, and an HNAP query
 * that asks whether the device accepted the image. Each step runs on its own thread and returns a
 * promise; uploadFirmware starts each step only after the previous one resolves, and the first
 * failure rejects the whole chain.
 */
package com.obnonor.dch.device.migrate;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.hnap.MDHnapProperty;
import com.obnonor.lib.http.ProgressMultipartEntity;
import com.obnonor.lib.http.ProgressMultipartEntityCallback;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cylatro.utils.ReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2x.serialization.SoapObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDLegacyW215a1 extends MDLegacyDevice {
    private static final String TAG = "MDLegacyW215a1";

    /**
     * Filled by _uploadFirmware on the caller's thread before its worker thread reads it; it is
     * empty until then.
     */
    private String FIRMWARE_FILENAME = "";
    /**
     * Firmware for this class is looked up under this fixed key, not under the model name the
     * parent uses.
     */
    private static final String FIRMWARE_FILENAME_KEY = "DSP-W215A1";
    /**
     * The %s takes the URL-encoded device password; the user name is fixed.
     */
    private static final String FIRMWARE_LOGIN_PARAMETER_FORMAT = "request=login&admin_user_name=admin&admin_user_pwd=%s&user_type=0";
    /**
     * Login counts as a success only when the reply contains this exact XML text.
     */
    private static final String FIRMWARE_LOGIN_RESULT_SUCCESS = "<?xml version=\"1.0\"?><root><redirect_page>default</redirect_page></root>";

    public MDLegacyW215a1(MDNode node) {
        super(node);
    }

    public MDLegacyW215a1(MDCloudDevice cloudDevice) {
        super(cloudDevice);
    }

    @Override
    protected Promise<Boolean> hnapSetTimezone(String id) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        try {
            MDHnap getCommand = MDHnap.build(this, "GetSocketSettings");
            // Module 0 selects the socket whose settings are read and then rewritten.
            getCommand.addProperty(new MDHnapProperty("ModuleID", MDProperty.Type.STRING, "0"));

            sendHnap(getCommand).done(new Promise.Done<MDHnap>() {
                @Override
                public void onDone(MDHnap getResult) {
                    // The reply is walked as SocketInfoList, then SocketInfo; module id, nickname
                    // and status are sent back unchanged so the write keeps them.
                    SoapObject result = (SoapObject) getResult.getBody();
                    SoapObject infoList = (SoapObject)result.getProperty("SocketInfoList");
                    SoapObject info = (SoapObject)infoList.getProperty("SocketInfo");
                    String moduleId = info.getProperty("ModuleID").toString();
                    String nickName = info.getProperty("NickName").toString();
                    String opStatus = info.getProperty("OPStatus").toString();

                    try {
                        MDHnap setCommand = MDHnap.build(MDLegacyW215a1.this, "SetSocketSettings");
                        setCommand.addProperty(new MDHnapProperty("ModuleID", MDProperty.Type.STRING, moduleId));
                        setCommand.addProperty(new MDHnapProperty("NickName", MDProperty.Type.STRING, nickName));
                        setCommand.addProperty(new MDHnapProperty("OPStatus", MDProperty.Type.STRING, opStatus));
                        // This model keeps the timezone in the socket description
                        setCommand.addProperty(new MDHnapProperty("Description", MDProperty.Type.STRING, id));
                        sendBooleanHnap(setCommand, deferred);
                    } catch (MDHnapException e) {
                        deferred.reject(e);
                    }

                }
            }).fail(new TransparentFail(deferred));
        } catch (MDHnapException e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Returns null when the asset cannot be parsed or has no entry for the fixed key.
     */
    private String getW215A1FirmwareFilename() {
        String fileString = ReflectionUtil.loadJsonFromAsset("FirmwareList.json");
        String fileName = null;
        try {
            JSONObject objs = new JSONObject(fileString);
            LogUtil.w(TAG, "FirmwareName:" + objs.getString(FIRMWARE_FILENAME_KEY));
            fileName = objs.getString(FIRMWARE_FILENAME_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Runs the login on a new thread and resolves only when the device's reply matches the success
     * XML.
     */
    private Promise<Boolean> _loginFirmware(final AbstractHttpClient client) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String ip = mNode.getIPAddress();
                    String urlLogin = String.format(Locale.US, "http://%s:%d/my_cgi.cgi", ip, mNode.getPort());
                    // Uri.encode escapes reserved characters in the password, so "a b&c" is sent
                    // as "a%20b%26c" and cannot split the form body.
                    String bodyLogin = String.format(Locale.US, FIRMWARE_LOGIN_PARAMETER_FORMAT, Uri.encode(mNode.getPassword()));
                    String resultLogin = UrlUtil.postString(client, urlLogin, bodyLogin);
                    if (resultLogin != null) {
                        LogUtil.e(TAG, "Outcome: " + resultLogin);
                        if (resultLogin.contains(FIRMWARE_LOGIN_RESULT_SUCCESS)) {
                            deferred.resolve(true);
                        } else {
                            deferred.reject(new Exception("Invalid outcome"));
                        }
                    } else {
                        // A null reply from postString is treated as a failed login.
                        deferred.reject(new Exception("Null outcome"));
                    }
                } catch (RuntimeException e) {
                    // Only runtime exceptions are caught here; they reject the login promise.
                    deferred.reject(e);
                } finally {
                    // The connection manager of the client passed in is shut down after the login,
                    // whatever the outcome.
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();

        return deferred.promise();
    }

    private Promise<Boolean> _uploadFirmware(final Context context, final AbstractHttpClient client, final ProgressMultipartEntityCallback callback) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        // The file name is resolved before the thread starts and stored in the field the thread
        // reads.
        FIRMWARE_FILENAME = getW215A1FirmwareFilename();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = mNode.getIPAddress();
                String url = String.format(Locale.US, "http://%s:%d/my_cgi.cgi", ip, mNode.getPort());
                // The post goes through a client built with the 180-second connect and read
                // timeouts, and that client is shut down in the finally below.
                HttpClient client = getClientForFirmwareUpload();
                HttpPost connectHttpPost = new HttpPost(url);

                MultipartEntity entity = new ProgressMultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE,
                    callback
                );
                try {
                    AssetManager am = context.getAssets();
                    final InputStream fw = am.open("firmware/" + FIRMWARE_FILENAME);

                    InputStreamBody file = new InputStreamBody(fw, FIRMWARE_FILENAME) {
                        @Override
                        public long getContentLength() {
                            long contentLength = 0;
                            try {
                                contentLength = fw.available();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            return contentLength;
                        }
                    };

                    // The form part is named "file" here, where the parent's upload uses "file1".
                    entity.addPart("file", file);
                    connectHttpPost.setEntity(entity);

                    try {
                        HttpResponse connectResponse = client.execute(connectHttpPost);
                        int connectionStatus = connectResponse.getStatusLine().getStatusCode();
                        if (connectionStatus != HttpStatus.SC_OK) {
                            deferred.reject(new Exception("Post Status Error: " + connectionStatus));
                            // A non-200 status rejects and returns early; the finally blocks still
                            // close the asset stream and shut the client down.
                            return;
                        }
                    } catch (NullPointerException e) {
                        deferred.reject(e);
                    } finally {
                        try {
                            fw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached after a 200 response, once the asset stream has been closed.
                    deferred.resolve(true);
                } catch (ClientProtocolException e) {
                    deferred.reject(e);
                } catch (IOException e) {
                    deferred.reject(e);
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
        return deferred.promise();
    }

    /**
     * Asks the device, over HNAP, whether the uploaded image is valid.
     */
    private Promise<Boolean> _notifyFirmware() {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MDHnap notifyCommand = MDHnap.build(MDLegacyW215a1.this, "GetFirmwareValidation");
                    sendHnap(notifyCommand).done(new Promise.Done<MDHnap>() {
                        @Override
                        public void onDone(MDHnap result) {
                            SoapObject infoList = (SoapObject) result.getBody();
                            String isValidString = infoList.getProperty("IsValid").toString();
                            String countDownString = infoList.getProperty("CountDown").toString();
                            // Validity is the text "true"; the countdown is parsed and logged but
                            // does not change the result.
                            if (isValidString.equals("true")) {
                                int countDown = Integer.parseInt(countDownString);
                                LogUtil.e(TAG, "Firmware will be upgraded in " + countDown + " seconds");
                                deferred.resolve(true);
                            } else {
                                deferred.reject(new Exception("Firmware is not valid"));
                            }
                        }
                    }).fail(new TransparentFail(deferred));
                } catch (MDHnapException e) {
                    deferred.reject(e);
                }
            }
        }).start();

        return deferred.promise();
    }

    @Override
    public Promise<Boolean> uploadFirmware(final Context context, final ProgressMultipartEntityCallback callback) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        // A single default client is made here and passed to the login step.
        final AbstractHttpClient client = new DefaultHttpClient();
        _loginFirmware(client).done(new Promise.Done<Boolean>() {

            @Override
            public void onDone(Boolean result) {
                _uploadFirmware(context, client, callback).done(new Promise.Done<Boolean>() {

                    @Override
                    public void onDone(Boolean result) {
                        // The validation step's promise is handed on to the outer deferred, so the
                        // upload resolves only once the device reports the image valid.
                        _notifyFirmware().then(deferred);
                    }
                }).fail(new TransparentFail(deferred));
            }
        }).fail(new TransparentFail(deferred));

        return deferred.promise();
    }
}
