package com.mellemex.cloud.common.util;

import android.util.Log;

import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.protocol.IDCardCommProtocol;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The reader's commands, each a reader frame of type (command, 00) with one parameter byte:
 * 02 with 01 starts reading, 02 with 00 stops it, C2 asks for the device info, which the reader
 * answers with a C2 frame whose payload begins with its 26-byte device id.
 */
public class DeviceUtil {
    public static final String tag = DeviceUtil.class.getSimpleName();
    public static final String DEVICE_ID_KEY = "DEVICE_ID_KEY";
    private static final int COMMAND_READ = 0x02;
    private static final int COMMAND_INFO = 0xC2;
    private static final int DEVICE_ID_LENGTH = 26;

    /**
     * Returns whether the command was written.
     */
    public static boolean startDevice(Link link) {
        return send(link, COMMAND_READ, 1);
    }

    public static void stopDevice(Link link) {
        send(link, COMMAND_READ, 0);
    }

    /**
     * Asks up to twice and reads up to 10 times after each ask; frames of other types are
     * skipped. Null when no answer comes.
     */
    public static Map<String, String> getDeviceInfo(Link link) {
        byte[] received = new byte[1024];
        for (int attempt = 0; attempt < 2; attempt++) {
            if (!send(link, COMMAND_INFO, 0)) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.allocate(10 * received.length);
            for (int i = 0; i < 10; i++) {
                int size;
                try {
                    size = link.read(received);
                } catch (Exception e) {
                    Log.e(tag, Log.getStackTraceString(e));
                    return null;
                }
                if (size <= 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return null;
                    }
                    continue;
                }
                buffer.put(received, 0, size);
                for (byte[] frame; (frame = nextFrame(buffer)) != null; ) {
                    if ((frame[1] & 0xFF) == COMMAND_INFO && frame.length >= DEVICE_ID_LENGTH + 8) {
                        Map<String, String> info = new HashMap<String, String>();
                        info.put(DEVICE_ID_KEY, BufferUtil.dump(Arrays.copyOfRange(frame, 6, 6 + DEVICE_ID_LENGTH), ""));
                        return info;
                    }
                }
            }
        }
        return null;
    }

    private static boolean send(Link link, int command, int parameter) {
        byte[] frame = IDCardCommProtocol.buildFrame(command, 0x00, new byte[] { (byte) parameter });
        try {
            link.write(frame, 0, frame.length);
            return true;
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Takes the first whole frame out of the buffer, after dropping any bytes before its FF.
     */
    private static byte[] nextFrame(ByteBuffer buffer) {
        int start = 0;
        while (start < buffer.position() && buffer.get(start) != (byte) 0xFF) {
            start++;
        }
        buffer.flip();
        buffer.position(start);
        buffer.compact();
        if (buffer.position() < IDCardCommProtocol.HEADER_LENGTH) {
            return null;
        }
        int length = IDCardCommProtocol.calculateTotalLength(buffer);
        if (buffer.position() < length) {
            return null;
        }
        byte[] frame = new byte[length];
        buffer.flip();
        buffer.get(frame);
        buffer.compact();
        return frame;
    }
}
