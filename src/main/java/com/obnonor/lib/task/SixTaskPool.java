/*
 * Runs tasks on worker threads, one thread per task run, with at most maxThreadNumber running at
 * once. Tasks are taken in order from a waiting list and tracked in an executing map until their
 * thread ends. Tasks are identified by name only: queuing a name that is already present merges
 * listeners rather than adding a second task. When a thread ends, it files its task under
 * completed, stopped or error if the matching keep flag is set, informs the task's own listeners,
 * and calls emitNewTask to fill the freed slot. Pool listeners receive onTaskPoolChanged after
 * most changes.
 */
package com.obnonor.lib.task;

import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each list is guarded by synchronizing on itself. Where both are needed, the lock order is
 * execQueue first, then waitQueue.
 */
@SuppressWarnings("unchecked")
public class SixTaskPool<T extends SixTask> {
	/**
	 * While true, emitNewTask starts nothing, and queued tasks wait until setPause(false).
	 */
	private boolean paused = false;
	/**
	 * These three flags are read only in TaskThread.run, where they decide whether a finished task
	 * is kept in cmpQueue, stopQueue or errorQueue.
	 */
	private boolean keepCompleted = false;
	private boolean keepStopped = false;
	private boolean keepError = false;
	/**
	 * emitNewTask compares this limit against execQueue.size().
	 */
	private final int maxThreadNumber;
	/**
	 * enqueueTask refuses new tasks at this size, while enqueueFrontTask drops entries from the
	 * tail instead.
	 */
	private final int maxWaitingQueueSize;
	/**
	 * Its iterators tolerate concurrent adds, so the notify loops can run while listeners are
	 * being added.
	 */
	private final Queue<SixTaskPoolListener<T>> mListeners = new ConcurrentLinkedQueue<SixTaskPoolListener<T>>();
	public LinkedList<T> waitQueue; // to be executed
	public HashMap<T, TaskThread> execQueue; // executing
	public LinkedList<T> cmpQueue; // completed, no need to re-execute
	public LinkedList<T> stopQueue; // stopped, can re-execute
	public LinkedList<T> errorQueue; // error, can re-execute
	
	/**
	 * A task is run by creating a fresh TaskThread for it; retrying a task creates another one.
	 */
	public class TaskThread extends Thread {
		private final T mTask;
		/**
		 * Set by cancelTask so that a stopped task is discarded instead of being kept in
		 * stopQueue.
		 */
		private boolean mTaskCancelled;
		
		public TaskThread(T aTask){
			mTask = aTask;
		}
		
		public T getTask(){
			return mTask;
		}
		
		@Override
		public void run() {
			mTaskCancelled = false;
			
			Queue<SixTaskListener> listener = mTask.getListener();			
			Iterator<SixTaskListener> itr = listener.iterator();
			while(itr.hasNext()){
				((SixTaskListener)itr.next()).onStart(mTask);
			}
			// Blocks this worker thread until the task ends. True means it completed; false means
			// it was stopped or failed.
			boolean complete = mTask.start();

			if(complete){
				LogUtil.e("SixTaskPool", "Task Finished");					
				mTask.complete();

				// Removing the task before emitNewTask runs below frees the slot for the next
				// task.
				synchronized(execQueue){
					execQueue.remove(mTask);
				}
				
				if(keepCompleted){	
					synchronized(cmpQueue){
						cmpQueue.add(mTask);
					}
				}
				
				notifyTaskCompleted(mTask);
				
				synchronized(listener){
					for(SixTaskListener l: listener){
						l.onComplete(mTask);
					}
				}
			}
			else{
				LogUtil.e("SixTaskPool", "Task Interrupted");
				// Interrupted
				synchronized(execQueue){
					execQueue.remove(mTask);
				}
			
				// The task's own state tells a stop apart from an error.
				if(mTask.state.equals(SixTask.SixTaskState.STOPPED)){
					LogUtil.e("SixTaskPool", "Task Stopped");
					if(keepStopped && !mTaskCancelled){
						synchronized(stopQueue){
							stopQueue.add(mTask);
						}
					}
				}
				else{
					LogUtil.e("SixTaskPool", "Task Error");
					if(keepError){
						synchronized(errorQueue){
							errorQueue.add(mTask);
						}
					}
				}
				
				LogUtil.e("SixTaskPool", "Inform Listener " + mTask.getName());
				synchronized(listener){
					for(SixTaskListener l: listener){
						l.onInterrupted(mTask);
					}
				}
			}
			
			// Runs on this worker thread, so the next waiting task is started by the thread that
			// just finished.
			emitNewTask();
		}

