package org.lanlato.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The read side of a {@link Deferred}: callers add callbacks that run once the deferred is
 * resolved or rejected. Callbacks run in the order they were added, on the thread that settles the
 * deferred, except the OnMainThread kinds, which are posted to the main looper. A callback added
 * after the promise has settled runs at once with the stored outcome.
 */
public class Promise<T> {

    private enum State { PENDING, RESOLVED, REJECTED }

    private State mState = State.PENDING;
    private T mResult;
    private Exception mError;
    private final List<Done<? super T>> mDoneList = new ArrayList<>();
    private final List<Fail> mFailList = new ArrayList<>();

    Promise() {
    }

    public Promise<T> done(Done<? super T> callback) {
        T result;
        synchronized (this) {
            if (mState == State.PENDING) {
                mDoneList.add(callback);
                return this;
            }
            if (mState != State.RESOLVED)
                return this;
            result = mResult;
        }
        callback.deliver(result);
        return this;
    }

    public Promise<T> fail(Fail callback) {
        Exception error;
        synchronized (this) {
            if (mState == State.PENDING) {
                mFailList.add(callback);
                return this;
            }
            if (mState != State.REJECTED)
                return this;
            error = mError;
        }
        callback.deliver(error);
        return this;
    }

    /**
     * Passes this promise's outcome on to the given deferred: a result resolves it and an error
     * rejects it.
     */
    public Promise<T> then(final Deferred<? super T> deferred) {
        done(new Done<T>() {
            @Override
            public void onDone(T result) {
                deferred.resolve(result);
            }
        });
        return fail(new Fail() {
            @Override
            public void onFail(Exception e) {
                deferred.reject(e);
            }
        });
    }

    /**
     * Returns false, leaving the promise as it is, when it has already settled.
     */
    boolean resolve(T result) {
        List<Done<? super T>> callbacks;
        synchronized (this) {
            if (mState != State.PENDING)
                return false;
            mState = State.RESOLVED;
            mResult = result;
            callbacks = new ArrayList<>(mDoneList);
            mDoneList.clear();
            mFailList.clear();
        }
        for (Done<? super T> callback : callbacks)
            callback.deliver(result);
        return true;
    }

    boolean reject(Exception error) {
        List<Fail> callbacks;
        synchronized (this) {
            if (mState != State.PENDING)
                return false;
            mState = State.REJECTED;
            mError = error;
            callbacks = new ArrayList<>(mFailList);
            mDoneList.clear();
            mFailList.clear();
        }
        for (Fail callback : callbacks)
            callback.deliver(error);
        return true;
    }

    public static abstract class Done<T> {
        public abstract void onDone(T result);

        void deliver(T result) {
            onDone(result);
        }
    }

    public static abstract class Fail {
        public abstract void onFail(Exception e);

        void deliver(Exception e) {
            onFail(e);
        }
    }

    /**
     * A {@link Done} whose onDone is posted to the main looper, so it may touch views.
     */
    public static abstract class DoneOnMainThread<T> extends Done<T> {
        @Override
        void deliver(final T result) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onDone(result);
                }
            });
        }
    }

    /**
     * A {@link Fail} whose onFail is posted to the main looper, so it may touch views.
     */
    public static abstract class FailOnMainThread extends Fail {
        @Override
        void deliver(final Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFail(e);
                }
            });
        }
    }
}
