/*
 * A bounded key-to-item cache with oldest-first eviction: mPool holds the items and ageList orders
 * keys from oldest to youngest, with both get and add moving a key to the youngest end.
 */
package com.obnonor.lib.cache;

import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SixCachePool<T> {
	private static final int PREDEFINED_KILL_UNIT = 10;
	
	
	volatile HashMap<String, T> mPool = new HashMap<String, T>();
	volatile ArrayList<String> ageList = new ArrayList<String>();
	final int poolSize;

	public SixCachePool(int _poolSize){
		poolSize = _poolSize;
	}
	
	public boolean contains(String key){
		// A key mapped to null counts as absent.
		return mPool.get(key)!=null;
	}

	public T get(String key){
		// This runs even for a missing key, so ageList can hold keys that are not in mPool; the
		// eviction loop in add skips such keys.
		setYoungest(key);
		
		return mPool.get(key);
	}

	synchronized public void add(String key, T item) {
		mPool.put(key, item);
		setYoungest(key);

		// Overflow evicts ten pooled items at once: with poolSize 20, the 21st add leaves 11.
		if(mPool.size()>poolSize){
			LogUtil.v("Pool Full", Integer.toString(mPool.size())+", "+Integer.toString(ageList.size()));
			for(int i=0;i<PREDEFINED_KILL_UNIT;i++){
				// Skip age entries whose key is no longer pooled
				T toRemove = null;
				while (toRemove==null){
					toRemove = mPool.remove(ageList.remove(0));
				}
			}
			LogUtil.v("Pool Clean", Integer.toString(mPool.size())+", "+Integer.toString(ageList.size()));
			System.gc();
		}
	}

	synchronized private void setYoungest(String key) {
		ageList.remove(key);
		ageList.add(key);
	}
}
