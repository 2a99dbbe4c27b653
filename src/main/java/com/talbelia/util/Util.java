package com.talbelia.util;

import com.alibaba.fastjson.JSONObject;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

public class Util
{
    /**
     * Hex of the first non-loopback interface's hardware address; empty when there is none.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (!networkInterface.isLoopback() && mac != null && mac.length > 0) {
                    return Hex.encodeHexString(mac, false);
                }
            }
        } catch (SocketException e) {
            Logger.LogError("read mac address failed! " + e.getMessage());
        }
        return "";
    }

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static Map<String,Object> jsonToMap(JSONObject json) {
        return new HashMap<>(json);
    }
}
