package com.obnonor.lib.cache.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.obnonor.lib.cache.SixCache;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.cache.external.SixExternalCache;
import com.obnonor.lib.cache.simple.SimpleExternalCache;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;
import com.obnonor.lib.task.SixTaskPool;
import com.obnonor.lib.utils.DeviceUtil;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;

public class SixImageCache extends SixCache<String, Drawable> {

    /**
     * Returns null until one of the constructors has run.
     */
    public static SixImageCache getInstance() {
        return mInstance;
    }
    public static SixImageCache getInstance(Context ctx) {
        if (mInstance == null) {
            // This will set the instance
            new SixImageCache(ctx);
        }
        return mInstance;
    }

    public SixImageCache(Context ctx) {
        mInstance = this;
        mExternalCache = new SimpleExternalCache(ctx);
        mDecodeTaskPool = new SixTaskPool<ImageDecodeTask>();
    }

    public SixImageCache(SixExternalCache cache) {
        mInstance = this;
        mExternalCache = cache;
        mDecodeTaskPool = new SixTaskPool<ImageDecodeTask>();
    }

    protected SixTask _fetch(String key, Object object, boolean urgent, SixTaskListener callback) {
        return null;
    }
    
    protected void _fetch(String key, SixCacheCallback<String, Drawable> callback, boolean urgent) {
        if (key.startsWith("http://") || key.startsWith("https://")) {
            // The external cache reports the downloaded file's path to ExternalCacheCallback,
            // which then decodes it.
            mExternalCache.fetch(key, new ExternalCacheCallback(callback, urgent), urgent);
        } else if (key.startsWith("file://")) {
            String localUrl = key.substring(7);
            decodeImage(key, localUrl, getMaxImageSize(), getMaxImageSize(), callback, urgent);
        } else {
            // Assume it's a simple local file
            decodeImage(key, key, getMaxImageSize(), getMaxImageSize(), callback, urgent);
        }
    }

    public SixTask getTask(String key) {
        return mDecodeTaskPool.getTask(key);
    }
    
    @Override
    protected Drawable _getCacheData(String key, SixTask task) {
        return null;
    }

    /**
     * Counts pixels, not bytes: two 500 by 500 images give 500000, which is half of
     * _highestCacheCost.
     */
    protected long _cacheCost() {
        LogUtil.e("Cache Cost " + mImageQuantity);
        return mImageQuantity;
    }

    /**
     * Uses the same pixel units as _cacheCost, so the limit is about one 1000 by 1000 image.
     */
    protected long _highestCacheCost() {
        return (long)1 * 1000 * 1000; // 1M
    }

    protected long _lowCacheCost() {
        return _highestCacheCost() / 2;
    }

    /**
     * Adds width times height to the running total. Drawables without a positive intrinsic size,
     * which report -1, add nothing and return false.
     */
    protected boolean _onAdd(Drawable object, boolean doReprioritised) {
        int w = object.getIntrinsicWidth();
        int h = object.getIntrinsicHeight();
        if (w > 0 && h > 0) {
            mImageQuantity += (long) (w * h);
            return true;
        }
        return false;
    }

    /**
     * Mirrors _onAdd, so the total stays balanced only while a Drawable reports the same size on
     * removal as it did on add.
     */
    protected boolean _onRemove(Drawable object) {
        int w = object.getIntrinsicWidth();
        int h = object.getIntrinsicHeight();
        if (w > 0 && h > 0) {
            mImageQuantity -= (long) (w * h);
            return true;
        }
        return false;
    }
    
    /**
     * remoteUri is the key reported to the callback and removed from the external cache on
     * interruption. uri is the path actually decoded. Decoding here always passes rough as true.
     */
    private void decodeImage(final String remoteUri, String uri, int width, int height, final SixCacheCallback<String, Drawable> callback,
            boolean urgent) {
        ImageDecodeTask imageLoadTask = new ImageDecodeTask(uri, width,
                height, true);
        imageLoadTask.addListener(new SixTaskListener() {
            @Override
            public void onProgress(SixTask task, long now, long total) {
            }

            @Override
            public void onComplete(SixTask task) {
                Drawable drawable = (Drawable) task.item;
                notifyImage(callback, remoteUri, drawable);
            }

            @Override
            public void onStart(SixTask task) {
            }

            @Override
            public void onInterrupted(SixTask task) {
                // Removes the key's external entry before reporting the failure, so a later fetch
                // does not find that entry.
                mExternalCache.remove(remoteUri);
                notifyFail(callback, remoteUri, "Decode Interrupted");
            }
        });
        if (urgent) {
            mDecodeTaskPool.enqueueFrontTask(imageLoadTask);
        } else {
            mDecodeTaskPool.enqueueTask(imageLoadTask);
        }
    }
    
    private void notifyImage(
            final SixCacheCallback<String, Drawable> callback, final String uri,
            final Drawable drawable) {
        // Posting keeps callbacks on the main thread, whichever thread finished the decode.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCache(uri, drawable);
                }
            }
        });
    }

    private void notifyFail(
            final SixCacheCallback<String, Drawable> callback, final String uri,
            final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFail(uri, message);
                }
            }
        });
    }
    
    protected int getMaxImageSize() {
        // When DeviceUtil.getRam exceeds 536870912 (512 * 1024 * 1024), images are bounded to 1024
        // per side; otherwise they are bounded to 512.
        return (DeviceUtil.getRam() > 512 * 1024 * 1024) ? 1024 : 512;
    }
    
    /**
     * Turns the external cache's path result into a decode, carrying the original Drawable
     * callback and urgency.
     */
    private class ExternalCacheCallback implements SixCacheCallback<String, String> {
        public ExternalCacheCallback(SixCacheCallback<String, Drawable> callback, boolean urgent) {
            this.callback = callback;
            this.urgent = urgent;
        }

        public void onCache(String uri, String path) {
            File file = new File(path);
            // If the reported file is gone, the stale entry is removed and the key itself is
            // handed to the decoder as a path.
            if (file.exists()) {
                decodeImage(uri, path, getMaxImageSize(), getMaxImageSize(), callback, urgent);
            } else {
                mExternalCache.remove(uri);
                decodeImage(uri, uri, getMaxImageSize(), getMaxImageSize(), callback, urgent);
            }
        }

        public void onProgress(String key, long now, long total) {
        }

        public void onFail(String uri, String message) {
            LogUtil.e("SixImageCache", "ExternalCache.onFail " + message);
            // Fall back to decoding the key as a local path
            decodeImage(uri, uri, getMaxImageSize(), getMaxImageSize(), callback, urgent);
        }

        SixCacheCallback<String, Drawable> callback;
        boolean urgent;
    }
    
    private static SixImageCache mInstance;
    /**
     * Posts to the main Looper, whichever thread constructs the cache (callers may first reach it
     * from a request's callback thread).
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SixTaskPool<ImageDecodeTask> mDecodeTaskPool;
    private final SixExternalCache mExternalCache;
    /**
     * Running sum of width times height over the Drawables counted by _onAdd, less those removed.
     */
    private long mImageQuantity;
}
