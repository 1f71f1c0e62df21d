/*
 * Scans the device's network interfaces and answers true at the first one that is up and not
 * loopback, false when there is none or the scan fails.
 */
package com.dalroren.hisn.almuslim.kamilan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection that is up, from its network interfaces.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, which counts
            // as no connection.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
