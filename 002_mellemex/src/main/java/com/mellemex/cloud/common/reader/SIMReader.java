/*
 * Exchanges SIM commands with a connected Link using a small framing. write() pads the command
 * with NfcPacketUtil and wraps it in a 4-byte header and a 1-byte trailer; read() gathers bytes
 * until a whole frame is in, strips header and trailer, and passes the payload through
 * NfcPacketUtil.swapHeaderBytes. setLink() must succeed before either is used, since both call the
 * link directly. destory() sets a flag that makes read() return null.
 */
package com.mellemex.cloud.common.reader;

import android.util.Log;

import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.util.BufferUtil;
import com.mellemex.cloud.common.util.NfcPacketUtil;

import java.nio.ByteBuffer;

/**
 * SIM卡任务读取器
 */
public class SIMReader {

	// 日志标签
	public static final String tag = SIMReader.class.getSimpleName();

	// 链路
	private Link link = null;

	// 数据读取缓冲区
	private byte[] buffer;

	// 数据
	private ByteBuffer byteBuffer;

	// 停止读取标记
	private volatile boolean stopped = false;

	/**
	 * 构造函数
	 */
	public SIMReader() {
		// buffer takes one link read at a time; byteBuffer collects partial frames across reads
		// and keeps any bytes left over after a frame.
		this.buffer = new byte[2048];
		this.byteBuffer = ByteBuffer.allocateDirect(4096);
	}

	/**
	 * 设置链路
	 * 
	 * @param link
	 */
	public void setLink(Link link) throws Exception {
		// Only a link that already reports connected is accepted.
		if (!link.isConnected()) {
			throw new Exception("该Link实例尚未与设备建立连接");
		}
		this.link = link;
	}

	/**
	 * 写数据
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 */
	public void write(byte[] buffer, int offset, int length) {
		// 取出指令数据
		byte[] cmd = new byte[length];
		System.arraycopy(buffer, offset, cmd, 0, cmd.length);

		// 插补指令数据，构建下行数据报
		byte[] data = NfcPacketUtil.insertPadding(cmd);
		cmd = new byte[4 + data.length + 1];
		cmd[0] = 0x1d;
		cmd[1] = 0x12;
		// Header byte 2 holds header plus padded data length, cast to one byte so only the low 8
		// bits remain; e.g. 10 padded bytes give 14 here and a 15-byte frame, and read() recovers
		// 14 + 1 = 15.
		cmd[2] = (byte) (4 + data.length);
		cmd[3] = 0x1;
		System.arraycopy(data, 0, cmd, 4, data.length);
		cmd[cmd.length - 1] = 0x0;

		Log.e(tag, "[DOWN]" + BufferUtil.dump(cmd, " "));

		try {
			// A failed write is only logged; the caller gets no signal.
			link.write(cmd, 0, cmd.length);
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
		}
	}

	/**
	 * 读数据
	 * 
	 * @return
	 */
	public byte[] read() {
		// 停止10ms
		try {
			// An interrupt during the short pause ends the read with null.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			return null;
		}

		byte[] data = null;
		int length = -1;
		long time = System.currentTimeMillis();
		while (true) {
			if (stopped) {
				break;
			}
			// Three seconds overall; on timeout the partial bytes are dropped and null returned.
			if (System.currentTimeMillis() - time > 3000) {
				data = null;
				byteBuffer.clear();
				break;
			}
			int count = -1;
			try {
				count = link.read(buffer);
			} catch (Exception e) {
				Log.e(tag, Log.getStackTraceString(e));
				byteBuffer.clear();
				// A link error also drops all buffered bytes.
				return null;
			}
			try {
				// If the bytes would overflow the 4096-byte buffer they are logged and lost.
				byteBuffer.put(buffer, 0, count);
			} catch (Exception e) {
				Log.e(tag, Log.getStackTraceString(e));
			}
			if (length < 0 && byteBuffer.position() >= 4) {
				// Masked to read the length byte as unsigned; plus 1 adds the trailer, giving the
				// full frame size.
				int len = byteBuffer.get(2) & 0xFF;
				length = len + 1;
			}
			// A frame is at least its 4 header bytes and its trailer.
			if (length > 4 && byteBuffer.position() >= length) {
				// flip, get and compact take exactly one frame and keep any following bytes for
				// the next call.
				byteBuffer.flip();
				data = new byte[length];
				byteBuffer.get(data, 0, length);
				Log.e(tag, "[ UP ]" + BufferUtil.dump(data, " "));
				// 去掉4字节报头和1字节报尾
				byte[] payload = new byte[data.length - 4 - 1];
				System.arraycopy(data, 4, payload, 0, payload.length);

				data = NfcPacketUtil.swapHeaderBytes(payload);

				byteBuffer.compact();
				break;
			}
		}

		return data;
	}

	/**
	 * 清理并销毁
	 */
	public void destory() {
		// The flag is never cleared, so this instance stays stopped.
		this.stopped = true;
	}

}
