package com.obnonor.lib.cache;

/**
 * Told the outcome of fetching the item of type T stored under key K.
 */
public interface SixCacheCallback<K, T> {
    void onCache(K key, T item);

    void onProgress(K key, long progress, long total);

    void onFail(K key, String message);
}
