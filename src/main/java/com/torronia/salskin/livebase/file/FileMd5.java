/*
 * Computes a lowercase hex MD5 of a file so that a copied file can be checked against an expected
 * hash. computeMd5 streams the file through MessageDigest and passes the 16 digest bytes to toHex,
 * which turns them into 32 characters.
 */
package com.torronia.salskin.livebase.file;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileMd5 {

    /**
     * Helper function to compute the MD5 digest of a file.
     *
     * @param file source file
     * @return hex representation of the computed MD5 hash, or null if file digest could not be
     * computed
     */
    public static String computeMd5(File file) {
        // Directories and missing paths fail isFile, so both yield null instead of an exception.
        if (file.isFile()) {
            String digestresult = null;
            byte[] buffer = new byte[1024];
            MessageDigest algorithm;
            FileInputStream ins = null;
            try {
                algorithm = MessageDigest.getInstance("MD5");
                ins = new FileInputStream(file);
                int nbread = 0;

                while ((nbread = ins.read(buffer, 0, 1024)) != -1) {
                    // Feeding only nbread bytes keeps a short final read from hashing stale bytes
                    // left in the buffer.
                    algorithm.update(buffer, 0, nbread);
                }
                ins.close();
                digestresult = toHex(algorithm.digest());
            } catch (Exception e) {
                // Any failure, such as a read error, closes the stream if it was opened and yields
                // null.
                IoUtils.closeQuietly(ins);
                return null;
            }
            return digestresult;
        } else {
            return null;
        }
    }

    private static final char HEX_CHARS[] = new char[]{'0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte datum : data) {
            // The 0xf0 mask removes the sign extension of negative bytes, so 0xA7 (-89) gives 'a'
            // and then '7'.
            sb.append(HEX_CHARS[(datum & 0xf0) >>> 4])
                    .append(HEX_CHARS[datum & 0x0f]);
        }
        return sb.toString();
    }
}
