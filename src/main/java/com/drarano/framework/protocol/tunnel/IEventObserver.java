package com.drarano.framework.protocol.tunnel;

/*
 * This is Observer interface
 */
public interface IEventObserver {
	/**
	 * TunnelMgr calls this with the device's mydlink number as id and a TunnelRsp as message.
	 */
	void onEventRcv(int id, Object message);
}
