package com.evsatix.fileshare.protocol.v2.encode;

import java.io.DataOutputStream;
import java.io.IOException;

/** The body of a message about one file: its md5 first, then the fields of the message. */
public abstract class PayloadEncode {
    private final String md5;

    protected PayloadEncode(String md5) {
        this.md5 = md5;
    }

    public void encode(DataOutputStream out) throws IOException {
        out.writeUTF(md5);
    }
}
