/*
 * Keeps downloaded files in an "external" folder inside the app cache directory, naming each file
 * after its URL-encoded key. Each key is fetched with a new SixHttpDownloader, all tasks share one
 * pool, and the cached value reported for a key is that file path.
 */
package com.obnonor.lib.cache.simple;

import android.content.Context;
import android.net.Uri;

import com.obnonor.lib.cache.external.SixExternalCache;
import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.client.downloader.http.SixHttpDownloader;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskPool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SimpleExternalCache extends SixExternalCache {
    public SimpleExternalCache(Context ctx) {
        super(ctx);
        // Both directories are created up front. mkdirs just returns false when a directory
        // already exists.
        File cacheDir = ctx.getCacheDir();
        cacheDir.mkdirs();
        mCacheDir = cacheDir.getAbsolutePath() + "/" + EXTERNAL_CACHE_PATH;
        File file = new File(mCacheDir);
        file.mkdirs();
    }
    
    public String getPath(String key) {
        String encoded;
        try {
            encoded = URLEncoder.encode(key, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Uri uri = Uri.parse(key);
            encoded = uri.getHost().replace(".", "_") + "_" + uri.getPath().replace("/", "_");
        }
        return mCacheDir + "/" + encoded;
    }


    
    @Override
    public SixTask getTask(String key) {
        return mTaskPool.getTask(key);
    }

    @Override
    protected SixDownloaderInterface _getDownloader(String url) {
        return new SixHttpDownloader();
    }

    @Override
    protected SixTaskPool<SixTask> _getTaskPool() {
        return mTaskPool;
    }

    /**
     * The value is derived from the key alone; the task is not consulted.
     */
    @Override
    protected String _getCacheData(String key, SixTask task) {
        return getPath(key);
    }
    
    @Override
    protected long _highestCacheCost() {
        // The ceiling is 100 * 1024 * 1024, and the low mark below is 60 * 1024 * 1024.
        return (long)100 * 1024 * 1024; // 100M
    }

    @Override
    protected long _lowCacheCost() {
        return (long)60 * 1024 * 1024;
    }

    private final SixTaskPool<SixTask> mTaskPool = new SixTaskPool<SixTask>();
    private final String mCacheDir;
    private static final String EXTERNAL_CACHE_PATH = "external";
}
