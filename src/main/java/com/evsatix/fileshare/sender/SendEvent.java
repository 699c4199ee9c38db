package com.evsatix.fileshare.sender;

/** What a send reports: the task, its speed in KB/s and the bytes finished. */
public class SendEvent {
    private final String id;
    private final long speed;
    private final long finished;

    public SendEvent(String id, long speed, long finished) {
        this.id = id;
        this.speed = speed;
        this.finished = finished;
    }

    public String getId() { return id; }
    public long getSpeed() { return speed; }
    public long getFinished() { return finished; }
}
