/*
 * Encodes bytes as standard padded Base64 text with java.util.Base64.
 */
package com.adventnet.wms.nioclient.util;

import java.util.Base64;

public class NIOBase64 {

    public static String encodeByte(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
