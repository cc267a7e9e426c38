/*
 * Downloads a URL into a local file with a blocking HTTP GET, resuming an existing partial file
 * through a Range header. Progress goes to the callback as byte counts, and onComplete is called
 * only after the whole body is written. A false return covers errors, cancellation and short
 * bodies. Errors and cancellation delete the file, while a short body keeps it for the next call
 * to resume. The HTTP client is static, shared by every instance, and rebuilt after any exception.
 */
package com.obnonor.lib.client.downloader.http;

import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.client.downloader.SixDownloaderProgress;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SixHttpDownloader implements SixDownloaderInterface {
    /**
     * Builds the shared client only if none exists yet.
     */
    public SixHttpDownloader() {
        if (mClient == null) {
            renewClient();
        }
    }
    
    public boolean download(String url, String filename, SixDownloaderProgress callback) {
        mRequest = new HttpGet(url);
        downloadCancelled = false;
        boolean truncated = false;
        LogUtil.e("SixHttpDownloader download " + url + " to " + filename);
        try {
            // Handle continue
            File localFile = new File(filename);
            long downloadedSize = 0;
            if (localFile.exists()) {
                downloadedSize = localFile.length();
                // Example: a 4096-byte partial file sends "bytes=4096-", asking only for the rest.
                mRequest.addHeader("Range", "bytes=" + downloadedSize + "-");
                LogUtil.e("localFile.exists, start from " + downloadedSize);
            }
            
            if (callback != null) {
                // An initial 0 of 1 shows the download as started before any bytes arrive.
                callback.onProgress(0, 1);
            }
            // Clears expired and idle pooled connections before the shared client is reused.
            mClient.getConnectionManager().closeExpiredConnections();
            mClient.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
            mResponse = mClient.execute(mRequest);
            int statusCode = mResponse.getStatusLine().getStatusCode();
            // 416 answers a resume from the file's full length: the file is already complete
            if (statusCode != 200 && statusCode != 206 && !(statusCode == 416 && downloadedSize > 0)) {
                throw new IOException("Unexpected HTTP status " + statusCode);
            }
            if (statusCode == 200) {
                // the server sent the whole file, so it is written from the start
                downloadedSize = 0;
            }
            // Content length is -1 when unknown. In that case the body is read to its end.
            long totalSize = statusCode == 416 ? downloadedSize : mResponse.getEntity().getContentLength();
            // For a 206 the content length counts only the remaining bytes, so the held size is
            // added: 4096 held plus 6000 sent gives 10096.
            if (totalSize >= 0 && statusCode == 206) {
                totalSize += downloadedSize;
            }
            // Reads the body when its length is unknown or larger than what the file already
            // holds. Otherwise, as after a 416, the body is only consumed.
            if (totalSize < 0 || totalSize > downloadedSize) {
                mInputStream = mResponse.getEntity().getContent();
                // Appends when resuming. After a 200 it overwrites, because downloadedSize was
                // reset to 0.
                mOutputStream = new FileOutputStream(localFile, (downloadedSize != 0));
                byte[] buffer = new byte[512];
                while (true) {
                    // The flag is checked between 512-byte reads, so a cancel takes effect after
                    // at most one more read.
                    if (downloadCancelled == true) {
                        break;
                    }
                    int readLength = mInputStream.read(buffer);
                    if (readLength <= 0) {
                        break;
                    }
                    mOutputStream.write(buffer, 0, readLength);
                    downloadedSize += readLength;
                    if (callback != null) {
                        callback.onProgress(downloadedSize, totalSize);
                    }
                }
            } else {
                mResponse.getEntity().consumeContent();
            }
            // With an unknown length, totalSize is -1, so any amount read counts as complete.
            if (downloadedSize >= totalSize) {
                if (callback != null) {
                    callback.onProgress(downloadedSize, downloadedSize);
                }
            } else {
                // A body shorter than the announced size keeps the partial file, so the next call
                // sends a Range request for the rest.
                truncated = true;
                if (mRequest != null) {
                    mRequest.abort();
                    if (callback != null) {
                        callback.onProgress(0, totalSize);
                    }
                }
            }
            if (mInputStream != null) {
                mInputStream.close();
            }
            mInputStream = null;
            if (mOutputStream != null) {
                mOutputStream.close();
            }
            mOutputStream = null;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("Download Failed " + url);
            if (mRequest != null) {
                mRequest.abort();
            }
            closeStreams();
            // A fresh shared client replaces the one whose request failed.
            renewClient();
            File localFile = new File(filename);
            // With the file gone, the next attempt starts from the beginning with no Range header.
            localFile.delete();
            return false;
        }
        
        if (downloadCancelled == true) {
            LogUtil.w("Download Cancelled " + url);
            // Unlike a short body, a cancel deletes the partial file.
            File localFile = new File(filename);
            localFile.delete();
            return false;
        } else if (truncated) {
            LogUtil.w("Download Incomplete " + url);
            return false;
        } else {
            LogUtil.w("Download Complete " + url);
            if (callback != null) {
                callback.onComplete();
            }
        }
        return true;
    }
    
    /**
     * Builds a default client only to borrow its scheme registry and params. It then replaces that
     * client with one that uses a thread-safe connection manager and 7500 ms connect and read
     * timeouts.
     */
    private void renewClient() {
        mClient = new DefaultHttpClient();
        ClientConnectionManager mgr = mClient.getConnectionManager();

        HttpParams params = mClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 7500);
        HttpConnectionParams.setSoTimeout(params, 7500);
        mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
    }

    /**
     * Each close is guarded separately, so a failing close does not leave the other stream open.
     */
    private void closeStreams() {
        try {
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (Exception e) {
        }
        mOutputStream = null;
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (Exception e) {
        }
        mInputStream = null;
    }

    public void cancel() {
        downloadCancelled = true;
    }
    
    public void reset() {
        downloadCancelled = false;
    }

    private HttpGet mRequest;
    private HttpResponse mResponse;
    private InputStream mInputStream;
    private FileOutputStream mOutputStream;
    /**
     * Volatile, so a cancel from another thread is seen by the read loop.
     */
    private volatile boolean downloadCancelled;
    private static DefaultHttpClient mClient = null;
}
