/*
 * Disk-file cache in which each key maps to the path of a downloaded file, and the cost is the
 * total size in bytes of those files. Subclasses supply the path for a key, the downloader and the
 * task pool. _fetch queues a download task to that path and, once it completes, reports the path
 * as the cached value. The key-to-path map is saved to SharedPreferences on each new add and each
 * removal, and checkout reloads it in the constructor, so the mapping survives process restarts.
 */
package com.obnonor.lib.cache.external;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnonor.lib.cache.SixCache;
import com.obnonor.lib.cache.SixCacheCallback;
import com.obnonor.lib.client.downloader.SixDownloadTask;
import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;
import com.obnonor.lib.task.SixTaskPool;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public abstract class SixExternalCache extends SixCache<String, String> {
	private static final String SHARED_PREFERENCE_KEY = "SixExternalCache";

	/**
	 * Running byte total: checkout sets it, _onAdd and _onRemove adjust it, and SixCache compares
	 * it against the subclass's high and low marks.
	 */
	private long cost;
	private SharedPreferences mSharedPreferences;

	public SixExternalCache(Context context) {
		mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);

		checkout();
	}

	@Override
	protected SixTask _fetch(String key, Object extraInfo, boolean interrupt, SixTaskListener listener) {
		String cachePath = getPath(key);

		SixDownloaderInterface downloader = _getDownloader(key);

		if(downloader == null)
			return null;


		SixDownloadTask task = new SixDownloadTask(downloader, key, cachePath);
		task.addListener(listener);
		// When interrupt is set, the task goes to the front of the pool's queue so it runs before
		// downloads that are already waiting.
		if(interrupt)
			_getTaskPool().enqueueFrontTask(task);
		else
			_getTaskPool().enqueueTask(task);

		return task;
	}

	@Override
	protected void _fetch(final String key, final SixCacheCallback<String, String> callback, boolean interrupt) {

		final String cachePath = getPath(key);

		SixDownloaderInterface downloader = _getDownloader(key);

		if(downloader == null)
		{
			callback.onFail(key, "Unable to create downloader");
		}
		else
		{
			SixDownloadTask task = new SixDownloadTask(downloader, key, cachePath);
			task.addListener(new SixTaskListener(){

				@Override
				public void onStart(SixTask task) {
				}

				@Override
				public void onProgress(SixTask task, long downloaded, long max) {
					if(callback != null)callback.onProgress(key, downloaded, max);
				}

				@Override
				public void onComplete(SixTask task) {
					// The value passed on is the target path; SixCache then relies on _onAdd to
					// confirm that the file exists before counting it.
					if(callback != null)callback.onCache(key, cachePath);
				}

				@Override
				public void onInterrupted(SixTask task) {
					if(callback != null)callback.onFail(key, "Download Interrupted");
				}
			});
			if(interrupt)
				_getTaskPool().enqueueFrontTask(task);
			else
				_getTaskPool().enqueueTask(task);
		}

	}

	@Override
	protected long _cacheCost() {
		return cost;
	}

	/**
	 * A missing file is rejected, which makes SixCache remove the entry and report failure.
	 * Otherwise the cost grows by the file length; for example, adding a 2048-byte file to a cost
	 * of 1000 gives 3048.
	 */
	@Override
	protected boolean _onAdd(String path, boolean isNew) {
		File add = new File(path);
		if(add.exists())
		{
			cost += add.length();
			if(isNew)commit();
			LogUtil.d("Cache File " + add.getName() + " Added");
			return true;
		}
		else
			return false;
	}

	@Override
	protected boolean _onRemove(String path) {
		File remove = new File(path);

		String name = remove.getName();
		// The name and length are read before the delete, because File.length returns 0 once the
		// file no longer exists.
		long length = remove.length();

		// If the delete fails, false is returned and both the cost and the preferences stay
		// unchanged.
		if(remove.delete())
		{
			cost -= length;
			commit();
			LogUtil.d("Cache File " + name + " Removed");
			return true;
		}
		else
			return false;
	}
	
	@Override
	public void cancel(String taskKey) {
		super.cancel(taskKey);
		// Also stops the pooled task registered under taskKey.
		_getTaskPool().stop(taskKey);
	}

	/**
	 * Rebuilds the pool from the saved map, then recomputes the cost from current file sizes, so a
	 * missing file adds 0. The restored age order follows the preference map's iteration order
	 * rather than the earlier recency.
	 */
	private void checkout(){
		if(mSharedPreferences != null)
		{
			LogUtil.d("Checkout Shared Preference");
			mPool.clear();
			ageList.clear();
			for(Map.Entry<String, ?> field : mSharedPreferences.getAll().entrySet())
				add(field.getKey(), field.getValue().toString());
			long total = 0;
			synchronized (mPool) {
				for(String path : mPool.values())
					total += new File(path).length();
			}
			cost = total;
		}
	}

	private void commit(){
		if(mSharedPreferences != null)
		{

			SharedPreferences.Editor editor = mSharedPreferences.edit();

			LogUtil.d("Commit Shared Preference");

			// Clearing first makes the saved map an exact copy of the pool, so keys no longer
			// present are dropped.
			editor.clear();

			synchronized (mPool) {

				for(Iterator<Map.Entry<String, String>> iter = mPool.entrySet().iterator(); iter.hasNext();){
					Map.Entry<String, String> entry = iter.next();
					editor.putString(entry.getKey(), entry.getValue());
				}
			}

			// commit writes synchronously and blocks the calling thread until the preferences are
			// stored.
			editor.commit();
		}
	}

	public abstract String getPath(String key);
	protected abstract SixTaskPool<SixTask> _getTaskPool();
	protected abstract SixDownloaderInterface _getDownloader(String key);
	

}