		/**
		 * mTask.stop runs on a separate thread, so the caller does not wait. The task stays in
		 * execQueue until run() returns, even though listeners are notified at once.
		 */
		public void stopTask() {
			new Thread (new Runnable(){

				@Override
				public void run() {
					mTask.stop();	
				}
				
			}).start();
			notifyTaskPoolChanged();
		}
		
		/**
		 * The flag is set before the stop is requested, so run() sees it when filing the stopped
		 * task.
		 */
		public void cancelTask() {
			mTaskCancelled = true;
			stopTask();
		}
	}
	
	/**
	 * Pausing lets running tasks finish but starts no new ones. Unpausing fills free slots at
	 * once.
	 */
	public void setPause(boolean aPause){		
		paused = aPause;
		
		if(!paused){
			emitNewTask();
		}
	}

	/**
	 * Holding the execQueue lock across start() and put() means a fast task's run() cannot remove
	 * itself before it is registered. Example: with a limit of 1, an empty execQueue and waiting
	 * [A,B], A starts and the loop stops while B waits.
	 */
	private void emitNewTask() {
		if (paused) {
			notifyTaskPoolChanged();
		} else {
			synchronized (execQueue) {
				while (execQueue.size() < maxThreadNumber
						&& waitQueue.size() > 0) {
					synchronized (waitQueue) {
						final T t = waitQueue.removeFirst();
						TaskThread tt = new TaskThread(t);
						if (!tt.isAlive()) {
							try{
								tt.start();
								execQueue.put(tt.getTask(), tt);
								LogUtil.v("SixTaskPool", "Starting " + t.getName());
							}
							catch(IllegalThreadStateException e){
								e.printStackTrace();
							}
						}
					}
				}
			}
	
			notifyTaskPoolChanged();
		}
	}
	
	/**
	 * Configures one worker thread and an effectively unbounded waiting list.
	 */
	public SixTaskPool(){
		maxThreadNumber = 1;
		maxWaitingQueueSize = Integer.MAX_VALUE;
		
		waitQueue = new LinkedList<T>();
		execQueue = new HashMap<T, TaskThread>();
		cmpQueue = new LinkedList<T>();
		stopQueue = new LinkedList<T>();
		errorQueue = new LinkedList<T>();
	}
	
	/**
	 * If a task with the same name is executing or waiting, t is not added; its listeners are
	 * merged into that task and true is returned. False means only that the waiting list was full.
	 */
	public boolean enqueueTask(T t){
		// check if the target in list		
		synchronized(execQueue){
			T mItem = findItemInCollection(t, execQueue.keySet());
			if(mItem != null){
				mItem.addListener(t.getListener());
				return true;
			}
		}
		
		synchronized(waitQueue){	
			T mItem = findItemInCollection(t, waitQueue);
			if(mItem != null){
				mItem.addListener(t.getListener());
				return true;
			}
		}
		
		// enqueue
		synchronized(waitQueue){			
			if(waitQueue.size() >= maxWaitingQueueSize)
				return false;
			
			waitQueue.addLast(t);
		}
		
		emitNewTask();
		
		return true;
	}
	
	/**
	 * Puts t at the head of the waiting list, replacing any waiting task with the same name and
	 * taking over its listeners. The executing-name check is made only when not paused.
	 */
	public boolean enqueueFrontTask(T t) {
		if(!paused)
		{
			synchronized (execQueue) {
				T mItem = findItemInCollection(t, execQueue.keySet());
				if (mItem != null) {
					// update the existing task
					mItem.addListener(t.getListener());
					return true;
				}
			}		
		}
		
		synchronized (waitQueue) {
			T mOldItem = findItemInCollection(t, waitQueue);
			if(mOldItem!=null){
				waitQueue.remove(mOldItem);
				t.addListener(mOldItem.getListener());
			}
			waitQueue.addFirst(t);
			// Trims from the tail until the size is below maxWaitingQueueSize.
			while (waitQueue.size() >= maxWaitingQueueSize) {
				waitQueue.removeLast();
			}
		}
		
		emitNewTask();
		
		return true;	
	}

