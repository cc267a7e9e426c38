/*
 * Camera class for DCS-5025 models that makes disabling access-point mode depend on firmware
 * version. The version is fetched first; version 1.01 skips the step and resolves true, while any
 * other version runs the inherited routine.
 */
package com.obnonor.dch.device.ipcam;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.lib.utils.LogUtil;

import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class DCS5025L extends MDHLegacyCamera {
    private final String NOT_NEED_DISABLE_ACCESS_POINT_MODE = "1.01";
    public DCS5025L(MDNode node) {
        super(node);
    }

    public DCS5025L(MDCloudDevice node) {
        super(node);
    }
    
    public static boolean supportsModel(String model) {
        // Prefix match, so any model string beginning with DCS-5025 is accepted.
        return model.startsWith("DCS-5025");
    }

    @Override
    public Promise<Boolean> disableAccessPointMode() {
        final Deferred<Boolean> deferred = new Deferred<Boolean>();
        getFirmwareVersion().done(new Promise.Done<String>() {
            @Override
            public void onDone(String result) {
                // Only an exact "1.01" skips; "1.02" or "1.010" takes the else path.
                if(result.equals(NOT_NEED_DISABLE_ACCESS_POINT_MODE)) {
                    LogUtil.w("DCS5025L", "Do not need to disableAccessPointMode because it's old firmware version 5025. The firmware version is " + result);
                    deferred.resolve(true);
                } else {
                    LogUtil.w("DCS5025L", "It need to disableAccessPointMode because it's new firmware version 5025. The firmware version is " + result);
                    // The inherited promise's outcome is passed on to deferred through then.
                    DCS5025L.super.disableAccessPointMode().then(deferred);
                }   
            }
        }).fail(new TransparentFail(deferred));
        return deferred.promise();
    }

}
