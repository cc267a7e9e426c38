/*
 * Opens a relay tunnel either through an HTTP tunnel or through a two-socket TCP handshake with
 * the relay server. The TCP path authenticates on a control socket by answering an eight-byte
 * challenge with a 32-byte response, asks the relay for the configured peer, and turns the reply
 * into a pair key. That key is presented on a separate data socket, which must then return an OK
 * cookie frame, receive an AOK frame and, when both an access key and a token exist, exchange a
 * 1024-byte MD5-based block. On success the data channel is left registered on send and receive
 * selectors held in inherited fields until close() releases everything.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.SystemConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.util.Iterator;

public class RelayTunnelConnection extends TunnelConnection 
{
	// ////////
	// command 
	// ////////
	private static final int AUTH_REQ = 11;
	/**
	 * Command codes travel as the second byte of each frame; the first byte sent is always 1.
	 */
	private static final int CHALL_REQ = 71;
	private static final int CHALL_REP = 72;
	private static final int REP_OK    = 80;
	private static final int REP_FAIL  = 81;
	private static final int RELAY_FETCH_REQ = 41;
	private static final int ADOPT_CH_REQ = 61; 
	private static final int HEALTH = 91;
	
	private SocketChannel ctrlChannel = null;
	/**
	 * Filled from the relay fetch reply during _connect() and sent on the data port in
	 * ADOPT_CH_REQ; 8 reply bytes times 4 encoded bytes each give its 32 bytes.
	 */
	private byte[] pairKey = new byte[32]; 
	/**
	 * Reset by init() and set by close(); this class only writes it.
	 */
	boolean stop = false;
	
	public RelayTunnelConnection(SystemConfig systemConfig)
	{
		this.systemConfig = systemConfig;
	}

	@Override
	public int init() 
	{
		stop = false;
		return 0;
	}
	@Override
	public int connect() 
	{
		// Chooses the transport from the config, then collapses any nonzero result (for example
		// -20 from a failed challenge) to -1, so callers see only 0 or -1.
		int ret = 0;
		
		if (systemConfig.isUseHttpTunnel()) 
			ret = _connectViaHttpTunnel();
        else 
        	ret = _connect();
		
        if (ret != 0) 
        {
        	ret = -1;
        }
        
        return ret;
	}

	/**
	 * Replaces any previous HTTP tunnel. The auth token is the access key and auth token
	 * concatenated, and is set only when both are non-null.
	 */
	private int _connectViaHttpTunnel() 
	{
        if (httpTunnel != null) 
        	httpTunnel.close();
        
        httpTunnel = new HttpTunnel();
        if (systemConfig.getAccessKey() != null && systemConfig.getAuthToken() != null)
        	httpTunnel.setAuthToken(systemConfig.getAccessKey() + systemConfig.getAuthToken());
        
        return httpTunnel.connect(systemConfig.getRelayServerIp(), systemConfig.getMyBid(), systemConfig.getPeerId());
	}

	/**
	 * Runs the whole TCP handshake in order; each failure throws with ret already set (-20 for
	 * challenge failures, -1 otherwise), and the finally block closes both channels on any nonzero
	 * ret. The sub-error code marks the last stage reached, from 3 up to 9, and is reset to 0 on
	 * success.
	 */
	private int _connect() 
	{
		int  key = 0;
		int  ret = -1;
		Selector handshakeSelector = null;
		
        try 
        {
    		byte[] auth_message = new byte[32];
    		
            // close old tcp connection ...
    		if (ctrlChannel != null) 
            {
            	try { ctrlChannel.close(); } catch(Exception ex) {;}
            }
    		if (dataChannel != null) 
            {
            	try { dataChannel.close(); } catch (Exception ex) {;}
            }
            
            // connect to relay control port ...
    		ctrlChannel = SocketChannel.open();
			// Only the control port connect below is blocking; the waits for replies go through
			// readCtrl.
			ctrlChannel.socket().setSoTimeout(15000);
    		ByteBuffer state = ByteBuffer.allocate(128);
			state.clear();
			ctrlChannel.connect(new InetSocketAddress(systemConfig.getRelayServerIp(), systemConfig.getRelayPort().getCtrlPort()));
			
			ErrorCodeUtil.setLastSubErrorCode(3);
			
			// start authentication ...
			byte [] headByte = {1, AUTH_REQ};
			state.put(headByte);
			state.flip();
			ctrlChannel.write(state);
			
			// receive challenge code ...
			state.clear();
			state.position(0);
			// readCtrl reads once with a 15 s wait, so n is the byte count of a single read. A
			// challenge frame must be exactly 10 bytes: header, command, then 8 challenge bytes at
			// offsets 2 to 9. At end of stream n is -1, flip leaves limit 0, and position(1) then
			// throws, so ret stays -1 rather than -20.
			int n = readCtrl(ctrlChannel, state, 15000);
			state.flip();
			state.position(1);
			if (state.get() != CHALL_REQ || n != 10) 
			{
				ret = -20;
				throw new Exception("CHAL_REQ Fail");
			}
			
			//prepare challenge response
			ByteBuffer resp = ByteBuffer.allocate(34); 
			resp.clear();
			resp.put((byte)1);
			resp.put((byte)CHALL_REP);
			byte tmp[] = new byte[4]; 
			// Each challenge byte i is encoded with method i+1, so all eight methods 1 to 8 are
			// used once, each yielding 4 bytes at auth_message[i*4 .. i*4+3].
			for(int i=0; i<8; i++) 
			{
				state.position(i + 2);
				EncodeValue(state.get(), tmp, i+1);
				for(int j=0; j<4; j++) 
				{
					auth_message[i*4 + j] = tmp[j];
				}
			}
			resp.put(auth_message);
			resp.flip();
			
			// chal_rep -> Server
			ctrlChannel.write(resp);
			
			ErrorCodeUtil.setLastSubErrorCode(4);
			
			//wait for challenge OK
			state.clear();
			state.position(0);
			n = readCtrl(ctrlChannel, state, 15000);
			state.flip();
			state.position(1);
			// Only an explicit REP_FAIL or a zero-length read is rejected; any other command byte
			// is treated as success.
			if (state.get() == REP_FAIL || n == 0) 
			{
				Common.LOG_DEBUG(this.getClass().getName(), "connect", "Authenticate Fail.");
				ret = -20;
				throw new Exception("CHAL_OK Fail");
			}
			Common.LOG_DEBUG(this.getClass().getName(), "connect", "Authenticate Success!");
			
			//FETCH peered client
			Common.LOG_DEBUG(this.getClass().getName(), "connect", "Send Peer ID"); 
			state.clear();
			state.position(0);
			ErrorCodeUtil.setLastSubErrorCode(5);
			byte[] body = null;
			state.put((byte) 1);
			state.put((byte) RELAY_FETCH_REQ);
			// Each char is narrowed to its low byte and the rest of the 32-byte body stays zero. A
			// peer ID longer than 32 chars throws ArrayIndexOutOfBoundsException, which lands in
			// the catch with ret -1.
			char data[] = systemConfig.getPeerId().toCharArray();
			body = new byte[32];
			for(int i=0; i < data.length; i++) 
			{
				body[i] = (byte)data[i];
			}
			state.put(body);
			state.flip();
			//Send RELAY_FETCH_REQ Command
			ctrlChannel.write(state);
			
			ErrorCodeUtil.setLastSubErrorCode(6);
			
			state.clear();
			state.position(0);
			// The buffer is not flipped here, but absolute positioning at 1 still reads the
			// command byte because the limit is still the full capacity.
			int len = readCtrl(ctrlChannel, state, 15000);
			state.position(1);
			key = state.get();
			if(key == REP_FAIL || len != 10) 
			{
				Common.LOG_DEBUG(this.getClass().getName(), "connect", "Peer ID Not Found.");
				ret = -1;
				throw new Exception("Peer ID Not Found");
			}
			
			// Derives the pair key from the 8 bytes at offsets 2 to 9 with the same
			// method-per-position scheme as the challenge response.
			for(int i=0; i<8; i++) 
			{
				state.position(i + 2);
				EncodeValue(state.get(), tmp, i+1);
				for(int j=0; j<4; j++) 
				{
					pairKey[i*4 + j] = tmp[j];
				}
			}

			// ///////////////////////
			//
			// connect to relay data port ...
			//
			// ///////////////////////
			Common.LOG_DEBUG(this.getClass().getName(), "connect", "Connect to data port");  
			dataChannel = SocketChannel.open();
			dataChannel.socket().setSoTimeout(3000); 
			dataChannel.connect(new InetSocketAddress(systemConfig.getRelayServerIp(), systemConfig.getRelayPort().getDataPort()));
			
			ErrorCodeUtil.setLastSubErrorCode(7);

			// init ADOPT_CH_REQ.
			ByteBuffer adoptReq = ByteBuffer.allocate(64);
			adoptReq.clear();
			adoptReq.put((byte) 1);
			adoptReq.put((byte) ADOPT_CH_REQ);
			adoptReq.put(pairKey);
			adoptReq.flip();
			//Send ADOPT_CH_REQ Command
			dataChannel.write(adoptReq);

			// //////////////////////
			//
			// test string bypass
			//
			// //////////////////////
			
			Common.LOG_DEBUG(this.getClass().getName(), "connect", "Send Test String");

			adoptReq.clear();
			adoptReq.position(0);
			
			Common.LOG_DEBUG(this.getClass().getName(), "connect", "Ready to Read OK Cookie");
			
			// waiting for OK cookie ...
			TunnelData frame = null;
			int  retry_count = 0;
			int readRet = 0; 
			
			// From here the data channel is non-blocking, so reads and writes go through selectors
			// rather than the socket timeout.
			dataChannel.configureBlocking(false);
			System.setProperty("java.net.preferIPv6Addresses", "false");
			handshakeSelector = Selector.open();
			dataChannel.register(handshakeSelector, SelectionKey.OP_READ);
			frame = new TunnelData();

			// Waits at most 3 selects of 3000 ms each, about 9 s in total, and stops after the
			// first readable event. A single read fills whatever TunnelData's buffer accepts and
			// may be partial.
			while (retry_count < 3 && readRet == 0)
			{
				int selectRet = handshakeSelector.select(3000);
				if (selectRet > 0) 
				{
					Iterator<SelectionKey> it = handshakeSelector.selectedKeys().iterator();
					while(it.hasNext()) 
					{
						SelectionKey selectionKey = (SelectionKey) it.next();
						it.remove();
						if (selectionKey.isReadable()) 
						{
							dataChannel.read(frame.getDataBuffer());
							readRet = 1;
						}
					}
				}
				retry_count++;
			}

			Common.LOG_DEBUG(this.getClass().getName(), "connect", "readRet value = [" + readRet + "]" );
			
			if (readRet == 0) 
			{
				ret = -1;
				throw new Exception("Read Return Failed");
			}

			Common.LOG_DEBUG(this.getClass().getName(), "connect", "TunnelData.OK_COOKIE value = [" + TunnelData.OK_COOKIE + "]" );
			Common.LOG_DEBUG(this.getClass().getName(), "connect", "tunnelData.getCookie() value = [" + frame.getCookie() + "]" );
			// The cookie check uses whatever the single read delivered; a mismatch fails with -1.
			if (frame.getCookie() != TunnelData.OK_COOKIE) 
			{
				ret = -1;
				throw new Exception("Read OK Cookie Failed");
			}
			
			// Reply with an AOK tunnel data frame
			frame.reset();
			frame.genAOKTunnelData();
			dataChannel.write(frame.getDataBuffer());

			String accessKey = this.systemConfig.getAccessKey();
			String authToken = this.systemConfig.getAuthToken();
			
			if (accessKey != null && authToken != null) 
			{
				// Send AUTH_REQUIRED command
				ErrorCodeUtil.setLastSubErrorCode(8);
				Common.LOG_DEBUG(this.getClass().getName(), "connect", "AUTH_REQUIRED");
				// AUTH_REQUIRED = |0x1|0x50|md5(accessKey+authToken) = 16byte| + fillup to 1024byte
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update((accessKey + authToken).getBytes());
				byte[] md5 = md.digest();

				// The block is always 1024 bytes: 0x1, 0x50, the 16-byte MD5 of
				// accessKey+authToken (platform default charset), then zeros from allocate.
				// Setting position to 1024 before flip makes the limit 1024 so the padding is
				// sent.
				ByteBuffer buf = ByteBuffer.allocate(1024);
				buf.clear();
				buf.put((byte)0x1);
				buf.put((byte)0x50);
				buf.put(md5);
				buf.position(1024);
				buf.flip();
				
				// Registering an already registered channel with the same selector replaces its
				// interest set, switching the key from read to write.
				dataChannel.register(handshakeSelector, SelectionKey.OP_WRITE);
				while(buf.remaining() != 0) 
				{
					// This select has no timeout, so the loop blocks until the channel is
					// writable; a write of 0 or less aborts.
					int selectRet = handshakeSelector.select();
					if (selectRet > 0) 
					{
						Iterator<SelectionKey> it = handshakeSelector.selectedKeys().iterator();
						while (it.hasNext()) 
						{
							SelectionKey key2 = (SelectionKey) it.next();
							it.remove();
							if (key2.isWritable()) 
							{
								int writeLen = dataChannel.write(buf);
								if (writeLen <= 0) 
								{
									Common.LOG_DEBUG(this.getClass().getName(), "connect", "Channel disconnected on writing AUTH_REQUIRED msg");
									ret = -1;
									throw new Exception("Write AUTH_REQUIRED msg Failed");
								}
							}
						}
					}
				}

				ErrorCodeUtil.setLastSubErrorCode(9);
				// clear() makes all 1024 bytes writable, so this loop only ends once a full
				// 1024-byte reply has arrived, with up to 15 s per wait.
				buf.clear();
				dataChannel.register(handshakeSelector, SelectionKey.OP_READ);
				while(buf.remaining() != 0) 
				{
					int selectRet = handshakeSelector.select(15000);
					if (selectRet == 0)
					{
						ret = -1;
						throw new Exception("Read AUTH_REQUIRED response timed out");
					}
					if (selectRet > 0) 
					{
						Iterator<SelectionKey> it = handshakeSelector.selectedKeys().iterator();
						while (it.hasNext()) 
						{
							SelectionKey key2 = (SelectionKey) it.next();
							it.remove();
							if (key2.isReadable()) 
							{
								int readResp = dataChannel.read(buf);
								if (readResp <= 0) 
								{
									Common.LOG_DEBUG(this.getClass().getName(), "connect", "Channel disconnected on reading AUTH_REQUIRED response");
									ret = -1;
									throw new Exception("Read AUTH_REQUIRED response Failed");
								}
							}
						}
					}
				}

				buf.flip();
				// Accepts the reply only if it is 1024 bytes and echoes the 0x1, 0x50 header; the
				// remaining bytes are not inspected.
				if(!(buf.remaining() == 1024 && (buf.get(0) == (byte)0x1 && buf.get(1) == (byte)0x50)))
				{ 
					ret = -1;
					throw new Exception("AUTH_REQUIRED Failed");
				}
			}

			// Fresh selectors replace any left from a previous connection so the data channel is
			// registered on exactly one send and one receive selector.
			if (sendSelector != null) sendSelector.close();
			sendSelector = Selector.open();
			dataChannel.register(sendSelector, SelectionKey.OP_WRITE);
			
			if (recvSelector != null) recvSelector.close();
			recvSelector = Selector.open();
			dataChannel.register(recvSelector, SelectionKey.OP_READ);
	
	
			Common.LOG_DEBUG(this.getClass().getName(), "connect", "Finished Relay Connect.");
			
        	ErrorCodeUtil.setLastSubErrorCode(0);
			ret = 0;
        }
        catch(Exception ex) 
        {
        	ex.printStackTrace();
        	Common.LOG_ERROR(this.getClass().getName(), "connect", ex);
        }
        finally 
        {
        	try 
        	{
        		// On failure both channels are closed and nulled so a later connect starts clean;
        		// the handshake selector is closed either way, and errors during cleanup are
        		// ignored.
        		if (ret != 0) 
        		{
            		if (ctrlChannel != null)
    					ctrlChannel.close();
    				
    				if (dataChannel != null)
    					dataChannel.close();
    				
    				ctrlChannel = null;
    				dataChannel = null;
        		}
				if (handshakeSelector != null)
					handshakeSelector.close();
				
        	} 
        	catch (Exception e) 
        	{
			}
        }
        
        return ret;
	}
	
	
	
	/**
	 * Sends the two-byte frame {1, HEALTH} to the given host and port and returns 0 only if one
	 * read yields at least 2 bytes whose second byte is REP_OK; every other outcome, including a
	 * timeout, returns -1. nTimeOut is in seconds, so 5 gives 5000 ms for both connect and read.
	 */
	public static int serverHealth(String hostIp, int port, int nTimeOut) 
	{
		int ret = -1;
		
		Socket sc = null;
		InputStream in = null;
		OutputStream out = null;
		
		try
        {
			int i=0;
			byte[]         readBuffer = new byte[2];
			sc = new Socket();
			sc.setSoTimeout(nTimeOut*1000);
			sc.connect(new InetSocketAddress(hostIp, port), nTimeOut*1000);
			
        	try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
			in = sc.getInputStream();
        	try {Thread.sleep(100);} catch (Exception e) { e.printStackTrace(); }
        	
			out = sc.getOutputStream();
			readBuffer[0] = 0x01;
			readBuffer[1] = HEALTH; 
			out.write(readBuffer);
			
        	try {Thread.sleep(100);} catch (Exception e) { e.printStackTrace(); }
        	
        	// Reuses the request buffer, so only the first 2 reply bytes are looked at; a single
        	// read of 1 byte or end of stream (-1) counts as failure.
        	i = in.read(readBuffer);
        	if (i >= 2 && readBuffer[1] == REP_OK) 
        	{
                ret = 0;
				Common.LOG_DEBUG("Relay", "RelayHealth", "Common.SUCCESS");
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
		finally 
		{
			try 
			{
				if(in != null) in.close();
				if(out != null) out.close();
				if(sc != null) sc.close();
			}
			catch( Exception ex )
			{
				Common.LOG_DEBUG("Relay", "RelayHealth", "Failed to release resource");
			}
		}
		Common.LOG_DEBUG("Relay", "RelayHealth", "Relay Healthcheck " +  ((ret == 0) ? "OK" : "Fail"));
		
		return ret;
	}
	
	@Override
	public int close() 
	{
		// Closes selectors first, then both channels and the HTTP tunnel, then nulls the fields.
		// An exception from any close skips the remaining steps and returns -1.
		int ret = 0;
		try
		{
			stop = true;
			
			if (sendSelector != null)  sendSelector.close();
			if (recvSelector != null)  recvSelector.close();
			if (ctrlChannel  != null)  ctrlChannel.close();
			if (dataChannel  != null)  dataChannel.close();
			if (httpTunnel   != null)  httpTunnel.close();
			
			sendSelector = null;
			recvSelector = null;
			ctrlChannel = null;
			dataChannel = null;
			httpTunnel = null;

			Common.LOG_DEBUG(this.getClass().getName(), "close", "Relay-Tunnel closed.");
			Logers.d("The relay tunnel all the selector is closed !!!!!!");
		}
		
		catch (Exception ex)
		{
			ex.printStackTrace();
			ret = -1;
		}
	
		return ret;
	}

    // /////////////
    //
    // Function    : EncodeValue()
    // Description : Convert Challeng code to Encode value for authentication.
    //               . Input  : value -> value to convert, 
    //                          enc   -> transform methods
    //               . Output : data  -> 4 encoded bytes.
    //               . Return : 0 on success, -1 for an unknown method.
    //
    // /////////////

	static private int EncodeValue(
			byte   value, 
			byte[] data, 
			int enc) 
	{
		// Unsigned value of the byte: -1 becomes 255, so v always lies in 0 to 255.
		int ret = -1;
		Double v = new Double(value < 0 ? value + 256 : value);
		
		// Every method reduces doubles or ints with % and keeps only the low 8 bits through
		// byteValue(). For example, method 5 with v = 0 gives 12345 % 256 = 57 and 65536 % 256 = 0
		// for the first two bytes.
		switch(enc) 
		{
		case 1:
			data[0] = (new Double(v % 256  + 1234 * Math.pow(v,2))).byteValue();
			data[1] = (new Double((v + 5678 * Math.pow(v,2)) % 256)).byteValue();
			data[2] = (new Double((v + 7890 * Math.pow(v,2)) % 256)).byteValue();
			data[3] = (new Double((v + 1357 * Math.pow(v,2)) % 256)).byteValue();
			ret = 0;
			break;
		case 2:
			data[0] = (new Double(((Math.pow(v,2) + 1234) * 3421) % 256)).byteValue();
			data[1] = (new Double(((Math.pow(v,2) + 5678) * 2413) % 256)).byteValue();
			data[2] = (new Double(((Math.pow(v,2) + 7890) * 7893) % 256)).byteValue();
			data[3] = (new Double(((Math.pow(v,2) + 1357) * 7315) % 256)).byteValue();
			ret = 0;
			break;
		case 3:
			{
			// Squares and cubes are cut to int before scaling, so large v can overflow in the int
			// multiplications below and make the remainders negative before byteValue().
			Double dv = new Double(Math.pow(v,2));
			Double cv = new Double(v * v * v);
			data[0] = (new Integer((new Double(65536 * dv.intValue())).intValue() % 255)).byteValue();
			data[1] = (new Integer((new Double(5536  * cv.intValue())).intValue() % 255)).byteValue();
			data[2] = (new Integer((new Double(6536  * dv.intValue())).intValue() % 255)).byteValue();
			data[3] = (new Integer((new Double(60536 * cv.intValue())).intValue() % 255)).byteValue();
			ret = 0;
			}
			break;
		case 4:
			data[0] = (new Integer((new Double(Math.pow(v,3) * 7  + 12345)).intValue() % 234)).byteValue();
			data[1] = (new Integer((new Double(Math.pow(v,3) * 57 + 56789)).intValue() % 222)).byteValue();
			data[2] = (new Integer((new Double(Math.pow(v,3) * 13 + 1254)).intValue() % 253)).byteValue();
			data[3] = (new Integer((new Double(Math.pow(v,3) * 27 + 5566)).intValue() % 256)).byteValue();
			ret = 0;
			break;
		case 5:
			data[0] = (new Integer((((int) (12345 + 3.1415 * v)) % 256))).byteValue();
			data[1] = (new Integer((((int) (65536 + 3.1415 * v)) % 256))).byteValue();
			data[2] = (new Integer((((int) (77889 + 3.1415 * v)) % 255))).byteValue();
			data[3] = (new Integer((((int) (98764 + 3.1415 * v)) % 251))).byteValue();
			ret = 0;
			break;
		case 6:
			data[0] = (new Integer((new Integer((new Double(Math.pow(v,2))).intValue() * 65536).intValue() % 123))).byteValue();
			data[1] = (new Integer((new Integer((new Double(Math.pow(v,2))).intValue() * 65536).intValue() % 89))).byteValue();
			data[2] = (new Integer((new Integer((new Double(Math.pow(v,2))).intValue() * 65536).intValue() % 174))).byteValue();
			data[3] = (new Integer((new Integer((new Double(Math.pow(v,2))).intValue() * 65536).intValue() % 56))).byteValue();
			ret = 0;
			break;
		case 7:
			data[0] = (new Integer(((int) (123 + v * v * v) % 231))).byteValue();
			data[1] = (new Integer(((int) (457 + v * v * v) % 220))).byteValue();
			data[2] = (new Integer(((int) (193 + v * v * v) % 255))).byteValue();
			data[3] = (new Integer(((int) (102 + v * v * v) % 135))).byteValue();
			ret = 0;
			break;
		case 8:
			data[0] = (new Integer(((int) (2567.5 + 3.1415 * v) % 134))).byteValue();
			data[1] = (new Integer(((int) (8932.5 + 5.1415 * v) % 255))).byteValue();
			data[2] = (new Integer(((int) (7812.5 + 7.1415 * v) % 230))).byteValue();
			data[3] = (new Integer(((int) (8764.5 + 9.1415 * v) % 255))).byteValue();
			ret = 0;
			break;
		}
	
		// Methods outside 1 to 8 leave data untouched and return -1; _connect() never checks this
		// result.
		return ret == 0 ? 0: -1;
	}

	/**
	 * Switches the channel to non-blocking, waits up to timeout ms for readability, and performs a
	 * single read that may deliver only part of a frame. It returns the byte count, or -1 at end
	 * of stream, throws on timeout, and always restores blocking mode and closes its temporary
	 * selector.
	 */
	private static int readCtrl(SocketChannel ch, ByteBuffer dst, long timeout) throws Exception
	{
		Selector sel = Selector.open();
		try
		{
			ch.configureBlocking(false);
			ch.register(sel, SelectionKey.OP_READ);
			if (sel.select(timeout) == 0)
				throw new Exception("Control channel read timed out");
			return ch.read(dst);
		}
		finally
		{
			sel.close();
			ch.configureBlocking(true);
		}
	}
	
	/**
	 * Over HTTP the keep-alive goes through the tunnel object, which must already exist from a
	 * connect. Over TCP a null frame does nothing, and a send result of -1 bumps the config's
	 * failure counter.
	 */
	@Override
	public void keepAlive(SystemConfig systemConfig, TunnelData sendTunnelData, int nTimeOut)
	{
		int ret = -1;
		if(systemConfig.isUseHttpTunnel())
        {
        	httpTunnel.sendKeepAlive(systemConfig);
        }
        else
        {
        	if (sendTunnelData != null)
        	{
        		ret = send(sendTunnelData);
    			if(-1 == ret)
    			{
    				Logers.d("keep alive fail count +1");
    				systemConfig.countFailedCount();
    			}
        	}
        }
	}		
}
