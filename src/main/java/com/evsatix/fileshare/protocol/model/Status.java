package com.evsatix.fileshare.protocol.model;

/** A peer's status of one file, by md5. */
public class Status {
    private final String md5;
    private final byte status;

    public Status(String md5, byte status) {
        this.md5 = md5;
        this.status = status;
    }

    public String getMd5() { return md5; }
    public byte getStatus() { return status; }
}
