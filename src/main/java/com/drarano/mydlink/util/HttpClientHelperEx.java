/*
 * Wraps one HttpURLConnection per instance for simple GET or POST calls over HTTP or HTTPS. A
 * getClient overload must run first: it stores the timeouts and opens the connection into the
 * shared conn field, taking the HTTPS path when the URL starts with "https". setAuth, setReferer
 * and addProperties then add headers to that connection, and getStream, getBytes or getString send
 * the request and read the reply, with getBytes and getString building on getStream. For POST, the
 * URL's query string is re-encoded as a form body. The header and reading methods do nothing, or
 * return null or an empty string, when conn is null, and most exceptions are caught and logged
 * rather than thrown.
 */
package com.drarano.mydlink.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/** 
 * 封装HttpClient和HttpsClient的get、post、设置header, referer等. 
 */ 
public class HttpClientHelperEx {

	String TAG = "HttpClientHelperEx";
	
	/**
	 * Timeouts in milliseconds given to each new connection. The getClient(String, ...) overloads
	 * overwrite them, while getClient(ip, port, ...) uses whatever values are stored.
	 */
	int readTimeout = 5000;
	int connectTimeout = 60000;
	
	boolean isHttps = false;
	
	/**
	 * The connection every other method works on; each getClient call replaces it, so one instance
	 * serves one request at a time.
	 */
	HttpURLConnection conn = null;
	
	final String GET = "GET";
	final String POST = "POST";
	

	/**
	 * call getClient first
	 * @param strUrl
	 * @param readTimeout
	 * @param connectTimeout
	 * @param keepAlive
	 * @return
	 */
	public HttpURLConnection getClient(String strUrl, int readTimeout, int connectTimeout, boolean keepAlive) 
	{
		if ( keepAlive )
		{
			// http.keepAlive is a JVM-wide system property, so this choice affects every later
			// HttpURLConnection in the process, not just this one.
			System.setProperty("http.keepAlive", "true");
		}
		else
		{
			System.setProperty("http.keepAlive", "false");
		}
        return getClient(strUrl, readTimeout, connectTimeout);
    } 
	
	
	/**
	 * call getClient first
	 * example commandStr = "http://192.168.0.13:49152/mibcmd";
	 * @param strUrl
	 * @return
	 */
	public HttpURLConnection getClient(String strUrl, int readTimeout, int connectTimeout) 
	{
		if ( null == strUrl )
			return null;
		
		// The timeouts must be stored before the connection is built, because getHttpClient and
		// getHttpsClient read these fields.
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
		
		// The prefix check is case-sensitive; any other URL goes through the plain HTTP path.
		if ( strUrl.startsWith("https") )
		{
			isHttps = true;
			conn = getHttpsClient(strUrl);
		}
		else
		{
			isHttps = false;
			conn = getHttpClient(strUrl);
		}
        return conn;
	}
	
	public HttpURLConnection getClient(String ip, int port, int readTimeout, int connectTimeout, boolean isHttps)
	{
		try {
			if ( isHttps )
			{
				this.isHttps = true;
				conn = getHttpsClient(genUrl(ip, String.valueOf(port), isHttps));
			} else
			{
				this.isHttps = false;
				conn = getHttpClient(genUrl(ip, String.valueOf(port), isHttps));
			}
		} catch (Exception e) {
		}
		return conn;
	}
	
	public void setAuth(String username, String password) 
	{
		String pwd = password;
		String msg = username + ":" + pwd;
		// Sends HTTP Basic credentials: "user:pwd" is encoded by Base64.encode and prefixed with
		// "Basic ". addRequestProperty appends, so a second call adds a second Authorization
		// value.
		String auth = Base64.encode(msg);
		if ( null != conn )
		{
			conn.addRequestProperty("Authorization",
					"Basic " + auth);
		}
	}
	
	public void setReferer(String referer) 
	{
		if ( null != conn )
		{
			conn.addRequestProperty("Referer", referer);
		}
	}

	public void addProperties(HashMap<String, String> property) 
	{
		// Entries with a null key or value are skipped, and a null or empty map leaves the
		// connection untouched.
		if ( null != conn && null != property && property.size() > 0 ) 
		{
			for (Map.Entry<String, String> entry : property.entrySet())
			{
				if (null != entry.getKey() && null != entry.getValue())
				{
					conn.addRequestProperty(entry.getKey(), entry.getValue());
				}
			}
		}
	}
	
	public InputStream getStream(boolean isGet)
	{
		InputStream iStream = null;
        try 
        {
            if ( null != conn )
            {
            	// This is where the request is sent and the headers are committed, so every header
            	// setter has to run before this point.
            	if ( isGet )
            		conn = get();
            	else
            		conn = post();
            	
            	int responseCode = conn.getResponseCode();
            	Log.i(TAG, "getStream(),responseCode = " + responseCode);
            	// Only status 200 reads the normal stream. For any other code the error stream is
            	// tried first, and if that is null getInputStream is used; for 4xx and 5xx that
            	// throws, the catch handles it, and null is returned.
            	if (responseCode == HttpURLConnection.HTTP_OK) 
            	{
            		iStream = conn.getInputStream();
            	}
    			else 
    			{
    				iStream = conn.getErrorStream();
    				if ( null == iStream )
    				{
    					iStream = conn.getInputStream();
    				}
    			}
            }
        } catch (Exception e) {
			e.printStackTrace();
        } 
        return iStream;
	}
	
