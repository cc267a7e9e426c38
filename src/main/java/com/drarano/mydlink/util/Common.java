/*
 * Holds shared constants and static helpers: status and error codes, pool limits, and a
 * level-gated logger that timestamps messages and passes them to Logers.d. It also converts IPv4
 * addresses between dotted strings and ints in both byte orders, swaps byte order, packs shorts
 * and ints to and from byte arrays, and has an eight-variant routine that derives four bytes from
 * one input byte. Every member is static and there is no instance state; LOG_LEVEL and
 * debugListener are mutable globals.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.controller.IDebugListener;

import java.net.Socket;
import java.util.Calendar;

public class Common
{
	/**
	 * Levels are compared numerically: a message is emitted when its level is at most LOG_LEVEL,
	 * so NONE (0) silences both log methods and DEBUG (4) enables both.
	 */
	public static final int LOG_LEVEL_NONE = 0;
	public static final int LOG_LEVEL_ERROR = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_DEBUG = 4;
	
	public static final int ERR_TUNNEL_FULL = -10;
	public static final int ERR_TUNNEL_STOP = -111;
	public static final int ERR_TUNNEL_STOPRELAY = -112;
	public static final int SERVER_STATE_XSERVERFAIL = -10;
	public static final int SERVER_STATE_RELAYFAIL = -11;
	public static final int RELAY_ERR_FETCHFAIL = -20;
	public static final int TUNNEL_ERR_NONE = 0;
	public static final int TUNNEL_ERR_TUNNELNOTREADY = 1;
	
	/**
	 * SUCCESS and FAILURE are the return codes used by the tunnel and helper methods;
	 * MAX_TUNNEL_NUM caps the pool in TunnelManager.allocTunnel.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;
	public static final int MAX_TUNNEL_NUM = 10;
	public static final int TUNNEL_STATE_FREE = 0;
	public static final int TUNNEL_STATE_USED = 1;
	public static final int MAX_CHANNEL_NUM = 30;
	
	public static final long CHANNEL_STATE_INIT = 1;
	public static final long CHANNEL_STATE_DATA = 2;
	public static final long CHANNEL_STATE_EXIT = 3;
	
	/**
	 * Can be changed at run time through setLogLevel; it starts at DEBUG, so both error and debug
	 * messages are emitted.
	 */
	public static int LOG_LEVEL = LOG_LEVEL_DEBUG;

	public static IDebugListener debugListener = null;

	
	public static String intToIp(int inet)
	{
		return ((inet >> 24) & 0xFF) + "."+ ((inet >> 16) & 0xFF)+ "." + ((inet >> 8) & 0xFF) + "." + (inet & 0xFF);
	}
	
	public static String intToIpNew(int inet)
	{
		return (inet & 0xFF) + "."+ ((inet >> 8) & 0xFF)+ "." + ((inet >> 16) & 0xFF) + "." + ((inet >> 24) & 0xFF);
	}
	
	/** 
	 * Transfer Ip address to int. 
	 * @param addr 
	 * @return 
	 */
	public static Long ipToInt(String addr)
	{
		String[] addrArray = addr.split("\\.");
		long num = 0;
		for (int i = 0; i < addrArray.length; i++) 
		{
			int power = 3-i;
			   
			num += ((Integer.parseInt(addrArray[i])%256 * Math.pow(256,power)));
		};
		return num;
	}
	
	public static int htonl(int n)
	{
		// Swaps the two 16-bit halves and then the bytes within each half, reversing the byte
		// order whatever the platform: 0x11223344 becomes 0x33441122 and then 0x44332211. The
		// unsigned shifts keep sign bits from being pulled in.
		n = ((n & 0xffff0000) >>> 16) | ((n & 0x0000ffff) << 16);
		n = ((n & 0xff00ff00) >>> 8) | ((n & 0x00ff00ff) << 8);
		return n;
	}
	
	private synchronized static void emitMessage(String msg)
	{
		// %1$ reuses the single Calendar argument for every field, which gives a "[year-month-day
		// HH:MM:SS] " prefix.
		String timestamp = String.format("[%1$tY-%1$tm-%1$td %1$tT] ",
				Calendar.getInstance());
		Logers.d(timestamp + msg);
	}
	
	public static void setLogLevel(int level)
	{
		LOG_LEVEL = level;
	}
	
	public synchronized static void LOG_ERROR(String className, String funName, Exception e)
	{
		// The line number and method name come from element 0 of the stack trace, the innermost
		// frame recorded in the exception.
		if (LOG_LEVEL_ERROR <= LOG_LEVEL)
			emitMessage("[" + className + "][" + funName + "] Error=" + e.getMessage()
					+ ", "+ e.getStackTrace()[0].getLineNumber()
					+":"+ e.getStackTrace()[0].getMethodName());

	}
	
	public synchronized static void LOG_DEBUG(String className, String funName, String debugInfo)
	{
		if (LOG_LEVEL_DEBUG <= LOG_LEVEL)
			emitMessage("[" + className + "][" + funName + "]" + debugInfo);
	}
	
	public static int countdownsleep(int sec)
	{
		// Sleeps in one-second steps, and a sec of zero or less returns at once. On interrupt the
		// flag is restored and the wait ends early, but SUCCESS is still returned.
		for(int i=0; i < sec; i++)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
		}
		
		return SUCCESS;
	}
	
	
	public static void DebugSocket(String name, Socket socket)
	{
		try 
		{
			// A null socket, or one with no remote address, makes the string building throw; the
			// catch logs a fixed message instead.
			Common.LOG_DEBUG("DebugSocket", name, 
					socket.getLocalSocketAddress().toString() + "to" + socket.getRemoteSocketAddress().toString()
					+ " isClosed = "+socket.isClosed());
		} catch (Exception e) {
			
			Logers.d(" debug socket error null @@");
		}
	
	}
	
	public static int EncodeValue(byte value, byte[] array, int flag)
	{
		// Turns the signed byte into its unsigned value: -1 becomes -1 + 127 - (-128) + 1 = 255,
		// while 0..127 stay as they are. The flag then picks one of eight formulas, and each fills
		// array[0..3], so array must hold at least four elements. An unknown flag returns -1 and
		// leaves array unchanged.
		double temp = new Double(value+(value < 0 ? Byte.MAX_VALUE-Byte.MIN_VALUE+1 : 0));
		switch(flag)
		{
			case 1:
				array[0] = new Double(temp % 256.0 + 1234*Math.pow(temp, 2.0)).byteValue();
				array[1] = new Double((temp + 5678*Math.pow(temp, 2.0)) % 256.0).byteValue();
				array[2] = new Double((temp + 7890*Math.pow(temp, 2.0)) % 256.0).byteValue();
				array[3] = new Double((temp + 1357*Math.pow(temp, 2.0)) % 256.0).byteValue();
				return 0;
			case 2:
				array[0] = new Double((1234+Math.pow(temp, 2.0))*3421 % 256.0).byteValue();
				array[1] = new Double((5678+Math.pow(temp, 2.0))*2413 % 256.0).byteValue();
				array[2] = new Double((7890+Math.pow(temp, 2.0))*7893 % 256.0).byteValue();
				array[3] = new Double((1357+Math.pow(temp, 2.0))*7315 % 256.0).byteValue();
				return 0;
			case 3:
				array[0] = new Integer((new Double(65536*(new Double(Math.pow(temp, 2.0)).intValue())).intValue()) % 255).byteValue();
				array[1] = new Integer((new Double(5536*(new Double(temp*temp*temp)).intValue())).intValue() % 255).byteValue();
				array[2] = new Integer((new Double(6536*(new Double(Math.pow(temp, 2.0)).intValue())).intValue()) % 255).byteValue();
				array[3] = new Integer((new Double(60536*(new Double(temp*temp*temp)).intValue())).intValue() % 255).byteValue();
				return 0;
			case 4:
				array[0] = new Integer((new Double(12345+7*(Math.pow(temp, 3.0))).intValue()) % 234).byteValue();
				array[1] = new Integer((new Double(56789+57*(Math.pow(temp, 3.0))).intValue()) % 222).byteValue();
				array[2] = new Integer((new Double(1254+13*(Math.pow(temp, 3.0))).intValue()) % 253).byteValue();
				array[3] = new Integer((new Double(5566+27*(Math.pow(temp, 3.0))).intValue()) % 256).byteValue();
				return 0;
			case 5:
				array[0] = new Integer((new Double(12345+3.1415*(temp)).intValue()) % 256).byteValue();
				array[1] = new Integer((new Double(65536+3.1415*(temp)).intValue()) % 256).byteValue();
				array[2] = new Integer((new Double(77889+3.1415*(temp)).intValue()) % 255).byteValue();
				array[3] = new Integer((new Double(98764+3.1415*(temp)).intValue()) % 251).byteValue();
				return 0;
			case 6:
				array[0] = new Integer((65536*(new Integer((new Double(Math.pow(temp, 2.0)).intValue())).intValue())) % 123).byteValue();
				array[1] = new Integer((65536*(new Integer((new Double(Math.pow(temp, 2.0)).intValue())).intValue())) % 89).byteValue();
				array[2] = new Integer((65536*(new Integer((new Double(Math.pow(temp, 2.0)).intValue())).intValue())) % 174).byteValue();
				array[3] = new Integer((65536*(new Integer((new Double(Math.pow(temp, 2.0)).intValue())).intValue())) % 56).byteValue();
				return 0;
			case 7:
				array[0] = new Integer((new Double((temp*temp*temp+123)).intValue()) % 231).byteValue();
				array[1] = new Integer((new Double((temp*temp*temp+457)).intValue()) % 220).byteValue();
				array[2] = new Integer((new Double((temp*temp*temp+193)).intValue()) % 255).byteValue();
				array[3] = new Integer((new Double((temp*temp*temp+102)).intValue()) % 135).byteValue();
				return 0;
			case 8:
				array[0] = new Integer(((new Double(3.1415*temp+2567.5)).intValue()) % 134).byteValue();
				array[1] = new Integer(((new Double(5.1415*temp+8932.5)).intValue()) % 255).byteValue();
				array[2] = new Integer(((new Double(7.1415*temp+7812.5)).intValue()) % 230).byteValue();
				array[3] = new Integer(((new Double(9.1415*temp+8764.5)).intValue()) % 255).byteValue();
				return 0;
			default:
				return -1;
		}
	}

	public static short BytetoShort(byte[] b) 
	{ 
		// Little-endian: b[0] is the low byte and b[1] the high one, so {0x34, 0x12} gives 0x1234.
		// The short cast drops the sign extension of b[1] above bit 15.
		return (short) (b[1] << 8 | b[0] & 0xFF);   
	} 

	public static int BytetoInt(byte[] b) 
	{ 
		int value= 0;
		// Big-endian, unlike BytetoShort: b[0] lands in the top byte, so {0x12, 0x34, 0x56, 0x78}
		// gives 0x12345678, and b needs at least four elements. Masking with 0xFF keeps negative
		// bytes from sign-extending into the sum.
		for (int i = 0; i < 4; i++) { 
            int shift= (4-1-i) * 8; 
            value +=(b[i] & 0x000000FF) << shift;
		} 
		return value; 
	} 

	public static byte[] shorttoByte(short b)
	{
		// The inverse of BytetoShort, with the low byte first: 0x1234 gives {0x34, 0x12}.
		return new byte[] { (byte)b, (byte)(b >>> 8)};  

	}
	
}
