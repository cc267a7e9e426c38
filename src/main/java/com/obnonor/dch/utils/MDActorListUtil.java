/*
 * Builds the choices for adding a policy actor. It walks the selectable devices and keeps the
 * online ones that are either the NIPCA-auth camera kind or not a camera at all. From each of
 * those it collects the modules whose role matches or is Both, that the event mapping supports,
 * and that no existing actor already holds. The result has one inner list per device, so callers
 * get the modules grouped by device.
 */
package com.obnonor.dch.utils;

import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDEventMapping;
import com.obnonor.dch.device.MDModule;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDHNipcaAuthCamera;
import com.obnonor.dch.policy.MDPolicyActor;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MDActorListUtil {
    public static final String TAG = MDActorListUtil.class
            .getSimpleName();

    /**
     * A device that ends with no qualifying module is left out, so an empty outer list means
     * nothing can be added. For example, a device with three matching modules, one of them already
     * used by an actor, yields an inner list of two.
     */
    public static final List<List<MDModule>> getActorModules(MDModule.Role role,
            ArrayList<MDPolicyActor> existingActors) {
        List<List<MDModule>> mList = new ArrayList<List<MDModule>>();

        for (MDBaseDevice baseDevice : MDDeviceListUtil.getSelectableDevices()) {

            List<MDModule> modules = new ArrayList<MDModule>();
            boolean isNipcaAuthIpcam = baseDevice instanceof MDHNipcaAuthCamera;

            if (baseDevice.isOnline()
                    && (isNipcaAuthIpcam || !(baseDevice instanceof MDBaseIpcam))) {
                for (MDModule module : baseDevice.getModules()) {
                    if (module.getRole() == role
                            || module.getRole() == MDModule.Role.Both) {
                        MDEventMapping mapping = MDEventMapping.getInstance();
                        if (mapping.isModuleSupported(baseDevice,
                                module) && !moduleExists(module, existingActors)) {
                            modules.add(module);
                            LogUtil.d(TAG, "module " + module.getDisplayName() + " added");
                        }
                    }
                }

                if (modules.size() != 0) {
                    mList.add(modules);
                }
            }
        }

        return mList;
    }

    /**
     * Compares by reference, not by equals, so a module counts as taken only if it is the very
     * same object an actor holds. A null actor list means no module is taken.
     */
    private static boolean moduleExists(MDModule module,
            ArrayList<MDPolicyActor> existingActors) {
        if (existingActors != null) {
            for (int i = 0; i < existingActors.size(); i++) {

                MDPolicyActor actor = existingActors.get(i);
                if (module == actor.getModule()) {
                    return true;
                }
            }
        }
        return false;
    }
}
