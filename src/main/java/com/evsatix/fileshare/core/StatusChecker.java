package com.evsatix.fileshare.core;

public class StatusChecker {
    /** Waiting (1), prepared (2) and sending (5) are active. */
    public static boolean isActive(byte status) {
        return status == 1 || status == 2 || status == 5;
    }
}
