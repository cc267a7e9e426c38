/*
 * Downloads a URL to a local file over HTTP, resuming from a partial file already at the path with
 * a Range header, and reports progress to an optional listener. Credentials written into the URL
 * are removed from the request address and sent as a Basic Authorization header instead, and when
 * the address contains both "sid" and "ts" the cookie map is also sent as request headers. All
 * instances share one static client with a thread-safe connection manager, and any exception
 * during a download replaces that client. cancel sets a volatile flag that the read loop polls;
 * download clears the flag when it starts, as reset does.
 */
package com.obnonor.dch.device.ipcam.nipca.sdplayback.cache;

import android.util.Base64;

import com.obnonor.lib.client.downloader.SixDownloaderInterface;
import com.obnonor.lib.client.downloader.SixDownloaderProgress;
import com.obnonor.lib.utils.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MDNipcaAuthHttpDownloader implements SixDownloaderInterface{
	private HttpGet mRequest;
	private HttpResponse mResponse;
	private InputStream mInputStream;
	private FileOutputStream mOutputStream;
	private volatile boolean downloadCancelled;
	
	private HashMap<String, String> mAuthCookie;
	
	/**
	 * Shared by every instance: the constructor creates it only if none exists yet, and
	 * renewClient replaces it after a failed download.
	 */
	private static DefaultHttpClient mClient = null;

	public MDNipcaAuthHttpDownloader(HashMap<String, String> authCookie) {
		if(mClient == null){
			renewClient();
		}
		mAuthCookie = authCookie;
	}

	@Override
	public boolean download(String url, String path, SixDownloaderProgress progressListener) {
		try {
			// rebuild the request URL without the user info part
			URL urlObject = new URL(url);
			String command;
			if(urlObject.getPort() > 0){
				command = urlObject.getProtocol()+"://"+urlObject.getHost()+":"+urlObject.getPort()+urlObject.getFile();
			}else{
				command = urlObject.getProtocol()+"://"+urlObject.getHost()+urlObject.getFile();
			}
			
			mRequest = new HttpGet(command);
			// The checks look at the whole address, so "sid" or "ts" anywhere in host, path or
			// query is enough.
			if(command.contains("sid") && command.contains("ts") && mAuthCookie != null){
				// setHeaders replaces every header on the request, so it must run before
				// Authorization and Range are added below.
				mRequest.setHeaders(Map2HttpHeader(mAuthCookie));
			}
			
			String userPassword = getBasicAuth(url);
			if(userPassword != null){
				mRequest.addHeader("Authorization", "Basic " + userPassword);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		
		downloadCancelled = false;
		LogUtil.e("SixHttpDownloader download " + maskUserInfo(url) + " to " + path);
		boolean complete = false;
		File localFile;
		try {
			localFile = new File(path);
			long currentLength = 0;

			// Resume case: with 4000 bytes already on disk the request asks for "bytes=4000-".
			if(localFile.exists()){
				currentLength = localFile.length();
				mRequest.addHeader("Range", "bytes="+currentLength+"-");
				LogUtil.e("localFile.exists, start from "+currentLength);
			}
			if(progressListener != null){
				progressListener.onProgress(0, 1);
			}
			// Closing all idle pooled connections makes this request open a fresh connection
			// rather than reuse one left idle.
			mClient.getConnectionManager().closeExpiredConnections();
			mClient.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
			
			mResponse = mClient.execute(mRequest);
			int statusCode = mResponse.getStatusLine().getStatusCode();
			// 416 answers a resume from the file's full length: the file is already complete
			if(statusCode != 200 && statusCode != 206 && !(statusCode == 416 && currentLength > 0)){
				throw new IOException("Unexpected HTTP status " + statusCode);
			}
			if(statusCode == 200){
				// the server sent the whole file, so it is written from the start
				currentLength = 0;
			}
			long contentLength = mResponse.getEntity().getContentLength();
			// Example: a 206 reply with 4000 bytes on disk and a 6000-byte body gives 10000; a 416
			// gives 4000, so nothing is read; an unknown body length gives -1, which means read
			// until the stream ends.
			long targetSize = statusCode == 416 ? currentLength : contentLength < 0 ? -1 : currentLength + contentLength;
			
			// The else branch runs only when nothing is left to fetch, and aborting the request
			// releases its connection.
			if(targetSize < 0 || targetSize > currentLength){
				// download from connection
				mInputStream = mResponse.getEntity().getContent();
				// Appends when resuming and truncates when starting from zero, which includes a
				// 200 reply that reset the offset.
				mOutputStream = new FileOutputStream(localFile, currentLength != 0);
				byte[] buffer = new byte[512];
				while(!downloadCancelled){
					int data = mInputStream.read(buffer);
					// A read returning -1 at end of stream ends the loop; a cancel ends it at the
					// next check of the flag.
					if(data <= 0){
						//download complete!
						break;
					}
					mOutputStream.write(buffer, 0, data);
					currentLength += data;
					
					if(progressListener != null){
						progressListener.onProgress(currentLength, targetSize);
					}
				}
			}else{
				mRequest.abort();
			}
			// Complete means not cancelled and either the length was unknown or the target was
			// reached. A short read leaves the partial file on disk, so the next call resumes from
			// it.
			if(!downloadCancelled && (targetSize < 0 || currentLength >= targetSize)){
				complete = true;
				if(progressListener != null){
					progressListener.onProgress(currentLength, currentLength);
				}
			}else{
				if(mRequest != null){
					mRequest.abort();
					if(progressListener != null){
						progressListener.onProgress(0, targetSize);
					}
				}
			}
			
			if(mInputStream != null){
				mInputStream.close();
			}
			mInputStream = null;
			if(mOutputStream != null){
				mOutputStream.close();
			}
			mOutputStream = null;
			
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("Download Failed " + maskUserInfo(url));
			if(mRequest != null){
				mRequest.abort();
			}
			closeQuietly(mInputStream);
			mInputStream = null;
			closeQuietly(mOutputStream);
			mOutputStream = null;
			renewClient();
			new File(path).delete();
			return false;
		}

		// A cancelled download loses its partial file, unlike an incomplete one.
		if(downloadCancelled){
			LogUtil.w("Download Cancelled " + maskUserInfo(url));
			new File(path).delete();
			return false;
		}
		if(!complete){
			LogUtil.w("Download Incomplete " + maskUserInfo(url));
			return false;
		}
		LogUtil.w("Download Complete " + maskUserInfo(url));
		if(progressListener != null){
			progressListener.onComplete();
		}
		return true;
	}
	
	/**
	 * The first client only supplies default params and its scheme registry. The client that
	 * replaces it has 7500 ms connect and read timeouts and a thread-safe manager, so concurrent
	 * downloaders can share it.
	 */
	private void renewClient(){
		mClient = new DefaultHttpClient();
		ClientConnectionManager mgr = mClient.getConnectionManager();
		HttpParams params = mClient.getParams();
		final int socketTimeout = 750 * 10; 

		HttpConnectionParams.setConnectionTimeout(params, socketTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		
		mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	}

	private static void closeQuietly(Closeable c){
		if(c != null){
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public void cancel() {
		downloadCancelled = true;
	}

	@Override
	public void reset() {
		downloadCancelled = false;
	}
	
	/**
	 * Returns the URL's user info, such as "user:pass", as single-line Base64, or null when the
	 * URL has none or cannot be parsed.
	 */
	public static String getBasicAuth(String url){
		try {
			URL urlObject = new URL(url);
			String auth = urlObject.getUserInfo();
			if(auth != null){
				byte[] basicAuth = Base64.encode(auth.getBytes("UTF-8"), Base64.NO_WRAP);
				return new String(basicAuth, "UTF-8");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// removes the credentials from a URL before it is logged
	private static String maskUserInfo(String url){
		try {
			String auth = new URL(url).getUserInfo();
			if(auth != null){
				// replace removes every occurrence of "userinfo@" from the string, not only the
				// first.
				return url.replace(auth + "@", "");
			}
		} catch (MalformedURLException e) {
			// not a parsable URL, logged as it is
		}
		return url;
	}
	
	/**
	 * Builds one header per map entry, in the map's iteration order; an empty map yields an empty
	 * array.
	 */
	private static Header[] Map2HttpHeader(Map<String, String> headerMap) {
		Header[] result = new BasicHeader[headerMap.size()];

		int index = 0;
		for (Iterator<Map.Entry<String, String>> iter = headerMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			result[index] = new BasicHeader(entry.getKey(), entry.getValue());
			index++;
		}
		return result;
	}
}
