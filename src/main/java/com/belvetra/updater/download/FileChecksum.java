/*
 * Streams a file through an MD5 digest and renders the 16-byte result as 32 lowercase hex digits,
 * ready to compare with the expected checksum string.
 */
package com.belvetra.updater.download;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a downloaded file, in the lowercase hex form of the server's UPDATE_CHECKSUM.
 */
public class FileChecksum {

    public static String getMD5Checksum(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB chunks, so a large package never has to fit in memory; the finally
            // closes the stream even when a read throws.
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            // Each byte becomes exactly two digits, a negative byte such as -1 giving ff, so the
            // result is always 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
