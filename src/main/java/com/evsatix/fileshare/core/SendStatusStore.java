package com.evsatix.fileshare.core;

import com.evsatix.fileshare.protocol.model.Neighbor;
import com.evsatix.fileshare.sender.SenderManager;
import com.evsatix.fileshare.util.ShareContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This side's last status of each file by md5, with the pid it was marked under: this device's for
 * pause and cancel, the receiver's for resume and over.
 */
public class SendStatusStore {
    private static final SendStatusStore INSTANCE = new SendStatusStore();
    private final Map<String, Byte> statuses = new HashMap<>();
    private final Map<String, String> owners = new HashMap<>();

    public static SendStatusStore getInstance() {
        return INSTANCE;
    }

    /** The last status of the file, 0 when none is held. */
    public synchronized byte getStatus(String md5) {
        Byte status = statuses.get(md5);
        return status == null ? 0 : status;
    }

    private synchronized void mark(String pid, String md5, byte status) {
        statuses.put(md5, status);
        owners.put(md5, pid);
    }

    public void markResumed(String imei, String md5) {
        mark(imei, md5, (byte) 1);
    }

    public void markPaused(String pid, String md5) {
        mark(pid, md5, (byte) -2);
    }

    public void markCanceled(String pid, String md5) {
        mark(pid, md5, (byte) -6);
    }

    public void markOver(String imei, String md5) {
        mark(imei, md5, (byte) -3);
    }

    /** Drops the statuses marked under a pid that is neither this device's nor the current receiver's. */
    public synchronized void refresh() {
        Neighbor receiver = SenderManager.getInstance().getReceiver();
        String peer = receiver == null ? null : receiver.getPid();
        String self = ShareContext.getPid();
        owners.values().removeIf(pid -> !Objects.equals(pid, self) && !Objects.equals(pid, peer));
        statuses.keySet().retainAll(owners.keySet());
    }
}
