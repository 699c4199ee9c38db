package com.evsatix.player.bean;

/** Posted on the bus when a file has been sent. */
public class EventSend {
    private final boolean success;

    public EventSend(boolean success) {
        this.success = success;
    }
}
