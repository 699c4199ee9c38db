/*
 * Computes a file's MD5 by streaming it through a digest in 64 KB reads.
 */
package com.evsatix.fileshare.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHashUtils {
    /** The file's md5 in hex, or null when it cannot be read. */
    public static String getFileHash(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            // The 1 makes the digest a positive number, and %032x pads it back to 32 hex digits so
            // leading zero bytes are kept.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
