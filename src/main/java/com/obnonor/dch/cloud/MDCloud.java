/*
 * Wraps a cloud REST service for account, device, group, policy, meter-report, icon-upload, push
 * and ticket calls. Each public call fires an asynchronous Retrofit request and returns at once
 * with the Promise of a Deferred that the matching callback later resolves or rejects. The
 * constructor builds three Retrofit adapters that share one HTTP client and one error handler,
 * then restores the session token, mobile id and API site from SharedPreferences. Sign-in, relay
 * lookup, logout and token expiry change those three fields and write them back through commit.
 * Later calls read the stored token and, where a mobile id is known, use the server overload that
 * takes it.
 */
package com.obnonor.dch.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloudResponse.MDCloudResponseBody;
import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.cloud.data.MDCloudDevice.MDCloudDeviceMydlink;
import com.obnonor.dch.cloud.data.MDCloudErrorMsg;
import com.obnonor.dch.cloud.data.MDCloudGroup;
import com.obnonor.dch.cloud.data.MDCloudMeterReport;
import com.obnonor.dch.cloud.data.MDCloudMeterReport.ReportType;
import com.obnonor.dch.cloud.data.MDCloudPolicy;
import com.obnonor.dch.cloud.data.MDCloudRelay;
import com.obnonor.dch.cloud.data.MDCloudUserProfile;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDBaseDevice.Firmware.State;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDDevice.MDDeviceBindInfo;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.migrate.MDLegacyDevice;
import com.obnonor.dch.group.MDGroup;
import com.obnonor.dch.policy.MDPolicy;
import com.obnonor.dch.policy.MDPolicyCameraReactor;
import com.obnonor.dch.policy.MDPolicyNotifier;
import com.obnonor.dch.policy.MDPolicyReactor;
import com.obnonor.dch.weave.cloud.GoogleApisServer;
import com.obnonor.dch.weave.cloud.RegisterWeaveTicketIdResponse;
import com.obnonor.dch.weave.cloud.data.WeaveRegistrationBody;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;
import org.lanlato.utils.Promise.Done;
import org.lanlato.utils.Promise.Fail;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;

/**
 * A single instance holds the session for every call. Fields are read when a request starts and
 * written only when certain replies arrive. A request issued before sign-in's reply lands is
 * therefore sent with the old token.
 */
public class MDCloud {
    private static final String TAG = "MDCloud";
    /**
     * Each endpoint can be replaced through a JVM system property, read once when the class loads.
     * The second argument is the fallback used when the property is absent.
     */
    private static final String API_SEND_ERROR_TO_SERVER_PREFIX = System.getProperty("mdcloud.log", "https://log.vendor-cloud.example");
    private static final String API_PREFIX = System.getProperty("mdcloud.api", "https://api.vendor-cloud.example");
    private static final String API_GOOGLE_APIS_PREFIX = System.getProperty("mdcloud.googleapis", "https://www.googleapis.com");
    /**
     * fromEu compares this host with the api_site the server returned at sign-in.
     */
    private static final String API_SITE_EU = "eu-openapi.vendor-cloud.example";


    /**
     * Keys of the map passed to signup. Email, password and country code are expected; the other
     * keys are optional and default to empty strings.
     */
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PWD = "password";
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_LANGUAGE = "language";
    /**
     * Private, yet signup still reads it, so outside callers can supply a mid only by using the
     * literal key.
     */
    private static final String KEY_MID = "mid";

    /**
     * Typed Retrofit proxies created in the constructor, one per endpoint. All three share the
     * same client and cloudErrorHandler.
     */
    private final MDCloudServer mServer;
    private final MDErrorMessageServer mErrorServer;
    private final GoogleApisServer mGoogleApisServer;

	private Context mContext;
	/**
	 * mToken, mMobileId and mSite are the only fields commit writes to and checkout reads from
	 * SharedPreferences. A null value removes the stored key.
	 */
	private String mToken;
	private String mMobileId;
    private String mSite;
    /**
     * mUserEmail and mDeviceList live in memory only. They are filled by signin, signup or getAll
     * (email) and by getDeviceList (devices), so they are null after a fresh construction.
     */
    private String mUserEmail;
	private List<MDCloudDevice> mDeviceList;
	/**
	 * Only connect and disconnect change this flag; neither one touches the network or the token.
	 */
	private boolean mIsConnected = false;


    /**
     * cloudErrorHandler is a field initializer, so it is already assigned when this body hands it
     * to the builders. mContext must be set before checkout runs, because checkout reads resources
     * and preferences through it.
     */
    public MDCloud(Context ctx) {
        Client client = customHttpClient();
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(API_PREFIX)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setErrorHandler(cloudErrorHandler)
                .setClient(client)
                .build();

        // Installs a process-wide cookie store that accepts every cookie. Any HttpURLConnection in
        // the process, including the ones this client opens, sends and keeps cookies through it.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        mServer = adapter.create(MDCloudServer.class);

        // Error-reporting endpoint, used only by sendErrorMsg. Because it shares
        // cloudErrorHandler, a token-expired error body here also clears the session.
        RestAdapter SETSAdapter = new RestAdapter.Builder()
                .setEndpoint(API_SEND_ERROR_TO_SERVER_PREFIX)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setErrorHandler(cloudErrorHandler)
                .setClient(client)
                .build();
        mErrorServer = SETSAdapter.create(MDErrorMessageServer.class);

        // Third-party API endpoint, used only by registerWeaveTicketId. Its requests carry a
        // caller-supplied bearer token instead of mToken.
        RestAdapter googleApisAdapter = new RestAdapter.Builder()
                .setEndpoint(API_GOOGLE_APIS_PREFIX)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setErrorHandler(cloudErrorHandler)
                .setClient(client)
                .build();
        mGoogleApisServer = googleApisAdapter.create(GoogleApisServer.class);

		mContext = ctx;

		// Restores any session saved by an earlier run, so hasToken can be true right after
		// construction without a new sign-in.
		checkout();
	}

