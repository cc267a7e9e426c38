/*
 * Performs a two-step HNAP login. The first Login call sends Action "request" with the username
 * and empty password and captcha. On OK status, its Challenge, Cookie and PublicKey are stored on
 * the device as an MDAuth built with the stored password. A second Login call then sends Action
 * "login" with the encrypted password taken from that auth. Both calls run asynchronously. The
 * caller's callback gets loginSuccess when the second response's LoginResult is "success"; every
 * failure path shown calls loginFail with a reason.
 */
package com.obnonor.dch.hnap;

import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDProperty.Type;
import com.obnonor.dch.device.auth.MDAuth;
import com.obnonor.dch.hnap.MDHnap.Result.Status;
import com.obnonor.dch.hnap.MDHnap.Verb;
import com.obnonor.lib.utils.LogUtil;

public class MDHnapLogin {

    private static final String TAG = "MDHnapLogin";

    private static final String METHOD_LOGIN = "Login";

    private static final String PARAM_ACTION = "Action";
    private static final String PARAM_ACTION_REQUEST = "request";
    private static final String PARAM_ACTION_LOGIN = "login";

    private static final String PARAM_LOGIN_RESULT = "LoginResult";
    private static final String PARAM_LOGIN_RESULT_SUCCESS = "success";

    private static final String PARAM_USERNAME = "Username";
    private static final String PARAM_PASSWORD = "LoginPassword";
    private static final String PARAM_PASSWORD_DEFAULT = "";
    private static final String PARAM_CAPTCHA = "Captcha";
    private static final String PARAM_CAPTCHA_DEFAULT = "";

    private static final String PARAM_PUBLIC_KEY = "PublicKey";
    private static final String PARAM_CHALLENGE = "Challenge";
    private static final String PARAM_COOKIE = "Cookie";

    /**
     * Receives the outcome of the whole two-step exchange, not of either single call.
     */
    public static interface Callback {
        void loginSuccess();

        void loginFail(String reason);
    }

    /**
     * An MDHnapException while building or starting the first call reaches the caller directly.
     * Failures after that arrive through cb.loginFail.
     */
    public static void login(MDDevice device, Callback cb) throws MDHnapException {
        MDHnap call = MDHnap.build(device, METHOD_LOGIN);
        call.setDebug(true);
        call.addProperty(new MDHnapProperty(PARAM_ACTION, Type.STRING, PARAM_ACTION_REQUEST));
        call.addProperty(new MDHnapProperty(PARAM_USERNAME, Type.STRING, device.getCredentials()
                .getUsername()));
        // The real password is not sent in this step; it only feeds the MDAuth built from the
        // first response.
        call.addProperty(new MDHnapProperty(PARAM_PASSWORD, Type.STRING, PARAM_PASSWORD_DEFAULT));
        call.addProperty(new MDHnapProperty(PARAM_CAPTCHA, Type.STRING, PARAM_CAPTCHA_DEFAULT));
        call.callAsync(new LoginCallback(device, cb));
    }

    private static class LoginCallback implements MDHnap.Callback {
        private MDDevice mDevice;
        private Callback mCb;

        public LoginCallback(MDDevice device, Callback cb) {
            mDevice = device;
            mCb = cb;
        }

        @Override
        public void requestStarted(Verb verb, String method) {
            LogUtil.d(TAG, "Login request started");
        }

        @Override
        public void requestFinished(Verb verb, String method, MDHnap call) {
            LogUtil.d(TAG, "Login request finished: " + call.getResult().status().name());
            // Any status other than OK ends here by calling loginFail.
            if (call.getResult().status() == Status.OK) {
                // The challenge, cookie and public key from the first response feed the MDAuth
                // that produces the encrypted password.
                String challenge = (String) MDHnapBody.parsePrimitive(Type.STRING,
                        call.getProperty(PARAM_CHALLENGE));
                String cookie = (String) MDHnapBody.parsePrimitive(Type.STRING,
                        call.getProperty(PARAM_COOKIE));
                String publicKey = (String) MDHnapBody.parsePrimitive(Type.STRING,
                        call.getProperty(PARAM_PUBLIC_KEY));

                // Must run before loginConfirm, which reads device.getAuth() to get the encrypted
                // password.
                mDevice.setAuth(new MDAuth(challenge, publicKey, cookie, mDevice.getCredentials()
                        .getPassword()));

                try {
                    // If starting the confirmation call throws, the caller is still told through
                    // loginFail.
                    loginConfirm(mDevice, mCb);
                } catch (MDHnapException e) {
                    mCb.loginFail("Login confirmation failed with exception: " + e.getMessage());
                }
            } else {
                mCb.loginFail("Login request failed with status: "
                        + call.getResult().status().name());
            }
        }

        @Override
        public void requestException(Verb verb, String method, MDHnapException ex, MDHnap call) {
            LogUtil.d(TAG, "Login request failed with exception: " + ex.getMessage());
            mCb.loginFail("Login request failed with exception: " + ex.getMessage());
        }

        @Override
        public void requestEnded(Verb verb, String method) {
            LogUtil.d(TAG, "Login request ended");
        }
    }

    /**
     * Has the same shape as login, but sends Action "login" and replaces the empty password with
     * the one derived by the device's MDAuth.
     */
    private static void loginConfirm(MDDevice device, Callback cb) throws MDHnapException {
        MDHnap call = MDHnap.build(device, METHOD_LOGIN);
        call.setDebug(true);
        call.addProperty(new MDHnapProperty(PARAM_ACTION, Type.STRING, PARAM_ACTION_LOGIN));
        call.addProperty(new MDHnapProperty(PARAM_USERNAME, Type.STRING, device.getCredentials()
                .getUsername()));
        call.addProperty(new MDHnapProperty(PARAM_PASSWORD, Type.STRING, device.getAuth()
                .getEncrypedPassword()));
        call.addProperty(new MDHnapProperty(PARAM_CAPTCHA, Type.STRING, PARAM_CAPTCHA_DEFAULT));
        call.callAsync(new LoginConfirmCallback(device, cb));
    }

    private static class LoginConfirmCallback implements MDHnap.Callback {
        private MDDevice mDevice;
        private Callback mCb;

        public LoginConfirmCallback(MDDevice device, Callback cb) {
            mDevice = device;
            mCb = cb;
        }

        @Override
        public void requestStarted(Verb verb, String method) {
            LogUtil.d(TAG, "Login confirm request started");
        }

        @Override
        public void requestFinished(Verb verb, String method, MDHnap call) {
            // Only the LoginResult text is checked here; the call's result status is not
            // consulted.
            String result = (String) MDHnapBody.parsePrimitive(Type.STRING,
                    call.getProperty(PARAM_LOGIN_RESULT));
            // Case-sensitive match; any other text, such as a failure word, leads to loginFail.
            if (result.equals(PARAM_LOGIN_RESULT_SUCCESS)) {
                LogUtil.d(TAG, "Login confirm request finished: success");
                mCb.loginSuccess();
            } else {
                LogUtil.d(TAG, "Login confirm request finished: error");
                mCb.loginFail("Login cofirmation failed");
            }

        }

        @Override
        public void requestException(Verb verb, String method, MDHnapException ex, MDHnap call) {
            LogUtil.d(TAG, "Login request failed with exception: " + ex.getMessage());
            mCb.loginFail("Login confirmation request failed with exception: " + ex.getMessage());
        }

        @Override
        public void requestEnded(Verb verb, String method) {
            LogUtil.d(TAG, "Login request ended");
        }
    }
}
