/*
 * Receives byte counts during a download and one call when it finishes.
 */
package com.obnonor.lib.client.downloader;

public interface SixDownloaderProgress {
    public void onProgress(long now, long total);
    public void onComplete();
}
