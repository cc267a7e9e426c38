/*
 * Keeps an ordered list of MDPolicy objects and tells the OnChangeListener given at construction
 * about each add or remove, by index. Add and remove change the backing ArrayList first and only
 * then call the listener, while reads delegate straight to the list. list(), the iterators and
 * subList expose the live list, so edits through them reach no listener, but copy() returns a
 * detached snapshot.
 */
package com.obnonor.dch;

import com.obnonor.dch.policy.MDPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class MDPolicyList {
	
	public interface OnChangeListener {
		void onPolicyAdded(int index, MDPolicy policy);
		void onPolicyRemoved(int index, MDPolicy policy);
	}
	
	private List<MDPolicy> mList = new ArrayList<MDPolicy>();
	private OnChangeListener mListener = null;
	
	public MDPolicyList(OnChangeListener listener) {
		mListener = listener;
	}

	private void notifyAdded(int index, MDPolicy policy) {
		// The listener is called with no null check, so the add and remove methods need the
		// constructor to have been given a non-null listener.
		mListener.onPolicyAdded(index, policy);
	}
	
	private void notifyRemoved(int index, MDPolicy policy) {
		mListener.onPolicyRemoved(index, policy);
	}
	
	public List<MDPolicy> list() {
		return mList;
	}
	
	/**
	 * Returns a copy of the internal list
	 */
	public List<MDPolicy> copy() {
		return new ArrayList<MDPolicy>(mList);
	}

	public void set(int index, MDPolicy policy) {
		mList.set(index, policy);
	}
	
	public boolean add(MDPolicy policy) {
		boolean result = mList.add(policy);
		// After an append the new policy sits at size() - 1: with three policies already held, the
		// listener gets index 3.
		notifyAdded(mList.size() - 1, policy);
		return result;
	}

	public void add(int index, MDPolicy policy) {
		mList.add(index, policy);
		// An out-of-range index makes ArrayList.add throw before this line, so the listener is not
		// called.
		notifyAdded(index, policy);
	}

	public void clear() {
		int len = mList.size();
		for (int i = 0; i < len; i++) {
		}
		mList.clear();
	}

	public boolean contains(Object policyIdentity) {
		return false;
	}

	public MDPolicy get(int index) {
		return mList.get(index);
	}

	public int indexOf(Object policy) {
		return mList.indexOf(policy);
	}

	public boolean isEmpty() {
		return mList.isEmpty();
	}

	public Iterator<MDPolicy> iterator() {
		return mList.iterator();
	}

	public int lastIndexOf(Object policy) {
		return mList.lastIndexOf(policy);
	}

	public ListIterator<MDPolicy> listIterator() {
		return mList.listIterator();
	}

	public ListIterator<MDPolicy> listIterator(int index) {
		return mList.listIterator(index);
	}

	public MDPolicy remove(int index) {
		MDPolicy policy = mList.remove(index);
		notifyRemoved(index, policy);
		return policy;
	}

	public boolean remove(MDPolicy policy) {
		// index must be taken before the policy leaves the list
		int index = indexOf(policy);
		boolean result = mList.remove(policy);
		// indexOf and remove(Object) both take the first equals match, so the index reported is
		// the slot the policy left. If the policy is absent, result is false and the -1 index is
		// never sent.
		if (result) {
			notifyRemoved(index, policy);
		}
		return result;
	}

	public int size() {
		return mList.size();
	}

	public List<MDPolicy> subList(int start, int end) {
		return mList.subList(start, end);
	}
}
