/*
 * Keeps a per-user JSON cache of device data in memory and mirrors it to a file in the app's files
 * directory. read loads the file on a background thread and replaces the in-memory object.
 * setDevice edits the device map under the json_devices key and marks the cache dirty. write saves
 * the whole object on a background thread, but only when the dirty flag is set. Both file
 * operations report their outcome through a promise rather than a return value, so callers must
 * chain on the result.
 */
package com.obnonor.dch;

import android.content.Context;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDCache {
    private static final String TAG = "MDCache";

    private static final String CACHE_FILE_PREFIX = "cache_";
    private static final String CACHE_FILE_EXT = ".json";
    private static final String CACHE_DEVICES = "json_devices";

    private MDManager mManager;

    /**
     * The whole cache as one JSON object; device entries live in a nested object keyed by device
     * ID.
     */
    private JSONObject mCache = new JSONObject();
    /**
     * Set by setDevice and cleared by a successful read; write skips the disk while it is false.
     */
    private boolean mDirtyFlag = false;

    private Context mContext;

    MDCache(MDManager manager) {
        mManager = manager;
    }

    /**
     * The promise resolves to null when no file exists for this user and to this cache after a
     * successful load. It is rejected if reading or parsing fails, which leaves the previous
     * contents in place.
     */
    Promise<MDCache> read(final Context context, final String username){
        final Deferred<MDCache> deferred = new Deferred<>();
        new Thread() {
            @Override
            public void run() {
                try {

                    // The file name joins prefix, user name and extension, so user "u1" maps to
                    // cache_u1.json.
                    File file = new File(context.getFilesDir(), CACHE_FILE_PREFIX + username + CACHE_FILE_EXT);

                    if (!file.exists()){
                        deferred.resolve(null);
                        return;
                    }

                    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    StringBuilder sb = new StringBuilder();
                    try {
                        String line;
                        while ((line=in.readLine())!=null) {
                            sb.append(line);
                        }
                    } finally {
                        in.close();
                    }

                    // Parsing finishes before the field is replaced, so a JSON error leaves the
                    // old cache untouched.
                    mCache = new JSONObject(sb.toString());
                    LogUtil.i(TAG, "Succesfully read from cache file!");
                    // The freshly loaded data matches the disk, so there is nothing to save yet.
                    mDirtyFlag = false;
                    deferred.resolve(MDCache.this);
                    return;

                } catch (FileNotFoundException e) {
                    LogUtil.w(TAG, "Cache file does not exist: " + e.getMessage());
                } catch (IOException e) {
                    LogUtil.w(TAG, "Failed to read cache file: " + e.getMessage());
                } catch (JSONException e) {
                    LogUtil.w(TAG, "Failed to parse cache file: " + e.getMessage());
                }
                deferred.reject(new Exception("Failed to read from cache file"));
            }
        }.start();
        return deferred.promise();
    }

    Promise<Boolean> write(final Context context, final String username){
        final Deferred<Boolean> deferred = new Deferred<>();
        // Without pending changes, no thread is started and the promise resolves at once with
        // false.
        if(!hasDirtyFlag()){
            LogUtil.w(TAG, "Nothing to commit to cache");
            deferred.resolve(false, true);
            return deferred.promise();
        }

        new Thread(){
            @Override
            public void run() {
                try {
                    File file = new File(context.getFilesDir(), CACHE_FILE_PREFIX + username + CACHE_FILE_EXT);
                    if(!file.exists())
                        file.createNewFile();

                    // FileOutputStream truncates the file, so each write replaces its previous
                    // contents with the current serialized cache.
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
                    try {
                        out.write(mCache.toString());
                        out.flush();
                    } finally {
                        out.close();
                    }

                    LogUtil.i(TAG, "Succesfully written to cache file!");
                    deferred.resolve(true, true);

                    return;
                } catch (FileNotFoundException e) {
                    LogUtil.w(TAG, "Cache file does not exist: " + e.getMessage());
                } catch (IOException e) {
                    LogUtil.w(TAG, "Failed to write cache file: " + e.getMessage());
                }
                deferred.reject(new Exception("Failed to write to cache"), true);
            }
        }.start();
        return deferred.promise();
    }

    public boolean hasDirtyFlag(){
        return mDirtyFlag;
    }

    /**
     * Accepts a device object, a cloud device record or a raw ID string; any other type yields
     * null.
     */
    private String getDeviceIdentity(Object deviceIdentity) {
        String did = null;
        if(deviceIdentity instanceof MDDevice)
            did = ((MDDevice)deviceIdentity).getDeviceID();
        else if (deviceIdentity instanceof MDCloudDevice)
            did = ((MDCloudDevice)deviceIdentity).did;
        else if (deviceIdentity instanceof String) {
            did = (String)deviceIdentity;
        }
        return did;
    }

    public JSONObject getDevice(Object deviceIdentity){
        String id = getDeviceIdentity(deviceIdentity);

        // Returns null when no device has been stored yet or when the ID has no entry.
        JSONObject cachedDevices = mCache.optJSONObject(CACHE_DEVICES);
        return cachedDevices != null ? cachedDevices.optJSONObject(id) : null;
    }

    public void setDevice(MDDevice device, JSONObject cache) {
        try {
            String id = getDeviceIdentity(device);

            JSONObject cachedDevices;
            // The nested device map is created on the first store, so later lookups find it.
            if(!mCache.has(CACHE_DEVICES)){
                cachedDevices = new JSONObject();
                mCache.put(CACHE_DEVICES, cachedDevices);
            }else{
                cachedDevices = mCache.optJSONObject(CACHE_DEVICES);
            }

            // Passing null deletes that device's entry; either way the cache becomes dirty.
            if (cache == null)
                cachedDevices.remove(id);
            else
                cachedDevices.put(id, cache);

            mDirtyFlag = true;
        } catch (JSONException e) {
            LogUtil.d(TAG, "Failed to store device in cache: " + e.getMessage());
        }
    }
}
