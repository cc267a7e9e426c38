/*
 * Acts as the app-wide singleton that owns the cloud client, cache, discovery, the mapping and the
 * device, group and policy lists, and republishes their changes as EventBus events. The
 * constructor loads the SSL trust manager and the mapping in parallel, then builds the components
 * and posts a sticky EventManagerInitialized; until then getCloud, getCache and every list method
 * see null. The login, signin and signup paths all finish in OnCloudLogin, which registers the
 * manager on EventBus, reads the cache once, rebuilds all three lists from the cloud response and
 * starts the monitor. Monitor events then patch device, firmware and module state in place, while
 * logout and token expiry clear the lists and unregister the manager.
 */
package com.obnonor.dch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

import com.drarano.mydlinkmyhome.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.cloud.MDCloudResponse;
import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.cloud.data.MDCloudGroup;
import com.obnonor.dch.cloud.data.MDCloudPolicy;
import com.obnonor.dch.cloud.data.MDCloudUserProfile;
import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDHnapMapping;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.group.MDGroup;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.monitor.MDMonitor;
import com.obnonor.dch.policy.MDPolicy;
import com.obnonor.dch.ui.activity.SignInActivity;
import com.obnonor.dch.ui.view.LockView;
import com.obnonor.dch.user.MDUserProfile;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.nest.NestManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

/**
 * MD Central Manager
 */

public class MDManager extends Binder {
    private static final String TAG = "MDManager";

    private static final String JSON_DEVICE_LIST = "json_device_list";
    /**
     * Suffix that at least one subject alternative name in the presented server chain must end
     * with for checkServerTrusted to accept the connection.
     */
    private static final String HOST_VERIFICATION = ".hub.vendor.example";

    // 5 minutes
    private static final long LISTS_UPDATE_TIMEOUT = 300000L;

    // Event Bus Events
    public class EventManagerInitialized {
        /**
         * Posted as a sticky event once the constructor's preload finishes, so a subscriber that
         * registers afterwards still receives it; manager is the singleton itself.
         */
        public MDManager manager;

        public EventManagerInitialized(MDManager manager) {
            this.manager = manager;
        }
    }

    /**
     * Built by the device list listener; status is read from device.status() when the event is
     * constructed, so it is a snapshot from posting time rather than a live value.
     */
    public class EventDeviceAdded {
        public MDDevice device;
        public int index;
        public MDDevice.Status status;

        public EventDeviceAdded(int index, MDDevice device) {
            this.device = device;
            this.index = index;
            this.status = device.status();
        }
    }

    /**
     * Same shape as EventDeviceAdded; index is the position the list listener reported for the
     * removed device.
     */
    public class EventDeviceRemoved {
        public MDDevice device;
        public int index;
        public MDDevice.Status status;

        public EventDeviceRemoved(int index, MDDevice device) {
            this.device = device;
            this.index = index;
            this.status = device.status();
        }
    }

    /**
     * Carries no payload, so subscribers have to read the list again through getDeviceList or
     * getDeviceListCopy.
     */
    public class EventDeviceListChanged {

    }

    /**
     * Posted sticky at the end of every deviceListFromCloud run, after init() has been called on
     * each device but before any of them needs to report READY.
     */
    public class EventDeviceListConstructed {
        public MDManager manager;

        public EventDeviceListConstructed(MDManager manager) {
            this.manager = manager;
        }
    }

    /**
     * Posted sticky from onEvent(EventStatusChanged) whenever the READY count equals the expected
     * number of online devices.
     */
    public class EventDeviceListReady {
        public MDManager manager;

        public EventDeviceListReady(MDManager manager) {
            this.manager = manager;
        }
    }

    /**
     * Forwarded from the group list listener with the index that the list reported.
     */
    public class EventGroupAdded {
        public MDGroup group;
        public int index;

        public EventGroupAdded(int index, MDGroup group) {
            this.group = group;
            this.index = index;
        }
    }

    public class EventGroupRemoved {
        public MDGroup group;
        public int index;

        public EventGroupRemoved(int index, MDGroup group) {
            this.group = group;
            this.index = index;
        }
    }

    /**
     * Carries no payload; subscribers re-read the groups through getGroupListCopy.
     */
    public class EventGroupListChanged {
    }

    /**
     * Posted sticky after groupListFromCloud has cleared and refilled the group list.
     */
    public class EventGroupListConstructed {
        public MDManager manager;

        public EventGroupListConstructed(MDManager manager) {
            this.manager = manager;
        }
    }

    /**
     * Forwarded from the policy list listener with the index that the list reported.
     */
    public class EventPolicyAdded {
        public MDPolicy policy;
        public int index;

        public EventPolicyAdded(int index, MDPolicy policy) {
            this.policy = policy;
            this.index = index;
        }
    }

    public class EventPolicyRemoved {
        public MDPolicy policy;
        public int index;

        public EventPolicyRemoved(int index, MDPolicy policy) {
            this.policy = policy;
            this.index = index;
        }
    }

    /**
     * Posted sticky after policyListFromCloud has cleared and refilled the policy list.
     */
    public class EventPolicyListConstructed {
        public MDManager manager;

        public EventPolicyListConstructed(MDManager manager) {
            this.manager = manager;
        }
    }

    // Singleton
    static MDManager mInstance = null;

    // Static methods
    public static MDManager createInstance(Context context) {
        // Only the first call constructs the manager; later calls ignore their context argument
        // and return the existing instance.
        if (mInstance == null) {
            mInstance = new MDManager(context);
        }

        return mInstance;
    }

    /**
     * Returns null until createInstance has been called.
     */
    public static MDManager getInstance() {
        return mInstance;
    }

    /* -------------------------------- Properties --------------------------------- */

