/*
 * The body of a resume request, written after the header by ProtocolEncoder.
 */
package com.evsatix.fileshare.protocol.v2.encode;

import java.io.DataOutputStream;
import java.io.IOException;

/** Asks the receiver to go on taking a file. */
public class SenderRequestContiuePayloadEncode extends PayloadEncode {
    private final int fileType;
    private final String fileName;
    private final long length;

    public SenderRequestContiuePayloadEncode(int fileType, String fileName, String md5, long length) {
        super(md5);
        this.fileType = fileType;
        this.fileName = fileName;
        this.length = length;
    }

    @Override
    public void encode(DataOutputStream out) throws IOException {
        // The md5 goes first, from the base class, so the fields read md5, type, name and length,
        // in that order.
        super.encode(out);
        out.writeInt(fileType);
        out.writeUTF(fileName);
        out.writeLong(length);
    }
}
