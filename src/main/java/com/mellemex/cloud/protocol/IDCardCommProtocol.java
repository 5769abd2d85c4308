package com.mellemex.cloud.protocol;

import java.nio.ByteBuffer;

/**
 * Reader frames: FF, a 2-byte type, 01, the payload length n (high byte first), n payload bytes,
 * the sum of all bytes before it (mod 256), AA. A frame is n + 8 bytes.
 */
public class IDCardCommProtocol {
    public static final int HEADER_LENGTH = 6;

    /**
     * Reads the length from the first 6 buffered bytes without moving the buffer's position.
     */
    public static int calculateTotalLength(ByteBuffer buffer) {
        return ((buffer.get(4) & 0xFF) << 8) + (buffer.get(5) & 0xFF) + 8;
    }

    public static byte[] buildFrame(int type1, int type2, byte[] payload) {
        byte[] frame = new byte[payload.length + 8];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) type1;
        frame[2] = (byte) type2;
        frame[3] = 0x01;
        frame[4] = (byte) (payload.length >> 8);
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 2; i++) {
            sum += frame[i];
        }
        frame[frame.length - 2] = (byte) sum;
        frame[frame.length - 1] = (byte) 0xAA;
        return frame;
    }

    /**
     * The reader's start frame, sent when a card lies on it.
     */
    public static boolean isFirstPackage(byte[] frame) {
        return frame.length >= HEADER_LENGTH && frame[1] == 0x02 && frame[2] == 0x07;
    }

    /**
     * A decode result of 1000 bytes or more carries the decoded card.
     */
    public static boolean isSuccessPackage(byte[] frame) {
        return isDecodeResult(frame) && frame.length >= 1000;
    }

    /**
     * A decode result of 19 to 999 bytes is a failed attempt.
     */
    public static boolean isFailPackage(byte[] frame) {
        return isDecodeResult(frame) && frame.length >= 19 && frame.length < 1000;
    }

    private static boolean isDecodeResult(byte[] frame) {
        return frame.length >= HEADER_LENGTH && frame[1] == 0x09 && frame[2] == 0x02;
    }
}