    private String mCurrentUsername = null;
    /**
     * Assigned when the loader inside loadHnapMapping calls back, so it is null before that;
     * callers that must wait should use getHnapMappingPromise.
     */
    private MDHnapMapping mHnapMapping = null;
    /**
     * Null until the constructor's preload callback runs; deviceListFromCloud may replace it with
     * a new MDDeviceList, so other code should not keep a reference to the old list object.
     */
    private MDDeviceList mDeviceList = null;
    private MDGroupList mGroupList = null;
    private MDPolicyList mPolicyList = null;
    /**
     * Built on a worker thread by loadSSLTrustManager; it stays null if the load throws before
     * SSLContext.getInstance, and getSSLSocketFactory then throws.
     */
    private SSLContext sslContext;

    // Promises
    private Deferred<MDHnapMapping> mHnapMapping_deferred = null;

    // Components
    private Context mContext = null;
    /**
     * Discovery, cloud and cache are created together in the preload callback; each one is null
     * before EventManagerInitialized is posted.
     */
    private MDDiscovery mDiscovery = null;
    private MDCloud mCloud = null;
    private MDCache mCache = null;
    /**
     * Filled by the profile fetch that follows each login and replaced by saveUserProfile after
     * the cloud accepts an update.
     */
    private MDCloudUserProfile mCloudUserProfile = null;

    /**
     * Becomes true only after a successful cache read, so later logins skip reading the cache;
     * logout does not reset it.
     */
    private boolean mHasReadCache = false;
    /**
     * Set to true in OnCloudLogin, and to false on login failure, on logout and on token expiry.
     */
    private boolean mIsLoggedIn = false;
    private MDDevice mSetupDevice;

    /**
     * Total counts the devices the last cloud list reported as online and drops by one for each
     * ERROR status; the waiting count grows by one for each READY status; the ready event fires
     * whenever the two are equal.
     */
    private int mTotalWaitingDevices = 0;
    private int mWaitingDevices = 0;

    /**
     * Gate for updateAllLists: false at start and on login(), and set to true from a Timer thread
     * once LISTS_UPDATE_TIMEOUT (five minutes) has elapsed.
     */
    private boolean mDoListsUpdate = false;
    private Timer mListsUpdateTimer;

    /**
     * Device list change listener
     */
    private MDDeviceList.OnChangeListener mDeviceListChangeListener = new MDDeviceList.OnChangeListener() {
        // Each callback re-posts the change as a non-sticky EventBus event, so only subscribers
        // that are registered at that moment receive it.
        @Override
        public void onDeviceAdded(int index, MDDevice device) {
            EventBus.getDefault().post(new EventDeviceAdded(index, device));
        }

        @Override
        public void onDeviceRemoved(int index, MDDevice device) {
            EventBus.getDefault().post(new EventDeviceRemoved(index, device));
        }

        @Override
        public void onDeviceListChanged() {
            EventBus.getDefault().post(new EventDeviceListChanged());
        }
    };

    /**
     * Only logs; the current device list is left as it was.
     */
    private Promise.Fail onCloudDeviceListError = new Promise.Fail() {
        @Override
        public void onFail(Exception e) {
            LogUtil.w(TAG, "Failed to get devices list from the cloud: " + e.getLocalizedMessage());
        }
    };

    /**
     * Shared success callback for refreshDeviceList; it merges the fetched list through
     * deviceListFromCloud.
     */
    private Promise.Done<List<MDCloudDevice>> onCloudDeviceList = new Promise.Done<List<MDCloudDevice>>() {
        @Override
        public void onDone(List<MDCloudDevice> result) {
            LogUtil.d(TAG, "Successfully retrieved device list from the cloud");
            deviceListFromCloud(result);
        }
    };

    /**
     * Group List change listener
     */
    private MDGroupList.OnChangeListener mGroupListChangeListener = new MDGroupList.OnChangeListener() {
        // Group changes are turned into non-sticky EventBus events in the same way as device
        // changes.
        @Override
        public void onGroupAdded(int index, MDGroup group) {
            EventBus.getDefault().post(new EventGroupAdded(index, group));
        }

        @Override
        public void onGroupRemoved(int index, MDGroup group) {
            EventBus.getDefault().post(new EventGroupRemoved(index, group));
        }

        @Override
        public void onGroupChanged() {
            EventBus.getDefault().post(new EventGroupListChanged());
        }
    };

    /**
     * Policy List change listener
     */
    private MDPolicyList.OnChangeListener mPolicyListChangeListener = new MDPolicyList.OnChangeListener() {
        // Only additions and removals are forwarded for policies; there is no list-changed event.
        @Override
        public void onPolicyAdded(int index, MDPolicy policy) {
            EventBus.getDefault().post(new EventPolicyAdded(index, policy));
        }

        @Override
        public void onPolicyRemoved(int index, MDPolicy policy) {
            EventBus.getDefault().post(new EventPolicyRemoved(index, policy));
        }
    };

    /**
     * The same ID is used by createNotificationChannel and deleteNotificationChannel, so the two
     * methods act on one channel.
     */
    private final String CHANNEL_ID = "channel_id";
    private final String CHANNEL_NAME = "channel_name";
    private final String CHANNEL_DESC = "channel_desc";

    /**
     * Copied from the login response in OnCloudLogin and exposed through getMigrationNumber.
     */
    private int mMigration = 0;

    /* -------------------------------- Constructors --------------------------------- */