    private Client customHttpClient() {
        return new CustomHttpClient();
    }

    /**
     * Retrofit client that opens plain URL connections. It adds fixed connect and read timeouts
     * and the app-wide SSL socket factory.
     */
    private class CustomHttpClient extends UrlConnectionClient {
        final static int CONNECT_TIMEOUT_MILLIS = 15 * 1000; // 15s
        final static int READ_TIMEOUT_MILLIS = 20 * 1000; // 20s

        @Override
        protected HttpURLConnection openConnection(Request request) throws IOException {
            URL url = new URL(request.getUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);

            // Only https connections are HttpsURLConnection instances, so the cast and the factory
            // step are skipped for http endpoints.
            if (connection.getURL().getProtocol().equals("https")) {
                HttpsURLConnection con = (HttpsURLConnection) connection;
                try {
                    con.setSSLSocketFactory(MDManager.getInstance().getSSLSocketFactory());
                } catch (RuntimeException e) {
                    LogUtil.w(TAG, "failed to get ssl socket factory");
                }
            }

            return connection;
        }
    }

    public boolean isConnected() {
		return mIsConnected;
	}
	/**
	 * connect and disconnect only set the flag that isConnected reports. Session state and
	 * requests are unaffected.
	 */
	public void connect() {
		mIsConnected = true;
	}
	public void disconnect() {
		mIsConnected = false;
	}

    public String getMobileId() {
        return mMobileId;
    }

    public String getSite() {
        return mSite;
    }

	/**
	 * On success, clears the token and site and persists that, then resolves true. mMobileId is
	 * kept, so a later sign-in still sends it. On failure the stored token stays unless
	 * cloudErrorHandler cleared it for expiry.
	 */
	public Promise<Boolean> logout() {
		final Deferred<Boolean> deferred = new Deferred<Boolean>();

		MDCloudCallback cb = new MDCloudCallback(deferred) {
			@Override
			public void success(MDCloudResponse result, Response response) {
				mToken = null;
                mSite = null;
				commit();
				deferred.resolve(true);
			}
		};

        // This overload choice recurs throughout: once a mobile id is known, it is passed so the
        // server can tie the call to this handset.
        if (mMobileId != null) {
            mServer.logout(mToken, mMobileId, cb);
		} else {
            mServer.logout(mToken, cb);
		}

		return deferred.promise();
	}

    /**
     * Resolves with the response body; MDCloudSigninCallback stores the returned token, site,
     * mobile id and email exactly as signin does.
     */
    public Promise<MDCloudResponseBody> signup(Map<String, String> info) {
        final Deferred<MDCloudResponseBody> deferred = new Deferred<MDCloudResponseBody>();

        MDCloudCallback cb = new MDCloudSigninCallback(deferred);

        // These asserts check required keys only when assertions are enabled. Otherwise a missing
        // key reaches the server as null.
        assert (info.containsKey(KEY_EMAIL));
        assert (info.containsKey(KEY_PWD));
        assert (info.containsKey(KEY_COUNTRY_CODE));

        String account = info.get(KEY_EMAIL);
        String pwd = info.get(KEY_PWD);
        String countryCode = info.get(KEY_COUNTRY_CODE);
        // Optional fields are sent as empty strings rather than omitted when the map lacks them.
        String firstName = "";
        String lastName = "";
        String language = "";
        String mid = "";

        if (info.containsKey(KEY_FIRST_NAME)) {
            firstName = info.get(KEY_FIRST_NAME);
        }
        if (info.containsKey(KEY_LAST_NAME)) {
            lastName = info.get(KEY_LAST_NAME);
        }
        if (info.containsKey(MDCloud.KEY_LANGUAGE)) {
            language = info.get(MDCloud.KEY_LANGUAGE);
        }
        if (info.containsKey(MDCloud.KEY_MID)) {
            mid = info.get(MDCloud.KEY_MID);
        }

        mServer.signup(
                account
                , pwd
                , countryCode
                , firstName
                , lastName
                , language
                , mid
                , cb);

        return deferred.promise();
    }

	/**
	 * Shares MDCloudSigninCallback with signup. Once the reply arrives, the session fields are set
	 * and persisted before the promise resolves, so code in a done handler already sees hasToken
	 * true.
	 */
	public Promise<MDCloudResponseBody> signin(String account, String pwd) {
		final Deferred<MDCloudResponseBody> deferred = new Deferred<MDCloudResponseBody>();

		MDCloudCallback cb = new MDCloudSigninCallback(deferred);

        if (mMobileId != null) {
            mServer.signin(account, pwd, mMobileId, cb);
		} else {
			mServer.signin(account, pwd, cb);
		}

		return deferred.promise();
	}

	/**
	 * The callback takes a raw Response, so no JSON body is parsed. The promise resolves with the
	 * URL reported by the response, for the caller to open.
	 */
	public Promise<String> mydlinkForgotPassword(String language) {
		final Deferred<String> deferred = new Deferred<String>();

		Callback<Response> cb = new Callback<Response>() {
			@Override
			public void failure(RetrofitError error) {
				// Failures go through the same extractCloudError as every other call, so network
				// faults arrive as MDCloudError with code -1.
				deferred.reject(extractCloudError(error));
			}

			@Override
			public void success(Response result,
					Response response) {
				String url = result.getUrl();
				deferred.resolve(url);
			}
		};

		mServer.mydlinkForgotPassword(language, cb);

		return deferred.promise();
	}

