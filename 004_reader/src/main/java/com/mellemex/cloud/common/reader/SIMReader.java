/*
 * Sends byte commands over a connected Link and reads back replies. write encodes the payload with
 * CodecUtil.encode and wraps it in a frame with a four-byte header and one trailing byte; read
 * unwraps a reply the same way and passes it to CodecUtil.decode. setLink must succeed before
 * write or read is used. read keeps polling the link until one whole frame is buffered, three
 * seconds pass or destory is called.
 */
package com.mellemex.cloud.common.reader;

import android.util.Log;

import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.util.BufferUtil;
import com.mellemex.cloud.common.util.CodecUtil;

import java.nio.ByteBuffer;

public class SIMReader {
    public final static String tag = SIMReader.class.getSimpleName();
	private Link link = null;
    private volatile boolean stopped = false;
    /**
     * Holds received bytes across read calls; compact keeps any bytes that follow a complete frame
     * for the next call.
     */
    private ByteBuffer directBuffer;
    private byte[] readBuffer;
    
	public SIMReader() {
        readBuffer = new byte[2048];
        directBuffer = ByteBuffer.allocateDirect(4096);
	}
    
	public void setLink(Link link) throws Exception {
		if (!link.isConnected())
			throw new Exception("该Link实例尚未与设备建立连接");
		this.link = link;
	}

	public void write(byte[] data, int offset, int count) {
        byte[] apdu = new byte[count];
        System.arraycopy(data, offset, apdu, 0, count);
        
        byte[] encoded = CodecUtil.encode(apdu);
        // Header byte 2 holds the frame length minus one: an 8-byte encoded payload gives a
        // 13-byte frame with byte 2 set to 12, which read turns back into 13.
        byte[] sendData = new byte[4 + encoded.length + 1];
        int pos = 0;
        sendData[pos++] = 0x1D;
        sendData[pos++] = 0x12;
        sendData[pos++] = (byte)(encoded.length + 4);
        sendData[pos++] = 0x01;
        System.arraycopy(encoded, 0, sendData, pos, encoded.length);
        sendData[sendData.length - 1] = 0;
		Log.e(tag, "[DOWN]" + BufferUtil.dump(sendData, " "));
    	try {
			link.write(sendData, 0, sendData.length);
		} 
    	catch (Exception e) {
    		Log.e(tag, Log.getStackTraceString(e));
		}
    }
	
	public byte[] read() {
        long start = System.currentTimeMillis();
        int pkgLen = -1;
        byte[] receivedData = null;
        
        // pkgLen is local, so each call works out the length of the frame at the front of the
        // buffer; timeout and link errors return null and clear the buffer, while a stop returns
        // null and keeps it.
        while(!stopped) {
            if (System.currentTimeMillis() - start > 3000) {
                directBuffer.clear();
                return null;
            }
            
            int readLen;
            try {
                readLen = link.read(readBuffer);
            }
            catch(Exception e) {
				Log.e(tag, Log.getStackTraceString(e));
                directBuffer.clear();
                return null;
            }

            try {
                // A put that would overflow the 4096-byte buffer is logged and its bytes are
                // dropped; the loop keeps going until the timeout.
                directBuffer.put(readBuffer, 0, readLen);
            }
            catch(Exception e) {
				Log.e(tag, Log.getStackTraceString(e));
            }

            if (pkgLen < 0 && directBuffer.position() >= 4)
                pkgLen = (directBuffer.get(2) & 0xFF) + 1;

            // A frame is at least its 4 header bytes and its trailing byte.
            if (pkgLen < 5 || directBuffer.position() < pkgLen)
                continue;

            directBuffer.flip();
            byte[] tmp = new byte[pkgLen];
            directBuffer.get(tmp, 0, pkgLen);
			Log.e(tag, "[ UP ]" + BufferUtil.dump(tmp, " "));
            
            byte[] decrptData = new byte[tmp.length - 4 - 1];
            System.arraycopy(tmp, 4, decrptData, 0, decrptData.length);
            receivedData = CodecUtil.decode(decrptData);

            directBuffer.compact();
            break;
        }
        return receivedData;
	}
	
	public void destory() {
        stopped = true;
	}
}
