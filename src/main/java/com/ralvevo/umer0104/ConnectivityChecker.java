/*
 * Reports whether any non-loopback network interface is up; it does not test whether any host can
 * be reached.
 */
package com.ralvevo.umer0104;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                // A SocketException from any interface ends the whole scan with false, even if a
                // later interface is up.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: not connected
        }
        return false;
    }
}