	/**
	 * Executing tasks are cancelled rather than removed. Their threads take them out of execQueue
	 * when they end, and do not keep them in stopQueue.
	 */
	public void clear(boolean removeExecuting, boolean removeWaiting, boolean removeCompleted, boolean removeStopped, boolean removeError) {
		if(removeExecuting){
			synchronized(execQueue){
				Iterator<TaskThread> itr = execQueue.values().iterator();
				while(itr.hasNext()){
					itr.next().cancelTask();
				}
			}
		}
		
		if(removeWaiting){
			synchronized(waitQueue){
				waitQueue.clear();
			}
		}
		
		if(removeCompleted){
			synchronized(cmpQueue){
				cmpQueue.clear();
			}
		}
		
		if(removeStopped){
			synchronized(stopQueue){
				stopQueue.clear();
			}
		}
		
		if(removeError){
			synchronized(errorQueue){
				errorQueue.clear();
			}
		}
		
		notifyTaskPoolChanged();
	}
	
	public void clear() {
		clear(true, true, true, true, true);
	}

	/**
	 * This is a linear scan that returns the first task with a matching name. The caller holds the
	 * collection's lock, and aTask.getName() must be non-null because equals is called on it.
	 */
	private T findItemInCollection(T aTask, Collection<T> collection) {
		Iterator<T> itr = collection.iterator();
		T aItem;
		while(itr.hasNext()){
			aItem = itr.next();
			if(aTask.getName().equals(aItem.getName())){
				return aItem;
			}
		}

		return null;		
	}
	
	private T findItemInCollection(String aName, Collection<T> collection) {
		Iterator<T> itr = collection.iterator();
		T aItem;
		while(itr.hasNext()){
			aItem = itr.next();
			if(aName.equals(aItem.getName())){
				return aItem;
			}
		}

		return null;		
	}
	
	/**
	 * Searches in the order executing, waiting, completed, stopped, error, so a name found in an
	 * earlier list wins.
	 */
	public T getTask(String name){
		T mItem;
		
		synchronized (execQueue) {
			mItem = findItemInCollection(name, execQueue.keySet());
			if (mItem != null) {
				return mItem;
			}
		}
		synchronized (waitQueue) {
			mItem = findItemInCollection(name, waitQueue);
			if (mItem != null)
				return mItem;
		}
		synchronized (cmpQueue) {
			mItem = findItemInCollection(name, cmpQueue);
			if (mItem != null)
				return mItem;
		}
		synchronized (stopQueue) {
			mItem = findItemInCollection(name, stopQueue);
			if (mItem != null)
				return mItem;
		}
		synchronized (errorQueue) {
			mItem = findItemInCollection(name, errorQueue);
			if (mItem != null)
				return mItem;
		}

		return null;		
	}

	/**
	 * This affects only an executing task. The stop is asynchronous, so the task is still listed
	 * as executing when the method returns.
	 */
	public void stop(String name) {
		synchronized(execQueue){
			T mItem = findItemInCollection(name, execQueue.keySet());
			if(mItem!=null){
				TaskThread tTask = execQueue.get(mItem);
				LogUtil.d(name+" is in executing list");
				tTask.stopTask();
				notifyTaskPoolChanged();
			}
		}
	}

