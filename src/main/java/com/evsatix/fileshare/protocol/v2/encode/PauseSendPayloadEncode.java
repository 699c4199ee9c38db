/*
 * The body of a pause message: only the file's md5.
 */
package com.evsatix.fileshare.protocol.v2.encode;

public class PauseSendPayloadEncode extends PayloadEncode {
    public PauseSendPayloadEncode(String md5) {
        super(md5);
    }
}
