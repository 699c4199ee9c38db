/*
 * The body of a cancel message: only the file's md5.
 */
package com.evsatix.fileshare.protocol.v2.encode;

public class CancelSendPayloadEncode extends PayloadEncode {
    public CancelSendPayloadEncode(String md5) {
        super(md5);
    }
}
