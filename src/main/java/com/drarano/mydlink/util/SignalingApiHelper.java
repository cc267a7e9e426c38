package com.drarano.mydlink.util;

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
import com.drarano.signal.Encryption;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to a device's signalling server (http://Device.getSite()/...). A request is a query
 * text signed with the device's access key ("&key=" + MD5(text + access key)) and sent encoded
 * as msg=...; the answer is an encoded text "SUCCESS&name=value&..." or "FAIL&error=reason".
 */
public class SignalingApiHelper {

    private static final String TAG = "SignalingApiHelper";
    private static final int TIMEOUT = 5000;
    private static final String DEVICE_INFO_PAGE = "tsinfo.php";
    private static final String RELAY_PAGE = "tsrelay.php";
    private static final String SUCCESS = "SUCCESS";

    /**
     * Fills in the device's capabilities (cap) and ports (ports = local http, local https, remote
     * http, remote https) as the device told the signalling server. Without an answer the device
     * keeps what it has.
     */
    public static void queryDeviceInfo(Device device) {
        try {
            Map<String, String> reply = request(device, DEVICE_INFO_PAGE, "did=" + device.getMydlinkno());
            if (reply.containsKey("error")) {
                LogUtil.d(TAG, "no device information for " + device.getMydlinkno() + ": " + reply.get("error"));
                return;
            }
            device.setCap(Integer.parseInt(reply.get("cap")));
            String[] ports = reply.get("ports").split(",");
            System.arraycopy(ports, 0, device.getDeviceInfo(), 0, ports.length);
        } catch (Exception e) {
            LogUtil.d(TAG, "device information request failed for " + device.getMydlinkno() + ": " + e);
        }
    }

    /**
     * {XStunt server 1, XStunt server 2, relay server, peer id (did), own id (bid)
     * [, login port, sync port [, access certificate]]}: a new bid for each call, which the
     * signalling server has announced to the device and the relay.
     */
    public static String[] getRelayParams(Device device) throws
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
        Map<String, String> reply = request(device, RELAY_PAGE, "did=" + device.getMydlinkno());
        String error = reply.get("error");
        if (error != null) {
            if ("max_conn".equals(error)) {
                throw new MaxConnException();
            } else if ("server_full".equals(error)) {
                throw new ServerFullException();
            } else if ("device_not_ready".equals(error)) {
                throw new DeviceNotReadyException();
            } else if ("msg_not_sent".equals(error)) {
                throw new MsgNotSentException();
            }
            throw new FailConnectRelayServerException(error);
        }
        String params = reply.get("params");
        String[] relayParam = params == null ? new String[0] : params.split(",");
        if (relayParam.length < 5 || !relayParam[2].matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            throw new InvalidRelayIpException();
        }
        return relayParam;
    }

    /** The request req signed with the device's access key and encoded, as a URL query. */
    public static String get_encrypt_url_msg(Device device, String req) {
        String key = device.getInterface() == null ? "" : device.getInterface();
        String signed = req + "&key=" + Utils.getDigest(req + key);
        return "msg=" + new Encryption().encodeMessage(signed);
    }

    private static Map<String, String> request(Device device, String page, String req) throws
            NetAccessException, SocketException, ResponseNot200Exception, ResponseIsEmptyException {
        String url = "http://" + device.getSite() + "/" + page + "?" + get_encrypt_url_msg(device, req);
        HttpClientHelperEx hc = new HttpClientHelperEx();
        HttpURLConnection conn = hc.getClient(url, TIMEOUT, TIMEOUT);
        if (conn == null) {
            throw new NetAccessException(device.getSite());
        }
        try {
            String body = hc.getString(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ResponseNot200Exception();
            }
            String answer = new Encryption().decodeMessage(body);
            if (answer == null || answer.isEmpty()) {
                throw new ResponseIsEmptyException();
            }
            Map<String, String> reply = new HashMap<String, String>();
            String[] fields = answer.split("&");
            for (int i = 1; i < fields.length; i++) {
                int eq = fields[i].indexOf('=');
                if (eq > 0) {
                    reply.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
                }
            }
            if (!SUCCESS.equals(fields[0]) && !reply.containsKey("error")) {
                reply.put("error", fields[0]);
            }
            return reply;
        } catch (SocketTimeoutException e) {
            throw new SocketException();
        } catch (IOException e) {
            throw new NetAccessException(device.getSite() + ": " + e.getMessage());
        } finally {
            conn.disconnect();
        }
    }
}