	/**
	 * Resolves with the whole response body. mUserEmail is refreshed first, so MDCloudBindCallback
	 * later records the right owner.
	 */
	public Promise<MDCloudResponseBody> getAll() {
		final Deferred<MDCloudResponseBody> deferred = new Deferred<MDCloudResponseBody>();

		MDCloudCallback cb = new MDCloudCallback(deferred) {
			@Override
			public void success(MDCloudResponse result, Response response) {
                mUserEmail = result.data.email;
				deferred.resolve(result.data);
			}
        };

        if (mMobileId != null) {
            mServer.listAll(mToken, mMobileId, cb);
		} else {
			mServer.listAll(mToken, cb);
		}

		return deferred.promise();
	}

	/**
	 * Replaces the cached device list that getDeviceByMac searches, then resolves with that same
	 * list.
	 */
	public Promise<List<MDCloudDevice>> getDeviceList() {
	    final Deferred<List<MDCloudDevice>> deferred = new Deferred<List<MDCloudDevice>>();

	    MDCloudCallback cb = new MDCloudCallback(deferred) {
			public void success(MDCloudResponse result, Response response) {
				mDeviceList = result.data.devices;
				deferred.resolve(result.data.devices);
			}
	    };

        mServer.listDevice(mToken, cb);

        return deferred.promise();
	}



