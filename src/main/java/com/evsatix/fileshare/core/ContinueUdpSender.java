package com.evsatix.fileshare.core;

/** The sender for resume requests, on a queue of its own. */
public class ContinueUdpSender extends UdpSender {
    private static final ContinueUdpSender INSTANCE = new ContinueUdpSender();

    public static ContinueUdpSender getInstance() {
        return INSTANCE;
    }
}
