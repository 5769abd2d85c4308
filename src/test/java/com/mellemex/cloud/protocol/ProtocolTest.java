/*
 * Pins the byte layout of the reader's ID card frames and of SIM frames. It covers building a
 * frame from its payload and working out a frame's full length from its header without moving the
 * buffer. It also covers typing decode results by payload length and wrapping and unwrapping a SIM
 * payload.
 */
package com.mellemex.cloud.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;

public class ProtocolTest {

    @Test
    public void readerFramesCarryTheirLengthAndSum() {
        // the ack frame of the reader version in 001_com
        byte[] ackFrame = { (byte) 0xFF, 0x09, 0x02, 0x01, 0x00, 0x0B, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
                (byte) 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x41, 0x45, (byte) 0x9D, (byte) 0xAA };
        byte[] payload = new byte[11];
        // Bytes 6 to 16 are the eleven payload bytes that the header's length 0x000B announces;
        // rebuilding from them must also reproduce the sum 0x9D and the trailing 0xAA.
        System.arraycopy(ackFrame, 6, payload, 0, 11);
        assertArrayEquals(ackFrame, IDCardCommProtocol.buildFrame(0x09, 0x02, payload));

        ByteBuffer buffer = ByteBuffer.allocate(4096);
        buffer.put(new byte[] { (byte) 0xFF, 0x09, 0x02, 0x01, 0x05, 0x07 });
        // The total is the payload length from bytes 4 and 5 plus 6 header and 2 trailing bytes,
        // 0x0507 + 8 = 1295, and the position stays where put() left it.
        assertEquals(0x0507 + 8, IDCardCommProtocol.calculateTotalLength(buffer));
        assertEquals(6, buffer.position());
    }

    @Test
    public void decodeResultsAreTypedByTheirLength() {
        assertTrue(IDCardCommProtocol.isFirstPackage(IDCardCommProtocol.buildFrame(0x02, 0x07, new byte[12])));
        assertFalse(IDCardCommProtocol.isFirstPackage(IDCardCommProtocol.buildFrame(0x09, 0x02, new byte[12])));

        // Payloads of 11 to 991 bytes count as failures and 992 or more as successes, while a 0x01
        // subcommand is no success at any length.
        byte[] shortest = IDCardCommProtocol.buildFrame(0x09, 0x02, new byte[11]);
        byte[] tooShort = IDCardCommProtocol.buildFrame(0x09, 0x02, new byte[10]);
        byte[] longestFail = IDCardCommProtocol.buildFrame(0x09, 0x02, new byte[991]);
        byte[] success = IDCardCommProtocol.buildFrame(0x09, 0x02, new byte[992]);
        assertTrue(IDCardCommProtocol.isFailPackage(shortest));
        assertFalse(IDCardCommProtocol.isFailPackage(tooShort));
        assertTrue(IDCardCommProtocol.isFailPackage(longestFail));
        assertFalse(IDCardCommProtocol.isSuccessPackage(longestFail));
        assertTrue(IDCardCommProtocol.isSuccessPackage(success));
        assertFalse(IDCardCommProtocol.isFailPackage(success));
        assertFalse(IDCardCommProtocol.isSuccessPackage(IDCardCommProtocol.buildFrame(0x09, 0x01, new byte[992])));
    }

    @Test
    public void simFramesWrapAndUnwrapThePayload() {
        byte[] apdu = { (byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, 0x20 };
        byte[] frame = SIMProtocol.getSendDataFrame(apdu);
        // The frame is 0x1D 0x12, a length byte of 11 for the 12-byte frame, 0x01, the APDU and a
        // trailing 0x00.
        assertArrayEquals(new byte[] { 0x1D, 0x12, 11, 0x01, (byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, 0x20, 0x00 },
                frame);

        ByteBuffer buffer = ByteBuffer.allocate(4096);
        buffer.put(frame, 0, 4);
        // The four header bytes are enough to learn the full 12-byte length, again without moving
        // the position.
        assertEquals(frame.length, SIMProtocol.getReceiveDataFrameLength(buffer));
        assertEquals(4, buffer.position());
        assertArrayEquals(apdu, SIMProtocol.getReceiveDataFramePayload(frame));
    }
}
