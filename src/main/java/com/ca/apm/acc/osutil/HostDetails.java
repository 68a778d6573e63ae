/*
 * Gathers the host name, canonical name and every interface address once, at construction. It
 * falls back to "Unknown Host" if the local host cannot be resolved, and to an empty address list
 * if the interfaces cannot be listed. The OS fields are read from system properties on each call.
 */
package com.ca.apm.acc.osutil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Names, addresses and operating system of this host.
 */
public class HostDetails
{
    private final String hostName;
    private final String fqdn;
    private final List<InetAddress> ips = new ArrayList<>();

    public HostDetails()
    {
        String name;
        String canonical;
        try
        {
            InetAddress local = InetAddress.getLocalHost();
            name = local.getHostName();
            canonical = local.getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            name = "Unknown Host";
            canonical = "Unknown Host";
        }
        hostName = name;
        fqdn = canonical;
        try
        {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                ips.addAll(Collections.list(nif.getInetAddresses()));
            }
        }
        catch (SocketException e)
        {
            // no interfaces to list
        }
    }

    public String getHostName()
    {
        return hostName;
    }

    public String getFQDN()
    {
        return fqdn;
    }

    /** the host name, the FQDN and the names of this host's addresses */
    public String[] getDNSNames()
    {
        // The LinkedHashSet drops duplicates, such as a host name equal to its FQDN, and keeps
        // insertion order: host name, FQDN, then the address names.
        Set<String> names = new LinkedHashSet<>();
        names.add(hostName);
        names.add(fqdn);
        for (InetAddress ip : ips)
        {
            // Loopback and link-local addresses are skipped. Each remaining address costs a
            // reverse lookup, which returns the literal address text when no name is found.
            if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress())
            {
                names.add(ip.getCanonicalHostName());
            }
        }
        return names.toArray(new String[0]);
    }

    public List<InetAddress> getIPs()
    {
        // Returns the internal list itself, so a caller's changes affect this object.
        return ips;
    }

    public String getOsName()
    {
        return System.getProperty("os.name");
    }

    public String getOsVersion()
    {
        return System.getProperty("os.version");
    }

    public String getOsArch()
    {
        return System.getProperty("os.arch");
    }
}
