/*
 * Keeps one TunnelWorker per device number, returned by getMydlinkno(), and passes each worker's
 * connection results to registered observers. createTunnel returns at once; on a new thread, under
 * the TunnelMgr.class lock, it copies the device and attaches a TunnelWorkerListener before
 * starting the worker. The listener records the reachable ip and port in ipPorts, writes them back
 * into the caller's Device, and tears the tunnel down on error or close. The three maps are shared
 * state: workers and ipPorts are keyed by device number, and listenerList is keyed by worker.
 * Observers get every state except NOT_READY through upateMsg, with the device number as the id.
 */
package com.drarano.framework.protocol.tunnel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.util.HttpClientHelperEx;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TunnelMgr implements IEventSubject{
	String TAG = "TunnelMgr";
	public List<IEventObserver> mObservers;
	boolean mAutoMode = false;
	/**
	 * Service type 0 means auto: onDeviceInfo later replaces it with 2 or 1 from the device's cap
	 * bits.
	 */
	private int SERVICE_TYPE_AUTO = 0;
	
	HashMap<Integer, TunnelWorker> workers = new HashMap<Integer, TunnelWorker>();
	HashMap<Integer, DevIpPort> ipPorts = new HashMap<Integer, DevIpPort>();
	/**
	 * Keyed by worker so that removeTunnel and clearAll can detach the exact listener before
	 * stopping the worker.
	 */
	HashMap<TunnelWorker, TunnelWorkerListener> listenerList = new HashMap<TunnelWorker, TunnelWorkerListener>();
	static boolean isLock = false;
	
	public TunnelMgr(Context ctx)
	{
	    mCtx = ctx;
	    mObservers = new ArrayList<IEventObserver>();
	}
	
	private void updateData(int nType, Object obj)
	{
	    upateMsg(nType, obj);
	}

	/**
	 * Uses the auto service type.
	 */
	public void createTunnel(final Device advDev, final boolean enableMultiTunnel)
	{
		createTunnel(advDev, enableMultiTunnel, SERVICE_TYPE_AUTO);
	}

	/**
	 * Does nothing for a null advDev or for a device number that already has a worker, so repeated
	 * calls never start a second tunnel for the same device.
	 */
	public void createTunnel(final Device advDev, final boolean enableMultiTunnel, final int serviceType)
	{
		new Thread(new Runnable(){
			@Override
			public void run() {
				// This is the same lock that clearAll takes, so the lookup and the later
				// workers.put cannot interleave with another createTunnel or with clearAll.
				if(advDev != null) synchronized (TunnelMgr.class)
				{
					TunnelWorker worker = workers.get(advDev.getMydlinkno()); 
					if(worker == null)
					{
						// The worker gets a fresh copy, while advDev stays the caller's object,
						// which the listener later fills in with ports and caps.
						Device dev = new Device();
						if(initDev(dev, advDev))
						{
							worker = new TunnelWorker();
							worker.enableMultiTunnel(enableMultiTunnel);
							worker.setContext(mCtx);
							TunnelWorkerListener listener = new TunnelWorkerListener(advDev,worker,serviceType);
							// The listener is stored before the tunnel starts, so a later
							// removeTunnel can find and detach it.
							listenerList.put(worker, listener);
							
							// In auto mode dev keeps the service type it was constructed with.
							if(serviceType != SERVICE_TYPE_AUTO)
							{
								dev.setServcType(serviceType);
							}
							worker.setDevice(dev);
							worker.setTunnelWorkerListener(listener);
	    				    // The worker is registered before createTunnel, so callbacks that call
	    				    // removeTunnel for this number find it.
	    				    workers.put(advDev.getMydlinkno(), worker);
							worker.createTunnel();
						}
					}
				}
			}
	    }).start();
	}

	/**
	 * Returns null when no tunnel was created for this number or it has been removed.
	 */
	public TunnelWorker getTunnelByMydlinkNo(Integer mydlinkNo)
	{
		return workers.get(mydlinkNo);
	}
	
	public DevIpPort getIpPortByMydlinkNo(Integer mydlinkNo)
	{
        return ipPorts.get(mydlinkNo);
	}
	
	/**
	 * Returns true only if a worker was registered. The ipPorts entry is dropped either way, and
	 * the listener is detached before stopTunnel.
	 */
	public boolean removeTunnel(Integer mydlinkNo)
	{
		boolean rsl = false;
		
		TunnelWorker tunnelWorker = null;
		if(workers != null)
		{
			tunnelWorker = workers.remove(mydlinkNo);
			if(tunnelWorker != null)
			{
				TunnelWorkerListener listener = listenerList.get(tunnelWorker);
				if( listener != null )
				{
					tunnelWorker.removeTunnelWorkerListener(listener);
					listenerList.remove(tunnelWorker);
				}
				tunnelWorker.stopTunnel();	
				rsl = true;
			}
		}
		
		if(ipPorts != null)
		{
			ipPorts.remove(mydlinkNo);
		}

		return rsl;
	}
	
	public void clearAll()
	{
		synchronized (TunnelMgr.class)
		{
			 Iterator<Map.Entry<Integer, TunnelWorker>> it = workers.entrySet().iterator();
			 while (it.hasNext()) { 
			        Map.Entry<Integer, TunnelWorker> pairs = it.next();
			        TunnelWorker worker = pairs.getValue();
			        
			        TunnelWorkerListener listener = listenerList.get(worker);
			        if(listener != null)
			        {
			        	worker.removeTunnelWorkerListener(listener);
			        	listenerList.remove(worker);
			        }
			        worker.stopTunnel();
			 }
			 
		     // The maps are cleared after the loop, not through the iterator, so the loop itself
		     // never changes workers.
		     workers.clear();
		     ipPorts.clear();
		}
	}
	
	protected Context mCtx;
	
	/**
	 * Copies only the address, identity and naming fields. It returns false only when either
	 * argument is null.
	 */
	private boolean initDev(Device dev, Device advDev)
	{
		boolean rsl = false;
		
		if(dev != null && advDev != null)
		{
			dev.setMac(advDev.getMac());
			dev.setMydlinkno(advDev.getMydlinkno());
			dev.setInterface(advDev.getInterface());
			dev.setSite(advDev.getSite());
			dev.setLocalIP(advDev.getLocalIP());
			dev.setUpnpIP(advDev.getUpnpIP());
			dev.setDeviceName(advDev.getDeviceName());
			dev.setDeviceModel(advDev.getDeviceModel());
			rsl = true;
		}
		
		return rsl;
	}

	/**
	 * One listener per worker. It holds the caller's Device and updates its address fields as
	 * tunnel states arrive.
	 */
	class TunnelWorkerListener implements TunnelWorker.OnTunnelWorkerListener
	{
		Device advDev;
		TunnelWorker worker;
		/**
		 * Changed by onDeviceInfo when it starts as auto, so later getTunnel calls use the
		 * resolved type.
		 */
		int serviceType;
		boolean bHttps;
		boolean bAuto;
		
		public TunnelWorkerListener(Device _advDev,TunnelWorker _worker,int _serviceType) 
		{
			worker = _worker;
			advDev = _advDev;
			serviceType = _serviceType;
			
			bAuto = false;
		}
		
        /**
         * Example: cap 6 gives 6 & 2 = 2, so HTTPS with type 2; cap 5 gives 0, so HTTP with type
         * 1. Once resolved, serviceType is no longer 0, so a second call sets bAuto to false.
         */
        @Override
        public void onDeviceInfo(Device device)
        {
        	if(SERVICE_TYPE_AUTO == serviceType)
        	{
        		bAuto = true;
        		// cap bit 2: device supports HTTPS
        		if((device.getCap() & 2) != 0)
        		{
        			Log.d(TAG,"TUNNEL_SERVC_TYPE_HTTPS");
        			bHttps = true;
        			serviceType = 2;
        		}
        		else
        		{
        			Log.d(TAG,"TUNNEL_SERVC_TYPE_HTTP");
        			serviceType = 1;
        			bHttps = false;
        		}
        	}
        	else
        	{
        		bAuto = false;
        	}
        }
        
		@Override
		public void onTunnelState(Device device, TunnelWorker.TunnelConnState state, TunnelWorker.TunnelConnType type, TunnelWorker.TunnelErrorCode code){
			// A null state is ignored and no observer is notified.
			if(state != null)
			{
				TunnelRsp rsp = new TunnelRsp();
				rsp.setErrCode(code);
				rsp.setErrMsg(code.name());
				rsp.setState(state);
				rsp.setType(type);
				switch(state)
				{
				case TUNNEL_CONN_STATE_NOT_READY:
					Log.d(TAG, "TUNNEL_CONN_STATE_NOT_READY");
					break;
				case TUNNEL_CONN_STATE_READY:
					// These defaults remain if type matches none of the three cases below.
					String ip = "";
					int port = 80;
					if(type != null)
					{
						switch(type)
						{
						case TUNNEL_CONN_TYPE_LOCAL:
							ip = device.getLocalIP();
							// The port is the worker's tunnel port for the resolved service type.
							port = worker.getTunnel(serviceType);
							if(bAuto)
							{
								worker.getTunnel(1);
							}
							else
							{
								worker.getTunnel(serviceType);
							}
							Log.d(TAG, "TUNNEL_CONN_TYPE_LOCAL ip="+ip+"port="+port);
							// The caller's Device now carries the local address and tunnel port.
							advDev.setLocalIP(ip);
							advDev.setLocalPort(port);
							break;
						case TUNNEL_CONN_TYPE_REMOTE:
							ip = device.getUpnpIP();
							port = worker.getTunnel(serviceType);
							if(bAuto)
							{
								worker.getTunnel(1);
							}
							else
							{
								worker.getTunnel(serviceType);
							}
							Log.d(TAG, "TUNNEL_CONN_TYPE_REMOTE ip="+ip+"port="+port);
							advDev.setUpnpIP(ip);
							advDev.setUpnpPort(port);
							break;
						case TUNNEL_CONN_TYPE_RELAY:
							// Relay tunnels are reached through the loopback address, so the
							// tunnel port is what tells devices apart.
							ip = "127.0.0.1";
							port = worker.getTunnel(serviceType);
							if(bAuto)
							{
								worker.getTunnel(1);
							}
							else
							{
								worker.getTunnel(serviceType);
							}
							Log.d(TAG, "TUNNEL_CONN_TYPE_RELAY ip="+ip+" port="+port);
							advDev.setUpnpIP(ip);
							advDev.setUpnpPort(port);
							break;
						}
						
						rsp.setDevice(device);
						// The caller's Device takes the caps that the worker reported.
						advDev.setCap(device.getCap());
						
						// With multi-tunnel, index 0 and index 1 are separate ports.
						// DevIpPort.getDataPort and getStreamPort read them later; here they are
						// only logged.
						if(worker.isSupportMultiTunnel())
						{
							int relayPort1 = worker.getMultiTunnel(serviceType,0);
							int relayPort2 = 0;
							if(bAuto)
							{
								relayPort2 = worker.getMultiTunnel(1,1);
							}
							else
							{
								relayPort2 = worker.getMultiTunnel(serviceType,1);
							}
							Log.d(TAG, "TUNNEL_CONN_TYPE_RELAY_MULTI ip="+ip+" port="+relayPort1+",port2="+relayPort2);
							rsp.setMultiTunnel(true);
						}
						else
						{
							rsp.setMultiTunnel(false);
						}
						
						removeTheSameIPPort(ip,port);
						
						int myDlinkid = advDev.getMydlinkno();
				        // The port is kept in the id field.
				        DevIpPort devIpPort = new DevIpPort();
				        devIpPort.setIp(ip);
				        devIpPort.setId(port);
				        devIpPort.setWorker(worker);
				        devIpPort.setCap(device.getCap());
				        ipPorts.put(myDlinkid, devIpPort);
					}
					break;
				case TUNNEL_CONN_STATE_ERROR:
					Log.e(TAG, "TUNNEL_CONN_STATE_ERROR code="+code.name());
					Log.e(TAG,"Device.name="+device.getDeviceName()+" model="+device.getDeviceModel()+" mydlinkid="+device.getMydlinkno());
					// Error and close both call removeTunnel, which drops the worker, its listener
					// and its ipPorts entry.
					removeTunnel(advDev.getMydlinkno());
					break;
				case TUNNEL_CONN_STATE_CLOSED:
					Log.d(TAG, "TUNNEL_CONN_STATE_CLOSED");
					removeTunnel(advDev.getMydlinkno());
					break;
				}
				
				// NOT_READY is only logged. Every other state reaches observers as a TunnelRsp.
				if(state != TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_NOT_READY)
				{
					updateData(device.getMydlinkno(), rsp);
				}
			}
		}
		
		/**
		 * The entry is removed through the iterator before removeTunnel runs, so removeTunnel's
		 * own ipPorts.remove finds nothing and the iteration stays valid. Any exception is
		 * swallowed.
		 */
		private void removeTheSameIPPort(String newIp, int newPort) {
			try {
				if (ipPorts != null) {
					Iterator<Map.Entry<Integer, DevIpPort>> itSet = ipPorts
							.entrySet().iterator();
					while (itSet.hasNext()) {
						Map.Entry<Integer, DevIpPort> entry = itSet.next();
						DevIpPort devIpPort = entry.getValue();
						if (devIpPort.getIp().contentEquals(newIp)
								&& devIpPort.getId() == newPort) {
							Integer mydlinkId = entry.getKey();
							itSet.remove();
							removeTunnel(mydlinkId);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Fetches the URL on a new thread and only logs the body; nothing is returned or stored.
		 */
		public void getDeviceInfo(final String url, final int timeout)
		{
			new Thread(new Runnable(){
				@Override
				public void run() {
					HttpClientHelperEx client = new HttpClientHelperEx();
					HttpURLConnection conn = client.getClient(url, timeout, timeout);
					try {
						String str = client.getString(true);
						Log.i(TAG, "getDeviceInfo=" + str);
					} catch (Exception e) {
						e.printStackTrace();
					}
					finally
					{
						conn.disconnect();
					}
				}
			}).start();
		}
	}

	/**
	 * Address record for one device: ip, tunnel port in id, caps, and the worker used for live
	 * port lookups.
	 */
	public class DevIpPort
	{
		String ip;
		int id;
		int cap;
		private TunnelWorker worker;
		
		public DevIpPort() {
			ip = "";
			id = 0;
			cap = 0;
		}
		
		public void setId(int _id)
		{
			id = _id;
		}
		
		public int getId()
		{
			return id;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}
		
		public int getCap() {
			return cap;
		}

		public void setCap(int cap) {
			this.cap = cap;
		}
		
		public void setWorker(TunnelWorker _worker)
		{
			worker = _worker;
		}
		
		public boolean isMultiTunnel()
		{
			return worker != null ? worker.isSupportMultiTunnel() : false;
		}
		
		public TunnelWorker.ConnType getConnectType()
		{
			return worker != null ? worker.connType() : TunnelWorker.ConnType.UNKNOW;
		}
		
		/**
		 * Returns multi-tunnel index 0 if the worker supports it, otherwise the single tunnel
		 * port; returns 0 without a worker.
		 */
		public int getDataPort(int type)
		{
			return worker != null ? (worker.isSupportMultiTunnel() ? worker.getMultiTunnel(type, 0) : worker.getTunnel(type)) : 0;
		}
		
		/**
		 * Same as getDataPort, but uses multi-tunnel index 1.
		 */
		public int getStreamPort(int type)
		{
			return worker != null ? (worker.isSupportMultiTunnel() ? worker.getMultiTunnel(type, 1) : worker.getTunnel(type)) : 0;
		}
	}
	
	/**
	 * The parcel carries only errMsg; device, state, type, errCode and isMultiTunnel are not
	 * written or read.
	 */
	public static class TunnelRsp implements Parcelable
	{
		private static final long serialVersionUID = -5259641957485276977L;
		String errMsg = "";
		Device device;
		TunnelWorker.TunnelConnState state;
		TunnelWorker.TunnelConnType type;
		TunnelWorker.TunnelErrorCode errCode;
		boolean isMultiTunnel;
		
		protected TunnelRsp() {
		}
		protected TunnelRsp(Parcel in) {
			errMsg = in.readString();
		}

		public Device getDevice() {
			return device;
		}
		/**
		 * Private setters, so only TunnelMgr fills these fields in.
		 */
		private void setDevice(Device device) {
			this.device = device;
		}

		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(errMsg);
		}

		public String getErrMsg() {
			return errMsg;
		}
		private void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		public TunnelWorker.TunnelErrorCode getErrCode() {
			return errCode;
		}
		private void setErrCode(TunnelWorker.TunnelErrorCode errCode) {
			this.errCode = errCode;
		}

		public TunnelWorker.TunnelConnState getState() {
			return state;
		}
		public void setState(TunnelWorker.TunnelConnState state) {
			this.state = state;
		}

		public TunnelWorker.TunnelConnType getType() {
			return type;
		}
		public void setType(TunnelWorker.TunnelConnType type) {
			this.type = type;
		}
		
		public boolean isMultiTunnel() {
			return isMultiTunnel;
		}
		public void setMultiTunnel(boolean isMultiTunnel) {
			this.isMultiTunnel = isMultiTunnel;
		}

		public static final Parcelable.Creator<TunnelRsp> CREATOR
        = new Parcelable.Creator<TunnelRsp>() {
		    public TunnelRsp createFromParcel(Parcel in) {
		        return new TunnelRsp(in);
		    }
		    public TunnelRsp[] newArray(int size) {
		        return new TunnelRsp[size];
		    }
		};
	}
	
	/**
	 * Observers equal to one already registered are not added again, so each observer gets one
	 * call per event.
	 */
	@Override
	public void regListener(IEventObserver observer) {
		boolean bReged = false;
		try {
		    for(IEventObserver obsv : mObservers){
		        if(obsv.equals(observer))
		        {
		            bReged = true;
		            break;
		        }
		    }
		    
		    if(!bReged)
			{
			    mObservers.add(observer);
			}
		} catch (Exception e) {}
	}

	@Override
	public void removeListener(IEventObserver observer) {
		try {
			if(mObservers.indexOf(observer)>=0)
	    	    mObservers.remove(observer);
		} catch (Exception e) {}
	}

	/**
	 * Iterating from the end means an observer that removes itself inside onEventRcv does not
	 * cause an unvisited observer to be skipped.
	 */
	@Override
	public void upateMsg(int nType, Object obj) {
		for(int i = mObservers.size()-1; i >= 0; i--)
		{
		    mObservers.get(i).onEventRcv(nType, obj);
		}
	}

}
