package com.evsatix.fileshare.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Pause and cancel marks by task id, taken by the running send after each chunk. */
public class SendStateStore {
    private static final SendStateStore INSTANCE = new SendStateStore();
    private final Map<String, Byte> marks = new ConcurrentHashMap<>();

    public static SendStateStore getInstance() {
        return INSTANCE;
    }

    public void markPaused(String id) {
        marks.put(id, (byte) -2);
    }

    public void markCanceled(String id) {
        marks.put(id, (byte) -6);
    }

    /** Removes and returns the task's mark: -2 paused, -6 cancelled, 0 none. */
    byte take(String id) {
        Byte mark = marks.remove(id);
        return mark == null ? 0 : mark;
    }
}
