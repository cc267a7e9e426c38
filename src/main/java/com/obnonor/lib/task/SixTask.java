/*
 * Base task that holds a name, a state and a listener queue. start, stop and complete only set the
 * state and return true, while pause and resume return false. New tasks and reset() put the state
 * back to WAITING.
 */
package com.obnonor.lib.task;

import com.obnonor.lib.utils.LogUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SixTask
{
	public Object item;
	protected String mName;
	/**
	 * A concurrent queue, so listeners can be added and read from different threads.
	 */
	protected Queue<SixTaskListener> mListener = new ConcurrentLinkedQueue<SixTaskListener>();
	public Object mData;
	
	public SixTaskState state;
	
	protected SixTaskCallback callback = null;
	
	public SixTask(String name)
	{
		state = SixTaskState.WAITING;
		mName = name;
	}
	
	public SixTask(String name, SixTaskListener listener)
	{
		state = SixTaskState.WAITING;
		mName = name;
		mListener.add(listener);
	}
	
	public boolean start()
	{
		state = SixTaskState.EXECUTING;
		return true;
	}
	
	public boolean stop()
	{
		state = SixTaskState.STOPPED;
		return true;
	}
	
	public boolean pause()
	{
		return false;
	}
	
	public boolean resume()
	{
		return false;
	}
	
	public boolean complete()
	{
		state = SixTaskState.COMPLETED;
		return true;
	}
	
	public Object getData()
	{
		return mData;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setCallback(SixTaskCallback cb)
	{
		callback = cb;
	}
	
	public void addListener(SixTaskListener listener)
	{
		// Single adds skip duplicates; the queue overload below does not check.
		if(!mListener.contains(listener)) mListener.add(listener);
	}

    public void addListener(Queue<SixTaskListener> queue)
    {
        try {
            // ConcurrentLinkedQueue.addAll throws IllegalArgumentException when given itself; that
            // case is logged and ignored.
            mListener.addAll(queue);
        } catch (IllegalArgumentException e) {
            LogUtil.w("IllegalArgumentException");
        }
    }
	
	public Queue<SixTaskListener> getListener()
	{
		// Returns the live queue, so changes made by callers affect this task.
		return mListener;
	}

    public void reset()
    {
        state = SixTaskState.WAITING;
    }
	
	public enum SixTaskState
	{
		WAITING,
		EXECUTING,
		PAUSED,
		COMPLETED,
		STOPPED,
		ERROR
	}
}
