/*
 * Turns a SendMessage into one byte array ready for a datagram; protocolMessage must be called
 * before build.
 */
package com.evsatix.fileshare.protocol.v2;

import com.evsatix.fileshare.protocol.v2.encode.SendMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Lays a message out as bytes: type (int), pid (UTF), then the payload's fields. */
public class ProtocolEncoder {
    private SendMessage message;

    public ProtocolEncoder protocolMessage(SendMessage message) {
        this.message = message;
        return this;
    }

    public byte[] build() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing also flushes the data stream into the byte buffer before toByteArray reads it.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(message.getHeader().getMsgType());
            out.writeUTF(message.getHeader().getPid());
            message.getBody().encode(out);
        } catch (IOException e) {
            // writeUTF fails with an IOException for strings over 65535 encoded bytes; it is
            // rethrown unchecked so build declares none.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
