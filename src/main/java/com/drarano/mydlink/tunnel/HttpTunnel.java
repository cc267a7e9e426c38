/*
 * Opens a two-way tunnel to a relay over plain HTTP, then carries raw bytes through it. connect
 * runs the steps in a fixed order. Two POSTs fetch a nonce, and then a session id, a new nonce and
 * a payload length. A long-lived GET becomes the download stream and a POST with a fixed
 * Content-Length becomes the upload stream. Each step's Auth-Key is the MD5 hex of the current
 * nonce plus a fixed key, and each response gives the nonce for the next step. sendKeepAlive
 * separately polls a local info.cgi on a one-thread pool, with a second pool that counts a failure
 * if no answer comes in time.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.HttpEngine;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class HttpTunnel {
    
    /**
     * Number of writes on the current upload request: set to 1 after the sync block, reset to 0 on
     * reconnect, and compared with plValue/1024 in sendData.
     */
    private long packets = 0;
    
    /**
     * One-thread executor for keep-alive requests; TimeoutRunnable may shut it down, and
     * sendKeepAlive then builds a new one.
     */
    private ThreadPoolExecutor threadPool;
    /**
     * Replaced with a new pool on every failCntIfNoRsp call, so it only refers to the latest
     * timer.
     */
    ThreadPoolExecutor timeoutThreadPool = null;
    
    private String sessionId = "";// Session-Id
    private String nonce = "";// Nonce

    private String relayAddr = "";// Relay IP
    private String userBid = "";// Your BID
    private String peerId = "";// Peer-Id(Device)

    private HttpEngine downloadClient = null;
    private HttpEngine uploadClient = null;
    private InputStream downloadStream = null;
    private OutputStream uploadStream = null;
    
    /**
     * Content-Length of each upload request; connect overwrites this default of 524288 with the
     * value from the session response.
     */
    private long plValue = (long) (512 * 1024); //2^19=512K


    // when set, the MD5 of the token is sent in the sync message
    private String authToken = null;
    
    public void setAuthToken(String token)
    {
        this.authToken = token;
    }
    
    /**
     * Appended to the nonce before hashing in genAuthKey.
     */
    private static final String PRE_KEY="9f61e8207bac11e0819a0800200c9a66";
    
    /**
     * Starts the packet count at zero and creates the keep-alive pool up front, so sendKeepAlive
     * normally finds it ready.
     */
    public HttpTunnel()
    {
        packets = 0;
        configKeepAliveThreadPool();
    }

    /**
     * Returns eight decimal digits; the URL format appends them straight after the ss value with
     * no separator.
     */
    private String getRandomString() {
        String random = "";

        Random generator = new Random();
        for (int i = 0; i < 8; i++) {
            random += generator.nextInt(10);
        }
        return random;
    }

    /**
     * Hashes nonce + PRE_KEY with MD5 (platform default charset) and returns 32 lowercase hex
     * characters; %02x on a Byte prints negative bytes unsigned, so 0xAB becomes "ab".
     */
    private String genAuthKey(String nonce)
    {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        byte[] data = md.digest((nonce + PRE_KEY).getBytes());
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            output.append(String.format("%02x", data[i]));
        }
        return output.toString();
    }
    
    /**
     * Uses absolute gets on the last four bytes written (indices length-4 to length-1), so the
     * buffer position is left unchanged; fewer than four bytes is never a match.
     */
    private boolean hasSpliter(ByteBuffer buff, int length)
    {
        return (length>=4 && buff.get(length-4)==0x0d && buff.get(length-3)==0x0a && buff.get(length-2)==0x0d && buff.get(length-1)==0x0a);
    }
    
    /**
     * Reads until 1024 bytes have arrived or the stream ends, then accepts only if the first two
     * bytes are 0x01 0x50, the same prefix applyTunnel sends in its sync block; a read exception
     * returns false.
     */
    private boolean checkOkResponse() {
        boolean ok = false;
        
        int packetLength = 1024;
        byte[] remain = new byte[packetLength];
        int recvLength = 0;
        int readLength = 0;
        while ( recvLength < packetLength )
        {
            try {
                readLength = downloadStream.read(remain, recvLength, packetLength-recvLength );
            } catch (Exception e) {
                e.printStackTrace();
                return ok;
            }
 
            if (readLength < 0) break;
            recvLength += readLength;
        }
        
        if (remain[0]==0x01 && remain[1]==0x50)
            ok = true;
        return ok;
    }
    
    /**
     * Returns 0 on success and -1 otherwise. Before each stage it sets a sub error code (12 nonce,
     * 13 session, 17 download, 15 upload, 16 OK check), so a failure leaves the code of the stage
     * that failed, and success resets it to 0.
     */
    public int connect(String host, String bid, String did)
    {
        int result = -1;
        nonce = "0";
        // Your BID
        
        userBid = bid;
        // Peer-Id(Device)
        
        peerId = did;

        // Relay IP (its HTTP port: setting mydlink.relay.http_port, else 80)
        relayAddr = host + ":" + Integer.getInteger("mydlink.relay.http_port", 80);

        // (1) get the nonce from the relay
        Logers.d("Get nonce");
        ErrorCodeUtil.setLastSubErrorCode(12);
        // The first request sends "0" as both Nonce and Auth-Key, because there is no nonce to
        // hash yet.
        nonce = getNonce("0");
        if (nonce==null) return result;

        // (2) get the sessionId
        Logers.d("Get SessionId");
        String authKey = genAuthKey(nonce);
        
        ErrorCodeUtil.setLastSubErrorCode(13);
        String session = getSessionId(authKey);
        Logers.d("session = "+session);
        if (session==null) return result;

        Logers.d("Get download stream");
        ErrorCodeUtil.setLastSubErrorCode(17);
        // getSessionId joins its three values with commas, e.g. "abc,123,524288" gives sessionId
        // "abc", nonce "123" and plValue 524288.
        String[] params = session.split(",");
        // (3) session id, nonce and payload length
        sessionId = params[0];
        nonce = params[1];        
        plValue = Long.parseLong(params[2]);
        
        // The download request must be signed with the nonce returned with the session, not the
        // first one.
        authKey = genAuthKey(nonce);
        // (4) getDownloadStream returns the next nonce
        nonce = getDownloadStream(authKey);
        if (nonce==null) return result;
        
        ErrorCodeUtil.setLastSubErrorCode(15);
        // (5) apply tunnel
        authKey = genAuthKey(nonce);
        // Opens the upload POST and sends the sync block, which makes packets start at 1.
        OutputStream out = applyTunnel(authKey);
        if (out==null) return result;
        
        Logers.d("check OK response : 0150");
        ErrorCodeUtil.setLastSubErrorCode(16);
        // (6) the download stream receives 0150 once the tunnel is established
        boolean ok = checkOkResponse();
        // The relay echoes the sync prefix on the download stream only once both halves are
        // joined, so reaching this point with ok true means the tunnel carries data.
        if (ok)
        {
            Logers.d("Create Http Tunnel Success!!!");
            result=0;
            ErrorCodeUtil.setLastSubErrorCode(0);
        }else{
            Logers.d("Create Http Tunnel Failed!!!");
        }
        
        return result;
    }
    
    /**
     * Only acts when the upload request has answered 200, which marks the payload as used up. It
     * takes the next nonce from that response and resets the count. It closes the old request and
     * opens a new one without the sync block; close errors are printed and the reopen still runs.
     */
    private boolean tryReconnect()
    {
        boolean ret = false;
        // (7) once the upload payload is used up, uploadClient answers 200; close it and redo step (5) without sync
        if (uploadClient.getResponseCode()==HttpURLConnection.HTTP_OK)
        {
            nonce = uploadClient.getHeaderField("Nonce");
            packets = 0;

            try {
                uploadStream.close();
                uploadClient.close();
                uploadStream = null;
                uploadClient = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logers.d("repeat step (7).");
            if(applyTunnel(genAuthKey(nonce),false)!=null)
            {
                Logers.d("repeat ok");
                ret=true;
            }else
                Logers.d("repeat failed");
        }
        return ret;
    }
    
    /**
     * Writes and flushes the whole array as one packet. Returns false if the write fails or a
     * needed reconnect fails; otherwise returns true.
     */
    public boolean sendData(byte[] data)
    {
        boolean ret = true;
        
        try {
            uploadStream.write(data);
            uploadStream.flush();
            
            packets++;
            // Integer division: with plValue 524288 the limit is 512, and since the sync block
            // counts as packet 1, 511 data writes fit before tryReconnect runs.
            if (packets>=(plValue/1024))
            {
                ret = tryReconnect();
            }
        } catch (Exception e) {
            Logers.d( " PACKETS = "+packets);
            e.printStackTrace();
            ret = false;
        }
        
        return ret;
    }
    
    /**
     * Sends the whole backing array, whatever the buffer's position or limit.
     */
    public boolean sendData(TunnelData data)
    {
        return sendData( data.getDataBuffer().array());
    }

    /**
     * Reads into the backing array at the buffer's current position, at most up to offset 1024,
     * and advances the position by the count. A result of zero or below is returned as it is, and
     * an IOException gives -1.
     */
    public int recvData(TunnelData tunnelData) {
        
        int readLength = 0;
        ByteBuffer buf = tunnelData.getDataBuffer();
        
        int position = buf.position();
        try {
            readLength = downloadStream.read(buf.array(), position, 1024-position);
            if (readLength<=0) 
                return readLength;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        buf.position(position+readLength);
        return readLength;
    }

    // (1)
    private String getNonce(String authKey) {
        HttpEngine http = new HttpEngine();
        http.setRequestMethod("POST");
        http.setConnectTimeout(20000);

        http.setRequestProperty("Prpl-Ver", "1");
        http.setRequestProperty("Act", "connect");
        http.setRequestProperty("Session-Id", "0");
        http.setRequestProperty("Nonce", nonce);
        http.setRequestProperty("Auth-Key", authKey);

        http.addFormArgs("User-Id", userBid);
        http.addFormArgs("Peer-Id", peerId);

        try {
            http.connect(String.format("http://%s/index.php?ss=%s"
                    + getRandomString(), relayAddr, userBid));
            Logers.d("Response nonce");
            if (http.getResponseCode()!=HttpURLConnection.HTTP_OK)
                return null;
            Logers.d(http.getResponseString());
            return http.getHeaderField("Nonce");
            
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            http.close();
        }

        return null;
    }

    // (2)
    private String getSessionId(String authKey) {
        HttpEngine http = new HttpEngine();
        http.setRequestMethod("POST");
        http.setConnectTimeout(15000);

        http.setRequestProperty("Prpl-Ver", "1");
        http.setRequestProperty("Act", "connect");
        http.setRequestProperty("Session-Id", "0");
        http.setRequestProperty("Nonce", nonce);
        http.setRequestProperty("Auth-Key", authKey);

        http.addFormArgs("User-Id", userBid);
        http.addFormArgs("Peer-Id", peerId);

        try {
            http.connect(String.format("http://%s/index.php?ss=%s"
                    + getRandomString(), relayAddr, userBid));
            Logers.d("Response sessionId");

            
            if (http.getResponseCode()!=HttpURLConnection.HTTP_OK)
                return null;
            
            String pl = http.getResponseString();
            int len = http.getContentLength();
            
            return (http.getHeaderField("Session-Id") + "," + http.getHeaderField("Nonce") + "," + pl
                    .substring(3, len));
            
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            http.close();
        }

        return null;
    }

    /**
     * Keeps the connection open as the tunnel's receive side, with an unbounded read timeout, and
     * stores both the client and its stream in fields for recvData and close.
     */
    private String getDownloadStream(String authKey) {
        downloadClient = new HttpEngine();
        downloadClient.setRequestMethod("GET");
        downloadClient.setConnectTimeout(20000);

        downloadClient.setRequestProperty("Prpl-Ver", "1");
        downloadClient.setRequestProperty("Act", "download");
        downloadClient.setRequestProperty("Session-Id", sessionId);
        downloadClient.setRequestProperty("Auth-Key", authKey);

        downloadClient.setReadTimeout(Integer.MAX_VALUE);

        try {
            String url = String.format("http://%s/index.php?ss=%s"
                    + getRandomString(), relayAddr, userBid);
            downloadClient.connect(url);
            Logers.d("Response download stream");
            if (downloadClient.getResponseCode()==HttpURLConnection.HTTP_OK)
            {
                downloadStream = downloadClient.getInputStream();
                
                // skip everything up to the first CRLFCRLF
                ByteBuffer buff = ByteBuffer.allocate(2048);
                byte b;
                int length=0;
                // Consumes one byte at a time until CRLFCRLF, so later reads start at tunnel data.
                // It returns null if the stream ends or 2048 bytes go by without the separator.
                while(!hasSpliter(buff,length))
                {
                    int r = downloadStream.read();
                    if (r < 0 || !buff.hasRemaining()) return null;
                    b = (byte) r;
                    buff.put(b);
                    length = buff.position();
                }
                // The Nonce header of this response signs the upload request that follows.
                return downloadClient.getHeaderField("Nonce");
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private OutputStream applyTunnel(String authKey)
    {
        return  applyTunnel(authKey,true);
    }
    /**
     * Builds a 1024-byte sync block: bytes 0-1 are 0x01 0x50, bytes 2-17 hold the MD5 of authToken
     * when it is set, and the rest stay zero. The request's Content-Length is plValue, so the
     * relay expects plValue bytes in total, sync block included.
     */
    private OutputStream applyTunnel(String authKey,boolean bSync) {
        
        byte[] syncMessage = new byte[1024];
        syncMessage[0]=0x01;
        syncMessage[1]=0x50;

        if (authToken!=null)
        {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
                System.arraycopy(md.digest(authToken.getBytes()), 0, syncMessage, 2, 16);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            
        }
        
        uploadClient = new HttpEngine();
        uploadClient.setRequestMethod("POST");
        uploadClient.setConnectTimeout(20000);

        uploadClient.setRequestProperty("Prpl-Ver", "1");
        uploadClient.setRequestProperty("Act", "upload");
        uploadClient.setRequestProperty("Session-Id", sessionId);
        uploadClient.setRequestProperty("Auth-Key", authKey);
        uploadClient.setRequestProperty("Content-Type", "text/plain");
        uploadClient.setContentLength(plValue);
        
        uploadClient.setReadTimeout(Integer.MAX_VALUE);

        try {
            String url = String.format("http://%s/index.php?ss=%s"
                    + getRandomString(), relayAddr, userBid);
            uploadClient.connect(url);
            
            Logers.d("Response upload stream");
            // Only the first upload after connect sends the sync block; tryReconnect passes false,
            // so the relay sees data only.
            if (bSync)
            {
                Logers.d("send sync message");

                OutputStream os = uploadClient.getOutputStream();
                os.write(syncMessage);
                os.flush();

                packets=1;
            }
            // This is the stream sendData writes to and tryReconnect closes; it belongs to the
            // same request as the sync write.
            uploadStream = uploadClient.getOutputStream();
            return uploadStream;
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

       return null;
    }

    private void configKeepAliveThreadPool() {
        threadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);
    }
    
    /**
     * Creates a new one-thread pool for each call and starts the runnable on it; the caller must
     * call exit() and shut the pool down when its request finishes.
     */
    public ThreadPoolExecutor failCntIfNoRsp( TimeoutRunnable runnable ){
        timeoutThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(1);
        if ( runnable != null ) timeoutThreadPool.execute(runnable);
        return timeoutThreadPool;
    }
    
    /**
     * Polls mExit until mTimeout milliseconds have passed. If exit() was not called, it counts one
     * failure and shuts down the keep-alive pool, which interrupts the request still running
     * there. mExit is volatile so that exit() from the request thread is seen.
     */
    class TimeoutRunnable implements Runnable{
        SystemConfig mCfg;
        long mTimeout;
        volatile boolean mExit;
        public TimeoutRunnable( SystemConfig cfg, long timeout){
            mCfg = cfg;
            mTimeout = timeout;
            mExit = false;
        }
        public void exit(){
            mExit = true;
        }
        @Override
        public void run() {
            long s = System.currentTimeMillis();
            while ( System.currentTimeMillis() - s < mTimeout ){
                if (mExit) return;
            }
            mCfg.countFailedCount();
            threadPool.shutdownNow();
            Logers.d("timeoutThreadPool.timeout");
        }
    }
    
    /**
     * Does nothing but log unless the config has a relay port with a non-null port string. It
     * recreates the keep-alive pool if the timer shut it down, then queues one request.
     */
    public void sendKeepAlive( final SystemConfig config){
        if (null != config.getRelayPort() && null != config.getRelayPort().getRelayport()) {
            Logers.d(Thread.currentThread() + ": sendKeepAlive");
            if ( threadPool == null || threadPool.isShutdown()) {
                configKeepAliveThreadPool();
            }
            Logers.d(Thread.currentThread() + ": ===>/common/info.cgi");
            threadPool.execute( new Runnable(){
                @Override
                public void run() {
                    RelayPort relayPortMsg = config.getRelayPort();
                    String relayport = relayPortMsg.getRelayport();

                    // "-1" marks a port that is not known yet, so no request is made and no
                    // failure is counted.
                    if ( "-1".equals(relayport) ){
                        Logers.d("Didn't get the relay port message yet.");
                        return;
                    }
                    HttpEngine http = new HttpEngine();
                    http.setRequestMethod("GET");
                    http.setConnectTimeout(20000);
                    http.setReadTimeout(20000);
                    
                    TimeoutRunnable timeoutRunnable = null;
                    ThreadPoolExecutor timeoutThread = null;
                    
                    // The timer starts before connect, so the 20 s limit covers both connecting
                    // and reading the response.
                    timeoutRunnable = new TimeoutRunnable( config, 20000 );
                    timeoutThread = failCntIfNoRsp( timeoutRunnable );

                    try {
                        Logers.d("http://127.0.0.1:" + relayport + "/common/info.cgi");
                        http.connect("http://127.0.0.1:" + relayport + "/common/info.cgi");
                        
                        String responseStr = http.getResponseString();
                        Logers.d("responseStr-HttpTunnel:" + responseStr);
                        // An empty response or an IOException each add one failure; other
                        // exceptions are only printed.
                        if ( responseStr.equals("") ){
                            Logers.d("keep alive fail count +1");
                            config.countFailedCount();
                        }
                    } catch (IOException e) {
                        Logers.d("keep alive fail count +1");
                        config.countFailedCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally{
                        if (http != null)
                            http.close();
                        
                        // exit() makes the timer return without counting, and shutting down its
                        // pool ends the thread, so a request that answers in time is never counted
                        // as failed by the timer.
                        if (timeoutThread != null){
                            timeoutRunnable.exit();
                            timeoutThread.remove(timeoutRunnable);
                            timeoutThread.shutdownNow();
                        }
                    }
                    
                }
            });
        }else{
            Logers.d("relay port is null");
        }
    }

    /**
     * Closes both clients and then both streams, setting each field to null so a second call skips
     * them; errors while closing streams are printed.
     */
    public void close() {
        Logers.d("HttpTunnel close");
        if(null != downloadClient){
            downloadClient.close();
            downloadClient = null;
        }
        
        if(null != uploadClient){
            uploadClient.close();
            uploadClient = null;
        }

        try {
            if (downloadStream != null) {
                downloadStream.close();
                downloadStream = null;
            }
            if(uploadStream != null) {
                uploadStream.close();
                uploadStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