    // Constructor
    private MDManager(Context context) {
        // Keep track of the context
        mContext = context;

        // Create promise for the HNAP Mapping
        mHnapMapping_deferred = new Deferred<MDHnapMapping>();

        // The components are built only after both preload steps resolve, and they are built on
        // the main thread.
        preload(context).done(new Promise.DoneOnMainThread<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                // MDCache receives the manager through getInstance(), which createInstance assigns
                // only once this constructor has returned.
                mCache = new MDCache(MDManager.getInstance());
                mCloud = new MDCloud(mContext);
                mDiscovery = new MDDiscovery(mContext);
                NestManager.createInstance(mContext);

                // Device List
                mDeviceList = new MDDeviceList(mDeviceListChangeListener);

                // Group List
                mGroupList = new MDGroupList(mGroupListChangeListener);

                // Policy List
                mPolicyList = new MDPolicyList(mPolicyListChangeListener);

                // List updates stay off until a login path calls initAllListsUpdate.
                mDoListsUpdate = false;

                // Sticky, so a screen that subscribes after initialization still learns that the
                // manager is ready.
                EventBus.getDefault().postSticky(new EventManagerInitialized(MDManager.getInstance()));
            }
        });
    };

    private Promise<Boolean> preload(Context context) {
        final Deferred<Boolean> deferred = new Deferred<>();
        // The counter starts at 2, one for each load; each done callback decrements it, and the
        // one that reaches 0 resolves the promise. Because loadSSLTrustManager resolves even when
        // it fails, preload waits only on the mapping loader calling back.
        final PreloadCounter counter = new PreloadCounter();
        counter.count = 2;
        Promise.Done<Boolean> doneCb = new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                counter.count--;
                if (counter.count == 0) {
                    deferred.resolve(true);
                }
            }

        };
        loadSSLTrustManager(context).done(doneCb);
        loadHnapMapping(context).done(doneCb);
        return deferred.promise();
    }

    private Promise<Boolean> loadSSLTrustManager(final Context context) {
        final Deferred<Boolean> deferred = new Deferred<>();
        // The key store is built on its own thread; the promise resolves true in every case, so
        // success shows only through sslContext and getSSLSocketFactory.
        Thread load_worker = new Thread() {
            @Override
            public void run() {
                InputStream caInput1 = null;
                InputStream caInput2 = null;
                // root certificates bundled as raw resources
                try {
                    // The two raw-resource root certificates are the only trust anchors, because
                    // the trust manager factory below is initialised with this store alone rather
                    // than with the system store.
                    caInput1 = context.getResources().openRawResource(R.raw.chambers_of_commerce_root_2008);
                    caInput2 = context.getResources().openRawResource(R.raw.globalsign_root_r1);
                    // BKS is the Bouncy Castle key store type available on Android; load(null)
                    // creates an empty store, to which the certificates are added.
                    KeyStore keyStore = KeyStore.getInstance("BKS");
                    keyStore.load(null);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    keyStore.setCertificateEntry("chambers_of_commerce_root_2008", cf.generateCertificate(caInput1));
                    keyStore.setCertificateEntry("cert_ks", cf.generateCertificate(caInput2));

                    // The store holds only certificate entries, so the key managers produced from
                    // it have no private key to present.
                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                    keyManagerFactory.init(keyStore, "".toCharArray());
                    trustManagerFactory.init(keyStore);

                    // overrides checkServerTrusted() to also check the host name suffix
                    sslContext = SSLContext.getInstance("TLS");
                    // The default trust managers built from the two roots do the chain validation;
                    // the wrapper below calls them first and adds the name check on top.
                    final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    TrustManager[] customTrustManagers = {
                            new X509TrustManager() {
                                @Override
                                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                                    // Each wrapped trust manager must accept; the first one that
                                    // throws ends the check.
                                    for (TrustManager trustManager : trustManagers)
                                        ((X509TrustManager) trustManager).checkClientTrusted(x509Certificates, s);
                                }

                                @Override
                                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                                    // per-default trust
                                    for (TrustManager trustManager : trustManagers)
                                        ((X509TrustManager) trustManager).checkServerTrusted(x509Certificates, s);
                                    // require an alternative name ending with the host suffix
                                    for (X509Certificate certificate : x509Certificates) {
                                        // Returns null for a certificate without the
                                        // alternative-name extension; each entry is a two-element
                                        // list holding the name type at index 0 and the value at
                                        // index 1.
                                        Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
                                        if (alternativeNames != null) {
                                            for (List<?> item : alternativeNames) {
                                                // Every certificate in the chain is examined, not
                                                // only the first, and the method returns at the
                                                // first alternative name that ends with the suffix.
                                                String name = (String) item.get(1);
                                                if (name.endsWith(HOST_VERIFICATION))
                                                    return;
                                            }
                                        }
                                    }
                                    // Reached when no certificate in the chain carries a matching
                                    // name, including a chain with no alternative names at all;
                                    // for example a leaf naming only "example.com" fails here even
                                    // though its chain validated.
                                    throw new CertificateException("Certificate hostname and requested hostname don't match");
                                }

                                @Override
                                public X509Certificate[] getAcceptedIssuers() {
                                    // Returns an empty array instead of the issuers known to the
                                    // wrapped managers.
                                    return new X509Certificate[]{};
                                }
                            }};
                    // Passing null for the SecureRandom lets the provider choose its default
                    // randomness source.
                    sslContext.init(keyManagerFactory.getKeyManagers(), customTrustManagers, null);

                } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | KeyManagementException | UnrecoverableKeyException e) {
                    // Failures are only logged; the promise below still resolves true.
                    LogUtil.e(TAG, "Failed to load specific trust manager: " + e.getMessage());
                } finally {
                    // Both streams are closed whether or not the load succeeded; a stream that was
                    // never opened is still null and is skipped.
                    for (InputStream caInput : new InputStream[]{caInput1, caInput2}) {
                        if (caInput != null) {
                            try {
                                caInput.close();
                            } catch (IOException e) {
                                LogUtil.e(TAG, "Failed to close input stream: " + e.getMessage());
                            }
                        }
                    }
                }
                deferred.resolve(true);
            }
        };
        load_worker.start();
        return deferred.promise();
    }

    /**
     * Throws when the trust-manager load has not run yet or failed before creating the context;
     * otherwise returns the factory that applies the custom checks.
     */
    public SSLSocketFactory getSSLSocketFactory() {

        if (sslContext == null)
            throw new RuntimeException("Failed to obtain SSL Socket factory");
        else
            return sslContext.getSocketFactory();
    }

    /**
     * Logs in with the cloud client's existing session through getAll; it needs mCloud, which
     * exists only after EventManagerInitialized, and it shares OnCloudLogin and OnCloudLoginFail
     * with signin and signup.
     */
    public Promise<Boolean> login() {
        //disabling list update
        mDoListsUpdate = false;

        final Deferred<Boolean> deferred = new Deferred<>();
        Promise.Done<MDCloudResponse.MDCloudResponseBody> onSuccess = new OnCloudLogin(deferred);
        Promise.Fail onFail = new OnCloudLoginFail(deferred);

        // getAll returns the user, devices, groups and policies in one response, which
        // OnCloudLogin turns into the local lists.
        mCloud.getAll().done(onSuccess).fail(onFail);
        return deferred.promise();
    }

    /**
     * The steps run in order: cloud logout, then cache write, then local teardown. If either cloud
     * logout or the cache write fails, the promise rejects and the lists, username and EventBus
     * registration are left as they were.
     */
    public Promise<Boolean> logout() {
        final Deferred<Boolean> deferred = new Deferred<>();

        mCloud.logout().done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {

                // saveCache needs mCurrentUsername, so it has to finish before the username is
                // cleared below.
                MDManager.this.saveCache().done(new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        //remove notification channel
                        deleteNotificationChannel();

                        // Clear properties
                        mDeviceList.clear();
                        mGroupList.clear();
                        mPolicyList.clear();
                        mIsLoggedIn = false;
                        mCurrentUsername = null;

                        // Remove event handlers
                        if (EventBus.getDefault().isRegistered(MDManager.this)) {
                            // Unregistering stops the onEvent handlers until the next login
                            // registers the manager again.
                            EventBus.getDefault().unregister(MDManager.this);
                        }
                        // Stops the monitor that feeds onEvent(MDMonitor.EventMonitor).
                        MDMonitor.getInstance().stop();

                        deferred.resolve(true);
                    }
                }).fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        LogUtil.w(TAG, e.getLocalizedMessage());
                        deferred.reject(e);
                    }
                });
            }
        }).fail(new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                LogUtil.w(TAG, e.getLocalizedMessage());
                deferred.reject(e);
            }
        });

        return deferred.promise();
    }

    /**
     * Creates an account and, on success, goes through the same OnCloudLogin path, which builds
     * the lists and starts the monitor.
     */
    public Promise<Boolean> signup(Map<String, String> info) {
        final Deferred<Boolean> deferred = new Deferred<>();
        Promise.Done<MDCloudResponse.MDCloudResponseBody> onSuccess = new OnCloudLogin(deferred);
        Promise.Fail onFail = new OnCloudLoginFail(deferred);

        mCloud.signup(info).done(onSuccess).fail(onFail);
        return deferred.promise();
    }

    /**
     * The credentials go to the cloud client; success and failure are handled exactly as in
     * login().
     */
    public Promise<Boolean> signin(final String email, final String password) {
        final Deferred<Boolean> deferred = new Deferred<>();
        Promise.Done<MDCloudResponse.MDCloudResponseBody> onSuccess = new OnCloudLogin(deferred);
        Promise.Fail onFail = new OnCloudLoginFail(deferred);

        mCloud.signin(email, password).done(onSuccess).fail(onFail);
        return deferred.promise();
    }

    /**
     * Delegates to the cloud client's forgot-password call; then(deferred) forwards its result or
     * its failure unchanged.
     */
    public Promise<String> forgetPassword(String userLang) {
        final Deferred<String> deferred = new Deferred<>();
        mCloud.mydlinkForgotPassword(userLang).then(deferred);
        return deferred.promise();
    }

    /**
     * Returns an empty string instead of null when nobody is logged in.
     */
    public String getUsername() {
        return (mCurrentUsername != null) ? mCurrentUsername : "";
    }

    /**
     * Token retrieval blocks, so it runs on a new thread; an IOException rejects the promise, and
     * otherwise the outcome of the cloud registration is forwarded.
     */
    public Promise<Boolean> refreshPushToken() {
        final Deferred<Boolean> deferred = new Deferred<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                    createNotificationChannel();
                    // The default locale's toString form, such as "en_US", is sent along with the
                    // token.
                    final String languageCode = Locale.getDefault().toString();
                    LogUtil.i(TAG, "refreshPushToken languageCode " + languageCode);
                    mCloud.registerPushToken(token, languageCode).then(deferred);
                } catch (IOException e) {
                    deferred.reject(e);
                }

            }
        }).start();
        return deferred.promise();
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an ID that already exists does not make a duplicate, so
            // repeated token refreshes reuse the one channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            mChannel.setDescription(CHANNEL_DESC);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Called from logout to remove the channel that refreshPushToken created.
     */
    private void deleteNotificationChannel(){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(CHANNEL_ID);
        }
    }

    /**
     * Only logs; binding changes no state.
     */
    public void onBind() {
        LogUtil.i(TAG, "ON BIND");
    }

    /**
     * Disconnects the cloud client; this requires that initialization has already created mCloud.
     */
    public void onUnbind() {
        LogUtil.i(TAG, "ON UNBIND");
        mCloud.disconnect();
    }

    /* -------------------- Internal methods -------------------- */

    private void deviceListFromCloud(final List<MDCloudDevice> info) {

        // Both counters restart on every rebuild, and only devices reported with online == 1 are
        // expected to reach READY.
        mTotalWaitingDevices = 0;
        mWaitingDevices = 0;

        for (MDCloudDevice device : info) {
            if (device.online == 1)
                mTotalWaitingDevices++;
        }

        //if the device list is not empty, then merge with existed list
        if (mDeviceList.size() > 0) {
            // The new list has no listener while it is filled, so additions to it fire nothing;
            // new devices are announced by hand through the manager's listener, with their index
            // in cloud order.
            MDDeviceList devices = new MDDeviceList(null);
            int i = 0;
            for (MDCloudDevice od : info) {
                MDDevice d = null;
                // A matching device is kept as the same object and updated in place, so references
                // held elsewhere stay valid.
                if ((d = mDeviceList.get(od)) != null) {
                    //update existing device
                    d.updateFromCloud(od);
                } else {
                    //new device
                    d = MDDevice.init(od);
                    // Example: with existing [A, B] and cloud list [B, C], B is updated, C is
                    // announced at index 1, and A disappears with the old list without a removal
                    // callback from this method.
                    mDeviceListChangeListener.onDeviceAdded(i, d);
                }
                devices.add(d);

                LogUtil.d(TAG, "CALLING INIT (1) " + d.getDisplayName());
                // init() runs for every device in each rebuild, whether it already existed or is
                // new.
                d.init();
                i++;
            }
            // The listener is attached only after filling, and the swap makes the new list the
            // current one.
            devices.setOnChangeListener(mDeviceListChangeListener);
            mDeviceList = devices;
        } else {
            // When the current list is empty, devices are appended to the existing list object in
            // cloud order.
            for (MDCloudDevice device : info) {
                MDDevice newDevice = MDDevice.init(device);
                mDeviceList.add(newDevice);
                LogUtil.d(TAG, "CALLING INIT (2) " + newDevice.getDisplayName());
                newDevice.init();
            }
        }
        // Sticky, so a screen opened later still sees that the list was rebuilt.
        EventBus.getDefault().postSticky(new EventDeviceListConstructed(this));
    }

    /**
     * READY raises the ready count and ERROR lowers the expected total. Example: three online
     * devices, one reports ERROR and two report READY, giving total 2 and waiting 2, so the ready
     * event is posted. With no online devices, the first status event of any kind posts it.
     */
    public void onEvent(MDDevice.EventStatusChanged event) {
        if (event.status == MDDevice.Status.READY)
            mWaitingDevices++;
        else if (event.status == MDDevice.Status.ERROR) {
            mTotalWaitingDevices--;
        }

        if (mWaitingDevices == mTotalWaitingDevices) {
            EventBus.getDefault().postSticky(new EventDeviceListReady(this));
            LogUtil.e(TAG, "Finished waiting for all devices.");
        }

        LogUtil.e(TAG, "Waiting devices: " + mWaitingDevices +
                " (total: " + mTotalWaitingDevices + ")");
    }

    /**
     * Events without a did, or for a device that is not in the current list, are ignored. A vm_id
     * of -1 targets the device itself; any other value targets the sub-device returned by
     * getDevice(vm_id).
     */
    public void onEvent(MDMonitor.EventMonitor event) {
        if (event.did == null)
            return;
        MDDevice d = mDeviceList.getByDID(event.did);
        if (d == null)
            return;
        switch (event.type) {
            case DeviceStateChanged:
                // For the device itself, going offline always applies, but going online applies
                // only while its firmware state is IDLE.
                if (event.vm_id != -1) {
                    d.getDevice(event.vm_id).setOnline(event.online);
                } else {
                    // an online state is only applied while the firmware state is idle
                    if (!event.online
                            || (event.online && d.getFirmware().state == MDBaseDevice.Firmware.State.IDLE))
                        d.setOnline(event.online);
                }
                break;
            // An upgrade status of 0 reloads the whole device list from the cloud. Any other value
            // re-posts the device's EventStatusChanged, which this manager also receives, so a
            // READY status raises mWaitingDevices again.
            case FwUpgradeStatusChanged:
                if (event.vm_id != -1)
                    d.getDevice(event.vm_id).getFirmware().setState(event.upgrade_status);
                else
                    d.getFirmware().setState(event.upgrade_status);
                // upgrade status 0: refresh the device list
                if (event.upgrade_status == 0)
                    refreshDeviceList();
                else
                    EventBus.getDefault().post(d.new EventStatusChanged(d));
                break;
            default:
                //module related events
                MDModule m = d.getModule(event.module_id);
                m.getType();
                String subtype = m.getSubType();
                MDAction action = null;
                switch (event.type) {
                    // Each known subtype maps to its toggle action; for an unmatched subtype the
                    // action stays null and nothing is posted.
                    case OpStatusChanged:
                        if (subtype.equals("Socket"))
                            action = m.getAction("SocketToggle");
                        else if (subtype.equals("Water Detector"))
                            action = m.getAction("WaterDetectorToggle");
                        else if (subtype.equals("Siren Alarm"))
                            action = m.getAction("SirenAlarmToggle");
                        else if (subtype.equals("Contact Sensor"))
                            action = m.getAction("ContactSensorToggle");
                        else if (subtype.equals("Motion Detector"))
                            action = m.getAction("MotionDetectorToggle");
                        else if (subtype.equals("Ambient Light Sensor"))
                            action = m.getAction("LightSensorToggle");
                        else if (subtype.equals("Temperature Sensor"))
                            action = m.getAction("TemperatureSensorToggle");
                        else if (subtype.equals("Temperature Sensor"))
                            action = m.getAction("TemperatureSensorToggle");

                        if (action != null) {
                            // setCache stores the pushed value, and the posted result takes the
                            // form of a successful Get, so listeners handle pushed updates the
                            // same way as polled ones.
                            action.setCache(event.opstatus);
                            EventBus.getDefault().post(action.new EventActionResult(MDHnap.Verb.Get, action, new MDHnap.Result(MDHnap.Result.Status.OK), event.opstatus));
                        }
                        break;
                    // Only the "Contact Sensor" subtype has a state action; unlike the other
                    // results, this one also carries vm_id.
                    case ContactStatusChanged:
                        if (subtype.equals("Contact Sensor"))
                            action = m.getAction("ContactSensorState");
                        if (action != null) {
                            action.setCache(event.contact_state);
                            EventBus.getDefault().post(action.new EventActionResult(MDHnap.Verb.Get, action, new MDHnap.Result(MDHnap.Result.Status.OK), event.contact_state, event.vm_id));
                        }
                        break;
                    // Only the "Siren Alarm" subtype has a playing-state action; issounding
                    // becomes both the cached value and the result value.
                    case SirenStatusChanged:
                        if (subtype.equals("Siren Alarm"))
                            action = m.getAction("SirenAlarmIsPlaying");
                        if (action != null) {
                            action.setCache(event.issounding);
                            EventBus.getDefault().post(action.new EventActionResult(MDHnap.Verb.Get, action, new MDHnap.Result(MDHnap.Result.Status.OK), event.issounding));
                        }
                        break;
                    case YaleLockCurrentStateChanged:
                        if (subtype.equals("Lock"))
                            action = m.getAction("SmartLockState");
                        if (action != null) {
                            LockView.LockState lockState = LockView.LockState.JAMMED;
                            // current_state 0 maps to UNSECURED and 1 to SECURED, while 2 and any
                            // other value leave JAMMED, the initial value.
                            switch (event.current_state) {
                                case 0:
                                    lockState = LockView.LockState.UNSECURED;
                                    break;
                                case 1:
                                    lockState = LockView.LockState.SECURED;
                                    break;
                                case 2:
                                    lockState = LockView.LockState.JAMMED;
                                    break;
                            }
                            // The cache and the posted result both hold the lock state's numeric
                            // getValue(), not the enum itself.
                            action.setCache(lockState.getValue());
                            EventBus.getDefault().post(action.new EventActionResult(MDHnap.Verb.Get, action, new MDHnap.Result(MDHnap.Result.Status.OK), lockState.getValue()));
                        }
                        break;
                }
                break;
        }
    }

    /**
     * The loader's callback resolves two things: the long-lived mapping deferred that
     * getHnapMappingPromise hands out, and the one-shot promise that preload counts.
     */
    private Promise<Boolean> loadHnapMapping(Context context) {
        final Deferred<Boolean> deferred = new Deferred<>();
        MDHnapMapping.load(context, new MDHnapMapping.OnResultListener<MDHnapMapping>() {
            @Override
            public void onResult(MDHnapMapping map) {
                mHnapMapping = map;
                mHnapMapping_deferred.resolve(mHnapMapping, true);
                deferred.resolve(true);
            }
        });
        return deferred.promise();
    }

    /**
     * May return null before the mapping has loaded.
     */
    public MDHnapMapping getHnapMapping() {
        return mHnapMapping;
    }

    /**
     * Returns a promise from the same deferred each time, so callers that ask before the mapping
     * loads are notified when it does.
     */
    public Promise<MDHnapMapping> getHnapMappingPromise() {
        return mHnapMapping_deferred.promise();
    }

    /**
     * Returns null until the constructor's preload callback has created the cloud client.
     */
    public MDCloud getCloud() {
        return mCloud;
    }

    public MDCache getCache() {
        return mCache;
    }

    public MDDiscovery getDiscovery() {
        return mDiscovery;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The copy is built from mCloudUserProfile, which is only filled once the profile fetch after
     * login has completed.
     */
    public MDUserProfile getUserProfileCopy() {
        return new MDUserProfile(mCloudUserProfile);
    }

    /**
     * The local profile is replaced only after the cloud accepts the update; both callbacks run on
     * the main thread.
     */
    public Promise<Boolean> saveUserProfile(MDUserProfile profile) {
        final Deferred<Boolean> deferred = new Deferred<>();
        final MDCloudUserProfile cloudProfile = new MDCloudUserProfile(profile);
        mCloud.updateUserProfile(cloudProfile)
                .done(new Promise.DoneOnMainThread<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        mCloudUserProfile = cloudProfile;
                        deferred.resolve(true);
                    }
                })
                .fail(new Promise.FailOnMainThread() {
                    @Override
                    public void onFail(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Rebuilds all three lists from a single getAll response: devices are merged, while groups and
     * policies are cleared and refilled.
     */
    public Promise<Boolean> refreshAllLists() {
        final Deferred<Boolean> deferred = new Deferred<>();
        mCloud.getAll()
                .done(new Promise.Done<MDCloudResponse.MDCloudResponseBody>() {
                    @Override
                    public void onDone(MDCloudResponse.MDCloudResponseBody result) {
                        MDManager.this.deviceListFromCloud(result.devices);
                        MDManager.this.groupListFromCloud(result.groups);
                        MDManager.this.policyListFromCloud(result.policy_list);

                        deferred.resolve(true);
                    }
                })
                .fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        LogUtil.w(TAG, "Failed to get all list from the cloud: " + e.getLocalizedMessage());
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * A rate-limited refresh that returns null, not a promise, while mDoListsUpdate is false.
     * Example: a call right after login returns null; once the five-minute timer sets the flag,
     * the next call refreshes and schedules a new five-minute delay.
     */
    public Promise<Boolean> updateAllLists() {
        Promise<Boolean> promise = null;

        if (mDoListsUpdate) {
            // Clearing the flag before the refresh makes calls that arrive during the refresh
            // return null.
            mDoListsUpdate = false;
            LogUtil.i(TAG, "Doing list update...");
            final Deferred<Boolean> deferred = new Deferred<>();
            this.refreshAllLists().then(deferred);
            mListsUpdateTimer = new Timer();
            //setup timer
            mListsUpdateTimer.schedule(new TimerTask() {
                public void run() {
                    mDoListsUpdate = true;
                }
            }, LISTS_UPDATE_TIMEOUT);

            promise = deferred.promise();
        }
        return promise;
    }

    /**
     * Schedules the first five-minute delay after a login; if the flag is already true it does
     * nothing, and updates stay enabled.
     */
    private void initAllListsUpdate() {
        if (!mDoListsUpdate) {
            //setup timer
            mListsUpdateTimer = new Timer();
            //enable the list update after a delay
            mListsUpdateTimer.schedule(new TimerTask() {
                public void run() {
                    mDoListsUpdate = true;
                }
            }, LISTS_UPDATE_TIMEOUT);
        }
    }

    /**
     * The results go through the shared callbacks: failures are only logged, and success merges
     * through deviceListFromCloud.
     */
    public void refreshDeviceList() {
        mCloud.getDeviceList()
                .fail(onCloudDeviceListError)
                .done(onCloudDeviceList);
    }

    /**
     * Delegates to MDDeviceList; getDeviceListCopy is the variant that goes through copy().
     */
    public List<MDDevice> getDeviceList() {
        return mDeviceList.list();
    }

    public List<MDDevice> getDeviceListCopy() {
        return mDeviceList.copy();
    }

    /**
     * The three hasDevice overloads delegate to MDDeviceList.contains, which decides how a MAC,
     * node or device is matched.
     */
    public boolean hasDevice(String MAC) {
        return mDeviceList.contains(MAC);
    }

    public boolean hasDevice(MDNode node) {
        return mDeviceList.contains(node);
    }

    public boolean hasDevice(MDDevice device) {
        return mDeviceList.contains(device);
    }

    public MDDevice getDevice(String key) {
        return mDeviceList.get(key);
    }

    public void addDevice(MDNode node) {
        mDeviceList.add(node);
    }

    public void addDevice(MDDevice device) {
        mDeviceList.add(device);
    }

    /**
     * Removes the device from the local list and from the cache only; no cloud call is made here.
     */
    public void removeDevice(MDDevice device) {
        mDeviceList.remove(device);
        //remove the device from the cache
        mCache.setDevice(device, null);
    }

    /**
     * The new local order is applied only after the cloud accepts it, so a rejected sort leaves
     * the list unchanged.
     */
    public Promise<Boolean> sortDevices(final List<MDDevice> deviceList) {
        final Deferred<Boolean> deferred = new Deferred<>();
        mCloud.sortDevices(deviceList)
                .done(new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        mDeviceList.set(deviceList);
                        deferred.resolve(result);
                    }
                })
                .fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Rejects at once when no user is logged in, because the cache is written under the username.
     */
    public Promise<Boolean> saveCache() {
        final Deferred<Boolean> deferred = new Deferred<>();
        if (mCurrentUsername == null) {
            deferred.reject(new Exception("No user logged in"), true);
        } else {
            mCache.write(mContext, mCurrentUsername).then(deferred);
        }
        return deferred.promise();
    }

    /**
     * Unlike devices, groups are rebuilt from scratch, so MDGroup objects held elsewhere are no
     * longer in the list after each refresh.
     */
    private void groupListFromCloud(final List<MDCloudGroup> info) {
        mGroupList.clear();
        Iterator<MDCloudGroup> i = info.iterator();
        while (i.hasNext()) {
            MDCloudGroup cg = i.next();
            MDGroup group = new MDGroup(cg);
            mGroupList.add(group);
        }
        EventBus.getDefault().postSticky(new EventGroupListConstructed(this));
    }

    public List<MDGroup> getGroupListCopy() {
        return mGroupList.copy();
    }

    /**
     * The cloud assigns the ID, and the group is added locally only on success; the cloud promise
     * is returned so that the caller receives the new ID.
     */
    public Promise<Integer> addGroup(final MDGroup group) {
        Promise<Integer> resultPromise = mCloud.addGroup(group);
        resultPromise.done(new Promise.Done<Integer>() {
            @Override
            public void onDone(Integer result) {
                group.setId(result);
                mGroupList.add(group);
            }
        });
        return resultPromise;
    }

    /**
     * The group is removed from the local list only after the cloud confirms the removal.
     */
    public Promise<Boolean> removeGroup(final MDGroup group) {
        Promise<Boolean> resultPromise = mCloud.removeGroup(group);
        resultPromise.done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                mGroupList.remove(group);
            }
        });
        return resultPromise;
    }

    /**
     * The new order is applied locally only after the cloud accepts it.
     */
    public Promise<Boolean> sortGroup(final List<MDGroup> groups) {
        Promise<Boolean> resultPromise = mCloud.sortGroup(groups);

        resultPromise.done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                mGroupList.set(groups);
            }
        });

        return resultPromise;
    }

    /**
     * Searches a copy of the group list in order and returns the first group with a matching ID,
     * or null if none matches.
     */
    public MDGroup getGroup(int groupID) {
        List<MDGroup> groups = getGroupListCopy();
        Iterator<MDGroup> i = groups.iterator();
        while (i.hasNext()) {
            MDGroup g = i.next();
            if (g.getId() == groupID)
                return g;
        }
        return null;
    }

    /**
     * Policies are cleared and rebuilt the same way as groups, and then the sticky constructed
     * event is posted.
     */
    private void policyListFromCloud(final List<MDCloudPolicy> info) {
        mPolicyList.clear();
        Iterator<MDCloudPolicy> i = info.iterator();
        while (i.hasNext()) {
            MDCloudPolicy cp = i.next();
            MDPolicy policy = new MDPolicy(cp);
            mPolicyList.add(policy);
        }
        EventBus.getDefault().postSticky(new EventPolicyListConstructed(this));
    }

    public List<MDPolicy> getPolicyListCopy() {
        return mPolicyList.copy();
    }

    /**
     * The cloud assigns the ID; the policy receives it and is added to the local list only on
     * success.
     */
    public Promise<Integer> addPolicy(final MDPolicy policy) {
        Promise<Integer> resultPromise = mCloud.addPolicy(policy);
        resultPromise.done(new Promise.Done<Integer>() {
            @Override
            public void onDone(Integer result) {
                policy.setId(result);
                mPolicyList.add(policy);
            }
        });
        return resultPromise;
    }

    /**
     * The policy is removed from the local list only after the cloud confirms the removal.
     */
    public Promise<Boolean> removePolicy(final MDPolicy policy) {
        Promise<Boolean> resultPromise = mCloud.removePolicy(policy);
        resultPromise.done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                mPolicyList.remove(policy);
            }
        });
        return resultPromise;
    }

    /**
     * Replaces the entry at index i in the local list only; no cloud call is made.
     */
    public void setPolicy(int i, MDPolicy action) {
        mPolicyList.set(i, action);
    }

    /**
     * Holds a single device chosen by other code; this class only stores it.
     */
    public MDDevice getSetupDevice() {
        return mSetupDevice;
    }

    public void setSetupDevice(MDDevice device) {
        mSetupDevice = device;
    }

    /**
     * Returns false before initialization, while mCloud is still null.
     */
    public boolean hasToken() {
        return (mCloud != null) ? mCloud.hasToken() : false;
    }

    /* -------------------- On Receive Events -------------------- */

    public void onEventMainThread(MDCloud.EventCloudTokenExpired event) {
        // Clear properties
        mDeviceList.clear();
        // Applies the same local teardown as logout, without the cloud logout, the cache save or
        // the channel removal, and then opens the sign-in screen; onEventMainThread delivers this
        // on the main thread.
        mGroupList.clear();
        mPolicyList.clear();
        mIsLoggedIn = false;
        mCurrentUsername = null;

        // Remove event handlers
        if (EventBus.getDefault().isRegistered(MDManager.this)) {
            // After this, the manager receives no more events until a later login registers it
            // again.
            EventBus.getDefault().unregister(MDManager.this);
        }
        MDMonitor.getInstance().stop();

        // Go to sign-in activity
        SignInActivity.go(mContext);
    }

    /* -------------------- On Cloud Login -------------------- */
    private class OnCloudLogin extends Promise.Done<MDCloudResponse.MDCloudResponseBody> {

        /**
         * The promise returned by login, signin or signup; it is resolved or rejected by this
         * callback or by the cache callbacks it creates.
         */
        private Deferred<Boolean> deferred;

        public OnCloudLogin(Deferred<Boolean> deferred) {
            this.deferred = deferred;
        }

        /**
         * The username is set first because the cache read and later saveCache are keyed on it,
         * and registering on EventBus enables the onEvent handlers. The first login reads the
         * cache, and either outcome of that read builds the lists from cloud data; later logins
         * build the lists directly.
         */
        @Override
        public void onDone(MDCloudResponse.MDCloudResponseBody result) {

            mCurrentUsername = result.email;
            mMigration = result.migration;

            mIsLoggedIn = true;
            if (!EventBus.getDefault().isRegistered(MDManager.this)) {
                EventBus.getDefault().register(MDManager.this);
            }


            if (!mHasReadCache) {
                Promise.Done<MDCache> onSuccess = new OnCacheRead(deferred, result);
                Promise.Fail onFail = new OnCacheReadFail(deferred, result);
                mCache.read(mContext, mCurrentUsername).done(onSuccess).fail(onFail);
            } else {
                LogUtil.d(TAG, "DEVICE LIST FROM CLOUD ");
                deviceListFromCloud(result.devices);
                groupListFromCloud(result.groups);
                policyListFromCloud(result.policy_list);
                initAllListsUpdate();
                MDMonitor.getInstance().start();
                deferred.resolve(true);
            }
            // The profile is fetched independently and not awaited, so the login promise can
            // resolve before mCloudUserProfile is set; a failed fetch is not handled here.
            mCloud.getUserProfile().done(new Promise.Done<MDCloudUserProfile>() {
                @Override
                public void onDone(MDCloudUserProfile result) {
                    mCloudUserProfile = result;
                }
            });
        }
    }

    /**
     * Clears the username and the logged-in flag, then passes the error on to the caller's
     * promise.
     */
    private class OnCloudLoginFail extends Promise.Fail {
        private Deferred<Boolean> deferred;

        public OnCloudLoginFail(Deferred<Boolean> deferred) {
            this.deferred = deferred;
        }

        @Override
        public void onFail(Exception e) {
            mCurrentUsername = null;
            mIsLoggedIn = false;
            deferred.reject(e);
        }
    }

    /**
     * The cache result itself is not used; the lists come from cloudInfo. mHasReadCache is set
     * only here, so later logins skip the cache read.
     */
    private class OnCacheRead extends Promise.Done<MDCache> {
        private Deferred<Boolean> deferred;
        private MDCloudResponse.MDCloudResponseBody cloudInfo;

        public OnCacheRead(Deferred<Boolean> deferred, MDCloudResponse.MDCloudResponseBody i) {
            this.deferred = deferred;
            this.cloudInfo = i;
        }

        @Override
        public void onDone(MDCache result) {
            LogUtil.d(TAG, "DEVICE LIST FROM CLOUD ");
            deviceListFromCloud(cloudInfo.devices);
            groupListFromCloud(cloudInfo.groups);
            policyListFromCloud(cloudInfo.policy_list);
            MDMonitor.getInstance().start();
            initAllListsUpdate();
            mHasReadCache = true;
            deferred.resolve(true);
        }

    }

    /**
     * Builds the lists from cloud data as on success but leaves mHasReadCache false, so the next
     * login tries the cache read again; the promise still resolves true.
     */
    private class OnCacheReadFail extends Promise.Fail {

        private Deferred<Boolean> deferred;
        private MDCloudResponse.MDCloudResponseBody cloudInfo;

        public OnCacheReadFail(Deferred<Boolean> deferred, MDCloudResponse.MDCloudResponseBody i) {
            this.deferred = deferred;
            this.cloudInfo = i;
        }

        @Override
        public void onFail(Exception e) {
            LogUtil.d(TAG, "DEVICE LIST FROM CLOUD ");
            deviceListFromCloud(cloudInfo.devices);
            groupListFromCloud(cloudInfo.groups);
            policyListFromCloud(cloudInfo.policy_list);
            MDMonitor.getInstance().start();
            initAllListsUpdate();
            deferred.resolve(true);
        }
    }

    public int getMigrationNumber() {
        return mMigration;
    }

    public File getCacheDir() {
        return mContext.getCacheDir();
    }

    /**
     * A mutable holder, because the anonymous callback in preload can only capture final locals
     * yet has to decrement a shared count.
     */
    private class PreloadCounter {
        public int count;
    }
}
