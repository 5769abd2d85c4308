/*
 * Feeds DeviceUtil through FedLink, a Link that hands out queued chunks and records what is
 * written. It checks the frames that startDevice and stopDevice write and how getDeviceInfo finds
 * the device id among other bytes. It also checks that failing or silent links give false or null.
 */
package com.mellemex.cloud.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.protocol.IDCardCommProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {

    /**
     * Hands out the chunks that the test feeds, one a read; a dead link throws on every call.
     */
    public static class FedLink implements Link {
        /**
         * Each read() polls one chunk; the caller's buffer must be large enough for the whole
         * chunk, since read() copies it without checking.
         */
        public final ArrayDeque<byte[]> chunks = new ArrayDeque<byte[]>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        public boolean dead = false;

        public void connect() {
        }

        public void disconnect() {
        }

        public boolean isConnected() {
            return !dead;
        }

        public int read(byte[] data) throws Exception {
            if (dead) {
                throw new Exception("link closed");
            }
            byte[] chunk = chunks.poll();
            if (chunk == null) {
                return 0;
            }
            System.arraycopy(chunk, 0, data, 0, chunk.length);
            return chunk.length;
        }

        public void write(byte[] data, int offset, int count) throws Exception {
            if (dead) {
                throw new Exception("link closed");
            }
            written.write(data, offset, count);
        }
    }

    @Test
    public void startAndStopWriteTheReadCommand() {
        FedLink link = new FedLink();
        // The expected log is the start frame (subcommand 0x00, payload 1) directly followed by
        // the stop frame (payload 0), with nothing else written.
        assertTrue(DeviceUtil.startDevice(link));
        DeviceUtil.stopDevice(link);
        byte[] start = IDCardCommProtocol.buildFrame(0x02, 0x00, new byte[] { 1 });
        byte[] stop = IDCardCommProtocol.buildFrame(0x02, 0x00, new byte[] { 0 });
        byte[] both = Arrays.copyOf(start, start.length + stop.length);
        System.arraycopy(stop, 0, both, start.length, stop.length);
        assertArrayEquals(both, link.written.toByteArray());

        // On a dead link startDevice reports false, and stopDevice must throw neither on it nor on
        // a null link.
        link.dead = true;
        assertFalse(DeviceUtil.startDevice(link));
        DeviceUtil.stopDevice(link);
        DeviceUtil.stopDevice(null);
    }

    @Test
    public void theDeviceIdIsReadFromTheInfoAnswerPastOtherFrames() {
        FedLink link = new FedLink();
        byte[] deviceId = new byte[26];
        for (int i = 0; i < deviceId.length; i++) {
            deviceId[i] = (byte) (0xA0 + i);
        }
        byte[] startFrame = IDCardCommProtocol.buildFrame(0x02, 0x07, new byte[12]);
        byte[] answer = IDCardCommProtocol.buildFrame(0xC2, 0x00, deviceId);
        // Three stray bytes (0x55, 0, 0), a 20-byte start frame and a 34-byte info answer make 57
        // bytes. Splitting at 20 leaves 17 bytes of the start frame in the first read and the rest
        // in the second.
        byte[] stream = new byte[3 + startFrame.length + answer.length];
        stream[0] = 0x55;
        System.arraycopy(startFrame, 0, stream, 3, startFrame.length);
        System.arraycopy(answer, 0, stream, 3 + startFrame.length, answer.length);
        link.chunks.add(Arrays.copyOfRange(stream, 0, 20));
        link.chunks.add(Arrays.copyOfRange(stream, 20, stream.length));

        Map<String, String> info = DeviceUtil.getDeviceInfo(link);
        // The id comes back as the hex dump of its 26 bytes with no separator.
        assertEquals(BufferUtil.dump(deviceId, ""), info.get("DEVICE_ID_KEY"));
        // The only bytes written are the info request, a 0xC2 frame with payload 0.
        assertArrayEquals(IDCardCommProtocol.buildFrame(0xC2, 0x00, new byte[] { 0 }), link.written.toByteArray());
    }

    @Test
    public void noInfoAnswerGivesNoDeviceInfo() {
        FedLink link = new FedLink();
        // With no chunks every read gives zero bytes, and with a dead link every read throws; both
        // end without an answer.
        assertNull(DeviceUtil.getDeviceInfo(link));
        link.dead = true;
        assertNull(DeviceUtil.getDeviceInfo(link));
    }
}