	/**
	 * Checks stopQueue before errorQueue. Stopped tasks are reset before requeuing, but error
	 * tasks are requeued as they are. Requeuing goes through the name-based merge of enqueueTask
	 * or enqueueFrontTask.
	 */
	public void retry(String name, boolean top) {
		
		T mItem = findItemInCollection(name, stopQueue);
		if(mItem != null){
			LogUtil.d(name + " is in stop list");
			synchronized(stopQueue){
				stopQueue.remove(mItem);
			}
			mItem.reset();
			if(top){
				enqueueFrontTask(mItem);
			}
			else{
				enqueueTask(mItem);
			}
			notifyTaskPoolChanged();
		}
		else{
			mItem = findItemInCollection(name, errorQueue);
			if(mItem != null){
				LogUtil.d(name + " is in error list");
				synchronized(errorQueue){
					errorQueue.remove(mItem);
				}
				if(top){
					enqueueFrontTask(mItem);
				}
				else{
					enqueueTask(mItem);
				}
				notifyTaskPoolChanged();
			}
		}		
	}

	
	/**
	 * Only the first list holding the name is affected. An executing task is asked to stop and
	 * leaves execQueue when its thread ends.
	 */
	public void remove(String name) {
		T mItem;

		LogUtil.d("remove " + name + " from pool");
		
		synchronized (execQueue) {
			mItem = findItemInCollection(name, execQueue.keySet());
			if (mItem != null) {
				TaskThread tTask = execQueue.get(mItem);
				LogUtil.d(name+" is in executing list");
				tTask.stopTask();
				synchronized (stopQueue) {
					// remove from stop list
					stopQueue.remove(mItem);
				}
				notifyTaskPoolChanged();
				return;
			}
		}

		mItem = findItemInCollection(name, waitQueue);
		if(mItem != null){
			LogUtil.d(name + " is in waiting list");
			synchronized(waitQueue){
				waitQueue.remove(mItem);
			}
			notifyTaskPoolChanged();
			return;
		}

		mItem = findItemInCollection(name, cmpQueue);
		if(mItem != null){
			LogUtil.d(name + " is in waiting list");
			synchronized(cmpQueue){
				cmpQueue.remove(mItem);
			}
			notifyTaskPoolChanged();
			return;
		}

		mItem = findItemInCollection(name, stopQueue);
		if(mItem != null){
			LogUtil.d(name + " is in stop list");
			synchronized(stopQueue){
				stopQueue.remove(mItem);
			}
			notifyTaskPoolChanged();
			return;
		}

		mItem = findItemInCollection(name, errorQueue);
		if(mItem != null){
			LogUtil.d(name + " is in error list");
			synchronized(errorQueue){
				errorQueue.remove(mItem);
			}
			notifyTaskPoolChanged();
			return;
		}
	}

	/**
	 * Builds a new list ordered executing, waiting, stopped, error, completed. It overwrites each
	 * task's state to match the list the task is in.
	 */
	public ArrayList<T> getList() {
		ArrayList<T> aList = new ArrayList<T>();
		Iterator<T> itr = execQueue.keySet().iterator();
		T t;
		while(itr.hasNext()){
			t = itr.next();
			t.state = SixTask.SixTaskState.EXECUTING;
			aList.add(t);
		}

		itr = waitQueue.iterator();
		while(itr.hasNext()){
			t = itr.next();
			t.state = SixTask.SixTaskState.WAITING;
			aList.add(t);
		}
		
		itr = stopQueue.iterator();
		while(itr.hasNext()){
			t = itr.next();
			t.state = SixTask.SixTaskState.STOPPED;
			aList.add(t);
		}

		itr = errorQueue.iterator();
		while(itr.hasNext()){
			t = itr.next();
			t.state = SixTask.SixTaskState.ERROR;
			aList.add(t);
		}
		
		itr = cmpQueue.iterator();
		while(itr.hasNext()){
			t = itr.next();
			t.state = SixTask.SixTaskState.COMPLETED;
			aList.add(t);
		}		
		
		return aList;
	}

	/**
	 * Pauses first so that threads finishing now do not start waiting tasks, then stops every
	 * executing task.
	 */
	public void stop() {
		setPause(true);
		
		Iterator<T> itr = execQueue.keySet().iterator();
		while(itr.hasNext()){
			T t = itr.next();
			stop(t.getName());
		}
		
		notifyTaskPoolChanged();		
	}

	/**
	 * Replaces all pool listeners; passing null leaves none registered.
	 */
	public void setListener(SixTaskPoolListener<T> aListener) {
		mListeners.clear();
		
		if(aListener!=null){
			addListener(aListener);
		}		
	}
	
	/**
	 * A listener already present, judged by equals, is not added twice.
	 */
	public void addListener(SixTaskPoolListener<T> aListener){
		if(!mListeners.contains(aListener))
			mListeners.add(aListener);
	}
	
	private void notifyTaskPoolChanged() {
		for (SixTaskPoolListener<T> listener : mListeners) {
			listener.onTaskPoolChanged();
		}		
	}
	
	private void notifyTaskCompleted(T task) {
		for (SixTaskPoolListener<T> listener : mListeners) {
			listener.onTaskCompleted(task);
		}		
	}
}
