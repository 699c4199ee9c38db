/*
 * Identity, file and receiver fields are fixed at construction. Finished bytes, status, speed and
 * session change as the send runs and are written back through SendDbManager.
 */
package com.evsatix.fileshare.protocol.model;

/**
 * One file queued for a receiver. Statuses: 1 waiting, 2 prepared, 5 sending, 3 in progress, -3 over,
 * -7 sent, -2 paused, -6 cancelled, -1 failed, -5 stopped. Rows are the same task when their ids are equal.
 */
public class SendTaskModel {
    private final String id;
    private final String imei;
    private final String path;
    private final String fileName;
    private final int type;
    private final String md5;
    private final long length;
    /**
     * Bytes already sent; SendManager uses this as the resume offset and checks it against length
     * to stop its loop.
     */
    private long finished;
    private byte status;
    private long speed;
    /**
     * The session of the receiver choice that last touched the task, refreshed on each report.
     */
    private String sessionId;

    public SendTaskModel(String id, String imei, String path, String fileName, int type, String md5, long length) {
        this.id = id;
        this.imei = imei;
        this.path = path;
        this.fileName = fileName;
        this.type = type;
        this.md5 = md5;
        this.length = length;
    }

    public String getId() { return id; }
    public String getImei() { return imei; }
    public String getPath() { return path; }
    public String getFileName() { return fileName; }
    public int getType() { return type; }
    public String getMd5() { return md5; }
    public long getLength() { return length; }
    public long getFinished() { return finished; }
    public void setFinished(long finished) { this.finished = finished; }
    public byte getStatus() { return status; }
    public void setStatus(byte status) { this.status = status; }
    /** Speed in KB/s. */
    public long getSpeed() { return speed; }
    public void setSpeed(long speed) { this.speed = speed; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    @Override
    public boolean equals(Object o) {
        // The id must not be null, or equals and hashCode throw.
        return o instanceof SendTaskModel && id.equals(((SendTaskModel) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
