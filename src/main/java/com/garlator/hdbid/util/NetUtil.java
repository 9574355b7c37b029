/*
 * Finds a local IPv4 address by walking the device's network interfaces and their addresses.
 */
package com.garlator.hdbid.util;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 网络工具类
 */
public class NetUtil {

    /**
     * 本机第一个非回环 IPv4 地址，没有时返回 127.0.0.1
     */
    public static String getIPAddress(Context context) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces; the loop
            // then ends and the default is returned.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // Loopback and IPv6 addresses are skipped; the first match in enumeration
                    // order wins, so with several active networks the result depends on interface
                    // order.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Util.logDebug("getIPAddress: " + e.getLocalizedMessage());
        }
        // Returned both when nothing matches and after a SocketException, so callers cannot tell
        // the two apart.
        return "127.0.0.1";
    }
}
