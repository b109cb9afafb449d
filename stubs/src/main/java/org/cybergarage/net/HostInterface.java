// Stand-in for CyberLink UPnP's HostInterface (org.cybergarage.net): the host's addresses that the
// device's HTTP server binds and announces. IPv4 only.
package org.cybergarage.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostInterface {

    /**
     * The n-th IPv4 address of this host, "" when there is none: first the device's Wi-Fi address,
     * then the addresses of the other interfaces, loopback left out.
     */
    public static String getHostAddress(int n) {
        List<String> addrs = getHostAddresses();
        return n >= 0 && n < addrs.size() ? addrs.get(n) : "";
    }

    private static List<String> getHostAddresses() {
        List<String> addrs = new ArrayList<String>();
        String wifi = getWifiAddress();
        if (wifi != null) {
            addrs.add(wifi);
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    String host = addr.getHostAddress();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && !addrs.contains(host)) {
                        addrs.add(host);
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces to list
        }
        return addrs;
    }

    /** The address of the current Wi-Fi connection, null when there is none. */
    private static String getWifiAddress() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            int ip = info == null ? 0 : info.getIpAddress();
            if (ip == 0) {
                return null;
            }
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        } catch (Exception e) {
            return null;
        }
    }
}
