/*
 * Callbacks for any change to the pool and for each completed task.
 */
package com.obnonor.lib.task;

public interface SixTaskPoolListener<T> {
	public void onTaskPoolChanged();
	public void onTaskCompleted(T t);
}
