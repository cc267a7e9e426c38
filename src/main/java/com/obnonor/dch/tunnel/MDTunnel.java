/*
 * Connects to one device's HTTP interface, either directly on the local network or through a
 * TunnelWorker in remote or relay mode, and offers promise-based GET and POST helpers over that
 * connection. connect calls buildTunnel, which picks local mode on a background thread when
 * discovery knows the MAC; otherwise it configures a TunnelWorker, whose onTunnelState callbacks
 * drive the shared volatile mState. goState reports each change to the MDTunnelListener. Request
 * methods turn mState and mTunnelType into a host URL, then run the HTTP call off the caller's
 * thread and settle a Deferred. Any request made before READY is rejected with "Tunnel not ready".
 */
package com.obnonor.dch.tunnel;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.lib.utils.HttpRuntimeException;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDTunnel implements TunnelWorker.OnTunnelWorkerListener {
	private static final String TAG = "MDHTunnel";

	/**
	 * Volatile because background threads and worker callbacks write it while request callers read
	 * it.
	 */
	private volatile MDTunnelState mState = MDTunnelState.INIT;
	MDTunnelListener mListener;
	private boolean mHasBasicAuthorizationHeader = true;

	private String mMac;
	private String mPassword;
	private MDCloudDevice.MDCloudDeviceMydlink mConfigurations;
	private String mPublicIP;
	private String mPrivateIP;

	/**
	 * In relay mode the device is reached through a loopback port that getMultiTunnel hands out.
	 */
	private static final String TUNNEL_RELAY_IP = "127.0.0.1";
	private static final int TUNNEL_RELAY_RETRY_COUNT = 3;
	private TunnelWorker.TunnelConnType mTunnelType;
	private String TUNNEL_HOST_FORMAT_CTRL = "http://%s%s:%d";
	private String TUNNEL_HOST_FORMAT_DATA = "http://%s%s:%d";
	/**
	 * Default port given to the https scheme registered in getNewHttpClient.
	 */
	private int mHttpsPort;

	private TunnelWorker mTunnelWorker;
	/**
	 * Set only when connect is called during CLOSING; onTunnelState reads it once CLOSED arrives.
	 */
	private boolean mReconnect = false;
	/**
	 * Single-thread executor that initPool recreates on every buildTunnel, so control requests run
	 * one at a time in submission order; disconnect shuts it down.
	 */
	private ExecutorService pool = null;

	/**
	 * Copies the IPs out of the configurations; mTunnelType stays unset until buildTunnel or a
	 * worker callback decides it.
	 */
	public MDTunnel(String mac, String password,
			MDCloudDevice.MDCloudDeviceMydlink configurations) {
		mMac = mac;
		mConfigurations = configurations;
		mPassword = password;
		mPublicIP = configurations.public_ip;
		mPrivateIP = configurations.private_ip;
	}

	/**
	 * With no configurations, the host methods fall back to DEFAULT_DEVICE_LOCAL_HTTP_PORT, and
	 * getMydlinkDataStructure returns null, so buildTunnel ends in ERROR unless discovery finds
	 * the node.
	 */
	public MDTunnel(String mac, String ip, String password) {
		mMac = mac;
		mPrivateIP = ip;
		mPassword = password;
		mTunnelType = TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL;
	}

	public void setListener(MDTunnelListener listener) {
		mListener = listener;
	}

	/**
	 * Returns null unless READY. Local mode uses the private IP and private_port or the default
	 * port, remote mode uses public_ip and public_port, and relay mode uses loopback with the
	 * control port. Integer.parseInt throws NumberFormatException on a non-numeric port string.
	 */
	protected String getCtrlHost() {
		String host = null;

		if (mState == MDTunnelState.READY) {
			switch (mTunnelType) {
			case TUNNEL_CONN_TYPE_LOCAL: {
				int localPort = TunnelWorker.DEFAULT_DEVICE_LOCAL_HTTP_PORT;
				if (mConfigurations != null) {
					localPort = Integer.parseInt(mConfigurations.private_port);
				}
				host = String.format(Locale.US, TUNNEL_HOST_FORMAT_CTRL,
						getPassed(), mPrivateIP, localPort);
			}
				break;
			case TUNNEL_CONN_TYPE_REMOTE: {
				int remotePort = Integer.parseInt(mConfigurations.public_port);
				host = String.format(Locale.US, TUNNEL_HOST_FORMAT_CTRL,
						getPassed(), mPublicIP, remotePort);
			}
				break;
			case TUNNEL_CONN_TYPE_RELAY: {
				int port = mTunnelWorker.getMultiTunnel(1, 1);// n=1, control
				host = String.format(Locale.US, TUNNEL_HOST_FORMAT_CTRL,
						getPassed(), TUNNEL_RELAY_IP, port);
			}
				break;
			default:
				LogUtil.e(TAG,
						"Tunnel Type: " + mTunnelType.name() + " Unrecognized");
				break;
			}
		}

		return host;
	}

	/**
	 * Same mapping as getCtrlHost, except that relay mode asks getMultiTunnel for the data
	 * channel; getInputStream uses this host.
	 */
	public String getDataHost() {
		String host = null;

		if (mState == MDTunnelState.READY) {
			switch (mTunnelType) {
			case TUNNEL_CONN_TYPE_LOCAL: {
				int localPort = TunnelWorker.DEFAULT_DEVICE_LOCAL_HTTP_PORT;
				if (mConfigurations != null) {
					localPort = Integer.parseInt(mConfigurations.private_port);
				}
				host = String.format(Locale.US, TUNNEL_HOST_FORMAT_DATA,
						getPassed(), mPrivateIP, localPort);
			}
				break;
			case TUNNEL_CONN_TYPE_REMOTE: {
				int remotePort = Integer.parseInt(mConfigurations.public_port);
				host = String.format(Locale.US, TUNNEL_HOST_FORMAT_DATA,
						getPassed(), mPublicIP, remotePort);
			}
				break;
			case TUNNEL_CONN_TYPE_RELAY: {
				int port = mTunnelWorker.getMultiTunnel(1, 0);// n=1, data
				host = String.format(Locale.US, TUNNEL_HOST_FORMAT_DATA,
						getPassed(), TUNNEL_RELAY_IP, port);
			}
				break;
			default:
				LogUtil.e(TAG,
						"Tunnel Type: " + mTunnelType.name() + " Unrecognized");
				break;
			}
		}
		return host;
	}

	/**
	 * mPassword "abc" gives "admin:abc@"; a null password gives "", so the URL carries no user
	 * info.
	 */
	private String getPassed() {
		String passed = "";
		if (mPassword != null) {
			passed = String.format("admin:%s@", mPassword);
		}
		return passed;
	}

	/**
	 * Chains onto getString and parses the body into a key/value map; failures from getString are
	 * forwarded unchanged through TrivalFailCallback.
	 */
	public Promise<HashMap<String, String>> getInfo(final String api,
			List<NameValuePair> parameters, HashMap<String, String> header) {

		final Deferred<HashMap<String, String>> deferred = new Deferred<HashMap<String, String>>();

		getString(api, parameters, header)
				.done(new Promise.Done<String>() {
					@Override
					public void onDone(String result) {
						HashMap<String, String> info = string2Info(result);

						if (info != null) {
							// A body of "resultcode=unauthorized\r\n" parses to
							// {resultcode=unauthorized}, so the promise is rejected with "Auth
							// Fail" rather than resolved.
							if (info.containsKey("resultcode")
									&& info.get("resultcode").equals(
											"unauthorized")) {
								deferred.reject(new Exception("Auth Fail"));
							} else {
								deferred.resolve(info);
							}
						} else {
							deferred.reject(new Exception(
									"Unable to parse info: " + result));
						}
					}
				})
				.fail(new TrivalFailCallback(deferred));

		return deferred.promise();
	}

	public Promise<HashMap<String, String>> getInfo(String api) {
		return getInfo(api, null, null);
	}

	public Promise<String> getString(String api) {
		return getString(api, null, null);
	}

	/**
	 * The host is read once, at call time, so a queued request keeps that host even if the state
	 * changes before it runs.
	 */
	public Promise<String> getString(final String api,
			final List<NameValuePair> parameters,
			final HashMap<String, String> header) {
		LogUtil.d(TAG, "getString " + api);

		final Deferred<String> deferred = new Deferred<String>();

		final String host = getCtrlHost();

		if (host != null) {
			Runnable r = new Runnable() {
				public void run() {
					String url = host + "/" + api;

					// Parameters a=1 and b="x y" give "host/api?a=1&b=x+y"; a null value is
					// appended as the text "null" by string concatenation.
					if (parameters != null) {
						boolean first = true;

						for (NameValuePair parameter : parameters) {
							if (first) {
								first = false;

								url += "?";
							} else {
								url += "&";
							}

							url += parameter.getName() + "="
									+ encodeValue(parameter.getValue());
						}
					}

					String outcome = null;

					try {
						outcome = UrlUtil.getString(getNewHttpClient(), url,
								header);
					} catch (HttpRuntimeException e) {
						LogUtil.e(TAG, "Request not 200 OK");
					}

					if (outcome != null) {
						LogUtil.d(TAG, "getString " + api + " : " + outcome);
						deferred.resolve(outcome);
					} else {
						deferred.reject(new Exception("Request " + url
								+ " failed"));
					}
				}
			};

			pool.execute(r);
		} else {
			deferred.reject(new Exception("Tunnel not ready"));
		}
		
		return deferred.promise();
	}
	
	public Promise<InputStream> getInputStream(final String api, final HashMap<String, String> header) {
		final Deferred<InputStream> deferred = new Deferred<InputStream>();
		
		// Uses the data channel and a thread of its own, so a stream never occupies the single
		// control thread in pool.
		final String host = getDataHost();
		
		if (host != null) {
			final String url = host + "/" + api;
			
			(new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream outcome = null;
					
					try {
						outcome = UrlUtil.getInputStream(getNewHttpClient(), url, header);
					} catch (HttpRuntimeException e) {
						LogUtil.e(TAG, "Request not 200 OK");
					}
					
					if (outcome != null) {
						deferred.resolve(outcome);
					} else {
						deferred.reject(new Exception("Request " + url + " failed"));
					}
				}
			})).start();
		} else {
			deferred.reject(new Exception("Tunnel not ready"));
		}
		
		return deferred.promise();
	}
	
	public Promise<InputStream> getInputStream(String api) {
		return getInputStream(api, null);
	}

	/**
	 * Mirrors getInfo, but over postString, with the same "Auth Fail" check on resultcode.
	 */
	public Promise<HashMap<String, String>> postInfo(String api,
			List<NameValuePair> parameters,
			HashMap<String, String> header) {

		final Deferred<HashMap<String, String>> deferred = new Deferred<HashMap<String, String>>();

		postString(api, parameters, header)
				.done(new Promise.Done<String>() {
					@Override
					public void onDone(String result) {
						HashMap<String, String> info = string2Info(result);

						if (info != null) {
							if (info.containsKey("resultcode")
									&& info.get("resultcode").equals(
											"unauthorized")) {
								deferred.reject(new Exception("Auth Fail"));
							} else {
								deferred.resolve(info);
							}
						} else {
							deferred.reject(new Exception(
									"Unable to parse info: " + result));
						}
					}
				})
				.fail(new TrivalFailCallback(deferred));

		return deferred.promise();
	}

	public Promise<HashMap<String, String>> postInfo(String api,
			List<NameValuePair> parameters) {
		return postInfo(api, parameters, null);
	}

	/**
	 * Unlike getString, the parameters go to UrlUtil.postString and are not appended to the URL.
	 */
	public Promise<String> postString(final String api, final List<NameValuePair> parameters, final HashMap<String, String> header) {
		LogUtil.d(TAG, "postString " + api);		
		
		final Deferred<String> deferred = new Deferred<String>();
		
		final String host = getCtrlHost();

		if (host != null) {
			final String url = host + "/" + api;
			
			Runnable r = new Runnable() {
				public void run() {
					String outcome = null;
					
					try {
						outcome = UrlUtil.postString(getNewHttpClient(), url, parameters, header);	
					} catch (HttpRuntimeException e) {
						LogUtil.e(TAG, "Tunnl POST Request not 200 OK");
					}

					if (outcome != null) {
						LogUtil.d(TAG, "postString " + api + " : " + outcome);
						deferred.resolve(outcome);
					} else {
						deferred.reject(new Exception("Request " + url + " failed"));
					}
				}
			};
			
			pool.execute(r);
		} else {
			deferred.reject(new Exception("Tunnel not ready"));
		}

		return deferred.promise();
	}

	public Promise<String> postString(String api, List<NameValuePair> parameters) {
		return postString(api, parameters, null);
	}

	/**
	 * Settles synchronously: true when the configurations were absent or not equal and have been
	 * replaced along with password and IPs, false otherwise. It does not rebuild the tunnel; later
	 * host building and buildTunnel read the new values.
	 */
	public Promise<Boolean> update(MDCloudDevice.MDCloudDeviceMydlink configurations) {
		Deferred<Boolean> deferred = new Deferred<Boolean>();

		if (mConfigurations == null || !mConfigurations.equals(configurations)) {
			LogUtil.v(TAG, "Update configurations");
			mConfigurations = configurations;
			mPassword = configurations.password;
			mPublicIP = configurations.public_ip;
			mPrivateIP = configurations.private_ip;
			deferred.resolve(true);
		} else {
			deferred.resolve(false);
		}

		return deferred.promise();
	}

	public void connect() {
		LogUtil.v(TAG, "Connect in state: " + mState.name());

		// Cleared first, so a reconnect stays pending only when this call is made during CLOSING.
		mReconnect = false;

		switch (mState) {
		case INIT:
		case ERROR:
			buildTunnel();
			break;
		case READY:
			// Forced so the listener hears READY again even though the state is unchanged.
			goState(MDTunnelState.READY, true);
			break;
		case CLOSING:
			// Falls through to default on purpose; the rebuild waits for the worker's CLOSED
			// callback.
			mReconnect = true;
		default:
			break;
		}
	}

	public void disconnect() {
		LogUtil.v(TAG, "disconnect");

		// Setting INIT first makes a running buildTunnel thread see a state other than PREPARING
		// and abandon its work, and it makes the host methods return null.
		goState(MDTunnelState.INIT, false);

		if (pool != null) {
			// shutdown lets queued requests finish, but later execute calls are refused.
			pool.shutdown();
		}

		if (!isLocalMode()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Uses the same lock as buildTunnel's worker creation, so a worker is either
					// fully created before this stop or not created at all.
					synchronized (MDTunnel.this) {
						if (mTunnelWorker != null) {
							mTunnelWorker.stopTunnel();
						}

						mTunnelWorker = null;
					}
				}
			}).start();
		}

	}

	private void buildTunnel() {
		LogUtil.v(TAG, "buildTunnel ");

		// Set before the thread starts; the thread checks it again later to detect a disconnect or
		// other change made meanwhile.
		goState(MDTunnelState.PREPARING, false);

		initPool();

		new Thread(new Runnable() {
			public void run() {
				// A node known to discovery means the device is on the local network, so no
				// TunnelWorker is needed.
				MDNode node = MDManager.getInstance().getDiscovery().getNode(mMac);

				if (node != null) {
					// local mode
					LogUtil.w(TAG, "Local Mode");
					if (mState != MDTunnelState.PREPARING) {
						return;
					}
					mTunnelType = TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL;
					goState(MDTunnelState.READY, false);
				} else {
					LogUtil.w(TAG, "Tunnel Mode");
					// Tunnel mode (cloud)
					Device mydlinkTunnelDevice = getMydlinkDataStructure();

					if (mydlinkTunnelDevice != null) {
						synchronized (MDTunnel.this) {
							if (mState != MDTunnelState.PREPARING) {
								return;
							}
							mTunnelWorker = new TunnelWorker();
							// getMydlinkDataStructure is called again here and builds a fresh
							// Device, separate from the one tested above.
							mTunnelWorker.setDevice(getMydlinkDataStructure());
							mTunnelWorker.enableMultiTunnel(true);
							mTunnelWorker.setContext(MDManager.getInstance().getContext());
							mTunnelWorker.setReplayRetryCount(TUNNEL_RELAY_RETRY_COUNT);
							mTunnelWorker.setTunnelWorkerListener(MDTunnel.this);
							// The result arrives asynchronously through onTunnelState.
							mTunnelWorker.createTunnel();
						}
					} else {
						// Reached when the MAC or the configurations are null.
						goState(MDTunnelState.ERROR, false);
					}

				}
			}
		}).start();
	}

	public boolean isLocalMode() {
		return mState == MDTunnelState.READY
				&& mTunnelType == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL;
	}

	/**
	 * Skips unchanged states unless forced; the listener is called on whichever thread makes the
	 * change, often a background or worker thread.
	 */
	protected void goState(MDTunnelState state, boolean force) {
		if (force || mState != state) {
			mState = state;

			if (mListener != null) {
				mListener.onTunnelStateChanged(this, mState);
			}
		}
	}

	@Override
	public void onDeviceInfo(Device device) {
	}

	@Override
	public void onTunnelState(Device device, TunnelWorker.TunnelConnState state,
			TunnelWorker.TunnelConnType type, TunnelWorker.TunnelErrorCode errorCode) {
		if (state == null)
			return;

		LogUtil.d(TAG, state.name());

		switch (state) {
		case TUNNEL_CONN_STATE_READY:
			// Recorded before going READY, so a listener reacting to READY gets the right host
			// from getCtrlHost.
			mTunnelType = type;
			goState(MDTunnelState.READY, false);
			break;
		case TUNNEL_CONN_STATE_ERROR:
			goState(MDTunnelState.ERROR, false);
			break;
		case TUNNEL_CONN_STATE_CLOSED:
			// CLOSED during CLOSING returns to INIT and runs any pending reconnect; CLOSED in
			// INIT, after disconnect, is ignored; in any other state it counts as ERROR.
			if (mState == MDTunnelState.CLOSING) {
				goState(MDTunnelState.INIT, false);

				if (mReconnect) {
					connect();
				}
			} else if (mState != MDTunnelState.INIT) {
				goState(MDTunnelState.ERROR, false);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shuts down the previous executor before replacing it.
	 */
	private void initPool() {
		if (pool != null) {
			pool.shutdown();
		}

		pool = Executors.newSingleThreadExecutor();		
	}

	/**
	 * Builds TLS sockets from its own SSLContext, whose trust manager delegates every check to the
	 * platform default X509 trust manager, and adds an extra cipher suite to each SSL socket it
	 * creates.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			// Takes the first trust manager and casts it; a ClassCastException here, like the
			// declared exceptions, leads getNewHttpClient to its fallback client.
			final X509TrustManager defaultTm = (X509TrustManager) tmf
					.getTrustManagers()[0];

			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					defaultTm.checkClientTrusted(chain, authType);
				}

				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					defaultTm.checkServerTrusted(chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers() {
					return defaultTm.getAcceptedIssuers();
				}
			};

			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		/**
		 * Used when TLS is layered over an already connected socket.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			Socket newSocket = sslContext.getSocketFactory().createSocket(
					socket, host, port, autoClose);

			if (newSocket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) newSocket;

				List<String> enabledCipherSuites = new ArrayList<String>(
						Arrays.asList(sslSocket.getEnabledCipherSuites()));

				enabledCipherSuites.add("SSL_RSA_WITH_3DES_EDE_CBC_SHA");

				String[] cipherSuites = enabledCipherSuites
						.toArray(new String[enabledCipherSuites.size()]);

				sslSocket.setEnabledCipherSuites(cipherSuites);
			}

			return newSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			Socket newSocket = sslContext.getSocketFactory().createSocket();

			if (newSocket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) newSocket;

				List<String> enabledCipherSuites = new ArrayList<String>(
						Arrays.asList(sslSocket.getEnabledCipherSuites()));

				enabledCipherSuites.add("SSL_RSA_WITH_3DES_EDE_CBC_SHA");

				String[] cipherSuites = enabledCipherSuites
						.toArray(new String[enabledCipherSuites.size()]);

				sslSocket.setEnabledCipherSuites(cipherSuites);
			}

			return newSocket;
		}
	}
	
	/**
	 * Builds a new client, with its own connection manager, for each request; any exception during
	 * setup falls back to a DefaultHttpClient with its default schemes.
	 */
	public AbstractHttpClient getNewHttpClient() {
		AbstractHttpClient client;

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());

			// load(null, null) initializes an empty keystore, which must happen before the store
			// is handed to the socket factory.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, mHttpsPort));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}

		return client;
	}

	/**
	 * Form-encodes the value, for example "a b&c" to "a+b%26c"; null passes through as null.
	 */
	private static String encodeValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Splits on CRLF only, then cuts each line at its first '='. "name=a=b\r\nflag" gives
	 * {name="a=b"}, a line without '=' is skipped, and a repeated key keeps its last value. Always
	 * returns a map, possibly empty.
	 */
	private HashMap<String, String> string2Info(String infoString) {
		HashMap<String, String> hash = new HashMap<String, String>();

		String lines[] = infoString.split("\r\n");

		for (String s : lines) {
			String[] elements = s.split("=", 2);

			if (elements.length == 2) {
				String key = elements[0];
				String value = elements[1];

				hash.put(key, value);
			}
		}

		return hash;
	}

	/**
	 * Forwards an upstream failure unchanged to the wrapping Deferred.
	 */
	private class TrivalFailCallback extends Promise.Fail {
		Deferred deferred;

		public TrivalFailCallback(Deferred deferred) {
			this.deferred = deferred;
		}

		@Override
		public void onFail(Exception e) {
			deferred.reject(e);
		}
	}
	
	/**
	 * Plain holder converted into a TunnelWorker Device; Integer.parseInt throws when mydlinkId is
	 * null or not numeric.
	 */
	public static class MDTunnelDevice {
		public String mac;
		public String localIp;
		public String remoteIp;
		public String mydlinkId;
		public String site;
		public String auth;
		public String password;

		public Device toDlinkTunnelDevice() {
			Device dlinkTunnelDevice = new Device();
			dlinkTunnelDevice.setMac(this.mac);
			dlinkTunnelDevice.setLocalIP(this.localIp);
			dlinkTunnelDevice.setUpnpIP(this.remoteIp);
			dlinkTunnelDevice.setSite(this.site);
			dlinkTunnelDevice.setMydlinkno(Integer.parseInt(this.mydlinkId));
			dlinkTunnelDevice.setInterface(this.auth);
			dlinkTunnelDevice.setServcType(1);
			return dlinkTunnelDevice;
		}
	}

	public static enum MDTunnelState {
		INIT, PREPARING, READY, CLOSING, ERROR;
	};
	
	/**
	 * Returns null when the MAC or the configurations are missing. Otherwise it fills slots 0 and
	 * 2 of getDeviceInfo with the private and public ports, and parseInt on mydlink_id may throw.
	 */
	private Device getMydlinkDataStructure() {
		Device mydLinkTunnelDevice = null;
		
		if (mMac != null && mConfigurations != null) {
			mydLinkTunnelDevice = new Device();
			mydLinkTunnelDevice.setMac(mMac);
			mydLinkTunnelDevice.setLocalIP(mConfigurations.private_ip);
			mydLinkTunnelDevice.setUpnpIP(mConfigurations.public_ip);
			mydLinkTunnelDevice.getDeviceInfo()[0] = mConfigurations.private_port;
			mydLinkTunnelDevice.getDeviceInfo()[2] = mConfigurations.public_port;
			mydLinkTunnelDevice.setSite(mConfigurations.signal_addr);
			mydLinkTunnelDevice
					.setMydlinkno(Integer.parseInt(mConfigurations.mydlink_id));
			mydLinkTunnelDevice.setInterface(mConfigurations.auth_key);
			mydLinkTunnelDevice.setServcType(1);
		} else {
			LogUtil.e(TAG, "null mac or configuration");
		}
		
		return mydLinkTunnelDevice;
	}
}
