/*
 * Receives each MDTunnel state change made through goState, on the thread that made it.
 */
package com.obnonor.dch.tunnel;

public interface MDTunnelListener {
	public void onTunnelStateChanged(MDTunnel sender, MDTunnel.MDTunnelState state);
}
