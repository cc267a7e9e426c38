/*
 * Keeps string keys in age order, oldest at the head: a hit in contains moves the key to the tail,
 * and add trims the three oldest keys once the list grows past its size.
 */
package com.obnonor.lib.cache;

import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

public class SixCacheList {
	private static final int PREDEFINED_KILL_UNIT = 3;
	
	
	volatile ArrayList<String> mList = new ArrayList<String>();
	
	final int listSize;

	public SixCacheList(int _size){
		listSize = _size;
	}
	
	public boolean contains(String key){
		if(mList.contains(key)){
			setYoungest(key);
			return true;
		}else {
			return false;
		}
	}

	synchronized public void add(String key) {
		// A size of 0 makes add a no-op, and keys are appended without a duplicate check; with
		// size 5, the sixth add leaves 3 keys.
		if (listSize != 0) {
			mList.add(key);

			if (mList.size() > listSize) {
				LogUtil.v("Pool Full", Integer.toString(mList.size()));
				for (int i = 0; i < PREDEFINED_KILL_UNIT; i++) {
					mList.remove(0);
				}
				LogUtil.v("List Clean", Integer.toString(mList.size()));
				System.gc();
			}
		}
	}

	synchronized private void setYoungest(String key) {
		mList.remove(key);
		mList.add(key);
	}
}
