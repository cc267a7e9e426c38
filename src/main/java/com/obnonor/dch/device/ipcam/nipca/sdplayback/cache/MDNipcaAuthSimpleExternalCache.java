/*
 * Keeps downloaded files for the cache base class in an "external" folder inside the app's cache
 * directory. Each key maps to one file, named by URL-encoding the key, and the cache data returned
 * for a key is that file's path. Downloads go through MDNipcaAuthHttpDownloader carrying the
 * cookie map given to the constructor. The cost limits passed to the base class are 100 MB high
 * and 60 MB low, in bytes.
 */
package com.obnonor.dch.device.ipcam.nipca.sdplayback.cache;

import android.content.Context;
import android.net.Uri;

import com.obnonor.lib.cache.external.SixExternalCache;
import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskPool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class MDNipcaAuthSimpleExternalCache extends SixExternalCache {
	private final SixTaskPool<SixTask> mTaskPool;
	
	private final String mCacheDir;
	private static final String EXTERNAL_CACHE_PATH = "external";
	
	private HashMap<String, String> mAuthCookie = null;

	public MDNipcaAuthSimpleExternalCache(Context context, HashMap<String, String> authCookie) {
		super(context);
		
		mAuthCookie = authCookie;
		mTaskPool = new SixTaskPool<SixTask>();
		
		File cacheDir = context.getCacheDir();
		cacheDir.mkdirs();
		mCacheDir = cacheDir.getAbsolutePath() + "/" + EXTERNAL_CACHE_PATH;
		
		File imageCacheDir = new File(mCacheDir);
		imageCacheDir.mkdirs();
	}

	@Override
	protected SixTaskPool<SixTask> _getTaskPool() {
		return mTaskPool;
	}

	@Override
	protected SixDownloaderInterface _getDownloader(String key) {
		// A new downloader per call, each holding the same cookie map reference, so cancel flags
		// are never shared.
		return new MDNipcaAuthHttpDownloader(mAuthCookie);
	}

	/**
	 * @return high cost in bytes
	 */
	@Override
	protected long _highestCacheCost() {
		// 100MB
		return 100 * 1024 * 1024;
	}

	/**
	 * @return low cost in bytes
	 */
	@Override
	protected long _lowCacheCost() {
		return 60 * 1024 * 1024;
	}

	@Override
	public String getPath(String key) {
		String fileName;
		try {
			fileName = URLEncoder.encode(key, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Reached only if UTF-8 is reported unsupported; the name is then built from the host
			// and path, with dots and slashes turned into underscores.
			Uri uri = Uri.parse(key);
			fileName = uri.getHost().replace(".", "_") + "_" + uri.getPath().replace("/", "_");
		}
		return mCacheDir + "/" + fileName;
	}

	@Override
	public SixTask getTask(String key) {
		return mTaskPool.getTask(key);
	}

	@Override
	protected String _getCacheData(String key, SixTask task) {
		return getPath(key);
	}
	
}
