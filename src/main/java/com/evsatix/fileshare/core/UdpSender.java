/*
 * Sends each datagram on one background thread, in call order, opening a fresh socket for every
 * packet. Send failures are only logged.
 */
package com.evsatix.fileshare.core;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends control datagrams to other phones, one after another, off the main thread. */
public class UdpSender {
    private static final UdpSender INSTANCE = new UdpSender();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Protected so that ContinueUdpSender can subclass it and get an executor of its own.
     */
    protected UdpSender() {
    }

    public static UdpSender getInstance() {
        return INSTANCE;
    }

    public void send(final DatagramPacket packet) {
        executor.execute(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(packet);
            } catch (IOException e) {
                Log.e("UdpSender", e.toString());
            }
        });
    }
}
