/*
 * Reports device facts: total RAM in bytes, parsed from the first line of /proc/meminfo, and a
 * non-loopback IP address found by walking the network interfaces.
 */
package com.obnonor.lib.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtil {
	
	public static long getRam() {
		RandomAccessFile reader = null;
		String load = null;
		try {
			try {
				reader = new RandomAccessFile("/proc/meminfo", "r");
				load = reader.readLine();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// Removing spaces first leaves e.g. "MemTotal:2048000kB", which splits on the colon
			// into a label and a value with its unit; any other part count returns -1.
			String[] components = load.replaceAll(" ","").split(":");
			if(components.length==2){
				String memSize = components[1];
				// The last two characters are taken as the unit, so "2048000kB" gives 2048000 and
				// "kB", scaled by 1024 to 2097152000 bytes; any other unit leaves the number
				// unscaled.
				String memSizeNumber = memSize.substring(0, memSize.length()-2);
				String memSizeUnit = memSize.substring(memSize.length()-2);
				long theRam = Long.parseLong(memSizeNumber); 
				if(memSizeUnit.equals("kB")){
					theRam = theRam * 1024;
				}
				return theRam;
			} else {
				return -1;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static String getIp() {
		String ip = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Each match overwrites ip, so the last non-loopback address in enumeration
					// order wins; the result is null if there is none or the interfaces cannot be
					// listed.
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return ip;
	}
	
}
