package com.mellemex.cipher;

import com.mellemex.handset.Rfid;

/**
 * Frame cipher over the payload and its sum byte, done by Rfid's native library.
 */
public class MelleMexCipher {

    public static void encryptFirstDataFrame(byte[] frame, int length) {
        System.arraycopy(Rfid.setFEValue(length - 7, 6, frame), 0, frame, 0, length);
    }

    public static void decryptLastDataFrame(byte[] frame, int length) {
        System.arraycopy(Rfid.getFEValue(length - 7, 6, frame), 0, frame, 0, length);
    }
}
