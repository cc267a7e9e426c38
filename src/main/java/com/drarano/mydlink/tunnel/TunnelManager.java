/*
 * Keeps a bounded, synchronized pool of Tunnel objects, each looked up by the value of its
 * getSystemConfig().getMyBid(). allocTunnel either resets and hands out a free pooled tunnel or
 * adds a new one until Common.MAX_TUNNEL_NUM entries exist. closeTunnel finds a tunnel by that id,
 * stops it according to its type, closes it and removes it from the pool only when closing
 * succeeds. closeAll stops and closes every entry but leaves them in the pool.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TunnelManager
{
	List<Tunnel> tunnelPool = null;
	
	public TunnelManager()
	{
		// Only single list calls are synchronized. MAX_TUNNEL_NUM here is just the initial
		// capacity; the limit itself is enforced in allocTunnel.
		tunnelPool = Collections.synchronizedList(new ArrayList<Tunnel>(Common.MAX_TUNNEL_NUM));
	}
	
	public int closeAll()
	{
		for(int i=0; i < tunnelPool.size(); i++)
		{
			if(tunnelPool.get(i) != null)
			{
				Tunnel tunnel = (Tunnel) tunnelPool.get(i);
				// Type 0 tunnels are stopped with pinPonStop and any other type with relayStop,
				// both before closeTunnel; closeTunnel(String) uses the same order.
				if(tunnel.getTunnelType() == 0)
				{
					tunnel.pinPonStop();
				}
				else
					tunnel.relayStop();
				
				tunnel.closeTunnel();
			}
		}

		return Common.SUCCESS;
	}
	
	public Tunnel allocTunnel(SystemConfig sysConfig)
	{
		int i = 0;
		boolean bFound = false;
		Tunnel aTunnel = null;
		
		if(!tunnelPool.isEmpty())
		{
			// The scan leaves i at the first null slot or at the pool size, which is where a new
			// tunnel gets inserted when no free one was found.
			for(i = 0; i < tunnelPool.size(); i++)
			{
				if(tunnelPool.get(i) !=null && tunnelPool.get(i).isFree())
				{
					bFound = true;
					Common.LOG_DEBUG(this.getClass().getName(), "allocTunnel",
							"Reuse Tunnel [" + i + "]");
					aTunnel = (Tunnel) tunnelPool.get(i);
					aTunnel.reset();
				}
				else if(tunnelPool.get(i) == null)
				{
					break;
				}
			}
		}
		
		// Example: ten tunnels with none free leave i at 10, so null is returned; three busy
		// tunnels leave i at 3, and a new Tunnel is added at index 3.
		if(!bFound && i >= Common.MAX_TUNNEL_NUM)
		{
			Logers.d("Had reached the max tunnel number! So return alloc failed!");
			aTunnel = null;
		}
		else if (!bFound)
		{
			aTunnel = new Tunnel(sysConfig);
			tunnelPool.add(i, aTunnel);
		}
		
		return aTunnel;
	}
	
	public Tunnel getTunnel(String uId)
	{
		Tunnel ret = null;
		for(int i=0; i < tunnelPool.size(); i++)
		{
			// The first tunnel whose SystemConfig id equals uId is returned; null means no match.
			if(tunnelPool.get(i).getSystemConfig().getMyBid().equals(uId))
			{
				ret = tunnelPool.get(i);
				break;
			}
		}
		
		return ret;
	}

	public Tunnel removeTunnel(String uId)
	{
		Tunnel ret = null;
		for(int i=0; i < tunnelPool.size(); i++)
		{
			if(tunnelPool.get(i).getSystemConfig().getMyBid().equals(uId))
			{
				// Returns the removed tunnel, or null when no id matches.
				ret = tunnelPool.remove(i);
			}
		}
		return ret;
	}
	
	public int closeTunnel(String uId)
	{
		int ret = Common.FAILURE;
		Tunnel tunnel = getTunnel(uId);
		if(tunnel == null)
			ret = Common.FAILURE;
		else
		{
			if(tunnel.getTunnelType() == 0)
			{
				tunnel.pinPonStop();
			}
			else
				tunnel.relayStop();
			
			ret = tunnel.closeTunnel();
			
			// Only a successful close drops the tunnel from the pool; on failure it stays and the
			// close result is passed back.
			if(ret == Common.SUCCESS)
			{
				removeTunnel(uId);
			}
		}
		
		return ret;
	}
	
	public int checkTunnel(String uId)
	{
		return Common.SUCCESS;
	}
	
	public int serverHealth(String XIP1, String XIP2, String relay_ip, RelayPort relayPort)
	{
		int rRet = Common.SUCCESS, xRet = Common.SUCCESS, ret = Common.FAILURE;
		
		// Up to three relay health checks are made, and the first SUCCESS ends the loop; if all
		// three fail, rRet ends as SERVER_STATE_RELAYFAIL, which becomes the result.
		for(int i=1; i <= 3; i++)
		{
			rRet = RelayTunnelConnection.serverHealth(relay_ip, relayPort.getCtrlPort(), 8);
			if(rRet == Common.SUCCESS)
				break;
			else {
				Common.LOG_DEBUG(this.getClass().getName(), "serverHealth",
						"Relay Server Fail in try [" + i + "]");
				rRet = Common.SERVER_STATE_RELAYFAIL;
			}
		}
		
		if(xRet == Common.SUCCESS && rRet == Common.SUCCESS)
			ret = Common.SUCCESS;
		else if (xRet != Common.SUCCESS) {
			ret = xRet;
		}
		else if(rRet != Common.SUCCESS)
			ret  = rRet;
		
		return ret;
	}
}
