package com.evsatix.player.bean;

import com.evsatix.fileshare.protocol.model.SendTaskModel;

/** A task changed by a peer's status, and its row. */
public class SenderStatusResult {
    private final int index;
    private final SendTaskModel sendTaskModel;

    public SenderStatusResult(int index, SendTaskModel sendTaskModel) {
        this.index = index;
        this.sendTaskModel = sendTaskModel;
    }

    public int getIndex() {
        return index;
    }

    public SendTaskModel getSendTaskModel() {
        return sendTaskModel;
    }
}
