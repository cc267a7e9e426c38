/*
 * Keeps a long-lived TLS connection to a relay server and turns pushed notifications into events
 * posted on the EventBus. start() fetches relay details from the cloud, initSocket opens and
 * verifies the socket, writeHeader sends the identifying request, and ReaderThread reads chunks,
 * parsing and acknowledging each one, all on separate worker threads. The volatile status field
 * ties these threads together: INIT, then PREPARING, then READY, with ERROR on any failure. The
 * reader runs only while the status is READY; stop() returns it to INIT, while a dropped
 * connection or a restored network leads to restart().
 */
package com.obnonor.dch.monitor;

import com.obnonor.dch.MDConnectionManager;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.cloud.data.MDCloudRelay;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Promise;

public class MDMonitor {

	/**
	 * Filled in by writeHeader with the mobile id and relay hash; the body is quoted key-value
	 * lines, not a JSON object.
	 */
	private static final String MONITOR_HEADER_FORMAT = "POST /connect HTTP/1.1\r\nContent-Type: text\r\n\r\n\"did\":\"%s\"\r\n\"hash\":\"%s\"\r\n";
	/**
	 * Sent after every chunk the reader receives; the Content-Length of 9 matches the nine
	 * characters of the body.
	 */
	private static final String MONITOR_ACK = "HTTP 200 OK \r\nContent-Type: text\r\nContent-Length: 9\r\n\r\nresponse!";
	private static final String TAG = "MDMonitor";
	/**
	 * Taken from a system property, falling back to 443 when the property is unset or not an
	 * integer.
	 */
	private static final int RELAY_PORT = Integer.getInteger("mdmonitor.relay_port", 443);
	
	//Singleton
	private static MDMonitor sInstance;

	/**
	 * Updated by connection-state events; after a disconnect the reader uses it to choose between
	 * restarting and staying in ERROR.
	 */
	private boolean isConnected = true;
	private String mRelayServer;
	private String mMobileId;
	private String mRelayHash;
	private Socket mSocket;
	private BufferedReader mReader;
	private BufferedWriter mWriter;
	
	/**
	 * Volatile because worker threads write it and the reader loop polls it without holding the
	 * object lock.
	 */
	private volatile MDMonitorStatus mStatus = MDMonitorStatus.INIT;
	
	public static MDMonitor getInstance() {
		if (sInstance == null) {
			sInstance = new MDMonitor();
		}
		return sInstance;
	}
	
