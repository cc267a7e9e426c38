package com.drarano.framework.protocol.tunnel;

/*
 * This is subject interface
 */
public interface IEventSubject {
	/**
	 * TunnelMgr ignores an observer that is already registered.
	 */
	public void regListener(IEventObserver observer); // register the observer
	public void removeListener(IEventObserver observer); // remove the observer
	public void upateMsg(int id, Object obj); // update message to all observers
}
