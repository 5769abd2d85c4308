/*
 * Frames SIM command payloads for a device link and reads back one reply payload per call. write()
 * wraps a payload with SIMProtocol and sends it. read() collects link bytes until the header gives
 * a full frame length, returns that frame's payload, and keeps any following bytes for the next
 * call. setLink() must be given a connected link first, and destory() makes a pending read()
 * return null.
 */
package com.mellemex.cloud.common.reader;

import android.util.Log;

import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.util.BufferUtil;
import com.mellemex.cloud.protocol.SIMProtocol;

import java.nio.ByteBuffer;

public class SIMReader {
    public static final String tag = SIMReader.class.getSimpleName();

    Link link = null;
    byte receiveBuffer[];
    ByteBuffer dataFrameByteBuffer;
    private volatile boolean destroyed = false;

    public SIMReader() {
        receiveBuffer = new byte[2048];
        dataFrameByteBuffer = ByteBuffer.allocateDirect(4096);
    }

    /**
     * Throws unless the link is already connected; the link is stored only when that check passes.
     */
    public void setLink(Link link) throws Exception {
        if (!link.isConnected()) {
            throw new Exception("该Link实例尚未与设备建立连接");
        }

        this.link = link;
    }

    /**
     * Only bytes[offset, offset+length) are framed; a write error is logged and dropped, so the
     * caller cannot tell that it failed.
     */
    public void write(byte[] bytes, int offset, int length) {
        byte[] payload = new byte[length];
        System.arraycopy(bytes, offset, payload, 0, length);
        byte[] dataFrame = SIMProtocol.getSendDataFrame(payload);
        Log.e(tag, "[DOWN]" + BufferUtil.dump(dataFrame, " "));
        try {
            link.write(dataFrame, 0, dataFrame.length);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
    }

    /**
     * Returns null if the first 10 ms sleep is interrupted, after 3000 ms without a full frame, on
     * a link read error, or after destory().
     */
    public byte[] read() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            return null;
        }

        long startReceiveTimestamp = System.currentTimeMillis();
        int receiveSize = -1;
        // A frame that compact() kept from the last read is measured now, so that it is taken
        // before the link is read again.
        int dataFrameLength = dataFrameByteBuffer.position() >= 4
                ? SIMProtocol.getReceiveDataFrameLength(dataFrameByteBuffer) : -1;
        byte[] payload = null;
        while (!destroyed) {
            if (System.currentTimeMillis() - startReceiveTimestamp > 3000) {
                dataFrameByteBuffer.clear();
                return null;
            }

            try {
                // When a full frame is already buffered, the link is not read and 0 bytes are
                // added, so the frame is taken on this pass.
                receiveSize = dataFrameLength >= 5 && dataFrameByteBuffer.position() >= dataFrameLength
                        ? 0 : link.read(receiveBuffer);
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                dataFrameByteBuffer.clear();
                return null;
            }

            try {
                dataFrameByteBuffer.put(receiveBuffer, 0, receiveSize);
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
            }

            // Measured once, when the 4 header bytes are in; it then stays fixed until a frame is
            // taken.
            if (dataFrameLength < 0 && dataFrameByteBuffer.position() >= 4) {
                dataFrameLength = SIMProtocol.getReceiveDataFrameLength(dataFrameByteBuffer);
            }

            // A frame is at least its 4 header bytes and its end byte.
            if (dataFrameLength < 5 || dataFrameByteBuffer.position() < dataFrameLength) {
                continue;
            }

            dataFrameByteBuffer.flip();
            byte[] dataFrame = new byte[dataFrameLength];
            dataFrameByteBuffer.get(dataFrame, 0, dataFrameLength);
            Log.e(tag, "[ UP ]" + BufferUtil.dump(dataFrame, " "));
            payload = SIMProtocol.getReceiveDataFramePayload(dataFrame);

            // compact() keeps bytes of a following frame for the next read(), which takes them
            // first; timeouts and errors clear them instead.
            dataFrameByteBuffer.compact();
            break;
        }

        return payload;
    }

    /**
     * Only sets the flag, and a pending read() returns null when its loop next checks it; the link
     * is left as it is.
     */
    public void destory() {
        destroyed = true;
    }
}
