/*
 * Computes a file's MD5 as a hex string from commons-codec Hex. It returns null when the path is
 * not a regular file or when opening or reading fails.
 */
package com.bb.ota.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

public class MD5Utils {

    public static String fileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        byte buffer[] = new byte[16384];
        int len;
        try (FileInputStream in = new FileInputStream(file)) {
            digest = MessageDigest.getInstance("MD5");
            // Only the len bytes filled by each read are hashed, so a short final chunk adds no
            // stale buffer bytes.
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return new String(Hex.encodeHex(digest.digest()));
    }

}