	public byte[] getBytes(boolean isGet) 
	{
        byte[] revData = null;
        InputStream iStream = null;
        try 
        {
        	iStream = getStream(isGet);
        	if ( null != iStream )
    		{
    			// Reads in 1 KB chunks until read returns -1. revData is set only after the whole
    			// body has been read, so a failure partway through yields null rather than partial
    			// data, and the stream is closed in every case.
    			byte[] data = new byte[1024];
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			while (true) 
    			{
    				int nRead = iStream.read(data, 0, data.length);
    				if (nRead == -1) 
    				{
    					break;
    				}
    				baos.write(data, 0, nRead);
    			}
    			baos.flush();
    			revData = baos.toByteArray();
    		}
        } catch (Exception e) {
            Log.e(TAG, "getBytes exception ", e);
        } finally {
        	if ( null != iStream )
        	{
        		try { iStream.close(); } catch (IOException e) { }
        	}
        }
        return revData;
    }
	
	public String getString(boolean isGet) 
	{
		String revStr = "";
        try 
        {
        	byte[] revData = getBytes(isGet);
        	if ( null != revData )
        	{
	    		// Decodes with the platform default charset. The caller gets an empty string,
	    		// never null, when nothing was read.
	    		revStr = new String(revData);
        	}
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "doHttpGetRtnString", e);
        } 
        return revStr;
    }

	private HttpURLConnection get() 
	{
		return request(true);
	}
	
	private HttpURLConnection post()
	{
		return request(false);
	}
	
	private HashMap<String, String> splitQuery(String query) 
			throws UnsupportedEncodingException 
	{
	    HashMap<String, String> query_pairs = new HashMap<String, String>();
	    if ( null != query )
	    {
		    // Example: "a=1&b" gives {a: "1", b: ""}. Keys and values are URL-decoded as UTF-8, a
		    // later duplicate key replaces an earlier one, and a null query gives an empty map.
		    String[] pairs = query.split("&");//Query String is only GET Method
		    for (String pair : pairs) 
		    {
		    	int idx = pair.indexOf("=");
		    	if ( idx < 0 )
		    	{
		    		query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
		    		continue;
		    	}
		    	query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(
		    			pair.substring(idx + 1), "UTF-8"));
		    }
	   }
	   return query_pairs;
	}
	
	private String getPostDataString(HashMap<String, String> params) 
	{
	  StringBuilder result = new StringBuilder();
	  boolean first = true;
	  if ( null != params && params.size() > 0 )
	  {
		  // Pairs are URL-encoded as UTF-8 and joined with "&", so {a: "1", b: "x y"} gives
		  // "a=1&b=x+y". Because of HashMap iteration order, the body order can differ from the
		  // original query.
		  for (Map.Entry<String, String> entry : params.entrySet()) 
		  {
			  if (null != entry.getKey() && null != entry.getValue())
			  {
				  if (first)
				  {
				      first = false;
				  }
				  else
				  {
				      result.append("&");
				  }
		      }
			  try 
			  {
				  result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				  result.append("=");
				  result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			  } catch (UnsupportedEncodingException e) 
			  {
			      e.printStackTrace();
			  }
		  }
	  }
	  return result.toString();
	}
	
	
	private HttpURLConnection request(boolean isGet) 
	{
		if ( null != conn )
		{
			try 
			{
				if ( isGet )
				{
					conn.setRequestMethod(GET);
					conn.connect();
				}
				else
				{
					// The query is read before the method changes so it can be sent as the POST
					// body; the URL itself is left as it is.
					String query = conn.getURL().getQuery();//change Query String from GET to POST
					conn.setRequestMethod(POST);
					conn.setDoInput(true);
					// setDoOutput has to be true before getOutputStream, which opens the
					// connection and sends the headers.
					conn.setDoOutput(true);
	
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = null;
					try
					{
						writer = new BufferedWriter(
						        new OutputStreamWriter(os, "UTF-8"));
						String postQuery = getPostDataString(splitQuery(query));
						writer.write(postQuery);
						
						writer.flush();
					}
					finally
					{
						// Closing the writer and stream in finally ends the body even when
						// encoding throws; getStream reads the response afterwards through
						// getResponseCode.
						if ( null != writer )
							writer.close();
						os.close();
					}
				}
			} catch (ProtocolException e) {
				// Errors are only printed, and conn is still returned, so the caller goes on to
				// read the response.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return conn;
	}
	
	private String genUrl(String ip, String port, boolean isHttps) 
	{
		String url = "";
		if ( isHttps )
			url = "https://" + ip + ":" + port + "/";
		else
			url = "http://" + ip + ":" + port + "/";
		return url;
	}
	
	// http get, post
	private HttpURLConnection getHttpClient(String strUrl) 
	{
		HttpURLConnection conn = null;
        try 
        {
            URL url = new URL(strUrl);
            // openConnection does not connect yet, so the timeouts and default headers set here
            // apply when the request is sent. Any failure makes the method return null.
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setRequestProperty("accept", "*/*");
        	conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        } catch (MalformedURLException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return conn;
	}
	
	private HttpURLConnection getHttpsClient(String commandStr) 
	{
		HttpURLConnection conn = null;
		try 
		{
            URL url = new URL(commandStr);
            HttpsURLConnection connTmp = (HttpsURLConnection) url.openConnection();
            Certificate ca1 = null;
            Certificate ca2 = null;
            // The socket factory comes from MySSLSocketFactory, built with two null certificates
            // and false, and is set before any request. As on the plain HTTP path, a failure
            // returns null.
            SSLSocketFactory sf = new MySSLSocketFactory().createSSLSocketFactory(ca1, ca2, false);
            connTmp.setHostnameVerifier(new HostnameVerifier() 
            {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            connTmp.setSSLSocketFactory(sf);
            conn = connTmp;
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setRequestProperty("accept", "*/*");
        	conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        } catch (MalformedURLException e) {
			Log.e(TAG, "getHttpsClient", e);
        } catch (IOException e) {
        	Log.e(TAG, "getHttpsClient", e);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return conn;
	}
}
