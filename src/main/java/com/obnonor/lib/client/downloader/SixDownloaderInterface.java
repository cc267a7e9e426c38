/*
 * Downloads a URL into a file; cancel stops it, and reset clears that.
 */
package com.obnonor.lib.client.downloader;

public interface SixDownloaderInterface {
    boolean download(String url, String filename, SixDownloaderProgress callback);
    void cancel();
    void reset();
}
