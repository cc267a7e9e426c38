/*
 * Abstract callback that is notified when a task starts.
 */
package com.obnonor.lib.task;

public abstract class SixTaskCallback
{
	public abstract void onStart(SixTask task);
}