	/**
	 * Registers with the default EventBus so onEvent receives connection-state changes.
	 */
	public MDMonitor() {
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Forcing INIT lets start() pass its guard even from ERROR or READY.
	 */
	private synchronized void restart() {
		mStatus = MDMonitorStatus.INIT;
		start();
	}
	
	private static void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void start() {
		
		// Only INIT may start, so a call while preparing, connected or failed is logged and
		// ignored until stop() or restart() resets the status.
		if (mStatus != MDMonitorStatus.INIT) {
			LogUtil.e(TAG, "Unable to start monitor in status " + mStatus.name());
			return;
		}
			
		mStatus = MDMonitorStatus.PREPARING;
		LogUtil.d(TAG, "Monitor start...");
		
		MDCloud cloud = MDManager.getInstance().getCloud();
		
		// The relay lookup is asynchronous, so start() returns while the status is still PREPARING
		// and the callbacks run outside this lock.
		cloud.getRelay().done(new Promise.Done<MDCloudRelay>() {
			
			@Override
			public void onDone(MDCloudRelay result) {
				
				// The fields set here are read later by the socket and header threads without
				// further locking.
				MDMonitor monitor = MDMonitor.this;
				
				monitor.mMobileId = result.mid;
				monitor.mRelayHash = result.relay_hash;
				// drop the "https://" prefix to get the host name
				monitor.mRelayServer = result.relay_server.substring(8);
				
				//initialize the socket connection
				monitor.initSocket();

			}
			
		}).fail(new Promise.Fail() {
			
			@Override
			public void onFail(Exception err) {
				LogUtil.d(TAG, "Montiro failed to get relay server info: " + err.getMessage());
				// ERROR lets a later connection-restored event trigger restart().
				mStatus = MDMonitorStatus.ERROR;
			}
		});	
	}
	
	public synchronized void stop() {
		// Synchronized with start() and restart().
		mStatus = MDMonitorStatus.INIT;
		
		// The reference is cleared under the lock and the socket is closed on another thread so
		// the caller does not block; closing also breaks a blocked read in the reader.
		final Socket socket = mSocket;
		mSocket = null;
		if (socket != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Close the socket and its in/out streams
					closeSocket(socket);
				}
			}).start();
		}

	}
	
	private void initSocket() {
		
		LogUtil.d(TAG, "Monitor Init");
				
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
				
				try {
					
					// After the handshake, the platform default verifier checks the session
					// certificate against the host name. On a mismatch the socket is closed and
					// the thrown SSLPeerUnverifiedException, an IOException, lands in the ERROR
					// branch below.
					SSLSocket socket = (SSLSocket)factory.createSocket(mRelayServer, RELAY_PORT);
					socket.startHandshake();
					if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mRelayServer, socket.getSession())) {
						socket.close();
						throw new SSLPeerUnverifiedException("Relay host name does not match certificate");
					}
					// The socket is published only after it has been verified.
					mSocket = socket;
					mSocket.setKeepAlive(true);
		            
					mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
		            mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
               
		            writeHeader();	            
				} 
				catch (UnknownHostException e) {
					e.printStackTrace();
					mStatus = MDMonitorStatus.ERROR;
				} 
				catch (IOException e) {
					e.printStackTrace();
					mStatus = MDMonitorStatus.ERROR;
				}				
			}
		}).start();		
	}
	
	private void writeHeader() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String header = String.format(MONITOR_HEADER_FORMAT, 
						mMobileId,
						mRelayHash);
				
				try {
					mWriter.write(header);
					mWriter.flush();
					// READY must be set before the reader starts, because ReaderThread loops only
					// while the status is READY.
					mStatus = MDMonitorStatus.READY;
					LogUtil.d(TAG, "Monitor Started");
					new ReaderThread().start();
				} 
				catch (IOException e) {
					e.printStackTrace();
					mStatus = MDMonitorStatus.ERROR;
					closeSocket(mSocket);
				}				
			}
		}).start();		
	}
	
	/**
	 * Sent on its own thread so the reader can go back to reading at once; a failure is only
	 * logged and leaves the status unchanged.
	 */
	private void writeAck() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					mWriter.write(MONITOR_ACK);
					mWriter.flush();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}).start();			
	}	
	
	/**
	 * Treats the text after the first blank line as the JSON body, so a chunk without a blank line
	 * is dropped. An event is posted only when its type was set, meaning request_id and notify_id
	 * were both parsed.
	 */
	private void parseEvent(final String content) {
		//split the header and content
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String[] split = content.split("\r\n\r\n");
				if (split.length > 1) {
					String data = split[1];
					EventMonitor event = new EventMonitor(data);
					if (event.type != null) {
						EventBus.getDefault().post(event);
					}
				}				
			}
		}).start();
		
	}
	
	/**
	 * Reconnects only from ERROR, so a restored connection does not disturb a monitor that is
	 * preparing, running or stopped.
	 */
	public void onEvent(MDConnectionManager.EventConnectionStateChanged evt) {
		isConnected = evt.isConnected();
		if (isConnected) {
			//If there is a error during connection, reconnect monitor after connection is restored
			if (mStatus == MDMonitorStatus.ERROR) {
				restart();
			}
		}
	}
	
	public class EventMonitor {
		public String requestId;
		public EventType type;
		public String did = null;
		public int vm_id = -1;
		public int module_id = -1;
		public boolean online = false;
		public boolean opstatus = false;
		public boolean contact_state = false;
		public boolean issounding = false;
		public int upgrade_status = 0;
		public int current_state = 0;
		public Date time;
		
		public EventMonitor(String data) {									
			// No time zone is set, so created_at is read in the device's default zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
			try {
				JSONObject jsonEventMonitor = new JSONObject(data);
				
				requestId = jsonEventMonitor.getString("request_id");
				String notifyId = jsonEventMonitor.getString("notify_id");
				type = EventType.fromCode(notifyId);
				JSONObject jsonData = jsonEventMonitor.getJSONObject("data");
				
				did = jsonData.optString("did", null);
				module_id = jsonData.optInt("module_id", -1);
				vm_id = jsonData.optInt("vm_id", -1);
				// Flags arrive as integers: only 1 counts as true, and any other value or a
				// missing key counts as false.
				online = jsonData.optInt("online", 0) == 1;
				opstatus = jsonData.optInt("opstatus", 0) == 1;
				contact_state = jsonData.optInt("contact_state", 0) == 1;
				issounding = jsonData.optInt("issounding", 0) == 1;
				upgrade_status = jsonData.optInt("upgrade_status", 0);
				current_state = jsonData.optInt("current_state", 0);

				// When only module_id is given, vm_id is derived by integer division; module_id
				// 1203 gives vm_id 12.
				if (vm_id == -1 && module_id != -1) {
					vm_id = module_id / 100;
				}
				
				String created_at = jsonEventMonitor.getString("created_at");
				// A parse failure leaves time null while the earlier fields stay set, so the event
				// is still posted.
				time = sdf.parse(created_at);
				
				LogUtil.d(TAG, "Monitor: " + created_at + " / " + type.name() + " / " + jsonData.toString());

			} 
			catch (JSONException e) {
				e.printStackTrace();
			} 
			catch (ParseException e) {
				e.printStackTrace();
			}			
		}
	}
	
	public enum EventType {
		Undefined,
		DeviceStateChanged,
		OpStatusChanged, 
		ContactStatusChanged,
		SirenStatusChanged,
		FwUpgradeStatusChanged,
		YaleLockCurrentStateChanged;
		
		/**
		 * Codes not listed, such as 1003, map to Undefined rather than null.
		 */
		static EventType fromCode(String notifyId) {
			int code = Integer.parseInt(notifyId);
			EventType type = Undefined;
			switch (code) {
				case 1001:
					type =  DeviceStateChanged;
					break;
				case 1002:
					type =  OpStatusChanged;
					break;
				case 1004:
					type =  ContactStatusChanged;
					break;
				case 1005:
					type =  SirenStatusChanged;
					break;
				case 1006:
					type =  FwUpgradeStatusChanged;
					break;
				case 1007:
					type =  YaleLockCurrentStateChanged;
					break;			
			}
			return type;
		}
	}	
	
	private class ReaderThread extends Thread {
		
		@Override
		public void run() {
			
			// Each read returns up to 16384 characters of whatever has arrived, and that text is
			// handled as one message and then acknowledged.
			char buffer[] = new char[16 * 1024];
			try {
				while(mStatus == MDMonitorStatus.READY) {
					int cnt = mReader.read(buffer, 0, buffer.length);
					// A negative count means the server ended the stream.
					if (cnt < 0) {
						break;
					}
					String content = new String(buffer, 0, cnt);
					LogUtil.d(TAG, "Content: " + content);
					parseEvent(content);
					writeAck();
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			// A status still at READY means the connection ended without stop(), which would have
			// set INIT.
			if (mStatus == MDMonitorStatus.READY) {
				LogUtil.d(TAG, "Monitor Disconnected");
				closeSocket(mSocket);
				//try to reconnect if it is due to network problem 
				if (isConnected) {
					// restart() fetches the relay details again and reconnects; when offline,
					// ERROR waits for onEvent instead.
					restart();
				}
				else {
					mStatus = MDMonitorStatus.ERROR;
				}
			}
			else {
				LogUtil.d(TAG, "Monitor Stopped");
			}
			
			// Thread.run does nothing here because no Runnable was given to the constructor.
			super.run();
		}
	}
	
	private enum MDMonitorStatus {
		INIT,
		PREPARING,
		READY,
		ERROR
	}
}
