package com.evsatix.fileshare.protocol.model;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Another phone in the network: its pid, alias and address. */
public class Neighbor {
    private final String pid;
    private final String alias;
    private final String ip;

    public Neighbor(String pid, String alias, String ip) {
        this.pid = pid;
        this.alias = alias;
        this.ip = ip;
    }

    public String getPid() { return pid; }
    public String getAlias() { return alias; }
    public String getIp() { return ip; }

    /** The address, or null when the ip cannot be resolved. */
    public InetAddress getInetAddress() {
        try {
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
