package com.mellemex.cloud.protocol;

import java.nio.ByteBuffer;

/**
 * SIM frames: 1D 12, a length byte of 4 + payload length, 01, the payload, 00.
 * A frame is the length byte + 1 bytes.
 */
public class SIMProtocol {

    public static byte[] getSendDataFrame(byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 0x1D;
        frame[1] = 0x12;
        frame[2] = (byte) (payload.length + 4);
        frame[3] = 0x01;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = 0x00;
        return frame;
    }

    /**
     * Reads the length byte without moving the buffer's position.
     */
    public static int getReceiveDataFrameLength(ByteBuffer buffer) {
        return (buffer.get(2) & 0xFF) + 1;
    }

    public static byte[] getReceiveDataFramePayload(byte[] frame) {
        byte[] payload = new byte[frame.length - 5];
        System.arraycopy(frame, 4, payload, 0, payload.length);
        return payload;
    }
}
