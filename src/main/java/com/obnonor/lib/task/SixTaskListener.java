/*
 * Listener for a task's start, progress, interruption and completion events.
 */
package com.obnonor.lib.task;

public interface SixTaskListener
{
	public void onStart(SixTask task);
	public void onProgress(SixTask task, long max, long progress);
	public void onInterrupted(SixTask task);
	public void onComplete(SixTask task);
}
