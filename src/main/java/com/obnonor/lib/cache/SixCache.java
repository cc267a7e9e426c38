/*
 * Generic in-memory key-to-value cache with least-recently-used eviction, where subclasses handle
 * loading, costing and cleanup. fetch answers from the pool when it can. Otherwise it calls the
 * subclass's asynchronous _fetch and wraps the caller's callback. A freshly loaded value is then
 * added and must be accepted by _onAdd, after which the oldest entries are evicted if the cost
 * reported by the subclass is above its high mark. mPool holds the values and ageList holds the
 * keys; add, remove, setYoungest and eviction all lock on mPool.
 */
package com.obnonor.lib.cache;

import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SixCache<K, T> {
	private SixTask cacheTask;
	
	protected volatile HashMap<K, T> mPool;
	/**
	 * Keys ordered from least to most recently used; index 0 is the next eviction candidate.
	 */
	protected volatile ArrayList<K> ageList;

	public SixCache() {
		mPool = new HashMap<K, T>();
		ageList = new ArrayList<K>();
	}

	/**
	 * Compares every key with equals while holding the lock, so the time taken grows with the size
	 * of the pool.
	 */
	public boolean contains(K key){
		synchronized (mPool) {
			for(K k : mPool.keySet())
				if(k.equals(key))
					return true;
			return false;
		}
	}

	public T query(K key){
		T t = null;
		if(contains(key))
		{
			// A hit makes the key youngest, so it becomes the last entry to be evicted.
			setYoungest(key);
			t = mPool.get(key);
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	public void fetch(K key, final SixCacheCallback<K, T> callback, boolean interrupt)
	{
		T t = query(key);
		if(t != null)
		{
			if(callback != null)callback.onCache(key, t);
		}
		else
			fetchAndCache(key, callback, interrupt);
	}

	@SuppressWarnings("unchecked")
	private void fetchAndCache(final K key, final SixCacheCallback<K, T> callback, boolean interrupt)
	{
		_fetch(key, new SixCacheCallback<K, T>(){

			@Override
			public void onFail(K key, String message) {
				if(callback != null)callback.onFail(key, message);
			}

			@Override
			public void onCache(K key, T t) {

				// If the key was cached in the meantime, the freshly fetched value is reported
				// without being added.
				if(contains(key))
				{
					if(callback != null)callback.onCache(key, t);
				}
				else
				{
					add(key, t);

					// A value that _onAdd rejects is removed again, which also runs _onRemove on
					// it, and is reported as a failure.
					if(!_onAdd(t, true))
					{
						remove(key);
						if(callback != null)callback.onFail(key, "Unable to Add Item");
					}
					else
					{
						// Eviction starts above the high mark and continues down to the low mark;
						// with high 100, low 60 and cost 110, the oldest entries go until the cost
						// is at most 60.
						if(_cacheCost() > _highestCacheCost())
						{
							while(_cacheCost() > _lowCacheCost())
							{
								T v = null;

								// Keys at the front of ageList that map to no value are discarded,
								// and the next key is tried.
								while(v == null){
									synchronized(mPool){
										v = mPool.remove(ageList.remove(0));
									}
								}

								// A failed _onRemove stops eviction and reports failure; the entry
								// already taken out of the pool stays out.
								if(!_onRemove(v))
								{
									if(callback != null)callback.onFail(key, "Unable to Remove Item");
									return;
								}
							}
						}

						System.gc();
                        if(callback != null)callback.onCache(key, t);
					}
				}
			}

			@Override
			public void onProgress(K key, long completed, long totalCount) {
				if(callback != null)callback.onProgress(key, completed, totalCount);
			}

		}, interrupt);
	}

	/**
	 * Removing before appending keeps each key in ageList at most once and moves an existing key
	 * to the end.
	 */
	protected void setYoungest(K key){
		synchronized (mPool) {
			ageList.remove(key);
			ageList.add(key);
		}
	}

	/**
	 * Does not call _onAdd; the fetch path calls it separately so that cost tracking follows the
	 * add.
	 */
	public void add(K key, T t){
		synchronized (mPool) {
			mPool.put(key, t);
			setYoungest(key);
		}
	}

	/**
	 * Calls _onRemove only when the key held a value, and ignores its result.
	 */
	public void remove(K key){
		synchronized (mPool) {
			ageList.remove(key);
			T killee = mPool.remove(key);
			if(killee != null)_onRemove(killee);
		}
	}
	
	protected abstract T _getCacheData(K key, SixTask task);	
	protected abstract SixTask _fetch(K key, Object extraInfo, boolean interrupt, SixTaskListener listener);
	
	protected abstract void _fetch(K key, SixCacheCallback<K, T> callback, boolean interrupt);
	protected abstract boolean _onAdd(T cached, boolean isNew);
	protected abstract boolean _onRemove(T killed);

	protected abstract long _cacheCost();
	protected abstract long _highestCacheCost();
	protected abstract long _lowCacheCost();

	public abstract SixTask getTask(K key);
	public SixTask getTask(){
		return cacheTask;
	}
	
	/**
	 * Ignores taskKey here and only stops cacheTask when it is set; subclasses can act on the key.
	 */
	public void cancel(String taskKey) {
		if(cacheTask != null)
			cacheTask.stop();
	}
	
	/**
	 * Lets a caller block in pend, which polls every 100 ms, until onComplete stores the result of
	 * _getCacheData or onInterrupted ends the wait, leaving the result null.
	 */
	private class SyncFetchListener implements SixTaskListener {
		private T result;
		private K key;
		private boolean waiting;
		
		public SyncFetchListener(K key) {
			result = null;
			this.key = key;
			waiting = true;
		}
		
		public T pend() {
			while (waiting) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		
		@Override
		public void onStart(SixTask task) {
		}
		
		@Override
		public void onProgress(SixTask task, long progress, long max) {
		}
		
		@Override
		public void onComplete(SixTask task) {
			result = _getCacheData(key, task);
			waiting = false;
		}
		
		@Override
		public void onInterrupted(SixTask task) {
			waiting = false;
		}
	}
}
