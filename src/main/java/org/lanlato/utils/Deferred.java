package org.lanlato.utils;

import android.util.Log;

/**
 * The write side of a {@link Promise}. Only the first resolve or reject settles it; any later one
 * is ignored. Pass {@code repeatable} = true where settling again is expected (one deferred fed
 * by several results), so the ignored call is not logged as a mistake.
 */
public class Deferred<T> {
    private static final String TAG = "Deferred";

    private final Promise<T> mPromise = new Promise<>();

    public Promise<T> promise() {
        return mPromise;
    }

    public void resolve(T result) {
        resolve(result, false);
    }

    public void resolve(T result, boolean repeatable) {
        if (!mPromise.resolve(result) && !repeatable)
            Log.w(TAG, "resolve ignored, already settled");
    }

    public void reject(Exception error) {
        reject(error, false);
    }

    public void reject(Exception error, boolean repeatable) {
        if (!mPromise.reject(error) && !repeatable)
            Log.w(TAG, "reject ignored, already settled");
    }
}
