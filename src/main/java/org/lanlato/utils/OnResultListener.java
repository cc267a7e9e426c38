/*
 * Callback that takes one result; overriding the failure handler is optional.
 */
package org.lanlato.utils;

public abstract class OnResultListener<T> {
    public abstract void onResult(T product);
    public void onFail(Exception e) {}
}
