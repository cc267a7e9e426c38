/*
 * Fetches and posts over HTTP with the Apache client and hands the response body back as a stream
 * or string. For the caught network and URL errors it returns null instead of throwing. Each
 * request parses the URL and uses any user info twice: as a credentials provider set on the client
 * and as a preemptive Basic Authorization header. The request itself goes to a URL rebuilt without
 * that user info. The private entity-based postInputStream serves both the form and raw-string
 * post overloads, and getString and postString only read the returned stream to a string through
 * StreamUtil.
 */
package com.obnonor.lib.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class UrlUtil {

    public static String getBasicAuth(String urlstring) {
        try {
            URL url = new URL(urlstring);
            String ui = url.getUserInfo();
            if (ui != null) {
                byte[] b = ui.getBytes("UTF-8");
                byte[] encoded = Base64.encode(b, Base64.NO_WRAP);
                return new String(encoded, "UTF-8");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the URL has no user info. The limit of -1 keeps an empty trailing
     * password, so "user:" gives {"user", ""} and a bare "user" is padded to the same. With
     * "a:b:c" only "a" and "b" are used.
     */
    private static CredentialsProvider getCredentialsFromUrl(URL url) {
        CredentialsProvider provider = null;
        if (url.getUserInfo() != null) {
            String info[] = url.getUserInfo().split(":", -1);
            // user info without a password part
            if (info.length < 2) info = new String[] {info[0], ""};
            if (info[0] == null) info[0] = "";
            if (info[1] == null) info[1] = "";
            LogUtil.v("User: " + info[0]);
            Credentials loginCredentials = new UsernamePasswordCredentials(info[0], info[1]);

            // The credentials apply only to this URL's host, and to its port when the URL names
            // one.
            AuthScope scope = new AuthScope(url.getHost(), url.getPort());
            provider = new BasicCredentialsProvider();
            provider.setCredentials(scope, loginCredentials);
        }
        return provider;
    }

    /**
     * Builds one BasicHeader per map entry, in the map's iteration order; an empty map gives an
     * empty array.
     */
    private static Header[] Map2HttpHeader(Map<String, String> m) {
        Header[] headres = new BasicHeader[m.size()];
        Iterator<Map.Entry<String, String>> i = m.entrySet().iterator();
        Map.Entry<String, String> e = null;
        int index = 0;
        while (i.hasNext()) {
            e = i.next();
            headres[index] = new BasicHeader(e.getKey(), e.getValue());
            index++;
        }
        return headres;
    }

    /**
     * GET with a new client and no extra headers; the overloads below differ only in which of
     * client and headers they pass.
     */
    public static InputStream getInputStream(String strUrl) {
        return getInputStream(null, strUrl, null);
    }

    public static InputStream getInputStream(String strUrl, HashMap<String, String> headerMap) {
        return getInputStream(null, strUrl, headerMap);
    }

    public static InputStream getInputStream(AbstractHttpClient client, String strUrl) {
        return getInputStream(client, strUrl, null);
    }

    /**
     * Runs a GET and returns the open body stream, which the caller reads and closes; any of the
     * caught exceptions, including a bad URL, gives null. A client passed in is used as is, while
     * a null client is replaced by a new DefaultHttpClient with 30 s connect and read timeouts.
     */
    public static InputStream getInputStream(AbstractHttpClient client, String strUrl,
            HashMap<String, String> headerMap) {
        InputStream entityInputStream = null;
        try {
            HttpContext localContext = new BasicHttpContext();
            URL targetURL = new URL(strUrl);

            // Records whether the client was made here, because only such a client is shut down on
            // a bad status.
            boolean ownClient = client == null;
            if (ownClient) {
                client = new DefaultHttpClient();
                HttpParams params = client.getParams();
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                HttpConnectionParams.setSoTimeout(params, 30000);
            }

            // The client's credentials provider is replaced only when the URL carries user info,
            // and the replacement stays on a passed-in client for its later requests.
            CredentialsProvider provider = getCredentialsFromUrl(targetURL);
            if (provider != null) {
                client.setCredentialsProvider(provider);
            }

            String connectURL = (targetURL.getPort() > 0)
                    ? targetURL.getProtocol() + "://" + targetURL.getHost() + ":"
                    + targetURL.getPort() + targetURL.getFile()
                    : targetURL.getProtocol() + "://" + targetURL.getHost() + targetURL.getFile();

            LogUtil.v("getInputStream", connectURL);
            HttpGet connectHttpGet = new HttpGet(connectURL);
            // setHeaders replaces every header on the request, so it has to run before the
            // Authorization header is added, or that header would be lost.
            if (headerMap != null) {
                connectHttpGet.setHeaders(Map2HttpHeader(headerMap));
            }
            String basicAuthString = getBasicAuth(strUrl);
            if (basicAuthString != null) {
                connectHttpGet.addHeader("Authorization", "Basic " + basicAuthString);
            }
            HttpResponse connectResponse = client.execute(connectHttpGet, localContext);
            int connectionStatus = connectResponse.getStatusLine().getStatusCode();
            // Only 200 passes, so 204 or any 3xx that reaches here fails as well. The body is
            // consumed to release the connection before the exception carrying the status is
            // thrown.
            if (connectionStatus != HttpStatus.SC_OK) {
                HttpEntity errorEntity = connectResponse.getEntity();
                if (errorEntity != null) errorEntity.consumeContent();
                if (ownClient) client.getConnectionManager().shutdown();
                throw new HttpRuntimeException(connectionStatus);
            }
            HttpEntity connnectionEntity = connectResponse.getEntity();
            // The stream stays bound to the live connection; the client is not shut down on
            // success.
            entityInputStream = connnectionEntity.getContent();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entityInputStream;
    }

    /**
     * Null when the request gave no stream or StreamUtil threw while reading.
     */
    public static String getString(AbstractHttpClient client, String strUrl,
            HashMap<String, String> headerMap) {
        InputStream is = UrlUtil.getInputStream(client, strUrl, headerMap);
        String str = null;
        if (is != null) {
            try {
                str = StreamUtil.toString(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    public static String getString(AbstractHttpClient client, String strUrl) {
        return getString(client, strUrl, null);
    }

    public static String getString(String strUrl) {
        return getString(null, strUrl, null);
    }

    /**
     * Follows the GET flow, except that a client made here gets no timeouts and execute runs
     * without a context. Returns the open body stream, or null for the caught exceptions.
     */
    private static InputStream postInputStream(AbstractHttpClient client, String strUrl,
            HttpEntity entity, HashMap<String, String> headerMap) {
        InputStream entityInputStream = null;
        try {
            URL targetURL = new URL(strUrl);
            boolean ownClient = client == null;
            if (ownClient) {
                client = new DefaultHttpClient();
            }

            CredentialsProvider provider = getCredentialsFromUrl(targetURL);
            if (provider != null) {
                client.setCredentialsProvider(provider);
            }

            String connectURL = (targetURL.getPort() > 0)
                    ? targetURL.getProtocol() + "://" + targetURL.getHost() + ":"
                    + targetURL.getPort() + targetURL.getFile()
                    : targetURL.getProtocol() + "://" + targetURL.getHost() + targetURL.getFile();

            LogUtil.v("postInputStream", connectURL);
            HttpPost connectHttpPost = new HttpPost(connectURL);
            connectHttpPost.setEntity(entity);
            if (headerMap != null) {
                connectHttpPost.setHeaders(Map2HttpHeader(headerMap));
            }
            // Added after setHeaders for the same reason as in the GET path.
            String basicAuthString = getBasicAuth(strUrl);
            if (basicAuthString != null) {
                connectHttpPost.addHeader("Authorization", "Basic " + basicAuthString);
            }
            HttpResponse connectResponse = client.execute(connectHttpPost);
            int connectionStatus = connectResponse.getStatusLine().getStatusCode();
            // A non-200 status is logged, its body consumed, and HttpRuntimeException thrown with
            // the code.
            if (connectionStatus != HttpStatus.SC_OK) {
                LogUtil.e("Post Status Error: " + connectionStatus);
                HttpEntity errorEntity = connectResponse.getEntity();
                if (errorEntity != null) errorEntity.consumeContent();
                if (ownClient) client.getConnectionManager().shutdown();
                throw new HttpRuntimeException(connectionStatus);
            }
            HttpEntity connnectionEntity = connectResponse.getEntity();
            entityInputStream = connnectionEntity.getContent();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entityInputStream;
    }

    /**
     * Sends the pairs as a UTF-8 form body; null params become an empty list, so the request still
     * goes out with an empty form.
     */
    public static InputStream postInputStream(AbstractHttpClient client, String strUrl,
            List<NameValuePair> params, HashMap<String, String> headerMap) {
        InputStream is = null;
        try {
            if (params == null) {
                params = new ArrayList<NameValuePair>();
            }
            is = postInputStream(client, strUrl, new UrlEncodedFormEntity(params, "UTF-8"),
                    headerMap);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Sends the string unchanged as the body under the charset name UTF8; null if that charset is
     * refused.
     */
    public static InputStream postInputStream(AbstractHttpClient client, String strUrl,
            String params, HashMap<String, String> headerMap) {
        InputStream is = null;
        try {
            StringEntity entity = new StringEntity(params, "UTF8");
            is = postInputStream(client, strUrl, entity, headerMap);
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Form post whose body is read to a string; null on any failure along the way.
     */
    public static String postString(AbstractHttpClient client, String strUrl,
            List<NameValuePair> params, HashMap<String, String> headerMap) {
        InputStream is = postInputStream(client, strUrl, params, headerMap);
        String str = null;
        if (is != null) {
            try {
                str = StreamUtil.toString(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Raw string post read to a string; null on any failure.
     */
    public static String postString(AbstractHttpClient client, String strUrl, String params,
            HashMap<String, String> headerMap) {
        InputStream is = postInputStream(client, strUrl, params, headerMap);
        String str = null;
        if (is != null) {
            try {
                str = StreamUtil.toString(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Raw string post without extra headers.
     */
    public static String postString(AbstractHttpClient client, String strUrl, String params) {
        return postString(client, strUrl, params, null);
    }

    /**
     * Same, with a new client created inside.
     */
    public static String postString(String strUrl, String params) {
        return postString(null, strUrl, params, null);
    }
}
