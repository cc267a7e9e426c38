/*
 * Runs several download tasks as one task. Each child gets the same internal listener, which sums
 * child progress into one reported value, stops every child when any is interrupted, and reports
 * completion to this task's listeners only after every child has completed. start, pause, resume
 * and stop fan out to the children in list order.
 */
package com.obnonor.lib.client.downloader;

import android.util.Log;

import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SixMultiDownloadTask extends SixTask{

	private List<SixDownloadTask> mTask = new ArrayList<SixDownloadTask>();
	private List<SixTaskListener> mListener = new ArrayList<SixTaskListener>();
	/**
	 * total counts the non-null children added and fin counts child completions, so completion is
	 * reported when the two meet.
	 */
	private int total = 0;
	private int fin = 0;

	private SixTaskListener taskListener = new SixTaskListener() {

		// Start time in milliseconds of the current timed span, or -1 when no span is running; all
		// children share this one value.
		long duration = -1;
		float lastProgress = 0;
		public void onInterrupted(SixTask task) {
			for(int i=0;i<mTask.size();i++){
				SixDownloadTask dTask = mTask.get(i);
				dTask.stop();
			}
			if(mListener!=null)
				synchronized (mListener) {
					for(SixTaskListener l : mListener){
						l.onInterrupted(SixMultiDownloadTask.this);
					}
				}
		}
		
		public void onStart(SixTask task) {
		}
		
		public void onProgress(SixTask task, long progress, long total) {
			if(duration == -1){
				duration = Calendar.getInstance().getTime().getTime();
			}
			long p = 0;
			long t = 0;
			for(int i=0;i<mTask.size();i++){
				SixDownloadTask mTask2 = mTask.get(i);
				p += mTask2.getProgress();
			    t += mTask2.getDuration();
			}
			// Keeps the reported ratio from going down: if the last ratio was 0.5 and the children
			// now give p 40 of t 100, p is raised to 50 before listeners see it.
			if(t>0 && lastProgress>(float)p/t){
				p = (long) (lastProgress * t);
			}else if(t>0){
				lastProgress = (float)p/t;
			}
			synchronized (mListener) {
				for(SixTaskListener l : mListener){
					l.onProgress(SixMultiDownloadTask.this, p, t);
				}
			}
		}
		
		public void onComplete(SixTask task) {
			SixMultiDownloadTask.this.fin ++;
			if(SixMultiDownloadTask.this.fin == total){
				synchronized (mListener) {
					for(SixTaskListener l : mListener){
						l.onComplete(SixMultiDownloadTask.this);
					}
					// Listeners are dropped after the final completion, so later callbacks reach
					// no one until new listeners are added.
					mListener.clear();
				}
			}
			// The first progress call starts the timer, and each child completion logs the elapsed
			// time and resets it, so the next progress call starts a new span.
			if(duration != -1){
				long d = duration;
				duration = Calendar.getInstance().getTime().getTime() - d;
				Log.e("IN CACHE", "DOWNLOAD "+duration);
				duration = -1;
			}
		}
	};

	public SixMultiDownloadTask(String name, SixDownloadTask[] task, Object data) {
		super(name);
		mData = data;
		if(task != null)
			for(int i=0;i<task.length;i++){
				if(task[i] != null){
					task[i].addListener(taskListener);
					mTask.add(task[i]);
					total++;
				}
			}
	}

	public void addTask(SixDownloadTask t){
		if(t != null){
			t.addListener(taskListener);
			mTask.add(t);
			total++;
		}
	}
	
	public long getDuration(){
		long ret = 0;
		for(int i=0;i<mTask.size();i++){
			ret += mTask.get(i).getDuration();
		}
		return ret;
	}

	public long getProgress(){
		long ret = 0;
		for(int i=0;i<mTask.size();i++){
			ret += mTask.get(i).getProgress();
		}
		return ret;		
	}

	@Override
	public boolean start() {
		boolean result = false;
		callback.onStart(this);

		for(int i=0;i<mTask.size();i++){
			SixDownloadTask downloadTask = mTask.get(i);
			boolean res = downloadTask.start();
			if(!res){
				// The failed child's state becomes this task's state; the loop below stops only
				// the children at lower indices, which were already started.
				this.state = downloadTask.state;
				// Roll back the tasks that were already started
				for(i--;i>=0;i--){
					downloadTask = mTask.get(i);
					downloadTask.stop();
				}
				Log.e("TASK POOL", "END FALSE");
				if(mListener!=null)
					synchronized (mListener) {
						for(SixTaskListener l : mListener){
							l.onInterrupted(SixMultiDownloadTask.this);
						}
					}
				return false;
			}
		}

		// With no children the task ends in ERROR, notifies interruption and returns false.
		if(mTask.size() == 0){
			this.state= SixTaskState.ERROR;
			if(mListener!=null)
				synchronized (mListener) {
					for(SixTaskListener l : mListener){
						l.onInterrupted(SixMultiDownloadTask.this);
					}
				}
		}else {
			result = true;
		}

		return result;
	}

	@Override
	public boolean pause() {
		for(int i=0;i<mTask.size();i++){
			SixDownloadTask downloadTask = mTask.get(i);
			downloadTask.pause();
		}
		// Returns true whatever the children's own results are.
		return true;
	}

	@Override
	public boolean resume() {
		for(int i=0;i<mTask.size();i++){
			SixDownloadTask downloadTask = mTask.get(i);
			downloadTask.resume();
		}
		return true;
	}

	@Override
	public boolean stop() {
		for(int i=0;i<mTask.size();i++){
			SixDownloadTask downloadTask = mTask.get(i);
			downloadTask.stop();
		}
		return true;
	}
	public void addListener(SixTaskListener listener){
		synchronized (mListener) {
			mListener.add(listener);
		}
	}
	public void removeListener(SixTaskListener listener){
		synchronized (mListener) {
			mListener.remove(listener);
		}
	}
}
