package com.evsatix.fileshare.sender;

import com.evsatix.fileshare.protocol.model.Neighbor;

import java.util.UUID;

/** The phone files are sent to now, and the session that began when it was chosen. */
public class SenderManager {
    private static final SenderManager INSTANCE = new SenderManager();
    private volatile Neighbor receiver;
    private volatile String sessionId;

    public static SenderManager getInstance() {
        return INSTANCE;
    }

    public Neighbor getReceiver() {
        return receiver;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setReceiver(Neighbor receiver) {
        this.receiver = receiver;
        this.sessionId = UUID.randomUUID().toString();
    }
}
