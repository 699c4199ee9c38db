/*
 * Pairs a Header with a PayloadEncode body for ProtocolEncoder, assembled through
 * SenderMessageBuilder.
 */
package com.evsatix.fileshare.protocol.v2.encode;

import com.evsatix.fileshare.protocol.v2.Header;

public class SendMessage {
    private final Header header;
    private final PayloadEncode body;

    private SendMessage(Header header, PayloadEncode body) {
        this.header = header;
        this.body = body;
    }

    public Header getHeader() { return header; }
    public PayloadEncode getBody() { return body; }

    public static class SenderMessageBuilder {
        private Header header;
        private PayloadEncode body;

        public SenderMessageBuilder header(Header header) {
            this.header = header;
            return this;
        }

        public SenderMessageBuilder body(PayloadEncode body) {
            this.body = body;
            return this;
        }

        /**
         * Neither part is checked here; a missing header or body fails only later, when
         * ProtocolEncoder.build reads it.
         */
        public SendMessage build() {
            return new SendMessage(header, body);
        }
    }
}
