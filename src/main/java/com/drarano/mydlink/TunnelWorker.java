/*
 * Opens a path to one device over the LAN, over its UPnP address or through a relay, and reports
 * progress to one registered listener; setDevice must come before createTunnel, and setContext is
 * needed for the stored relay order. createTunnel refreshes device info, then starts a LocalThread
 * and a RemoteThread that probe HTTP endpoints and compare MAC addresses, plus a RelayThread that
 * builds one or two relay tunnels through TsaController. The shared mConnType decides the winner:
 * the first probe to pass sets LOCAL or REMOTE and interrupts the losers, while relay is accepted
 * only if the state is still UNKNOW after both probes end. The generation counter mTunnelIndex
 * lets stopTunnel make in-flight threads stale, and getTunnel turns a service type into the port
 * for the winning path.
 */
package com.drarano.mydlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarano.mydlink.controller.TsaController;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.DeviceNotReadyException;
import com.drarano.mydlink.exception.FailConnectRelayServerException;
import com.drarano.mydlink.exception.InvalidRelayIpException;
import com.drarano.mydlink.exception.MaxConnException;
import com.drarano.mydlink.exception.MsgNotSentException;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.ServerFullException;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.util.ConnectionMode;
import com.drarano.mydlink.util.HttpClientHelperEx;
import com.drarano.mydlink.util.LogUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SignalingApiHelper;
import com.drarano.mydlink.util.SystemConfig;
import com.drarano.signal.Encryption;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class TunnelWorker {

    public final static String TAG = "TunnelWorker";

    public static final int DEFAULT_DEVICE_LOCAL_HTTP_PORT = 80;
    public static final int DEFAULT_DEVICE_LOCAL_HTTPS_PORT = 443;
    public static final int DEFAULT_SHAREPORT_HTTP_PORT = 8181;
    public static final int DEFAULT_SHAREPORT_HTTPS_PORT = 4433;
    public static final int DEFAULT_SHAREPORT_CHECK_HTTP_PORT = 8182;
    public static final int DEFAULT_LIVEVIEW_HTTP_PORT = 8185;
    public static final int DEFAULT_LIVEVIEW_HTTPS_PORT = 8186;
    /**
     * Connect and read timeouts in milliseconds passed to HttpClientHelperEx for the LAN and WAN
     * probes and the shareport check.
     */
    public static final int CONNECTION_TIMEOUT_LOCAL = 3000;
    public static final int CONNECTION_TIMEOUT_REMOTE = 3000;
    public static final int RELAY_PROXY_PORT = 50000;
    public final static String RELAY_TUNNEL_CONN_IP = "127.0.0.1";
    /**
     * Fixed LAN ports that getLocalPort and the LAN probe use for UPVIEW (5150) and UPPLAY (5160);
     * DEFAULT_NVR_TIME_OUT (10 s) is the socket timeout for those raw-socket probes.
     */
    public static final int DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT = 5150;
    public static final int DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT = 5160;
    public static final int DEFAULT_NVR_TIME_OUT = 10000;


    /**
     * Capability bits tested against Device.getCap() through isSupportCapability. CAP_SSL_ENABLED
     * picks the HTTPS port for the DEFAULT service types, CAP_HTTP_TUNNEL enables the HTTP-tunnel
     * relay mode and multi-tunnel, and CAP_AUTH_REQUIRED adds an access key and token to the relay
     * config.
     */
    public static final int CAP_EXT_FIELD = 0x0001;
    public static final int CAP_SSL_ENABLED = 0x0002;
    public static final int CAP_ACCESS_KEY = 0x0004;
    public static final int CAP_SECURE_CONN = 0x0008;
    public static final int CAP_HTTP_TUNNEL = 0x0010;
    public static final int CAP_RANDOM_ID = 0x0020;
    public static final int CAP_RELAY_PORTS = 0x0040;
    public static final int CAP_UDP_TUNNEL = 0x0080;
    public static final int CAP_PROXY_V2 = 0x0100;
    public static final int CAP_AUTH_REQUIRED = 0x0200;
    public static final int CAP_REMOTE_LOGIN = 0x0400;


    /**
     * Filled by String.format with a host and then a port, so port 80 gives a URL ending in
     * ":80/common/info.cgi"; the info.cgi body carries the MAC address that the probes compare,
     * and the Login path is hit by the shareport checks.
     */
    public static final String HTTP_INFO_CGI_STRING_FORMAT = "http://%s:%d/common/info.cgi";
    public static final String HTTPS_INFO_CGI_STRING_FORMAT = "https://%s:%d/common/info.cgi";
    public static final String SHAREPORT_HTTP_STRING_FORMAT = "http://%s:%d/dws/api/Login";
    public static final String SHAREPORT_HTTPS_STRING_FORMAT = "https://%s:%d/dws/api/Login";

    /**
     * Service-type bit flags. A device's service type may combine several, since both probes test
     * each flag with a mask and require every flagged service to answer. getLocalPort,
     * getRemotePort and getTunnelServcTypeName instead match exactly one value, so callers pass a
     * single flag there.
     */
    public class TunnelServcType {

        public static final int TUNNEL_SERVC_TYPE_HTTP = 0x1;
        public static final int TUNNEL_SERVC_TYPE_HTTPS = 0x2;
        public static final int TUNNEL_SERVC_TYPE_UPVIEW = 0x04;
        public static final int TUNNEL_SERVC_TYPE_UPPLAY = 0x08;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTP = 0x10;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS = 0x20;
        public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP = 0x040;
        public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS = 0x080;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_CHECK = 0x100;
        public static final int TUNNEL_SERVC_TYPE_DEFAULT_1 = 0x200;
        public static final int TUNNEL_SERVC_TYPE_DEFAULT_2 = 0x400;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT = 0x800;
        public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT = 0x1000;
    }

    public static class TunnelInfo {
        public String host;
        public int port;

        public TunnelInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Connection kind reported to the listener; unlike ConnType it is never stored, only passed
     * along with each state change.
     */
    public enum TunnelConnType {
        TUNNEL_CONN_TYPE_INIT,
        TUNNEL_CONN_TYPE_UNKNOW,
        TUNNEL_CONN_TYPE_LOCAL,
        TUNNEL_CONN_TYPE_REMOTE,
        TUNNEL_CONN_TYPE_RELAY
    }

    public enum TunnelConnState {
        TUNNEL_CONN_STATE_ERROR,
        TUNNEL_CONN_STATE_NOT_READY,
        TUNNEL_CONN_STATE_READY,
        TUNNEL_CONN_STATE_CLOSED
    }

    public enum TunnelErrorCode {
        TUNNEL_ERROR_CODE_NO_ERROR,
        TUNNEL_ERROR_CODE_INTERNAL_ERROR,
        TUNNEL_ERROR_CODE_CONNECT_TIMEOUT,
        TUNNEL_ERROR_CODE_MAX_USERS,
        TUNNEL_ERROR_CODE_RELAY_SERVER_FULL,
        TUNNEL_ERROR_CODE_DEVICE_NOT_READY,
        TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT,
        TUNNEL_ERROR_CODE_MAC_MISSMATCH,
        TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER,
        TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT,
        TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL,
        TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1,
        TUNNEL_ERROR_CODE_FOR_CLEAN,
        TUNNEL_ERROR_CODE_UNKNOWN,
    }

    /**
     * Internal race state held in mConnType. INIT means idle or reset, UNKNOW means probes and
     * relay are running, and LOCAL, REMOTE or RELAY name the winner. relayConnectByMode only
     * proceeds while it is UNKNOW, and getTunnel returns 0 while it is INIT or UNKNOW.
     */
    public enum ConnType {
        INIT, UNKNOW, LOCAL, REMOTE, RELAY
    }

    /**
     * Both callbacks run on background worker threads while this worker's monitor is held, since
     * the private forwarders that call them are synchronized.
     */
    public interface OnTunnelWorkerListener {
        void onTunnelState(Device camera,
                           TunnelConnState state,
                           TunnelConnType type,
                           TunnelErrorCode code);

        void onDeviceInfo(Device camera);
    }

    public static final String TUNNEL_WORKER_VERSION = "1.6.0";

    /**
     * Native tunnel controller shared by every relay attempt, by port mapping in getTunnel and by
     * teardown in stopTunnel; calls are keyed by a tunnel's bid from its SystemConfig.
     */
    private TsaController mController;
    private ConnectThread mLocalConn;
    private ConnectThread mRemoteConn;
    private ConnectThread mRelayConn;
    private ListenTunnelStateThread mTunnelStateListenThread;
    private MultiTunnelThread multiTunnelThread0;
    private MultiTunnelThread multiTunnelThread1;
    /**
     * Single listener slot, read and written only under this object's lock.
     */
    private OnTunnelWorkerListener mListeners;
    /**
     * Keep-alive failures a relay tunnel may reach before the listener thread gives up; a count
     * greater than this ends the tunnel. It stays 0 unless setReplayRetryCount is called.
     */
    private int mRetryCount;
    /**
     * Generation counter. Each connect thread captures it at creation and acts only if it still
     * matches, while stopTunnel and stopRelayThreads increment it so older threads drop their
     * results.
     */
    private int mTunnelIndex;
    private ConnType mConnType;

    private Device mDevice;

    /**
     * Static map shared by all workers, keyed by the device number, holding the last relay mode
     * that connected; access is synchronized on the map itself.
     */
    private static HashMap<Integer, ConnectionMode> m_lastConnMap = new HashMap<Integer, ConnectionMode>();

    private Context mContext;

    /**
     * Preference key and values. Per-tunnel keys hold one of the four mode strings, and
     * LastConnection holds the merged result that createRelayTunnel reads to choose its first
     * relay mode.
     */
    final String LastConnection = "LastConnection";
    final String Legacy20472048First = "Legacy20472048First";
    final String HttpTunnelFirst = "HttpTunnelFirst";
    final String Legacy20472048Success = "Legacy20472048Success";
    final String HttpTunnelSuccess = "HttpTunnelSuccess";

    /**
     * Off by default; even when set, isSupportMultiTunnel turns it back off for a device lacking
     * CAP_HTTP_TUNNEL.
     */
    private boolean enableMultiTunnel = false;

    public boolean isEnabledMultiTunnel() {
        return enableMultiTunnel;
    }

    public void enableMultiTunnel(boolean enable) {
        enableMultiTunnel = enable;
    }

    /**
     * Starts idle with no listener, generation 0 and state INIT; mDevice stays null until
     * setDevice is called.
     */
    public TunnelWorker() {
        LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
        mController = new TsaController();
        mListeners = null;
        mTunnelIndex = 0;
        mConnType = ConnType.INIT;
    }

    private synchronized void onDeviceInfo(Device camera) {
        if (mListeners != null)
            mListeners.onDeviceInfo(camera);
    }

    /**
     * Interrupts the threads that lost to the new state. LOCAL interrupts the WAN and relay
     * threads, REMOTE interrupts only the relay threads, and other states cancel nothing. A null
     * thread field, such as when createTunnel(type) started only one thread, throws here and
     * setConnType swallows it.
     */
    private void canncelThreads() {
        switch (connType()) {
            case LOCAL:
                mRemoteConn.interrupt();
                mRelayConn.interrupt();
                if (isSupportMultiTunnel()) {
                    if (multiTunnelThread0 != null) {
                        multiTunnelThread0.interrupt();
                    }
                    if (multiTunnelThread1 != null) {
                        multiTunnelThread1.interrupt();
                    }
                }
                break;
            case REMOTE:
                mRelayConn.interrupt();
                if (isSupportMultiTunnel()) {
                    if (multiTunnelThread0 != null) {
                        multiTunnelThread0.interrupt();
                    }
                    if (multiTunnelThread1 != null) {
                        multiTunnelThread1.interrupt();
                    }
                }
                break;
            default:
        }
    }

    /**
     * Interrupts every thread that exists. Interrupt only sets the flag or breaks a blocking wait,
     * so a probe already inside network I/O may still finish. isSupportMultiTunnel throws while
     * mDevice is null, which the catch absorbs.
     */
    public void cancelAllThreads() {
        try {
            if (mLocalConn != null) {
                mLocalConn.interrupt();
            }
            if (mRemoteConn != null) {
                mRemoteConn.interrupt();
            }
            if (isSupportMultiTunnel()) {
                if (multiTunnelThread0 != null) {
                    multiTunnelThread0.interrupt();
                }
                if (multiTunnelThread1 != null) {
                    multiTunnelThread1.interrupt();
                }
            }
            if (mRelayConn != null) {
                mRelayConn.interrupt();
            }
        } catch (Exception e) {
            //ignore the error even if dereference a null pointer
        }
    }

    /**
     * Changing state always triggers cancellation of the losing threads under the same lock, so
     * state and cancellation stay in step.
     */
    private synchronized void setConnType(ConnType type) {
        mConnType = type;
        try {
            canncelThreads();
        } catch (Exception e) {
            //ignore the error even if dereference a null pointer
        }
    }

    public synchronized ConnType connType() {
        return mConnType;
    }

    private synchronized void onTunnelState(Device camera,
                                            TunnelConnState state,
                                            TunnelConnType type,
                                            TunnelErrorCode code) {
        if (mListeners != null)
            mListeners.onTunnelState(camera, state, type, code);
    }


    /**
     * True when any bit of cap is set in value. For example, value 0x0012 with cap CAP_SSL_ENABLED
     * 0x0002 gives 0x0002 > 0, so true; with cap 0x0004 it gives 0, so false.
     */
    public boolean isSupportCapability(int value, int cap) {
        return (value & cap) > 0;
    }


    /**
     * Log label for a single service flag; a combined mask or an unknown value yields an empty
     * string.
     */
    private String getTunnelServcTypeName(int servcType) {

        String result = "";
        switch (servcType) {
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
                result = "TUNNEL_SERVC_TYPE_HTTP";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
                result = "TUNNEL_SERVC_TYPE_HTTPS";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
                result = "TUNNEL_SERVC_TYPE_UPVIEW";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
                result = "TUNNEL_SERVC_TYPE_UPPLAY";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
                result = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTP";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
                result = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
                result = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
                result = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1:
                result = "TUNNEL_SERVC_TYPE_DEFAULT_1";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2:
                result = "TUNNEL_SERVC_TYPE_DEFAULT_2";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT:
                result = "TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT";
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT:
                result = "TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT";
                break;
            default:
                break;
        }
        return result;
    }


    public static final String SERVC_PROXY = "servc_proxy";
    public static final String PREFERENCES_NAME = "TunnelWorker";

    /**
     * Swaps system configs 0 and 1, so that getTunnel, which always maps through config 0 on a
     * relay, then uses the other tunnel. It does nothing unless multi-tunnel is active and the
     * device holds exactly two configs.
     */
    public void exchangeTunnel() {
        if (isSupportMultiTunnel()) {
            LogUtil.d(TAG, "support multi tunnel");
        } else {
            LogUtil.d(TAG, "Do not support multi tunnel");
            return;
        }
        if (mDevice.getSystemConfigSize() == 2) {
            SystemConfig sc0 = mDevice.getSystemConfig(0);
            SystemConfig sc1 = mDevice.getSystemConfig(1);
            mDevice.setSystemConfig(sc1, 0);
            mDevice.setSystemConfig(sc0, 1);
            LogUtil.d(TAG, "exchange tunnel success");
            LogUtil.d(TAG, "exchange tunnel index:0(bid:" + mDevice.getSystemConfig(0).getMyBid() + ")");
            LogUtil.d(TAG, "exchange tunnel index:1(bid:" + mDevice.getSystemConfig(1).getMyBid() + ")");
        } else {
            LogUtil.d(TAG, "can not exchange tunnel");
        }
    }

    /**
     * LAN target port for a service. Device-info indices 0 and 1 are the HTTP and HTTPS LAN ports,
     * as are share-port and live-view indices 0 and 1, and spc index 0. For example, DEFAULT_1 on
     * a device with CAP_SSL_ENABLED returns deviceInfo[1] parsed as an int. Unknown types return
     * 0.
     */
    private int getLocalPort(int servcType) {

        int dstPort = 0;
        switch (servcType) {
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
                dstPort = Integer.parseInt(mDevice.getDeviceInfo()[0]);
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
                dstPort = Integer.parseInt(mDevice.getDeviceInfo()[1]);
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
                dstPort = DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT;
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
                dstPort = DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT;
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
                dstPort = mDevice.getSharePort()[0];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
                dstPort = mDevice.getSharePort()[1];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
                dstPort = mDevice.getLiveView()[0];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
                dstPort = mDevice.getLiveView()[1];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
                dstPort = mDevice.getSpc()[0];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1:
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2:
                dstPort = isSupportCapability(mDevice.getCap(), TunnelWorker.CAP_SSL_ENABLED) ?
                        Integer.parseInt(mDevice.getDeviceInfo()[1]) :
                        Integer.parseInt(mDevice.getDeviceInfo()[0]);
                break;

            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT:
                dstPort = isSupportCapability(mDevice.getCap(), TunnelWorker.CAP_SSL_ENABLED) ?
                        mDevice.getSharePort()[1] : mDevice.getSharePort()[0];
                break;

            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT:
                dstPort = isSupportCapability(mDevice.getCap(), TunnelWorker.CAP_SSL_ENABLED) ?
                        mDevice.getLiveView()[1] : mDevice.getLiveView()[0];
                break;
            default:
        }

        return dstPort;
    }

    /**
     * WAN counterpart of getLocalPort, using indices 2 and 3 of the same arrays, spc index 1, and
     * the device's own upview and upplay ports instead of the fixed NVR ports. Unknown types
     * return 0.
     */
    private int getRemotePort(int servcType) {
        int dstPort = 0;
        switch (servcType) {
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
                dstPort = Integer.parseInt(mDevice.getDeviceInfo()[2]);
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
                dstPort = Integer.parseInt(mDevice.getDeviceInfo()[3]);
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
                dstPort = mDevice.getUpview();
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
                dstPort = mDevice.getUpplay();
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
                dstPort = mDevice.getSharePort()[2];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
                dstPort = mDevice.getSharePort()[3];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
                dstPort = mDevice.getLiveView()[2];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
                dstPort = mDevice.getLiveView()[3];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
                dstPort = mDevice.getSpc()[1];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1:
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2:
                dstPort = isSupportCapability(mDevice.getCap(), TunnelWorker.CAP_SSL_ENABLED) ?
                        Integer.parseInt(mDevice.getDeviceInfo()[3]) :
                        Integer.parseInt(mDevice.getDeviceInfo()[2]);
                break;

            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT:
                dstPort = isSupportCapability(mDevice.getCap(), TunnelWorker.CAP_SSL_ENABLED) ?
                        mDevice.getSharePort()[3] : mDevice.getSharePort()[2];
                break;

            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT:
                dstPort = isSupportCapability(mDevice.getCap(), TunnelWorker.CAP_SSL_ENABLED) ?
                        mDevice.getLiveView()[3] : mDevice.getLiveView()[2];
                break;
            default:
                break;
        }

        return dstPort;
    }

    /**
     * Port to connect to for a service on the current path. It returns 0 before a path wins. LOCAL
     * and REMOTE return the device's own port. RELAY registers the device's LAN port with the
     * controller under tunnel 0's bid and returns the controller's mapping. For example,
     * LIVEVIEW_HTTP with liveView[0] 8185 registers 8185 with type 0x40 and returns whatever port
     * tsa_get_port_mapping gives for 8185.
     */
    public int getTunnel(int servcType) {

        int dstPort = 0;
        Logers.d("getTunnel " + getTunnelServcTypeName(servcType));
        ConnType connType = connType();
        switch (connType) {
            case INIT:
            case UNKNOW:
                return dstPort;
            case LOCAL:
                dstPort = getLocalPort(servcType);
                break;
            case REMOTE:
                dstPort = getRemotePort(servcType);
                break;
            case RELAY:
                dstPort = getLocalPort(servcType);

                SystemConfig sc = mDevice.getSystemConfig(0);
                mController.tsa_add_dst_port(sc.getMyBid(),
                        dstPort,
                        servcType);

                dstPort = mController.tsa_get_port_mapping(sc.getMyBid(), dstPort);
                break;
        }

        Logers.d(connType.name() + " " + getTunnelServcTypeName(servcType) + " " + dstPort);

        return dstPort;
    }

    /**
     * Same as getTunnel, but on a relay it registers and maps through the system config at the
     * given index, so index 1 uses the second tunnel's bid.
     */
    public int getMultiTunnel(int servcType, int index) {
        int dstPort = 0;
        Logers.d("getTunnel (MultiTunnel)" + getTunnelServcTypeName(servcType));
        ConnType connType = connType();
        switch (connType) {
            case INIT:
            case UNKNOW:
                return dstPort;
            case LOCAL:
                dstPort = getLocalPort(servcType);
                break;
            case REMOTE:
                dstPort = getRemotePort(servcType);
                break;
            case RELAY:
                dstPort = getLocalPort(servcType);
                SystemConfig sc = mDevice.getSystemConfig(index);
                mController.tsa_add_dst_port(sc.getMyBid(),
                        dstPort,
                        servcType);

                dstPort = mController.tsa_get_port_mapping(sc.getMyBid(), dstPort);
                break;
        }
        Logers.d("(MultiTunnel:" + index + ")" + connType.name() + " " + getTunnelServcTypeName(servcType) + " " + dstPort);
        return dstPort;

    }

    /**
     * Needs both the enable flag and CAP_HTTP_TUNNEL on the device. A false result also clears the
     * flag, so later calls stay false until enableMultiTunnel(true) is called again. It throws if
     * mDevice is null.
     */
    public boolean isSupportMultiTunnel() {
        boolean result = false;
        if (enableMultiTunnel && isSupportCapability(mDevice.getCap(), CAP_HTTP_TUNNEL)) {
            result = true;
        } else {
            enableMultiTunnel = false;
        }
        return result;
    }

    /**
     * Starts the full race. The state goes to INIT, device info is refreshed synchronously, the
     * state goes to UNKNOW, and then the LAN, WAN and relay threads start together. All three
     * capture the same generation, so a stopTunnel during the info query or the race makes their
     * results stale.
     */
    public void createTunnel() {

        setConnType(ConnType.INIT);
        int tunnelIndex = mTunnelIndex;
        LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
        LogUtil.d(TAG, "createTunnel: " + mDevice.getMydlinkno() + " tunnelIndex: " + tunnelIndex);
        // should get device information firstly
        SignalingApiHelper.queryDeviceInfo(mDevice);
        onDeviceInfo(mDevice);

        // stopTunnel increments mTunnelIndex, so a mismatch here means a stop arrived during the
        // blocking query and no thread should start.
        if (tunnelIndex != mTunnelIndex) {
            LogUtil.d(TAG, "user canneled. tunnelIndex: " + tunnelIndex + " newIndex: " + mTunnelIndex);
            return;
        }
        setConnType(ConnType.UNKNOW);
        // create LAN, WAN, Relay tunnel
        onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_NOT_READY,
                TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW,
                TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
        // In the race, LAN and WAN failures stay silent because the relay thread still reports the
        // final outcome.
        mLocalConn = new LocalThread(mDevice, tunnelIndex);
        ((LocalThread) mLocalConn).setReportError(false);
        mRemoteConn = new RemoteThread(mDevice, tunnelIndex);
        ((RemoteThread) mRemoteConn).setReportError(false);
        mRelayConn = new RelayThread(mDevice, tunnelIndex);
        mLocalConn.start();
        // UPVIEW-only devices get no WAN probe. mRemoteConn is still set, so the relay thread's
        // join returns at once on the unstarted thread.
        if (mDevice.getServcType() != TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW) {
            mRemoteConn.start();
        }
        mRelayConn.start();
    }


    public void setDevice(Device device) {
        mDevice = device;
    }

    public Device getDevice() {
        return mDevice;
    }

    /**
     * Starts a single path without a race. A LAN or WAN thread reports its own failure because
     * nothing else will. A relay thread still joins whichever LAN or WAN thread objects remain
     * from earlier calls before deciding.
     */
    public void createTunnel(TunnelConnType tunnelType) {

        setConnType(ConnType.INIT);
        int tunnelIndex = mTunnelIndex;
        LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
        LogUtil.d(TAG, "createTunnel: " + mDevice.getMydlinkno() + " tunnelIndex: " + tunnelIndex);
        // should get device information firstly
        SignalingApiHelper.queryDeviceInfo(mDevice);
        onDeviceInfo(mDevice);

        if (tunnelIndex != mTunnelIndex) {
            LogUtil.d(TAG, "user canneled. tunnelIndex: " + tunnelIndex + " newIndex: " + mTunnelIndex);
            return;
        }
        setConnType(ConnType.UNKNOW);
        // create only the requested tunnel
        onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_NOT_READY,
                TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW,
                TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);


        switch (tunnelType) {
            case TUNNEL_CONN_TYPE_LOCAL:
                mLocalConn = new LocalThread(mDevice, tunnelIndex);
                ((LocalThread) mLocalConn).setReportError(true);
                mLocalConn.start();
                break;
            case TUNNEL_CONN_TYPE_REMOTE:
                mRemoteConn = new RemoteThread(mDevice, tunnelIndex);
                ((RemoteThread) mRemoteConn).setReportError(true);
                mRemoteConn.start();
                break;
            case TUNNEL_CONN_TYPE_RELAY:
                mRelayConn = new RelayThread(mDevice, tunnelIndex);
                mRelayConn.start();
                break;
            default:
        }


    }

    public void stopTunnel() {
        stopTunnel(true);
    }

    /**
     * Bumps the generation first, so every running connect thread becomes stale. A LAN or WAN win
     * only resets state and, if asked, notifies CLOSED. Any other state (INIT, UNKNOW or RELAY)
     * also releases relay keys in the background, stops and terminates the controller for each
     * tunnel, resets failure counts and ends the listener thread.
     */
    public void stopTunnel(boolean bNotify) {
        mTunnelIndex += 1;
        if (mDevice != null) {
            LogUtil.d(TAG, "stopTunnel: " + "mydlinkno: " + mDevice.getMydlinkno());
            if (connType() == ConnType.LOCAL
                    || connType() == ConnType.REMOTE) {
                // stop for LAN and WAN connection
                if (connType() == ConnType.LOCAL) {
                    setConnType(ConnType.INIT);
                    if (bNotify) {
                        onTunnelState(mDevice,
                                TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
                                TunnelConnType.TUNNEL_CONN_TYPE_LOCAL,
                                TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
                    }
                } else if (connType() == ConnType.REMOTE) {
                    setConnType(ConnType.INIT);
                    if (bNotify) {
                        onTunnelState(mDevice,
                                TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
                                TunnelConnType.TUNNEL_CONN_TYPE_REMOTE,
                                TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
                    }
                }
            } else {
                setConnType(ConnType.INIT);
                // Returns immediately; key release continues on its own thread while the
                // controller is stopped below.
                closeXstuntAndRelay(mDevice);

                Logers.d("Success stop and terminate all the tunnel and set the tas state to idle");

                SystemConfig sc0 = mDevice.getSystemConfig(0);
                SystemConfig sc1 = mDevice.getSystemConfig(1);
                // Tunnel 1 is stopped only when multi-tunnel is active, and then before tunnel 0;
                // each stop is followed by tsa_terminate.
                if (isSupportMultiTunnel()) {
                    if (sc1 != null) {
                        mController.tsa_stop(sc1.getMyBid());
                        mController.tsa_terminate();
                        sc1.resetFailedCount();
                    }
                }
                if (sc0 != null) {
                    mController.tsa_stop(sc0.getMyBid());
                    mController.tsa_terminate();
                    sc0.resetFailedCount();
                }

                // Stays true when no listener thread exists, so a stop without a relay still
                // notifies. A listener thread that already ended itself makes this false, and no
                // second CLOSED follows the one it already reported.
                boolean  state=true;
                if (mTunnelStateListenThread != null) {
                    state = mTunnelStateListenThread.getRuningState();
                    Logers.d("The tunnel listen state thread running state is " + state);
                    if (state) {
                        mTunnelStateListenThread.setState(false);
                    }
                }
               if ((bNotify)&&(state)) {
                    onTunnelState(mDevice,
                            TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
                            TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
                            TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
                }
            }
        }
    }

    /**
     * Cleanup after a failed or superseded relay attempt. It bumps the generation, interrupts
     * every connect thread and releases relay resources like stopTunnel, but leaves mConnType
     * unchanged and notifies no one; the caller decides what to report.
     */
    private void stopRelayThreads()
    {
        mTunnelIndex+=1;
        //cancel all threads
        cancelAllThreads();

        if (mDevice != null) {
            LogUtil.d(TAG, "stopTunnel: " + "mydlinkno: " + mDevice.getMydlinkno());
            closeXstuntAndRelay(mDevice);

            Logers.d("Success stop and terminate all the tunnel and set the tas state to idle");

            SystemConfig sc0 = mDevice.getSystemConfig(0);
            SystemConfig sc1 = mDevice.getSystemConfig(1);
            if (isSupportMultiTunnel()) {
                if (sc1 != null) {
                    mController.tsa_stop(sc1.getMyBid());
                    mController.tsa_terminate();
                    sc1.resetFailedCount();
                }
            }
            if (sc0 != null) {
                mController.tsa_stop(sc0.getMyBid());
                mController.tsa_terminate();
                sc0.resetFailedCount();
            }

            if (mTunnelStateListenThread != null) {
                boolean state = mTunnelStateListenThread.getRuningState();
                Logers.d("The tunnel listen state thread running state is " + state);
                if (state) {
                    mTunnelStateListenThread.setState(false);
                }
            }
        }
    }

    /**
     * Builds "bid=<bid>&did=<peerId>" from the chosen tunnel's config, so bid B1 and peer P1 give
     * "bid=B1&did=P1", then lets SignalingApiHelper encrypt it for the URL.
     */
    public static String get_tssmc_url_msg(Device camera, int systemConfigIndex) {

        String msg;
        SystemConfig systemConfig = camera.getSystemConfig(systemConfigIndex);
        String bid = systemConfig.getMyBid();
        String peerId = systemConfig.getPeerId();

        String req = String.format("bid=%s&did=%s",
                bid,
                peerId);

        msg = SignalingApiHelper.get_encrypt_url_msg(camera, req);

        return msg;
    }

    /**
     * Asks the device's site to release the tunnel's key with a GET on tssmc.php, using 5 s
     * timeouts. It returns the body only on status 200, null on any other status or exception, and
     * null at once when that tunnel has no config.
     */
    private String release_key(Device camera, int systemConfigIndex) {
        LogUtil.d(TAG, "release key");
        String ret = null;
        SystemConfig systemConfig = camera.getSystemConfig(systemConfigIndex);
        if (systemConfig == null) {
            return ret;
        }

        String msg = get_tssmc_url_msg(camera, systemConfigIndex);
        String host = "http://" + camera.getSite() + "/tssmc.php";
        String url = host + "?" + msg;
        HttpClientHelperEx hc = new HttpClientHelperEx();
        HttpURLConnection conn = hc.getClient(url, 5000, 5000);

        try {
            ret = hc.getString(true);
            int statusCode = conn.getResponseCode();
            if (statusCode == 200) {
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            conn.disconnect();
        }

        return null;
    }

    /**
     * Releases keys off the calling thread so stopTunnel does not block on HTTP. The synchronized
     * modifier covers only starting the thread, not the release itself.
     */
    private synchronized void closeXstuntAndRelay(Device camera) {
        final Device c = camera;
        new Thread() {
            @Override
            public void run() {
                try {
                    int count = 0;
                    if (isSupportMultiTunnel()) {
                        LogUtil.d(TAG, "begin to release key(multi tunnel)");
                        count = 2;
                    } else {
                        LogUtil.d(TAG, "begin to release key(single tunnel)");
                        count = 1;
                    }

                    // Tunnel count follows multi-tunnel support: 2 gives indices 0 and 1,
                    // otherwise only index 0.
                    for (int i = 0; i < count; i++) {
                        // Up to five attempts per tunnel. A decoded reply starting with "SUCCESS"
                        // ends that tunnel's loop early. Because the try wraps both loops, any
                        // exception skips all remaining attempts for every tunnel.
                        for (int index = 0; index < 5; index++) {
                            String ret = release_key(c, i);
                            Encryption encryption = new Encryption();
                            ret = encryption.decodeMessage(ret);
                            if (ret != null && ret.startsWith("SUCCESS")) {
                                LogUtil.d(TAG, "tunnel:" + i + " release key successfully");
                                break;
                            } else {
                                LogUtil.d(TAG, "tunnel:" + i + " cuntinue release key()");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Takes the 17 characters that start 8 after the "macaddr" or "Macaddr" key and strips the
     * colons. For example, "macaddr=00:11:22:33:44:55" has the key at 0, so substring(8, 25) is
     * "00:11:22:33:44:55" and the result is "001122334455".
     */
    private String getMacAddress(String cameraInfo) {
        String mac = "";
        int begin = cameraInfo.indexOf("macaddr");
        if (begin == -1) begin = cameraInfo.indexOf("Macaddr");
        mac = cameraInfo.substring(begin + 8, begin + 25).replaceAll(":", "");
        return mac;
    }

    /**
     * Fetches the info page at url with the given connect and read timeouts and extracts its MAC.
     * Exceptions are logged, not thrown. Callers treat a null, an empty value or a mismatch with
     * the device's MAC as a failed probe.
     */
    protected String getMacAddressByIp(String url, int timeout) {
        String macAddress = null;
        HttpClientHelperEx hc = new HttpClientHelperEx();

        // Empty credentials are set only for plain-HTTP info.cgi URLs; HTTPS and other paths go
        // without credentials.
        if (url.contains("/common/info.cgi")
                && url.contains("http://")) {
            hc.setAuth("", "");
        }

        HttpURLConnection conn = hc.getClient(url, timeout, timeout);
        try {
            macAddress = hc.getString(true);
            macAddress = getMacAddress(macAddress);
            Log.d(TAG, "MAC = " + macAddress);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }

        return macAddress;
    }


    /**
     * A live-view endpoint passes when it returns any non-empty body; the content is not checked.
     * Exceptions count as failure.
     */
    protected boolean checkLiveViewByIp(String url, int timeout) {
        boolean result = false;

        HttpClientHelperEx hc = new HttpClientHelperEx();
        HttpURLConnection conn = hc.getClient(url, timeout, timeout);
        try {
            result = !"".equals(hc.getString(true));

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            conn.disconnect();
        }

        return result;
    }

    /**
     * Probes an NVR port by writing a raw HTTP/1.1 GET for /common/info.cgi over a socket in the
     * GBK charset. It returns true as soon as a response line contains "NUSP" or "NUPP", and false
     * on a timeout, an error or end of stream without either marker.
     */
    protected boolean checkUpplayOrUpviewByIp(String host, int port, int timeout) {
        boolean result = false;
        BufferedWriter httpGetWriter = null;
        BufferedReader httpResponse = null;

        Socket socket = new Socket();
        try {
            // Without this read timeout, a keep-alive server that never closes would leave
            // readLine blocked; with it, readLine throws after the timeout and the probe fails.
            socket.setSoTimeout(timeout); // receive timeout
            socket.connect(new InetSocketAddress(host, port), timeout);

            httpGetWriter = new BufferedWriter(new OutputStreamWriter(
                    socket.getOutputStream(), "GBK"));
            StringBuffer httpSubmitPath = new StringBuffer(
                    "/common/info.cgi");
            httpGetWriter.write("GET " + httpSubmitPath.toString()
                    + " HTTP/1.1\r\n");

            httpGetWriter.write("Host: " + host
                    + ":" + port + "\r\n");

            httpGetWriter.write("UserAgent: IE8.0\r\n");

            httpGetWriter.write("Connection: Keep-Alive\r\n");
            httpGetWriter.write("\r\n");
            httpGetWriter.flush();

            httpResponse = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), "GBK"));

            String lineStr;
            // Reads headers and body alike until a marker is found, the peer closes, or the read
            // timeout throws.
            while (null != (lineStr = httpResponse.readLine())) { // read the response line by line

                if (lineStr.contains("NUSP") || lineStr.contains("NUPP")) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (httpGetWriter != null) {
                    httpGetWriter.close();
                }
                if (httpResponse != null) {
                    httpResponse.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    // clear the stored connect mode of both tunnels
    private void cleanPrefersTunnelWorker() {
        // getContext() is not null-checked here, so a missing context throws inside the try and is
        // only logged.
        try {
            SharedPreferences mPrefers = getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor localEditor = mPrefers.edit();
            String strTunnelWorkerIdx0 = PREFERENCES_NAME+ String.valueOf(0);
            String strTunnelWorkerIdx1 = PREFERENCES_NAME + String.valueOf(1);

            // Blanks both tunnels' mode entries so that modes from an earlier attempt cannot mix
            // into the merge done by setPrefersLastConnection.
            localEditor.putString(strTunnelWorkerIdx0, "").commit();
            localEditor.putString(strTunnelWorkerIdx1, "").commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a mode string under the key "TunnelWorker" plus the index, such as "TunnelWorker1"
     * for index 1. Without a context it silently does nothing.
     */
    private void setPrefersTunnelWorker(int nIndex, String connectMode) {
        try {
            if (getContext() != null) {
                SharedPreferences mPrefers = getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor localEditor = mPrefers.edit();
                String strTunnelWorkerIdx = PREFERENCES_NAME + String.valueOf(nIndex);
                localEditor.putString(strTunnelWorkerIdx, connectMode).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges both tunnels' stored modes into LastConnection. It stays empty unless both are set;
     * equal modes carry over as they are. For example, "Legacy20472048Success" and
     * "HttpTunnelFirst" give "HttpTunnelFirst", while "HttpTunnelSuccess" and
     * "Legacy20472048First" give "Legacy20472048First".
     */
    private void setPrefersLastConnection() {
        try {

            if (getContext() != null) {

                SharedPreferences mPrefers = getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);


                String strLastConnection = "";
                String strTunnelWorkerIdx0 = PREFERENCES_NAME + String.valueOf(0);
                String strTunnelWorkerIdx1 = PREFERENCES_NAME + String.valueOf(1);
                String connectMode0 = "";
                String connectMode1 = "";
                connectMode0 = mPrefers.getString(strTunnelWorkerIdx0, "");
                connectMode1 = mPrefers.getString(strTunnelWorkerIdx1, "");
                Log.i("tagsecurity", "connectMode0=" + connectMode0 + " connectMode1=" + connectMode1);


                if ((connectMode0.equals(""))
                        || (connectMode1.equals(""))) {
                    strLastConnection = "";
                } else if (connectMode0.equals(connectMode1)) {  //both the same connect mode
                    strLastConnection = connectMode0;
                } else { //Mix "Legacy20472048Success" and "HttpTunnelSuccess"

                    // A mixed pair that includes a legacy success always yields HttpTunnelFirst,
                    // because this test runs before the HTTP-tunnel success test.
                    if ((connectMode0.equals(Legacy20472048Success)) || (connectMode1.equals(Legacy20472048Success))) {
                        strLastConnection = HttpTunnelFirst;
                    } else if ((connectMode0.equals(HttpTunnelSuccess) ||(connectMode1.equals(HttpTunnelSuccess)))) {
                        strLastConnection = Legacy20472048First;
                    }else{
                        strLastConnection = "";
                    }
                }


                Log.i("tagsecurity", "set LastConnection=" + strLastConnection);
                mPrefers.edit().putString(LastConnection, strLastConnection).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when there is no context, nothing is stored, or reading throws, and
     * createRelayTunnel then uses the legacy-first order.
     */
    private String getPrefersLastConnection() {
        String LastConnectMode = "";
        try {
            if (getContext() != null) {
                SharedPreferences readPrefers = getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                LastConnectMode = readPrefers.getString(LastConnection, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return LastConnectMode;
    }

    /**
     * Builds one relay tunnel for a given config index in the multi-tunnel case. It maps each
     * failure to an error code the same way RelayThread does, and it always counts down the shared
     * latch so the waiting RelayThread resumes.
     */
    private class MultiTunnelThread extends Thread {
        private  int port = -1;
        private TunnelErrorCode code = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
        private Device device;
        private CountDownLatch latch;
        private int index;

        public MultiTunnelThread(Device d, int i, CountDownLatch l) {
            super();
            device = d;
            index = i;
            latch = l;
        }

        public TunnelErrorCode getCode() {
            return code;
        }

        public void run() {
            try {
                LogUtil.d(TAG, "multi tunnel index:" + index + " begin");
                // On success this records the tunnel's relay port in system config at index, as
                // createRelayTunnel does.
                port = createRelayTunnel(device, index);
                if (port == -1) {
                    LogUtil.d(TAG, "multi tunnel index:" + index + " port -1");
                    code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
                }
            } catch (NetAccessException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "NetAccessException");
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            } catch (ResponseNot200Exception e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
            } catch (SocketException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "SocketException");
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            } catch (ResponseIsEmptyException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL;
            } catch (MaxConnException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
            } catch (InvalidRelayIpException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;
            } catch (DeviceNotReadyException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY;
            } catch (FailConnectRelayServerException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER;
            } catch (ServerFullException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
            } catch (MsgNotSentException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT;
            } catch (Exception e) {
                // Any other exception, including a runtime one, counts as a connect timeout.
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            }

            // One failed tunnel interrupts its sibling. The whole relay needs both tunnels, so the
            // other need not keep trying.
            if (port != -1) {
                LogUtil.d(TAG, "multi tunnel index:" + index + " success");
            } else {
                LogUtil.d(TAG, "multi tunnel index:" + index + " fail");
                // Guarantees that a failed tunnel never reports NO_ERROR, which RelayThread reads
                // as success.
                if (code == TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
                    code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
                }
                if (index == 0) {
                    if (multiTunnelThread1 != null) {
                        multiTunnelThread1.interrupt();
                    }
                } else {
                    if (multiTunnelThread0 != null) {
                        multiTunnelThread0.interrupt();
                    }
                }
            }
            // Reached on every path, since the try above catches every Exception, so latch.await
            // in RelayThread cannot wait forever on this thread.
            latch.countDown();
        }
    }

    private class LocalThread extends ConnectThread {


        /**
         * False in the race and true for a LAN-only createTunnel, where this thread is the only
         * one that can report failure.
         */
        private boolean reportError;

        public void setReportError(boolean report) {
            reportError = report;
        }

        public LocalThread(Device device, int tunnelIndex) {
            super(device, tunnelIndex);
        }

        /**
         * Runs one probe per service flag set on the device, against its LAN IP and LAN ports. The
         * do-while(false) lets any failed probe break out with false, so the result is true only
         * if every flagged service answers. A device with no flags passes. MACs are compared
         * case-insensitively against the colon-free form from getMacAddress.
         */
        private boolean checkLocalConnect() {
            boolean bRet = false;

            do {
                String url;
                String macAddress;

                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_HTTP)) {
                    url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                            mDevice.getLocalIP(),
                            Integer.parseInt(mDevice.getDeviceInfo()[0]));
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_LOCAL);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                }
                if ((device.getServcType()
                        & TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS) > 0) {
                    url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                            mDevice.getLocalIP(),
                            Integer.parseInt(mDevice.getDeviceInfo()[1]));
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_LOCAL);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY)) {
                    bRet = checkUpplayOrUpviewByIp(mDevice.getLocalIP(),
                            TunnelWorker.DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT,
                            TunnelWorker.DEFAULT_NVR_TIME_OUT);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW)) {
                    bRet = checkUpplayOrUpviewByIp(mDevice.getLocalIP(),
                            TunnelWorker.DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT,
                            TunnelWorker.DEFAULT_NVR_TIME_OUT);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP)) {
                    url = String.format(SHAREPORT_HTTP_STRING_FORMAT,
                            mDevice.getLocalIP(),
                            device.getSharePort()[0]);
                    bRet = checkShareportByIp(url);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS)) {
                    url = String.format(SHAREPORT_HTTPS_STRING_FORMAT,
                            mDevice.getLocalIP(),
                            device.getSharePort()[1]);
                    bRet = checkShareportByIp(url);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK)) {
                    url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                            mDevice.getLocalIP(),
                            mDevice.getSpc()[0]);
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_REMOTE);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP)) {
                    url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                            mDevice.getLocalIP(),
                            mDevice.getLiveView()[0]);
                    bRet = checkLiveViewByIp(url, CONNECTION_TIMEOUT_LOCAL);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS)) {
                    url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                            mDevice.getLocalIP(),
                            mDevice.getLiveView()[1]);
                    bRet = checkLiveViewByIp(url, CONNECTION_TIMEOUT_LOCAL);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1)) {
                    url = isSupportCapability(device.getCap(), CAP_SSL_ENABLED) ?
                            String.format(HTTPS_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getLocalIP(), Integer.parseInt(mDevice.getDeviceInfo()[1])) :
                            String.format(HTTP_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getLocalIP(), Integer.parseInt(mDevice.getDeviceInfo()[0]));
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_LOCAL);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                }
                // DEFAULT_2 always checks the HTTP info page and, when CAP_SSL_ENABLED is set, the
                // HTTPS one as well; both must return the device's MAC.
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2)) {
                    url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                            mDevice.getLocalIP(),
                            Integer.parseInt(mDevice.getDeviceInfo()[0]));
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_LOCAL);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                    if (isSupportCapability(device.getCap(), TunnelWorker.CAP_SSL_ENABLED)) {
                        url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                                mDevice.getLocalIP(),
                                Integer.parseInt(mDevice.getDeviceInfo()[1]));
                        macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_LOCAL);
                        if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                            bRet = false;
                            break;
                        }
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT)) {
                    url = isSupportCapability(device.getCap(), CAP_SSL_ENABLED) ?
                            String.format(SHAREPORT_HTTPS_STRING_FORMAT,
                                    mDevice.getLocalIP(),
                                    device.getSharePort()[1]) :
                            String.format(SHAREPORT_HTTP_STRING_FORMAT,
                                    mDevice.getLocalIP(),
                                    device.getSharePort()[0]);
                    bRet = checkShareportByIp(url);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT)) {
                    url = isSupportCapability(device.getCap(), CAP_SSL_ENABLED) ?
                            String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                                    mDevice.getLocalIP(),
                                    mDevice.getLiveView()[1]) :
                            String.format(HTTP_INFO_CGI_STRING_FORMAT,
                                    mDevice.getLocalIP(),
                                    mDevice.getLiveView()[0]);
                    bRet = checkLiveViewByIp(url, CONNECTION_TIMEOUT_LOCAL);
                    if (!bRet) {
                        break;
                    }
                }
                // Reached only when no probe broke out, meaning every flagged service passed.
                bRet = true;
            } while (false);
            return bRet;
        }

        public void run() {

            boolean is_local_ready = checkLocalConnect();

            if (is_local_ready) {
                // Locking the worker makes the check and the state change atomic against
                // RemoteThread, so only one of LOCAL or REMOTE can win. setConnType(LOCAL) then
                // interrupts the WAN and relay threads.
                synchronized (TunnelWorker.this) {
                    if (tunnelIndex == mTunnelIndex &&
                            connType() != ConnType.REMOTE) {
                        setConnType(ConnType.LOCAL);
                        onTunnelState(device,
                                TunnelConnState.TUNNEL_CONN_STATE_READY,
                                TunnelConnType.TUNNEL_CONN_TYPE_LOCAL,
                                TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
                    }
                }
            } else if (reportError) {
                // Stale threads from an earlier generation stay silent, even when errors are to be
                // reported.
                if (tunnelIndex == mTunnelIndex) {
                    setConnType(ConnType.INIT);
                    onTunnelState(device,
                            TunnelConnState.TUNNEL_CONN_STATE_ERROR,
                            TunnelConnType.TUNNEL_CONN_TYPE_LOCAL,
                            TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
                }
            }
        }
    }

    /**
     * WAN mirror of LocalThread. It probes the device's UPnP IP on the remote ports at indices 2
     * and 3, and on the device-reported upplay and upview ports, and claims REMOTE unless LOCAL
     * won first.
     */
    private class RemoteThread extends ConnectThread {
        private boolean reportError;

        public void setReportError(boolean report) {
            reportError = report;
        }

        public RemoteThread(Device device, int tunnelIndex) {
            super(device, tunnelIndex);
        }

        /**
         * Same do-while(false) scheme as checkLocalConnect: any failed flagged probe returns
         * false, and a device with no flags passes.
         */
        private boolean checkRemoteConnect() {
            boolean bRet = false;

            do {
                String url;
                String macAddress;

                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_HTTP)) {
                    url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                            mDevice.getUpnpIP(),
                            Integer.parseInt(mDevice.getDeviceInfo()[2]));
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_REMOTE);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                }
                if ((device.getServcType()
                        & TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS) > 0) {
                    url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                            mDevice.getUpnpIP(),
                            Integer.parseInt(mDevice.getDeviceInfo()[3]));
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_REMOTE);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY)) {
                    bRet = checkUpplayOrUpviewByIp(mDevice.getUpnpIP(),
                            mDevice.getUpplay(),
                            TunnelWorker.DEFAULT_NVR_TIME_OUT);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW)) {
                    bRet = checkUpplayOrUpviewByIp(mDevice.getUpnpIP(),
                            mDevice.getUpview(),
                            TunnelWorker.DEFAULT_NVR_TIME_OUT);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP)) {
                    url = String.format(SHAREPORT_HTTP_STRING_FORMAT,
                            mDevice.getUpnpIP(),
                            device.getSharePort()[2]);
                    bRet = checkShareportByIp(url);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS)) {
                    url = String.format(SHAREPORT_HTTPS_STRING_FORMAT,
                            mDevice.getUpnpIP(),
                            device.getSharePort()[3]);
                    bRet = checkShareportByIp(url);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK)) {
                    url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                            mDevice.getUpnpIP(),
                            mDevice.getSpc()[1]);
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_REMOTE);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP)) {
                    url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                            mDevice.getUpnpIP(),
                            mDevice.getLiveView()[2]);
                    bRet = checkLiveViewByIp(url, CONNECTION_TIMEOUT_REMOTE);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS)) {
                    url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                            mDevice.getUpnpIP(),
                            mDevice.getLiveView()[3]);
                    bRet = checkLiveViewByIp(url, CONNECTION_TIMEOUT_REMOTE);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_1)) {
                    url = isSupportCapability(device.getCap(), CAP_SSL_ENABLED) ?
                            String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                                    mDevice.getUpnpIP(),
                                    Integer.parseInt(mDevice.getDeviceInfo()[3])) :
                            String.format(HTTP_INFO_CGI_STRING_FORMAT,
                                    mDevice.getUpnpIP(),
                                    Integer.parseInt(mDevice.getDeviceInfo()[2]));
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_REMOTE);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2)) {
                    url = String.format(HTTP_INFO_CGI_STRING_FORMAT,
                            mDevice.getUpnpIP(),
                            Integer.parseInt(mDevice.getDeviceInfo()[2]));
                    macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_REMOTE);
                    if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                        bRet = false;
                        break;
                    }
                    if (isSupportCapability(device.getCap(), TunnelWorker.CAP_SSL_ENABLED)) {
                        url = String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                                mDevice.getUpnpIP(),
                                Integer.parseInt(mDevice.getDeviceInfo()[3]));
                        macAddress = getMacAddressByIp(url, CONNECTION_TIMEOUT_REMOTE);
                        if (macAddress == null || "".equals(macAddress) || !macAddress.toUpperCase().equals(device.getMac().toUpperCase())) {
                            bRet = false;
                            break;
                        }
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT)) {
                    url = isSupportCapability(device.getCap(), CAP_SSL_ENABLED) ?
                            String.format(SHAREPORT_HTTPS_STRING_FORMAT,
                                    mDevice.getUpnpIP(),
                                    device.getSharePort()[3]) :
                            String.format(SHAREPORT_HTTP_STRING_FORMAT,
                                    mDevice.getUpnpIP(),
                                    device.getSharePort()[2]);
                    bRet = checkShareportByIp(url);
                    if (!bRet) {
                        break;
                    }
                }
                if (isSupportCapability(device.getServcType(), TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT)) {
                    url = isSupportCapability(device.getCap(), CAP_SSL_ENABLED) ?
                            String.format(HTTPS_INFO_CGI_STRING_FORMAT,
                                    mDevice.getUpnpIP(),
                                    mDevice.getLiveView()[3]) :
                            String.format(HTTP_INFO_CGI_STRING_FORMAT,
                                    mDevice.getUpnpIP(),
                                    mDevice.getLiveView()[2]);
                    bRet = checkLiveViewByIp(url, CONNECTION_TIMEOUT_REMOTE);
                    if (!bRet) {
                        break;
                    }
                }
                bRet = true;
            } while (false);
            return bRet;
        }

        public void run() {
            boolean is_remote_ready;
            is_remote_ready = checkRemoteConnect();

            if (is_remote_ready) {
                // The check under the worker lock rejects a stale generation and a prior LAN win;
                // setConnType(REMOTE) then interrupts only the relay thread.
                synchronized (TunnelWorker.this) {
                    if (tunnelIndex == mTunnelIndex &&
                            connType() != ConnType.LOCAL) {
                        setConnType(ConnType.REMOTE);
                        onTunnelState(device,
                                TunnelConnState.TUNNEL_CONN_STATE_READY,
                                TunnelConnType.TUNNEL_CONN_TYPE_REMOTE,
                                TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
                    }
                }
            } else if (reportError) {
                if (tunnelIndex == mTunnelIndex) {
                    setConnType(ConnType.INIT);
                    onTunnelState(device,
                            TunnelConnState.TUNNEL_CONN_STATE_ERROR,
                            TunnelConnType.TUNNEL_CONN_TYPE_REMOTE,
                            TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
                }
            }
        }
    }

    /**
     * Builds the relay path, waits for both direct probes, and accepts the relay only if neither
     * won. On success it starts the keep-alive listener; otherwise it cleans up and reports an
     * error if the state is still undecided.
     */
    private class RelayThread extends ConnectThread {

        public RelayThread(Device device, int tunnelIndex) {
            super(device, tunnelIndex);
        }

        /**
         * Blocks until the LAN and WAN threads end, so a relay cannot claim the state before a
         * direct path has had its chance. An interrupt ends the current join early and is only
         * logged.
         */
        private void waitLocalAndRemote() {
            Logers.d("wait for local");

            if (mLocalConn != null) {
                try {
                    mLocalConn.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Logers.d("wait for remote");
            if (mRemoteConn != null) {
                try {
                    mRemoteConn.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void run() {
            TunnelErrorCode code = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
            int port = -1;
            try {
                LogUtil.d(TAG, "create relay tunnel for camera");
                // Multi-tunnel clears per-tunnel prefs, starts tunnel 0, waits 1.5 s, starts
                // tunnel 1, then waits on the latch for both.
                if (isSupportMultiTunnel()) {
                    cleanPrefersTunnelWorker();
                    LogUtil.d(TAG, "create multi tunnel for camera");
                    CountDownLatch latch = new CountDownLatch(2);
                    multiTunnelThread0 = new MultiTunnelThread(mDevice, 0, latch);
                    multiTunnelThread0.start();
                    try {
                        // Staggers the two setups. An interrupt during the sleep is swallowed, and
                        // tunnel 1 still starts.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    multiTunnelThread1 = new MultiTunnelThread(mDevice, 1, latch);
                    multiTunnelThread1.start();

                    // wait until both tunnels have finished
                    latch.await();
                    TunnelErrorCode code0 = multiTunnelThread0.getCode();
                    TunnelErrorCode code1 = multiTunnelThread1.getCode();
                    if ((code0 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) ||
                            (code1 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR)) {
                        // When both tunnels failed, tunnel 0's code wins. For example, code0
                        // MAX_USERS and code1 CONNECT_TIMEOUT report MAX_USERS.
                        code = (code0 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) ? code0 : code1;
                    }
                } else {
                    LogUtil.d(TAG, "create single tunnel for camera");
                    port = createRelayTunnel(device, 0);
                    if (port == -1) {
                        LogUtil.d(TAG, "single tunnel port -1");
                        code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
                    }
                }

            } catch (NetAccessException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "NetAccessException");
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            } catch (ResponseNot200Exception e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
            } catch (SocketException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "SocketException");
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            } catch (ResponseIsEmptyException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL;
            } catch (MaxConnException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
            } catch (InvalidRelayIpException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;
            } catch (DeviceNotReadyException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY;
            } catch (FailConnectRelayServerException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER;
            } catch (ServerFullException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
            } catch (MsgNotSentException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT;
            } catch (Exception e) {
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            }

            // In single-tunnel mode, a port of -1 after an exception was caught turns the mapped
            // code into CONNECT_TIMEOUT; multi-tunnel keeps the per-tunnel code.
            if (isSupportMultiTunnel() == false && port == -1) {
                LogUtil.d(TAG, "single tunnel port -1");
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            }

            LogUtil.d(TAG, "The error code is " + code + "is interrupted is " + this.isInterrupted());

            // wait for the local and remote thread first
            waitLocalAndRemote();

            Logers.d("Conn type = " + connType().name());

            // interrupted() tests and clears this thread's interrupt flag, so an interrupt still
            // pending here skips both reporting branches.
            if (!interrupted()) {
                // Relay wins only with no error, the same generation, and a state still UNKNOW
                // after the LAN and WAN threads ended.
                if (TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR == code
                        && tunnelIndex == mTunnelIndex
                        && (connType() == ConnType.UNKNOW)
                        && !isInterrupted()) {
                    setConnType(ConnType.RELAY);
                    if (isSupportMultiTunnel()) {
                        setPrefersLastConnection();
                        LogUtil.d(TAG, "Success to create multi-tunnel");
                    } else {
                        LogUtil.d(TAG, "Success to create single-tunnel");
                    }
                    onTunnelState(device,
                            TunnelConnState.TUNNEL_CONN_STATE_READY,
                            TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
                            code);

                    // The keep-alive listener is tied to this generation and ends itself once
                    // stopTunnel changes mTunnelIndex.
                    mTunnelStateListenThread = new ListenTunnelStateThread(tunnelIndex);
                    mTunnelStateListenThread.setState(true);
                    mTunnelStateListenThread.start();
                } else {
                    // Covers relay failure and every case where the relay is superseded, such as a
                    // LAN or WAN win or a stale generation. The stored modes are merged before
                    // cleanup, and an error is reported only while no path has claimed the state.
                    boolean flag = (tunnelIndex == mTunnelIndex);
                    LogUtil.d(TAG, "tunnelindex " + (flag));
                    setPrefersLastConnection();
                    stopRelayThreads();

                    if (connType() == ConnType.UNKNOW) {
                        setConnType(ConnType.INIT);
                        onTunnelState(device,
                                TunnelConnState.TUNNEL_CONN_STATE_ERROR,
                                TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
                                code);
                    }
                }
            }
        }
    }

    /**
     * After a relay win, polls each tunnel about once a second. Keep-alive failures beyond the
     * retry limit, or a receive-closed signal from the controller, stop the tunnel and notify the
     * listener; a change of generation ends polling quietly.
     */
    private class ListenTunnelStateThread extends Thread {

        /**
         * Holds the generation it was started for, apart from the outer field of the same name,
         * which it compares against.
         */
        private int mTunnelIndex;


        /**
         * Volatile because stopTunnel clears it from another thread while run() loops on it.
         */
        private volatile boolean mState = true;

        public ListenTunnelStateThread(int tunnelIndex) {
            mTunnelIndex = tunnelIndex;
        }

        public void setState(boolean state) {
            mState = state;
        }

        public boolean getRuningState()
        {
            return mState;
        }

        private void mainLoop() {


            try {
                // Polls tunnel 0 only, or tunnels 0 and 1 when multi-tunnel is active.
                int index[] = {0};
                if (isSupportMultiTunnel()) {
                    index = new int[2];
                    index[0] = 0;
                    index[1] = 1;
                }
                int indexSize = index.length;
                for (int i = 0; i < indexSize; i++) {
                    // A failed count greater than mRetryCount ends the tunnel. With
                    // setReplayRetryCount(3), the fourth failure (4 > 3) triggers it, and with the
                    // default 0 the first failure does. The relay port is marked "-1", relay
                    // resources are torn down without a CLOSED notice, and ERROR is reported
                    // instead.
                    if (mDevice != null && mDevice.getSystemConfig(index[i])!=null&&mDevice.getSystemConfig(index[i]).getFailedCount() > mRetryCount) {
                        Logers.d("The sending keep alive failed times had reached the max");
                        String port = "-1";
                        mDevice.getSystemConfig(index[i]).getRelayPort().setRelayport(port);
                        stopTunnel(false);
                        setConnType(ConnType.INIT);
                        onTunnelState(mDevice,
                                TunnelConnState.TUNNEL_CONN_STATE_ERROR,
                                TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
                                TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
                        mState = false;
                        mDevice.getSystemConfig(index[i]).resetFailedCount();
                    }

                    // A -1 from isTunnelRecvClose means the controller saw the tunnel's receive
                    // side close; that is reported as CLOSED with an UNKNOWN code after the same
                    // teardown.
                    if ((mDevice != null) && (mDevice.getSystemConfig(index[i])!=null)&&(-1==mController.isTunnelRecvClose(mDevice.getSystemConfig(index[i]).getMyBid()))) {
                        String port = "-1";
                        mDevice.getSystemConfig(index[i]).getRelayPort().setRelayport(port);
                        stopTunnel(false);
                        setConnType(ConnType.INIT);
                        onTunnelState(mDevice,
                                TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
                                TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
                                TunnelErrorCode.TUNNEL_ERROR_CODE_UNKNOWN);
                        mState = false;
                        mDevice.getSystemConfig(index[i]).resetFailedCount();
                    }
                    // stopTunnel from outside, or from the checks above, changes the outer
                    // generation, which ends polling.
                    if (mTunnelIndex != TunnelWorker.this.mTunnelIndex) {
                        Logers.d("ListenTunnelStateThread moniter trigered stop tunnel !");
                        setConnType(ConnType.INIT);
                        mState = false;
                    }
                }

                // Any exception in a pass, including an interrupt during this sleep, ends the
                // listener.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
                Logers.d("sending keep alive failed exception msg=" + e.getMessage());
                mState = false;
            }
        }

        public void run() {
            while (mState == true) {
                mainLoop();
            }
        }
    }


    /**
     * Connects one relay tunnel for the config index and returns the local port the controller
     * opened. The mode order follows the stored LastConnection: legacy 2047/2048, then HTTP
     * tunnel, then 443/80; or HTTP tunnel first when the last result favoured it. Each later mode
     * runs only if the earlier ones returned nonzero.
     */
    private int createRelayTunnel(Device camera, int systemConfigIndex) throws
            NetAccessException,
            ResponseNot200Exception,
            SocketException,
            ResponseIsEmptyException,
            MaxConnException,
            InvalidRelayIpException,
            DeviceNotReadyException,
            FailConnectRelayServerException,
            ServerFullException,
            MsgNotSentException {

        String relayParam[] = SignalingApiHelper.getRelayParams(camera);
        int ret = -1;

        // The static map is read here only for logging; the order of attempts comes from the
        // stored preference.
        ConnectionMode lastConnectedMode = null;
        if (camera != null && TunnelWorker.m_lastConnMap != null) {
            int cameraID = camera.getMydlinkno();
            synchronized (TunnelWorker.m_lastConnMap) {
                lastConnectedMode = TunnelWorker.m_lastConnMap.get(cameraID);
            }
        }
        LogUtil.d(TAG, "The last connect mode is -------------" + lastConnectedMode + "-----------------");

        String lastConnectType = getPrefersLastConnection();
        Log.i("tagsecurity", "lastConnect=" + lastConnectType);
        // HTTP tunnel goes first only when LastConnection is "HttpTunnelSuccess" or
        // "Legacy20472048First"; an empty value or any other value starts with legacy 2047/2048.
        boolean bUseLegacyFirst = ((lastConnectType.equals(HttpTunnelSuccess))
                || (lastConnectType.equals(Legacy20472048First))) ? false : true;

        if (bUseLegacyFirst) {
            // Marks this tunnel as having tried legacy first, and upgrades the mark to success
            // only if that first mode connects.
            setPrefersTunnelWorker(systemConfigIndex, Legacy20472048First);
            Log.i("tagsecurity", Legacy20472048First);
            ret = relayConnectByMode(ConnectionMode.Legacy20472048, relayParam, camera, systemConfigIndex);
            if (ret == 0) {
                setPrefersTunnelWorker(systemConfigIndex, Legacy20472048Success);
                Log.i("tagsecurity", Legacy20472048Success);
                Logers.d("---------------------Use 2047/2048 connect successfully-------------------------");
            }


            if (ret != 0) {
                // The HTTP-tunnel mode is skipped for devices without CAP_HTTP_TUNNEL, in both
                // orders.
                if (0 != (camera.getCap() & CAP_HTTP_TUNNEL)) {
                    ret = relayConnectByMode(ConnectionMode.HttpTunnel, relayParam, camera, systemConfigIndex);
                    if (ret == 0)
                        Logers.d("---------------------Use http tunnel connect successfully-------------------------");
                }

            }

            if (ret != 0) {
                ret = relayConnectByMode(ConnectionMode.Legacy44380, relayParam, camera, systemConfigIndex);
                if (ret == 0)
                    Logers.d("---------------------Use 443/80 connect successfully-------------------------");
            }
        }
        else {
            if (ret != 0)
            {
                if (0 != (camera.getCap() & CAP_HTTP_TUNNEL)) {
                    setPrefersTunnelWorker(systemConfigIndex, HttpTunnelFirst);
                    Log.i("tagsecurity", HttpTunnelFirst);
                    ret = relayConnectByMode(ConnectionMode.HttpTunnel, relayParam, camera, systemConfigIndex);
                    if (ret == 0) {
                        setPrefersTunnelWorker(systemConfigIndex, HttpTunnelSuccess);
                        Log.i("tagsecurity", HttpTunnelSuccess);
                        Logers.d("---------------------Use http tunnel connect successfully-------------------------");
                    }
                }

            }

            if (ret != 0) {
                ret = relayConnectByMode(ConnectionMode.Legacy20472048, relayParam, camera, systemConfigIndex);
                if (ret == 0)
                    Logers.d("---------------------Use 2047/2048 connect successfully-------------------------");
            }

            if (ret != 0) {
                ret = relayConnectByMode(ConnectionMode.Legacy44380, relayParam, camera, systemConfigIndex);
                if (ret == 0)
                    Logers.d("---------------------Use 443/80 connect successfully-------------------------");
            }

        }
        //wait 1s before querying the tsa result
        synchronized (relayParam) {
            try {
                // Pauses up to one second before reading the controller's result; an interrupt
                // only ends the pause early.
                relayParam.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The result is read even when every mode returned nonzero; only its second comma field
        // decides the outcome. A field of "50123" is stored as the tunnel's relay port and
        // returned as 50123, and a negative field throws NetAccessException.
        String result = mController.tsa_get_result(relayParam[4], camera.getDeviceInfo());
        Logers.d("== Setup XStunt Result == " + result);
        String[] resultArr = result.split(",");
        int v = Integer.valueOf(resultArr[1]);
        if (v < 0)
            throw new NetAccessException("127.0.0.1:" + resultArr[1]);
        camera.getSystemConfig(systemConfigIndex).getRelayPort().setRelayport(resultArr[1]);
        ret = Integer.parseInt(resultArr[1]);

        return ret;
    }

    /**
     * Tries one relay mode. It builds a fresh SystemConfig from relayParam (indices 0 and 1 for
     * the stun servers, 2 for the relay IP, 3 for the peer id, 4 for the bid), installs it at
     * systemConfigIndex, and drives the controller. It returns 0 on success and nonzero otherwise,
     * and -1 for bad params or once the race has moved past UNKNOW.
     */
    private int relayConnectByMode(ConnectionMode connectMode, String[] relayParam, Device camera, int systemConfigIndex) {
        int ret = -1;
        SystemConfig systemConfig = new SystemConfig();
        if (relayParam == null || camera == null || relayParam.length < 5) {
            return ret;
        }

        ret = 0;
        long lBegTime, lEndTime;
        lBegTime = System.currentTimeMillis();
        RelayPort port = null;
        String xfeatureip = relayParam[2];
        String xfeaturedid = relayParam[3];
        String xfeaturebid = relayParam[4];
        String v1_3WCertificate = null;
        // An eighth parameter is taken as the auth token, used only with CAP_AUTH_REQUIRED.
        if (relayParam.length == 8) {
            v1_3WCertificate = relayParam[7];
        }

        systemConfig.setXStuntServerIp1(relayParam[0]);
        systemConfig.setXStuntServerIp2(relayParam[1]);
        systemConfig.setRelayServerIp(relayParam[2]);
        systemConfig.setPeerId(xfeaturedid);
        systemConfig.setMyBid(xfeaturebid);
        systemConfig.setRelayPort(port);
        systemConfig.setDevice(camera);
        if (isSupportCapability(camera.getCap(), CAP_AUTH_REQUIRED)) {
            systemConfig.setAccessKey(camera.getInterface());
            systemConfig.setAuthToken(v1_3WCertificate);

        }
        // The config is installed before the state check, so even an aborted attempt replaces the
        // device's config at this index.
        camera.setSystemConfig(systemConfig, systemConfigIndex);
        // A LAN or WAN win, or a stop, ends the relay attempt before any controller call.
        if (connType() != ConnType.UNKNOW) {
            ret = -1;
            return ret;
        }
        switch (connectMode) {
            case Legacy44380: {
                LogUtil.d(TAG, "try legacy relay (443/80)");
                systemConfig.setUseHttpTunnel(false);
                port = new RelayPort(443, 80);
                systemConfig.setRelayPort(port);
                // Each mode first stops any earlier session under the same bid, and stops again on
                // failure, so a later mode starts clean.
                mController.tsa_stop(systemConfig.getMyBid());
                ret = mController.tsa_input(relayParam[0],
                        relayParam[1],
                        xfeatureip,
                        port);
                if (ret == 0) {
                    ret = mController.tsa_client_connect(systemConfig, camera.getCap(), camera);
                    if (ret != 0) {
                        mController.tsa_stop(systemConfig.getMyBid());
                    }
                } else {
                    mController.tsa_stop(systemConfig.getMyBid());
                }
                LogUtil.d(TAG, "try legacy relay (443/80) " + "ret = " + ret);
                lEndTime = System.currentTimeMillis();
                LogUtil.d(TAG, "[timer]443/80 consume time is : " + (lEndTime - lBegTime));
            }
            break;
            case Legacy20472048: {

                systemConfig.setUseHttpTunnel(false);
                // With more than five parameters, indices 5 and 6 supply the login and sync ports;
                // otherwise the defaults 2047 and 2048 are used.
                if (relayParam.length > 5) {
                    int loginPort = Integer.parseInt(relayParam[5]);
                    int syncPort = Integer.parseInt(relayParam[6]);
                    port = new RelayPort(loginPort, syncPort);
                } else {
                    port = new RelayPort(2047, 2048);
                }
                systemConfig.setRelayPort(port);
                LogUtil.d(TAG, "try legacy relay (2047/2048)");
                mController.tsa_stop(systemConfig.getMyBid());
                ret = mController.tsa_input(relayParam[0],
                        relayParam[1],
                        xfeatureip,
                        port);
                if (ret == 0) {
                    ret = mController.tsa_client_connect(systemConfig, camera.getCap(), camera);
                    if (ret != 0) {
                        mController.tsa_stop(systemConfig.getMyBid());
                    }
                } else {
                    mController.tsa_stop(systemConfig.getMyBid());
                }
                LogUtil.d(TAG, "try legacy relay (2047/2048) " + "ret = " + ret);
                lEndTime = System.currentTimeMillis();
                LogUtil.d(TAG, "[timer]2047/2048 consume time is : " + (lEndTime - lBegTime));
            }

            break;

            // The HTTP-tunnel mode calls tsa_client_connect without tsa_input, on relay port 80
            // for both login and sync.
            case HttpTunnel: {
                LogUtil.d(TAG, "try http tunnel");
                port = new RelayPort(80, 80);
                systemConfig.setRelayPort(port);
                systemConfig.setUseHttpTunnel(true);
                mController.tsa_stop(systemConfig.getMyBid());
                ret = mController.tsa_client_connect(systemConfig, camera.getCap(), camera);
                if (ret != 0) {
                    mController.tsa_stop(systemConfig.getMyBid());
                }
                LogUtil.d(TAG, "http tunnel " + "ret = " + ret);
                lEndTime = System.currentTimeMillis();
                LogUtil.d(TAG, "[timer]httptunnel consume time is : " + (lEndTime - lBegTime));
            }

            break;
        }


        // A successful mode is remembered per device in the shared static map, unless a direct
        // path has already won.
        if (ret == 0) {
            int cameraID = camera.getMydlinkno();
            if (m_lastConnMap != null && connType() != ConnType.LOCAL
                    && connType() != ConnType.REMOTE) {
                synchronized (m_lastConnMap) {
                    m_lastConnMap.put(cameraID, connectMode);
                }
            }
        }

        return ret;
    }


    /**
     * Replaces any earlier listener; only one is kept.
     */
    public synchronized void setTunnelWorkerListener(OnTunnelWorkerListener l) {
        mListeners = l;
    }

    /**
     * Clears whatever listener is set, whichever one is passed.
     */
    public synchronized void removeTunnelWorkerListener(OnTunnelWorkerListener l) {
        mListeners = null;
    }

    /**
     * True unless reading the Login response throws; the body is only logged and never checked.
     * Uses the LAN timeout for both LAN and WAN checks.
     */
    public boolean checkShareportByIp(String url) {
        boolean bRet = true;
        LogUtil.d(TAG, "shareport: " + url);
        HttpClientHelperEx hc = new HttpClientHelperEx();
        HttpURLConnection conn = hc.getClient(url, CONNECTION_TIMEOUT_LOCAL,
                CONNECTION_TIMEOUT_LOCAL);
        try {
            String body = hc.getString(true);
            LogUtil.d(TAG, body);
        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        } finally {
            conn.disconnect();
        }

        return bRet;
    }

    /**
     * Sets the keep-alive failure limit that ListenTunnelStateThread compares against; it takes
     * effect on the listener's next pass.
     */
    public void setReplayRetryCount(int count) {
        mRetryCount = count;
    }

    /**
     * Needed for all SharedPreferences access. Without it the relay mode order falls back to
     * legacy-first and no modes are recorded.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Base for the LAN, WAN and relay threads, holding the device and the generation captured at
     * creation, which run() compares with mTunnelIndex before changing state.
     */
    private abstract class ConnectThread extends Thread {
        protected Device device;
        protected int tunnelIndex;

        public ConnectThread(Device device, int tunnelIndex) {
            this.device = device;
            this.tunnelIndex = tunnelIndex;
        }
    }

}
