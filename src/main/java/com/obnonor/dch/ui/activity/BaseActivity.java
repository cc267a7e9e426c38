/*
 * Shared activity base that passes a device between screens by its position rather than as an
 * object, and routes a tapped device to the right screen. IntentWithDevice encodes a device as its
 * index in the manager's device list, plus a virtual id for virtual devices. initialDevice turns
 * these back into mDevice, so the list order must be unchanged when the target starts. The base
 * also saves the manager cache on every stop, and chains legacy migration, firmware upload and
 * cloud registration through promises, with failures handled by DefaultFail.
 */
package com.obnonor.dch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDHNotSupportedCamera;
import com.obnonor.dch.device.migrate.MDLegacyDevice;
import com.obnonor.dch.ui.config.activity.MigrateDialog;
import com.obnonor.lib.utils.LogUtil;

import java.util.List;

import org.lanlato.utils.Promise;

public class BaseActivity extends BaseToolbarActivity {
    private static final String TAG = "BaseActivity";

    private static final String EXTRA_DEVICE_INDEX = "ExtraDeviceIndex";
    private static final String EXTRA_VIRTUAL_DEVICE_ID = "ExtraVirtualDeviceId";

    protected MDBaseDevice mDevice = null;

    public static final Intent IntentWithDevice(Context context,
            Class<?> cls, MDBaseDevice baseDevice) {
        // Both values default to -1. Any other device type, or a device not found in the list,
        // keeps index -1, and initialDevice then leaves mDevice null.
        List<MDDevice> list = MDManager.getInstance().getDeviceListCopy();
        int deviceIndex = -1;
        int virtualDeviceId = -1;

        if (baseDevice instanceof MDDevice) {
            deviceIndex = list.indexOf(baseDevice);
        } else if (baseDevice instanceof MDVirtualDevice) {
            MDVirtualDevice virtualDevice = (MDVirtualDevice) baseDevice;
            MDDevice device = virtualDevice.getDevice();
            deviceIndex = list.indexOf(device);
            // For a virtual device, the index is that of its parent device, and the id selects the
            // child inside it.
            virtualDeviceId = virtualDevice.getId();
        }

        Intent intent = new Intent(context, cls);
        intent.putExtra(EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(EXTRA_VIRTUAL_DEVICE_ID, virtualDeviceId);
        return intent;
    }

    @Override
    protected void onStop() {
        // The cache is saved before the superclass stop runs, on every stop.
        MDManager.getInstance().saveCache();
        super.onStop();
    }

    protected void initialDevice() {
        int deviceIndex = getIntent().getIntExtra(EXTRA_DEVICE_INDEX, -1);
        int virDeviceId = getIntent().getIntExtra(EXTRA_VIRTUAL_DEVICE_ID, -1);

        if (deviceIndex != -1) {
            // The index came from a copy of the list, so this relies on the live list keeping the
            // same order and length since the intent was built.
            mDevice = MDManager.getInstance().getDeviceList().get(deviceIndex);

            // The virtual id is resolved through the parent, replacing mDevice with the child
            // device.
            if (mDevice != null && virDeviceId != -1) {
                mDevice = ((MDDevice) mDevice).getDevice(virDeviceId);
            }
        }
    }

    /**
     * Runs in order: migrate, firmware upload in a MigrateDialog, then addLegacyToCloud. Only a
     * migrate failure shows the try-again alert; later failures just log and close the progress
     * dialog.
     */
    public void migrateDevice(final MDLegacyDevice legacy) {
        legacy.migrate(this, MDManager.getInstance().getUsername()).done(
                new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        LogUtil.d(TAG, "migrateDevice success");

                        MigrateDialog dialog = new MigrateDialog(BaseActivity.this, legacy.getModel());

                        dialog.uploadFirmware(legacy).done(new Promise.Done<Boolean>() {
                            @Override
                            public void onDone(Boolean result) {
                                BaseActivity.this.addLegacyToCloud(legacy);
                            }
                        }).fail(new DefaultFail("uploadFirmware", false));
                    }
                }).fail(new DefaultFail("migrateDevice", true));
    }

    private void addLegacyToCloud(final MDLegacyDevice legacy) {
        final MDCloud cloud = MDManager.getInstance().getCloud();
        cloud.addDevice(legacy).done(new Promise.Done<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                LogUtil.d(TAG, "device/migrate success");

                cloud.setDevice(legacy).done(new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        // The progress dialog is closed here only after both the cloud add and
                        // update succeed, or in DefaultFail.
                        dismissProgressDialog();
                        LogUtil.d(TAG, "device/update success");
                    }
                }).fail(new DefaultFail("device/update", false));
            }
        }).fail(new DefaultFail("device/migrate", false));
    }

    /**
     * An inner, non-static class, so onFail can log and close the enclosing activity's progress
     * dialog and optionally show its try-again alert.
     */
    public class DefaultFail extends Promise.Fail {
        String cause;
        boolean showAlert;

        public DefaultFail(String cause, boolean showAlert) {
            this.cause = cause;
            this.showAlert = showAlert;
        }

        @Override
        public void onFail(Exception e) {
            LogUtil.e(TAG, cause + " failed:" + e.toString());
            dismissProgressDialog();
            if (showAlert)
                showTryAgainAlert();
        }
    }

    public void goDevice(MDBaseDevice device) {
        // Checked before MDBaseIpcam, so a not-supported camera never reaches live view even if it
        // is also an MDBaseIpcam.
        if (device instanceof MDHNotSupportedCamera) {
            MDHNotSupportedCamera notSupported = (MDHNotSupportedCamera) device;

            if (notSupported.canOpenOutside(this)) {
                notSupported.getOpenOutsideIntent().done(new Promise.Done<Intent>() {
                    @Override
                    public void onDone(Intent result) {
                        startActivity(result);
                    }
                }).fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        LogUtil.e(TAG, "get intent failed: " + e.getLocalizedMessage());
                    }
                });
            } else {
                LogUtil.e(TAG, "Unable to open outside, mydlink lite not installed");

                // When the companion app cannot be opened, the device's store page for that app is
                // opened instead.
                Uri uri = Uri.parse("market://details?id=com.drarano.mydlink");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }

        } else if (device instanceof MDBaseIpcam) {
            CamLiveActivity.go(this, device);
        } else {
            // Non-camera devices go by type: gateways to the info screen, meters to the clamp
            // screen, and everything else to the generic detail screen.
            switch (device.getType()) {
                case Gateway:
                    DeviceInfoActivity.go(this, device);
                    break;

                case Meter:
                    CTClampActivity.go(this, device);
                    break;

                default:
                    DeviceDetailActivity.go(this, device);
                    break;
            }
        }

    }

}
