package com.mellemex.cloud.common.util;

import com.mellemex.cloud.common.AnyaData;
import com.mellemex.cloud.common.User;
import com.mellemex.cloud.common.entity.PersonInfo;

import java.util.Arrays;

/**
 * Reads the reader's start frame and the decode server's decrypted success frame. The success
 * frame's payload is the card's answer: 14 bytes of header, 256 bytes of text, 1024 bytes of
 * photo, an optional fingerprint block and a check byte.
 */
public class IDCardUtil {
    private static final int TEXT_OFFSET = 6 + 14;
    private static final int PHOTO_OFFSET = TEXT_OFFSET + 256;
    private static final int FINGER_PRINT_OFFSET = PHOTO_OFFSET + 1024;

    /**
     * The card serial: hex of the 8 bytes at offset 10 of a start frame.
     */
    public static String getGuid(byte[] frame) {
        return BufferUtil.dump(Arrays.copyOfRange(frame, 10, 18), "");
    }

    /**
     * Null when the frame is too short or its text does not parse.
     */
    public static PersonInfo getPersonInfo(byte[] frame) {
        if (frame == null || frame.length < FINGER_PRINT_OFFSET + 1) {
            return null;
        }
        User user = AnyaData.anayleData(Arrays.copyOfRange(frame, TEXT_OFFSET, PHOTO_OFFSET));
        if (user == null) {
            return null;
        }
        // the frame ends with the card's check byte, the frame's sum byte and AA
        int fingerPrintEnd = frame.length - 3;
        byte[] fingerPrint = fingerPrintEnd > FINGER_PRINT_OFFSET
                ? Arrays.copyOfRange(frame, FINGER_PRINT_OFFSET, fingerPrintEnd) : null;
        return new PersonInfo(user.name, user.sexL, user.nationL, user.brithday, user.id,
                user.address, user.exper, user.exper2, user.issue,
                Arrays.copyOfRange(frame, PHOTO_OFFSET, FINGER_PRINT_OFFSET), fingerPrint);
    }
}
