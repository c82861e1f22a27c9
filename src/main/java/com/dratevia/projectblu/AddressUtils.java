package com.dratevia.projectblu;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

public class AddressUtils {

    /**
     * The first non-loopback address of this device, IPv4 or IPv6 as asked, or "" when there is
     * none. An IPv6 address loses its zone suffix ("%wlan0") and is upper-cased.
     */
    public static String getIPAddress(boolean useIPv4){
        try {
            ArrayList<NetworkInterface> network_Interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface network_Interface : network_Interfaces) {
                ArrayList<InetAddress> addresses = Collections.list(network_Interface.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (!address.isLoopbackAddress()) {
                        String host_Address = address.getHostAddress();
                        boolean is_IPv4 = host_Address.indexOf(':') < 0;
                        if (useIPv4) {
                            if (is_IPv4)
                                return host_Address;
                        } else {
                            if (!is_IPv4) {
                                int zone_Index = host_Address.indexOf('%');
                                if (zone_Index >= 0)
                                    host_Address = host_Address.substring(0, zone_Index);
                                return host_Address.toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The hardware address of the named interface (the first interface when the name is null) as
     * hex bytes joined with ':', for example "02:00:00:00:00:00", or "" when it is absent.
     */
    public static String getMACAddress(String interfaceName){
        try {
            ArrayList<NetworkInterface> network_Interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface network_Interface : network_Interfaces) {
                if (interfaceName != null && !network_Interface.getName().equalsIgnoreCase(interfaceName))
                    continue;
                byte[] mac = network_Interface.getHardwareAddress();
                if (mac == null)
                    return "";
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    if (i > 0)
                        stringBuilder.append(':');
                    stringBuilder.append(String.format("%02X", mac[i]));
                }
                return stringBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
