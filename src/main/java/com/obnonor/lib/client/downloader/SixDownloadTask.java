/*
 * Runs one download from mSrc into the file mDst as a task, passing the downloader's progress to
 * each registered listener and recording the latest values. start blocks for the whole download.
 * On success, the downloader's onComplete drives complete, which notifies the listeners and then
 * clears them. stop and pause both cancel the downloader; pause also marks the state PAUSED so
 * that resume will run start again.
 */
package com.obnonor.lib.client.downloader;

import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;

import java.util.Iterator;

public class SixDownloadTask extends SixTask {
    public SixDownloadTask(SixDownloaderInterface downloader, String src, String dst) {
        super(src);
        mDownloader = downloader;
        mSrc = src;
        mDst = dst;
    }
    
    public long getDuration() {
        return mDuration;
    }

    public long getProgress() {
        return mProgress;
    }

    @Override
    public boolean start() {
        super.start();
        // Clears any earlier cancel flag so that a restarted task actually transfers data.
        mDownloader.reset();
        boolean result = mDownloader.download(mSrc, mDst, new SixDownloaderProgress() {
            @Override
            public void onProgress(long now, long total) {
                // mDuration holds the total size, not a time. For example, 2048 of 8192 leaves
                // mProgress at 2048 and mDuration at 8192.
                mDuration = total;
                mProgress = now;
                synchronized (mListener) {
                    Iterator<SixTaskListener> iterator = mListener.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onProgress(SixDownloadTask.this, now, total);
                    }
                }
            }

            @Override
            public void onComplete() {
                SixDownloadTask.this.complete();
            }
        });
        if (!result) {
            // Only a COMPLETED state is rewritten to ERROR. Other states, such as PAUSED after a
            // cancel, are kept.
            if (state == SixTaskState.COMPLETED) {
                state = SixTaskState.ERROR;
            }
        }
        return result;
    }

    @Override
    public boolean complete() {
        super.complete();
        synchronized (mListener) {
            Iterator<SixTaskListener> iterator = mListener.iterator();
            while (iterator.hasNext()) {
                iterator.next().onComplete(this);
            }
            // Clearing the list means each registered listener hears of completion only once.
            mListener.clear();
        }
        return true;
    }

    @Override
    public boolean stop() {
        super.stop();
        mDownloader.cancel();
        return true;
    }

    /**
     * The downloader can only cancel, and a cancelled download drops its file, so resume starts
     * the download again.
     */
    public boolean pause() {
        state = SixTaskState.PAUSED;
        mDownloader.cancel();
        return true;
    }

    public boolean resume() {
        if (state != SixTaskState.PAUSED)
            return true;
        return start();
    }

    @Override
    public Object getData() {
        return null;
    }
    
    protected SixDownloaderInterface mDownloader;
    protected String mSrc;
    protected String mDst;
    protected long mProgress;
    protected long mDuration;
}
