/*
 * Carries the two fields that every encoded message starts with, built through HeaderBuilder.
 * ProtocolEncoder writes msgType as an int and pid as a UTF string.
 */
package com.evsatix.fileshare.protocol.v2;

/** Message header: the message type and the sender's pid. */
public class Header {
    private final int msgType;
    private final String pid;

    private Header(int msgType, String pid) {
        this.msgType = msgType;
        this.pid = pid;
    }

    public int getMsgType() { return msgType; }
    public String getPid() { return pid; }

    public static class HeaderBuilder {
        private int msgType;
        /**
         * Unset fields reach build as 0 and null; a null pid makes ProtocolEncoder's writeUTF
         * throw.
         */
        private String pid;

        public HeaderBuilder msgType(int msgType) {
            this.msgType = msgType;
            return this;
        }

        public HeaderBuilder pid(String pid) {
            this.pid = pid;
            return this;
        }

        public Header build() {
            return new Header(msgType, pid);
        }
    }
}