    /**
     * Linear scan of the list cached by getDeviceList. It returns the first device whose mac
     * equals the argument exactly, case included. It returns null when the list was never loaded
     * or nothing matches.
     */
    public MDCloudDevice getDeviceByMac(String mac) {
        MDCloudDevice ret = null;

        if (null != mDeviceList) {
            for (MDCloudDevice d: mDeviceList) {
                if (d.mac.equals(mac)) {
                    ret = d;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Sends the device's current name and decor. setDeviceName and setDeviceDecor differ only in
     * which name or decor values they substitute.
     */
    public Promise<Boolean> setDevice(MDBaseDevice device) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        String newDid = null;
        String vmId = null;
        String timezone = null;

        // A real device sends its own id and timezone. A virtual device sends its parent's id plus
        // its own id and no timezone. Any other subtype sends null for all three.
        if (device instanceof MDDevice) {
            newDid = device.getDeviceID();
            timezone = device.getTimezone();
        } else if (device instanceof MDVirtualDevice) {
            newDid = ((MDVirtualDevice) device).getDevice().getDeviceID();
            // String concatenation gives the decimal form, for example id 5 becomes "5".
            vmId = "" + ((MDVirtualDevice) device).getId();
        }

        // The image source travels as its enum ordinal, so reordering that enum changes what the
        // server receives for existing values.
        mServer.setDevice(mToken, newDid, vmId, null,
                                device.getDisplayName(),
                                device.getDecor().color,
                                device.getDecor().imgSource.ordinal(),
                                device.getDecor().imgValue,
                                timezone,
                                new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }
    public Promise<Boolean> setDeviceName(MDBaseDevice device, String name) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        String newDid = null;
        String vmId = null;
        String timezone = null;

        if (device instanceof MDDevice) {
            newDid = device.getDeviceID();
            timezone = device.getTimezone();
        } else if (device instanceof MDVirtualDevice) {
            newDid = ((MDVirtualDevice) device).getDevice().getDeviceID();
            vmId = "" + ((MDVirtualDevice) device).getId();
        }
        mServer.setDevice(mToken, newDid, vmId, null,
                                name,
                                device.getDecor().color,
                                device.getDecor().imgSource.ordinal(),
                                device.getDecor().imgValue,
                                timezone,
                                new MDCloudBooleanCallback(deferred));
        return deferred.promise();
    }
    /**
     * Reads the device from the decor object, not from a parameter. The decor's colour and image
     * are sent in place of the ones the device currently holds.
     */
    public Promise<Boolean> setDeviceDecor(MDBaseDevice.Decor deviceDecor) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        MDBaseDevice device = deviceDecor.device;
        String newDid = null;
        String vmId = null;
        String timezone = null;

        if (device instanceof MDDevice) {
            newDid = device.getDeviceID();
            timezone = device.getTimezone();
        } else if (device instanceof MDVirtualDevice) {
            newDid = ((MDVirtualDevice) device).getDevice().getDeviceID();
            vmId = "" + ((MDVirtualDevice) device).getId();
        }

        mServer.setDevice(mToken, newDid, vmId, null,
                device.getDisplayName(),
                deviceDecor.color,
                deviceDecor.imgSource.ordinal(),
                deviceDecor.imgValue,
                timezone,
                new MDCloudBooleanCallback(deferred));
        return deferred.promise();
    }

    /**
     * Resolves with the server's group list as parsed; nothing is cached here.
     */
    public Promise<List<MDCloudGroup>> getGroupList() {
        final Deferred<List<MDCloudGroup>> deferred = new Deferred<List<MDCloudGroup>>();

        MDCloudCallback cb = new MDCloudCallback(deferred) {
            public void success(MDCloudResponse result, Response response) {
                deferred.resolve(result.data.groups);
            }
        };

        mServer.listGroup(mToken, cb);

        return deferred.promise();
    }

    /**
     * The group's current decor is resent with the new name, because the same endpoint updates
     * every field together.
     */
    public Promise<Boolean> setGroupName(MDGroup group, String name) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        mServer.setGroup(mToken, group.getId(), name,
                group.getDecor().color, group.getDecor().imgSource.ordinal(),
                group.getDecor().imgValue, new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * The mirror of setGroupName: the group's current name is resent with the new decor.
     */
    public Promise<Boolean> setGroupDecor(MDGroup.Decor decor) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        MDGroup group = decor.group;
        mServer.setGroup(mToken, group.getId(), group.getName(),
                decor.color, decor.imgSource.ordinal(),
                decor.imgValue, new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * Members are sent as a JSON array string built by deviceListToJsonRepresentation. The promise
     * resolves with the group_id the server assigned.
     */
    public Promise<Integer> addGroup(MDGroup group) {
        final Deferred<Integer> deferred = new Deferred<Integer>();
        List<MDBaseDevice> list = group.getDeviceList();
        JSONArray json = deviceListToJsonRepresentation(list);
        MDCloudCallback cb = new MDCloudCallback(deferred) {
            public void success(MDCloudResponse result, Response response) {
                deferred.resolve(result.data.group_id);
            }
        };

        mServer.addGroup(mToken, group.getName(), group.getDecor().color,
                group.getDecor().imgSource.ordinal(), group.getDecor().imgValue,
                json.toString(), cb);

        return deferred.promise();
    }

    public Promise<Boolean> removeGroup(MDGroup g) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        mServer.removeGroup(mToken, g.getId(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * Joins the ids in list order with commas and no trailing comma. For ids 3, 7 and 9 this gives
     * "3,7,9"; an empty list sends "".
     */
    public Promise<Boolean> sortGroup(List<MDGroup> list) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        StringBuilder sortableGroupID = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            MDGroup group = list.get(i);
            sortableGroupID.append(String.valueOf(group.getId()));
            if (i < size - 1) {
                sortableGroupID.append(",");
            }
        }
        mServer.sortGroup(mToken, sortableGroupID.toString(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * Replaces the membership with the given list, encoded the same way as in addGroup.
     */
    public Promise<Boolean> setGroupDevice(MDGroup group, List<MDBaseDevice> list) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        JSONArray json = deviceListToJsonRepresentation(list);

        mServer.setGroupDevice(mToken, group.getId(), json.toString(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    public Promise<List<MDCloudPolicy>> getPolicyList() {
        final Deferred<List<MDCloudPolicy>> deferred = new Deferred<List<MDCloudPolicy>>();

        MDCloudCallback cb = new MDCloudCallback(deferred) {
            public void success(MDCloudResponse result, Response response) {
                deferred.resolve(result.data.policy_list);
            }
        };

        mServer.listPolicy(mToken, cb);

        return deferred.promise();
    }

    /**
     * The notifier is wrapped in a one-element array, and camera reactors are expanded into their
     * members. The promise resolves with the policy_index the server returns.
     */
    public Promise<Integer> addPolicy(MDPolicy p) {
        final Deferred<Integer> deferred = new Deferred<Integer>();
        JSONArray notifier = notifierToJsonRepresentation(p.getNotifier());
        JSONArray reactorlist = reactorListToJsonRepresentation(p.getReactorList());

        MDCloudCallback cb = new MDCloudCallback(deferred) {
            public void success(MDCloudResponse result, Response response) {
                deferred.resolve(result.data.policy_index);
            }
        };

        // The notification flag is sent as 1 for true and 0 for false.
        mServer.addPolicy(mToken, p.getName(), p.getDescription(),
                p.getNotification() ? 1 : 0, notifier.toString(),
                reactorlist.toString(), cb);

        return deferred.promise();
    }

    public Promise<Boolean> removePolicy(MDPolicy p) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        mServer.removePolicy(mToken, p.getId(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * Each setPolicy variant resends every policy field through one endpoint, replacing only the
     * value it was given. Omitting one field would therefore change it on the server.
     */
    public Promise<Boolean> setPolicyName(MDPolicy policy, String name) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        JSONArray json = notifierToJsonRepresentation(policy.getNotifier());
        JSONArray jsonList = reactorListToJsonRepresentation(policy.getReactorList());

        mServer.setPolicy(mToken, policy.getId(), name, policy.getDescription(),
                policy.getNotification() ? 1 : 0, json.toString(),
                jsonList.toString(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    public Promise<Boolean> setPolicyDescription(MDPolicy policy, String desc) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        JSONArray json = notifierToJsonRepresentation(policy.getNotifier());
        JSONArray jsonList = reactorListToJsonRepresentation(policy.getReactorList());

        mServer.setPolicy(mToken, policy.getId(), policy.getName(), desc,
                policy.getNotification() ? 1 : 0, json.toString(),
                jsonList.toString(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    public Promise<Boolean> setPolicyNotification(MDPolicy p, boolean notification) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        JSONArray notifier = notifierToJsonRepresentation(p.getNotifier());
        JSONArray jsonList = reactorListToJsonRepresentation(p.getReactorList());

        mServer.setPolicy(mToken, p.getId(), p.getName(), p.getDescription(),
                notification ? 1 : 0, notifier.toString(),
                jsonList.toString(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * The only policy update with its own endpoint. It sends just the id and the flag as 1 or 0.
     */
    public Promise<Boolean> setPolicyEnabled(MDPolicy p, boolean enabled) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        mServer.setPolicyEnabled(mToken, p.getId(), enabled ? 1 : 0, new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * The notifier passed in replaces the policy's own. The other fields come from the policy
     * unchanged.
     */
    public Promise<Boolean> setPolicyNotifier(MDPolicy p, MDPolicyNotifier pn) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        JSONArray json = notifierToJsonRepresentation(pn);
        JSONArray jsonList = reactorListToJsonRepresentation(p.getReactorList());

        mServer.setPolicy(mToken, p.getId(), p.getName(), p.getDescription(),
                p.getNotification() ? 1 : 0, json.toString(),
                jsonList.toString(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * The reactor list passed in replaces the policy's own and is expanded the same way as in
     * addPolicy.
     */
    public Promise<Boolean> setPolicyReactorList(MDPolicy p, List<MDPolicyReactor> rl) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        JSONArray json = notifierToJsonRepresentation(p.getNotifier());
        JSONArray jsonList = reactorListToJsonRepresentation(rl);

        mServer.setPolicy(mToken, p.getId(), p.getName(), p.getDescription(),
                p.getNotification() ? 1 : 0, json.toString(),
                jsonList.toString(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * Resends the policy exactly as currently held, with no field overridden.
     */
    public Promise<Boolean> setPolicy(MDPolicy p) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        JSONArray json = notifierToJsonRepresentation(p.getNotifier());
        JSONArray jsonList = reactorListToJsonRepresentation(p.getReactorList());

        mServer.setPolicy(mToken, p.getId(), p.getName(), p.getDescription(),
                p.getNotification() ? 1 : 0, json.toString(),
                jsonList.toString(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    public Promise<String> uploadGroupIcon(final Bitmap bitmap) {
        return uploadIcon(UPLOAD_BUCKET_GROUP, bitmap);
    }

    public Promise<String> uploadDeviceIcon(final Bitmap bitmap) {
        return uploadIcon(UPLOAD_BUCKET_DEVICE, bitmap);
    }

    public Promise<String> uploadUserPicture(final Bitmap bitmap) {
        return uploadIcon(UPLOAD_BUCKET_USER, bitmap);
    }

    private static final String UPLOAD_BUCKET_GROUP = "group";
    private static final String UPLOAD_BUCKET_DEVICE = "device";
    private static final String UPLOAD_BUCKET_USER = "user";

    /**
     * Two steps: first the cloud returns an upload URL for the bucket, then the bitmap is PUT
     * there as JPEG. The promise resolves with the stored file's URL, or rejects with the failing
     * step's error.
     */
    private Promise<String> uploadIcon(String bucket, final Bitmap bitmap) {
        final Deferred<String> deferred = new Deferred<String>();

        MDCloudCallback cb = new MDCloudCallback(deferred) {
            @Override
            public void success(final MDCloudResponse result, Response response) {
                // upload the JPEG to the returned URL on a worker thread
                new Thread(new Runnable() {

                    // Runs on its own thread so the blocking Apache HttpClient call stays off the
                    // thread that delivered the Retrofit callback.
                    @Override
                    public void run() {
                        String uploadUrl = result.data.upload_url;
                        HttpPut put = new HttpPut(uploadUrl);

                        ByteArrayOutputStream bao = new ByteArrayOutputStream();
                        // Quality 90 on the 0–100 JPEG scale. The whole image is held in memory
                        // before the upload.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bao);
                        ByteArrayEntity entity = new ByteArrayEntity(bao.toByteArray());
                        put.setEntity(entity);

                        HttpClient httpClient = new DefaultHttpClient();
                        try {
                            HttpResponse response = httpClient.execute(put);
                            // Only status 200 counts as success; any other status rejects with the
                            // response body text.
                            if (response.getStatusLine().getStatusCode() == 200) {
                                String iconUrl = uploadUrl.substring(0, uploadUrl.indexOf("jpg?") + 3);
                                deferred.resolve(iconUrl, true);
                            } else {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                                StringBuilder s = new StringBuilder();
                                String sResponse;
                                while ((sResponse = reader.readLine()) != null) {
                                    s = s.append(sResponse);
                                }
                                // The body is read line by line without separators, so multi-line
                                // errors arrive joined into one string.
                                deferred.reject(new Exception(s.toString()), true);
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                            deferred.reject(e, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            deferred.reject(e, true);
                        } finally {
                            // Runs on success and on every caught failure, releasing the client's
                            // connections.
                            httpClient.getConnectionManager().shutdown();
                        }
                    }

                }).start();
            }
        };

        mServer.getS3Url(mToken, bucket, cb);

        return deferred.promise();
    }

    /**
     * Binds a device to the account. Legacy devices go straight to their own endpoint; the others
     * first wait for their bind info. The promise resolves true once the server returns a did,
     * which is then stored on the device.
     */
    public Promise<Boolean> addDevice(final MDDevice device) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        final MDCloudCallback cb = new MDCloudBindCallback(device, deferred);

        if (device instanceof MDLegacyDevice) {
            mServer.addLegacy(mToken, device.getMACAddress(), device.getModel(), device.getHWVersion(), cb);
        } else {
            // Bind info arrives asynchronously from the device. The server call is issued only
            // once it resolves, and a failure to obtain it rejects the promise without contacting
            // the server.
            device.getBindInfo().done(new Done<MDDeviceBindInfo>() {
                @Override
                public void onDone(MDDeviceBindInfo bindInfo) {
                    String mydlinkId = bindInfo.mydlinkId;
                    String did = bindInfo.did;
                    String footprint = bindInfo.footprint;

                    // Cameras are bound by MAC, account id and footprint; other devices by did and
                    // footprint.
                    if (device instanceof MDBaseIpcam) {
                        mServer.addIpcam(mToken, device.getMACAddress(), mydlinkId, footprint, cb);
                    } else {
                        mServer.addDevice(mToken, did, footprint, cb);
                    }
                }
            }).fail(new Fail() {
                @Override
                public void onFail(Exception e) {
                    deferred.reject(e);
                }
            });

        }

        return deferred.promise();
    }

    /**
     * Stores the returned mid as the mobile id and persists it before resolving. Later calls then
     * switch to the overloads that carry it.
     */
    public Promise<MDCloudRelay> getRelay() {
        final Deferred<MDCloudRelay> deferred = new Deferred<MDCloudRelay>();

        MDCloudCallback cb = new MDCloudCallback(deferred) {
            public void success(MDCloudResponse result, Response response) {
                MDCloudRelay relay = new MDCloudRelay();
                relay.mid = result.data.mid;
                relay.relay_server = result.data.relay_server;
                relay.relay_hash = result.data.relay_hash;
                mMobileId = result.data.mid;

                LogUtil.d(TAG, "GOT mid: " + mMobileId);

                commit();

                deferred.resolve(relay);
            }
        };
        if (mMobileId != null) {
            mServer.getRelay(mToken, mMobileId, cb);
        } else {
            mServer.getRelay(mToken, cb);
        }

        return deferred.promise();
    }

    public Promise<Boolean> removeDevice(final MDDevice device) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        mServer.removeDevice(mToken, device.getDeviceID(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * Same comma join as sortGroup, written with the increment inside the test. For devices "a"
     * and "b" the loop appends "a", then ",", then "b", giving "a,b".
     */
    public Promise<Boolean> sortDevices(List<MDDevice> list) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        StringBuilder sortableDeviceID = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size;) {
            MDDevice d = list.get(i);
            sortableDeviceID.append(String.valueOf(d.getDeviceID()));
            if (++i < size) {
                sortableDeviceID.append(",");
            }
        }
        mServer.sortDevices(mToken, sortableDeviceID.toString(), new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * Target devices are resolved as in setDevice. The state's numeric val is sent, along with the
     * mobile id, which may still be null.
     */
    public Promise<Boolean> upgradeDeviceFirmware(MDBaseDevice device, State f) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        String did = null;
        String vd_id = null;
        if (device instanceof MDDevice) {
            did = device.getDeviceID();
        } else if (device instanceof MDVirtualDevice) {
            did = ((MDVirtualDevice) device).getDevice().getDeviceID();
            vd_id = "" + ((MDVirtualDevice) device).getId();
        }
        int final_f = f.val;

        mServer.upgradeDeviceFirmware(mToken, did, vd_id, mMobileId, final_f, new MDCloudBooleanCallback(deferred));

        return deferred.promise();
    }

    /**
     * A virtual device reports through its parent's did. The report type is sent as its id, and
     * fromTime is passed through untouched.
     */
    public Promise<MDCloudMeterReport> getMeterReport(MDBaseDevice device, int duration, ReportType type, String fromTime) {
        final Deferred<MDCloudMeterReport> deferred = new Deferred<MDCloudMeterReport>();

        MDCloudCallback cb = new MDCloudCallback(deferred) {
            public void success(MDCloudResponse result, Response response) {
                MDCloudMeterReport r = null;
                MDCloudResponseBody data = result.data;
                // A reply without a data object rejects, with the response's string form as the
                // message.
                if (data != null) {
                    r = new MDCloudMeterReport(data);
                    deferred.resolve(r);
                } else {
                    deferred.reject(new Exception(result.toString()));
                }
            }
        };
        String did = null;
        if (device instanceof MDDevice) {
            did = device.getDeviceID();
        } else if (device instanceof MDVirtualDevice) {
            did = ((MDVirtualDevice) device).getDevice().getDeviceID();
        }


        mServer.getMeterReport(mToken, did, duration, type.getId(), fromTime, cb);

        return deferred.promise();
    }

    /**
     * Re-fetches one device by did and resolves with its tunnel data only. A reply lacking
     * result.data.mydlink rejects.
     */
    public Promise<MDCloudDeviceMydlink> updateTunnelInfo(String did) {
        final Deferred<MDCloudDeviceMydlink> deferred = new Deferred<MDCloudDeviceMydlink>();

        MDCloudCallback cb = new MDCloudCallback(deferred) {
            public void success(MDCloudResponse result, Response response) {
                MDCloudDeviceMydlink mydlink = result.data.mydlink;
                if (mydlink != null) {
                    deferred.resolve(mydlink);
                } else {
                    deferred.reject(new Exception("Invalid tunnel info"));
                }
            }
        };
        mServer.getDevice(mToken, did, cb);

        return deferred.promise();
    }
    /**
     * Asks the server for a one-time code under the fixed service name and resolves with
     * result.data.code.
     */
    public Promise<String> getIFTTTActivationPin() {
        final Deferred<String> deferred = new Deferred<String>();
        MDCloudCallback cb = new MDCloudCallback(deferred) {
            @Override
            public void success(MDCloudResponse result, Response response) {
                String pin = result.data.code;
                deferred.resolve(pin);
            }
        };

        mServer.getActivationCode(mToken, "IFTTT", cb);
        return deferred.promise();
    }

    /**
     * MDCloudUserProfile is built from the whole response rather than from result.data.
     */
    public Promise<MDCloudUserProfile> getUserProfile() {
        final Deferred<MDCloudUserProfile> deferred = new Deferred<MDCloudUserProfile>();
        MDCloudCallback cb = new MDCloudCallback(deferred) {
            @Override
            public void success(MDCloudResponse result, Response response) {
                MDCloudUserProfile userProfile = new MDCloudUserProfile(result);
                deferred.resolve(userProfile);
            }
        };
        mServer.getUserProfile(mToken, cb);
        return deferred.promise();
    }
    
    /**
     * Every profile field is sent in one request, so fields left null on the object are sent as
     * null too.
     */
    public Promise<Boolean> updateUserProfile(MDCloudUserProfile profile) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        
        mServer.updateUserProfile(mToken, profile.language, 
                                  profile.first_name, 
                                  profile.middle_name, 
                                  profile.last_name, 
                                  profile.gender, 
                                  profile.picture, 
                                  profile.temperature_unit, 
                                  profile.country, 
                                  profile.room_number, 
                                  profile.floor_number, 
                                  profile.member_number, 
                                  profile.household_type, 
                                  profile.currency, 
                                  profile.electricity_rate,
                                  new MDCloudBooleanCallback(deferred));
        return deferred.promise();
    }

    /**
     * Posts to the error-reporting endpoint, not mServer, and carries no session token.
     */
    public Promise<Boolean> sendErrorMsg(MDCloudErrorMsg errorMsg) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();

        mErrorServer.sendErrorMsgToServer(
                errorMsg
                , new MDCloudBooleanCallback(deferred));

        return deferred.promise() ;
    }
    
    /**
     * Rejects immediately without any request when no session token is held. The app id is the
     * package name, and the production flag is always sent as 1.
     */
    public Promise<Boolean> registerPushToken(String pushToken, String language) {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        if (mToken != null) {
            String appId = mContext.getPackageName();
            int isProduction = 1;
            mServer.registerPushToken(mToken
                    , appId
                    , "android"
                    , pushToken
                    , language
                    , isProduction
                    , new MDCloudBooleanCallback(deferred));
        } else {
            deferred.reject(new Exception("No session token"));
        }
        return deferred.promise();
    }

    /**
     * Calls the third-party endpoint with the caller's OAuth token, not the cloud session. The
     * body is fixed to the literal "me", and the promise resolves with the returned ticket id
     * string.
     */
    public Promise<String> registerWeaveTicketId(String userToken) {
        final Deferred<String> deferred = new Deferred<String>();
        WeaveRegistrationBody body = new WeaveRegistrationBody("me");
        // This override replaces the base success, which would resolve with the whole response
        // object instead of its id.
        RegisterWeaveTicketIdCallback callback = new RegisterWeaveTicketIdCallback(deferred) {
            @Override
            public void success(RegisterWeaveTicketIdResponse registerWeaveTicketIdResponse, Response response) {
                String ticketId = registerWeaveTicketIdResponse.id;
                deferred.resolve(ticketId);
            }
        };

        mGoogleApisServer.registerWeaveTicketId("application/json", "Bearer " + userToken, body, callback);
        return deferred.promise();

    }

	/**
	 * Base callback for mServer and mErrorServer replies. Every failure is rejected through
	 * extractCloudError, and subclasses supply only the success path.
	 */
	private abstract class MDCloudCallback extends DeferredCallback<MDCloudResponse> {
		public MDCloudCallback(Deferred deferred) {
			super(deferred);
		}

		@Override
		public void failure(RetrofitError error) {
			mDeferred.reject(extractCloudError(error));
		}
	}

    /**
     * For calls whose reply body carries nothing the caller needs; any success resolves true.
     */
    private class MDCloudBooleanCallback extends MDCloudCallback {
        public MDCloudBooleanCallback(Deferred<Boolean> deferred) {
            super(deferred);
        }

        @Override
        public void success(MDCloudResponse result, Response response) {
            mDeferred.resolve(true);
        }
    }

    /**
     * Shared by signup and signin. It overwrites token, site and email, and the mobile id only
     * when the reply includes a relay. It persists them before resolving with the body.
     */
    private class MDCloudSigninCallback extends MDCloudCallback {
        public MDCloudSigninCallback(Deferred<MDCloudResponseBody> deferred) {
            super(deferred);
        }

        @Override
        public void success(MDCloudResponse result, Response response) {
            mToken = result.data.token;
            mSite = result.data.api_site;

            MDCloudRelay relay = result.data.mobile_relay;
            if (relay != null) {
                mMobileId = relay.mid;
                LogUtil.d(TAG, "GOT mid: " + mMobileId);
            }

            mUserEmail = result.data.email;
            commit();

            mDeferred.resolve(result.data);
        }
    }

    /**
     * True only when the site stored at sign-in equals the EU host exactly; false when no site is
     * known.
     */
    public boolean fromEu() {
        return mSite != null ? mSite.equals(API_SITE_EU) : false;
    }

    /**
     * Keeps the device being bound so both outcomes can update it. Non-legacy devices have their
     * bind info reset on failure, so the next addDevice fetches fresh info.
     */
    private class MDCloudBindCallback extends MDCloudCallback {
        private MDDevice mDevice;

        public MDCloudBindCallback(MDDevice device, Deferred<Boolean> deferred) {
            super(deferred);
            mDevice = device;
        }

        @Override
        public void failure(RetrofitError error) {
            if (!(mDevice instanceof MDLegacyDevice)) {
                mDevice.resetBindInfo();
            }

            super.failure(error);
        }

        @Override
        public void success(MDCloudResponse result, Response response) {
            if (!(mDevice instanceof MDLegacyDevice)) {
                // Records mUserEmail as the owner. It is null unless signin, signup or getAll has
                // completed since construction.
                mDevice.setBindInfo(mUserEmail);
            }
            // The server-assigned did is stored on the device for every kind of device, legacy
            // included.
            mDevice.setDeviceID(result.data.did);
            mDeferred.resolve(true);
        }
    }

    /**
     * Builds the member array for group calls in list order. Devices whose object could not be
     * built are skipped rather than sent as null.
     */
    JSONArray deviceListToJsonRepresentation(List<MDBaseDevice> list) {

        JSONArray json = new JSONArray();

        Iterator<MDBaseDevice> iter = list.iterator();

        while (iter.hasNext()) {
            MDBaseDevice device = iter.next();
            JSONObject j = deviceToJsonRepresentation(device);
            if (j != null) {
                json.put(j);
            }
        }

        return json;
    }

    /**
     * A virtual device becomes its parent's did plus its own id as a string; for example id 5
     * gives {"did": parent did, "vm_mg_id": "5"}. Other devices send only their did.
     */
    JSONObject deviceToJsonRepresentation(MDBaseDevice device) {

        JSONObject jsonObj = new JSONObject();

        try {
            if (device instanceof MDVirtualDevice) {
                jsonObj.put("did", ((MDVirtualDevice) device).getDevice().getDeviceID());
                jsonObj.put("vm_mg_id", String.valueOf(((MDVirtualDevice) device).getId()));
            } else {
                jsonObj.put("did", device.getDeviceID());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning null makes deviceListToJsonRepresentation leave this device out of the
            // array.
            jsonObj = null;
        }

        return jsonObj;
    }


    /**
     * The server expects an array, so the single notifier is wrapped as a one-element array.
     */
    JSONArray notifierToJsonRepresentation(MDPolicyNotifier notifier) {

        JSONObject jobj = notifier.toJson();

        JSONArray json = new JSONArray();

        json.put(jobj);

        return json;
    }

    /**
     * Camera reactors are expanded into the reactors of their group. For example, a camera reactor
     * holding two reactors followed by one plain reactor yields three entries.
     */
    JSONArray reactorListToJsonRepresentation(List<MDPolicyReactor> list) {
        JSONArray json = new JSONArray();

        for (MDPolicyReactor r : list) {
            if (r instanceof MDPolicyCameraReactor) {
                for (MDPolicyReactor _r : ((MDPolicyCameraReactor) r).getReactorGroup()) {
                    json.put(getReactorJsonByReactor(_r));
                }
            } else {
                json.put(getReactorJsonByReactor(r));
            }
        }

        return json;
    }

    private JSONObject getReactorJsonByReactor(MDPolicyReactor reactor) {
        JSONObject reactorJson = reactor.toJson();
        // Drops any "general" key the reactor's toJson produced before the object is sent.
        reactorJson.remove("general");
        return reactorJson;
    }

    /**
     * Writes the three session fields under resource-defined keys. Null values remove their keys,
     * so a cleared session does not come back on the next checkout.
     */
    private void commit() {

        String preName = mContext.getString(R.string.preference_file);
        String str_cloud_token = mContext.getString(R.string.preference_key_cloud_token);
        String str_mobile_id = mContext.getString(R.string.preference_key_cloud_mobile_id);
        String str_cloud_site = mContext.getString(R.string.preference_key_cloud_site);

        SharedPreferences settings = mContext.getSharedPreferences(preName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (mToken != null) {
            editor.putString(str_cloud_token, mToken);
        } else {
            editor.remove(str_cloud_token);
        }

        if (mMobileId != null) {
            editor.putString(str_mobile_id, mMobileId);
        } else {
            editor.remove(str_mobile_id);
        }

        if (mSite != null) {
            editor.putString(str_cloud_site, mSite);
        } else {
            editor.remove(str_cloud_site);
        }

        // commit writes synchronously on the calling thread, so the values are on disk when the
        // caller's promise resolves.
        editor.commit();
    }

    /**
     * Reverses commit. Missing keys give null, which leaves hasToken false and keeps calls on the
     * overloads without a mobile id.
     */
    private void checkout() {

        String preName = mContext.getString(R.string.preference_file);
        String str_cloud_token = mContext.getString(R.string.preference_key_cloud_token);
        String str_mobile_id = mContext.getString(R.string.preference_key_cloud_mobile_id);
        String str_cloud_data = mContext.getString(R.string.preference_key_cloud_site);

        SharedPreferences settings = mContext.getSharedPreferences(preName,
                Context.MODE_PRIVATE);
        mToken = settings.getString(str_cloud_token, null);
        mMobileId = settings.getString(str_mobile_id, null);
        mSite = settings.getString(str_cloud_data, null);
    }

    public boolean hasToken() {
        return mToken != null;
    }

    /**
     * Holds the raw Deferred that callbacks resolve or reject. Each subclass must resolve with the
     * type its creator's Deferred was declared for, because nothing checks it.
     */
    private abstract class DeferredCallback<T> implements Callback<T> {
		protected Deferred mDeferred;

		public DeferredCallback(Deferred deferred) {
			mDeferred = deferred;
		}
	}
    /**
     * The base for the third-party ticket call. Its default success resolves with the whole
     * response; registerWeaveTicketId overrides that.
     */
    private class RegisterWeaveTicketIdCallback extends DeferredCallback<RegisterWeaveTicketIdResponse> {

        public RegisterWeaveTicketIdCallback(Deferred deferred) {
            super(deferred);
        }

        @Override
        public void success(RegisterWeaveTicketIdResponse registerWeaveTicketIdResponse, Response response) {
            mDeferred.resolve(registerWeaveTicketIdResponse);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            mDeferred.reject(extractCloudError(retrofitError));
        }
    }

    /**
     * Posted on the default EventBus when any reply reports an expired token, after the session
     * has already been cleared and saved.
     */
    public class EventCloudTokenExpired {
        public MDCloudError error;
        public EventCloudTokenExpired(MDCloudError error) {
            this.error = error;
        }
    }
	/**
	 * Runs for every failed request on all three adapters. When the reply body parses as
	 * MDCloudError, that error replaces the Retrofit one, and extractCloudError later finds it as
	 * the cause. On a token-expired body, the session is cleared and persisted and the event is
	 * posted before the request's own failure callback runs.
	 */
	private ErrorHandler cloudErrorHandler = new ErrorHandler() {
		@Override
        public Throwable handleError(RetrofitError error) {
            Response response = error.getResponse();
			if (response != null) {
                MDCloudError e = (MDCloudError) error.getBodyAs(MDCloudError.class);
                if (e != null) {
                    if (e.isTokenExpired()) {
                        mToken = null;
                        mSite = null;
                        commit();
                        EventBus.getDefault().post(new EventCloudTokenExpired(e));
					}
					
                    return e;
				}
			}
			// Without a response, or with a body that is not an MDCloudError, the original error
			// passes through unchanged.
			return error;
		}
	};

	/**
	 * Turns any Retrofit failure into the exception passed to reject, in order of preference. A
	 * cloud error from the handler wins, then a network fault as MDCloudError with code -1,
	 * otherwise a plain Exception carrying the error's message.
	 */
	private Exception extractCloudError(RetrofitError error) {
		Throwable cause = error.getCause();
		if (cause instanceof MDCloudError)
			return (MDCloudError) cause;

		if (error.getKind() == RetrofitError.Kind.NETWORK) {
			return new MDCloudError(-1, "NETWORK Error");
		}

		return new Exception(error.getLocalizedMessage());
	}
}
