/*
 * Tracks a bundle kit's progress through setup and then runs two follow-up jobs on the kit's first
 * device. One current instance is kept in a static field. The constructor marks devices whose MAC
 * MDManager already knows as finished, finishThisDeviceSetup marks the others one at a time, and
 * doSetupOrFinish opens the setup screen for the first unfinished device. Legacy devices queued
 * through saveThisDeviceInNeedMigrateList get firmware uploads through MigrateDialog, and the
 * first device's own model is uploaded last. Separately, setFirstDeviceVirtualApWps starts a
 * poll-and-retry chain that turns on the first device's virtual AP and WPS, then calls back once
 * WPS reports ON.
 */
package com.obnonor.dch.ui.config.bundlekit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.device.migrate.MDLegacyDevice;
import com.obnonor.dch.ui.config.activity.DefaultManualActivity;
import com.obnonor.dch.ui.config.activity.MigrateDialog;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class BundleKitManager {

    private final String TAG = "BundleKitManager";

    /**
     * Replaces any previous instance. The constructor already stores itself in the static field,
     * so this assignment repeats that step.
     */
    public static BundleKitManager createInstance(Context ctx, BundleKitInfo info) {
        sCurrentInstance = new BundleKitManager(ctx, info);
        return sCurrentInstance;
    }

    public static BundleKitManager getInstance() {
        return sCurrentInstance;
    }

    /**
     * Null until createInstance runs, and null again after resetManager; getInstance returns
     * whatever is stored here.
     */
    private static BundleKitManager sCurrentInstance = null;

    private BundleKitInfo mInfo;
    private Context mContext;

    /**
     * Holds one flag per entry of mInfo, at the same index; the array is sized in
     * initialFinishedDeviceMacs.
     */
    private boolean[] mDeviceFinishedList;
    private boolean mIsAllFinished = false;

    private MDDevice mFirstDevice;
    /**
     * Holds the device most recently marked finished, either by the constructor's MAC scan or by
     * finishThisDeviceSetup.
     */
    private ConfigDefaultManual mLastSetupDevice;
    private ConfigDefaultManual mCurrentSetupDevice;
    private OnBundleKitSetApWpsFinish mApWpsListener;
    private OnBundleKitAllMigrateSucceed mMigrateSucceedListener;

    /**
     * Clicking this dialog's button starts the next upload, so each non-final upload leads into
     * the next one.
     */
    private DialogInterface.OnClickListener doNotOffPowerDialogListaner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            uploadNextDeviceFirmware();
        }
    };

    /*** Migrate variable ***/
    private MigrateDialog mDialog;
    private MDLegacyDevice mCurrentUploadingLegacy; // The current uploading device.
    /**
     * Entries are appended without any duplicate check and are removed only when an upload
     * succeeds.
     */
    private ArrayList<MDLegacyDevice> mNeedMigrateDeviceList; // Need to upload firmware device list.

    private BundleKitManager(Context ctx, BundleKitInfo info) {
        sCurrentInstance = this;
        mContext = ctx;
        mInfo = info;

        /* Initial finished list and migrate list */
        initialFinishedDeviceMacs();

        // Index 0 is read here, so the kit must hold at least one device. The first device's
        // MDDevice is looked up only when MDManager already knows its MAC.
        if (mDeviceFinishedList[0]) {
            initialFirstDevice();
        }

        // No listener can be registered yet at this point, so this call only sets mIsAllFinished.
        updateSetupState();
    }

    public BundleKitInfo getBundleKitInfo() {
        return mInfo;
    }

    public int getInfoSize() {
        return mInfo.getDevicesSize();
    }

    public void finishThisDeviceSetup(ConfigDefaultManual deviceConfig) {
        for (int i = 0; i < mInfo.getDevicesSize(); i++) {
            ConfigDefaultManual config = mInfo.getDevice(i);
            // A match needs both the name and the MAC to be equal. Only the first unfinished match
            // is marked, so an already finished duplicate is skipped and the loop moves on. Every
            // entry must be non-null here.
            if (config.getDeviceName().equals(deviceConfig.getDeviceName()) && config.getDeviceMac().equals(deviceConfig.getDeviceMac())) {
                if (!mDeviceFinishedList[i]) {
                    mDeviceFinishedList[i] = true;
                    mLastSetupDevice = deviceConfig;
                    break;
                }
            }
        }
        // Runs even when nothing matched, so the succeed listener fires again on any call made
        // while all devices are finished.
        updateSetupState();
    }

    private void updateSetupState() {
        if (mDeviceFinishedList.length == 0) {
            return;
        }
        boolean allFinished = true;
        for (int j = 0; j < mDeviceFinishedList.length; j++) {
            if (!mDeviceFinishedList[j]) {
                allFinished = false;
                break;
            }
        }
        mIsAllFinished = allFinished;

        // The listener fires on every call that finds all flags true, not only on the first such
        // call.
        if (mIsAllFinished && mMigrateSucceedListener != null) {
            mMigrateSucceedListener.onSucceed();
        }
    }

    public void doSetupOrFinish() {
        // Only the first unfinished device is opened; when all devices are finished, the loop ends
        // without doing anything.
        for (int i = 0; i < getInfoSize(); i++) {
            boolean needToSetup = false;

            if (!mDeviceFinishedList[i]) {
                needToSetup = true;
            }

            if (!needToSetup) {
                continue;
            }

            // Every device after the first one is marked as not the first of the kit
            boolean specialBundleKit = false;
            if (i > 0) {
                specialBundleKit = true;
            }

            ConfigDefaultManual deviceConfig = mInfo.getDevice(i);
            deviceConfig.setDeviceIsBundleKit(true);
            deviceConfig.setDeviceIsNotFirstBundleKit(specialBundleKit);

            setCurrentSetupUIDevice(deviceConfig);
            DefaultManualActivity.go(mContext, deviceConfig);
            break;
        }
    }

    /**
     * The result depends only on position, which must be inside the kit; the name and MAC
     * arguments are not read.
     */
    public boolean checkIsFinished(String deviceName, String mac, int position) {
        return mDeviceFinishedList[position];
    }

    public boolean isAllFinished() {
        return mIsAllFinished;
    }

    public int getFinishedDeviceSize() {
        int finishedDeviceSize = 0;

        for (int i = 0; i < mDeviceFinishedList.length; i++) {
            if (mDeviceFinishedList[i]) {
                finishedDeviceSize++;
            }
        }

        return finishedDeviceSize;
    }

    public void setCurrentSetupUIDevice(ConfigDefaultManual deviceConfig) {
        mCurrentSetupDevice = deviceConfig;
    }

    public ConfigDefaultManual getCurrentSetupUIDevice() {
        return mCurrentSetupDevice;
    }

    public void setFirstDevice(MDDevice device) {
        mFirstDevice = device;
    }

    public MDDevice getFirstDevice() {
        return mFirstDevice;
    }

    public void setOnBundleKitAllMigrateSucceed(OnBundleKitAllMigrateSucceed listener) {
        mMigrateSucceedListener = listener;
    }

    /**
     * mFirstDevice must already be set, either by the constructor or by setFirstDevice, because
     * the chain calls it at once.
     */
    public void setFirstDeviceVirtualApWps(OnBundleKitSetApWpsFinish listener) {
        mApWpsListener = listener;
        getVirtualApStatus();
    }

    public ConfigDefaultManual getLastSetupDevice() {
        return mLastSetupDevice;
    }

    /**
     * Clears only the static reference. This object's state is left as it is, so code still
     * holding it can keep using it.
     */
    public void resetManager() {
        sCurrentInstance = null;
    }

    /***
     * BundleKit migrate gateway device function
     ***/
    public Promise<Boolean> saveThisDeviceInNeedMigrateList(MDLegacyDevice device) {
        // Returns a promise that is already resolved with true, so callers chaining on it continue
        // at once.
        mNeedMigrateDeviceList.add(device);
        LogUtil.d(TAG, "Save need to migrate : " + device.getModel() + "; ListSize:" + mNeedMigrateDeviceList.size());
        Deferred<Boolean> dfd = new Deferred<>();
        dfd.resolve(true);
        return dfd.promise();
    }

    public boolean hasLegacyDevice() {
        return mNeedMigrateDeviceList.size() > 0;
    }

    public void uploadNextDeviceFirmware() {
        if (hasLegacyDevice()) {
            // With several entries queued, the first one whose model differs from the first
            // device's is uploaded, and entries of the first device's model wait. Example: a queue
            // of models X, Y, Z with first device model X picks Y. Once Y and Z have been removed,
            // X is the only entry left and goes through the final branch.
            if (mNeedMigrateDeviceList.size() > 1) {
                for (MDLegacyDevice legacy : mNeedMigrateDeviceList) {
                    if (!legacy.getModel().equals(mFirstDevice.getModel())) {
                        mCurrentUploadingLegacy = legacy;
                        LogUtil.d(TAG, "Start to upload legacy device:" + mCurrentUploadingLegacy.getModel());

                        mDialog = new MigrateDialog(mContext, legacy.getModel());
                        mDialog.uploadFirmware(mCurrentUploadingLegacy, doNotOffPowerDialogListaner).done(uploadNormalFirmwareDone).fail(uploadFirmwareFail);
                        break;
                    }
                }
            } else if (mNeedMigrateDeviceList.size() == 1) {
                mCurrentUploadingLegacy = mNeedMigrateDeviceList.get(0);
                LogUtil.d(TAG, "Start to upload final legacy device:" + mCurrentUploadingLegacy.getModel());

                mDialog = new MigrateDialog(mContext, mCurrentUploadingLegacy.getModel());
                // This call passes no dialog listener, so nothing leads on from it. Its success
                // handler also rechecks the setup state.
                mDialog.uploadFirmware(mCurrentUploadingLegacy).done(uploadFinalFirmwareDone).fail(uploadFirmwareFail);
            }
        } else {
            LogUtil.w(TAG, "There is not any device need to upload.");
        }
    }

    private void initialFinishedDeviceMacs() {
        mNeedMigrateDeviceList = new ArrayList<>();
        mDeviceFinishedList = new boolean[mInfo.getDevicesSize()];
        Arrays.fill(mDeviceFinishedList, false);

        for (int i = 0; i < mInfo.getDevicesSize(); i++) {
            ConfigDefaultManual config = mInfo.getDevice(i);
            String mac = config.getDeviceMac();

            if (MDManager.getInstance().hasDevice(mac)) {
                mDeviceFinishedList[i] = true;
                mLastSetupDevice = config;
            }
        }
    }

    private void initialFirstDevice() {
        // Matches the MAC against a copy of the device list; if no device matches, mFirstDevice
        // stays null.
        List<MDDevice> devices = MDManager.getInstance().getDeviceListCopy();
        for (MDDevice device : devices) {
            if (device.getMACAddress().equals(mInfo.getFirstDeviceMac())) {
                mFirstDevice = device;
                break;
            }
        }
    }

    /***
     * Migrate callback
     ***/
    private Promise.Done<Boolean> uploadFinalFirmwareDone = new Promise.Done<Boolean>() {
        @Override
        public void onDone(Boolean ret) {
            LogUtil.w(TAG, mCurrentUploadingLegacy.getModel() + "'s firmware upload success!");
            // Removing the last queued entry empties the queue. updateSetupState then reports
            // completion through the migrate-succeed listener if every flag is already set.
            mNeedMigrateDeviceList.remove(mCurrentUploadingLegacy);

            // Finish BundleKit all device migrate.
            updateSetupState();
        }
    };

    private Promise.Done<Boolean> uploadNormalFirmwareDone = new Promise.Done<Boolean>() {
        @Override
        public void onDone(Boolean ret) {
            LogUtil.w(TAG, mCurrentUploadingLegacy.getModel() + "'s firmware upload success!");
            mNeedMigrateDeviceList.remove(mCurrentUploadingLegacy);
        }
    };

    private Promise.Fail uploadFirmwareFail = new Promise.Fail() {
        @Override
        public void onFail(Exception e) {
            // Only logs. The entry stays queued, so a later uploadNextDeviceFirmware call picks
            // the same device again.
            LogUtil.e(TAG, "Upload firmware fail. Device name:" + mCurrentUploadingLegacy.getModel());
        }
    };

    /***
     * Virtual AP function
     ***/

    private void getVirtualApStatus() {
        // True means the AP is already on, so the chain moves on to WPS. False switches the AP on
        // first and then checks again.
        mFirstDevice.getVirtualApStatus().done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                LogUtil.w(TAG, "getVirtualApStatus done:" + result);
                if (result) {
                    getVirtualApWpsStatus();
                } else {
                    setVirtualApOn();
                }
            }
        }).fail(new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                // A failure repeats the query after 5000 ms, with no limit.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getVirtualApStatus();
                    }
                }, 5000);
                LogUtil.e(TAG, "getVirtualApStatus error:" + e.toString());
            }
        });
    }

    private void setVirtualApOn() {
        mFirstDevice.setVirtualAp(true).done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                LogUtil.w(TAG, "setVirtualApOn done:" + result);

                // After a successful switch-on, the status is read again after 5000 ms rather than
                // assumed, so the chain proceeds only once the device reports the AP on.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getVirtualApStatus();
                    }
                }, 5000);
            }
        }).fail(new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                LogUtil.e(TAG, "setVirtualApOn error:" + e.toString());
                LogUtil.d(TAG, "Retry setVirtualApOn.");
                // A failure retries the switch-on after 5000 ms, with no limit.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVirtualApOn();
                    }
                }, 5000);
            }
        });
    }

    private void getVirtualApWpsStatus() {
        mFirstDevice.getVirtualApWpsStatus().done(new Promise.Done<MDDevice.MDDeviceVirtualApWpsStatus>() {
            @Override
            public void onDone(MDDevice.MDDeviceVirtualApWpsStatus result) {
                LogUtil.w(TAG, "getVirtualApWpsStatus done:" + result);

                // Every state other than ON, including SUCCESS, triggers WPS again. Each trigger
                // is followed by another status read 5000 ms later, so the loop runs until ON is
                // seen, and only ON ends the chain through callBack.
                switch (result) {
                    case SUCCESS:
                    case OFF:
                    case UNKNOWN:
                        triggerVirtualApWps();
                        break;
                    case ON:
                        LogUtil.d(TAG, "getVirtualApWpsStatus is on progress.");
                        callBack();
                        break;
                }
            }
        }).fail(new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                // A failed read retries after 5000 ms, with no limit.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getVirtualApWpsStatus();
                    }
                }, 5000);
                LogUtil.e(TAG, "getVirtualApWpsStatus error:" + e.toString());
            }
        });
    }

    private void triggerVirtualApWps() {
        mFirstDevice.triggerVirtualApWps().done(new Promise.Done<Integer>() {
            @Override
            public void onDone(Integer result) {
                LogUtil.w(TAG, "triggerVirtualApWps done:" + result);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getVirtualApWpsStatus();
                    }
                }, 5000);
            }
        }).fail(new Promise.Fail() {
            @Override
            public void onFail(Exception e) {
                LogUtil.e(TAG, "triggerVirtualApWps error:" + e.toString());
                LogUtil.d(TAG, "Retry triggerVirtualApWps.");
                // A failure triggers again after 5000 ms, with no limit.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        triggerVirtualApWps();
                    }
                }, 5000);
            }
        });
    }

    private void callBack() {
        // Posting to the main looper runs the listener on the main thread, whatever thread
        // resolved the promise. mApWpsListener must be non-null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mApWpsListener.finish();
            }
        });
    }

    /***
     * Public Interface
     ***/
    public interface OnBundleKitAllMigrateSucceed {
        /**
         * Fired from updateSetupState each time it finds all devices marked finished.
         */
        void onSucceed();
    }

    public interface OnBundleKitSetApWpsFinish {
        /**
         * Fired once the first device reports its virtual AP WPS status as ON.
         */
        void finish();
    }

}
