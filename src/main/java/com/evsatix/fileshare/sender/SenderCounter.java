package com.evsatix.fileshare.sender;

import java.util.concurrent.atomic.AtomicInteger;

/** The files of the current sending batch: queued and not yet done. */
public class SenderCounter {
    private static final SenderCounter INSTANCE = new SenderCounter();
    private final AtomicInteger count = new AtomicInteger();

    public static SenderCounter getInstance() {
        return INSTANCE;
    }

    public int getCount() {
        return count.get();
    }

    public void increment() {
        count.incrementAndGet();
    }

    public void decrement() {
        count.decrementAndGet();
    }
}
