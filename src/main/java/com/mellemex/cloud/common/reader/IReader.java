/*
 * Base for card readers: it holds the device helper, the handler for status messages and the
 * device details read by getInfo. Subclasses create helper, call getInfo once it connects, and
 * surround a read with startDevice and stopDevice. guardMessage is a single command object whose
 * Cmd, Len and Parameter[0] each of these calls overwrites, so calls from different threads would
 * race on it.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mellemex.cloud.common.ByteUtil;
import com.mellemex.cloud.common.buffer.GuardBuffer;
import com.mellemex.cloud.common.entity.GuardMessage;
import com.mellemex.cloud.common.helper.IHelper;

public class IReader {
	protected Context mContext = null;

	protected IHelper helper = null;
	protected Handler mHandler = null;
	/**
	 * Public and polled by the read loop in IDReader, so clearing it from outside stops a running
	 * read.
	 */
	public boolean isConnected = false;
	protected GuardMessage guardMessage = null;
	protected String TAG = "IReader";
	public static final int MESSAGE_CONNECT_SUCCESS = 10;
	public static final int MESSAGE_CONNECT_FAILED = 11;

	/**
	 * Filled by getInfo; stay null until it succeeds.
	 */
	protected String deviceId, deviceVersion, moduleVersion, ip1, ip2;
	public String strErrorMsg = null;

	public IReader(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		guardMessage = new GuardMessage();
	}

	/**
	 * helper must be set; the failure message is posted from the calling thread.
	 */
	protected void connectfailed(String errorMsg) {
		strErrorMsg = errorMsg;
		helper.disconnect();
		mHandler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
	}

	/**
	 * Sends command 0xC2 and waits for a 111-byte reply, with two attempts of ten reads each and a
	 * 100 ms sleep after each empty read. A reply of another length, or a version string with
	 * fewer than six space-separated parts, ends the attempt early.
	 */
	protected boolean getInfo() {
		if (!helper.isConnected()) {
			return false;
		}
		guardMessage.Cmd = (byte) 0xC2;
		guardMessage.Len = 15;
		byte[] bytes = guardMessage.toBytes();
		for (int attempt = 0; attempt < 2; attempt++) {
			helper.write(bytes, 0, bytes.length);
			byte[] buffer = new byte[1024];
			int size = 0;
			GuardBuffer bufferUtil = new GuardBuffer();
			for (int i = 0; i < 10; i++) {
				size = helper.read(buffer);
				if (size > 0) {
					bufferUtil.write(buffer, size);
					byte[] responseArray = bufferUtil.read();
					if (responseArray != null) {
						if (responseArray.length != 111) {// 获取硬件信息，长度为111
							break;
						}
						// Offsets walk Parameter: version from start 1, authority from 16, then
						// 13, 11 and 30 more bring offset to 69, so the device ID starts at 70.
						int offset = 0;
						GuardMessage response = new GuardMessage(responseArray);
						// 设备ID
						byte[] bytesDeviceid = ByteUtil.subBytes(
								response.btDeviceId, offset, 7);
						// 版本信息
						byte[] bytesVersion = ByteUtil.subBytes(
								response.Parameter, offset + 1, 14);
						offset += 15;
						// AUTHORITY
						byte[] bytesAuthority = ByteUtil.subBytes(
								response.Parameter, offset + 1, 12);
						offset += 13;
						offset += 11;
						// 设置ID
						offset += 30;
						byte[] bytesDevice = ByteUtil.subBytes(
								response.Parameter, offset + 1, 26);
						deviceId = ByteUtil
								.toString(bytesDevice, 0, bytesDevice.length).replace(" ", "");
						Log.e(TAG, "设备ID：" + deviceId);
						String[] strVsersion = ByteUtil
								.toString(bytesVersion, 0, bytesVersion.length)
								.split(" ");
						if (strVsersion.length < 6) {
							break;
						}
						// Drops one leading zero from part 1 and parses part 2 as an integer, so
						// parts "01" and "05" give "1.5"; a non-numeric part throws out of
						// getInfo.
						deviceVersion = (strVsersion[1].startsWith("0") ? strVsersion[1]
								.substring(1) : strVsersion[1])
								+ "."
								+ Integer.parseInt(strVsersion[2]);
						moduleVersion = (strVsersion[4].startsWith("0") ? strVsersion[4]
								.substring(1) : strVsersion[4])
								+ "."
								+ Integer.parseInt(strVsersion[5]);
						Log.e(TAG, "固件版本：" + deviceVersion);
						// Two four-byte addresses, at authority offsets 0 and 4.
						ip1 = ByteUtil.bytes2Ip(bytesAuthority, 0, 4);
						ip2 = ByteUtil.bytes2Ip(bytesAuthority, 4, 4);
						Log.e(TAG, "设备管理服务器地址：" + ip1 + ";" + ip2);
						ip1 = "203.0.113.10";
						return true;
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	protected void startDevice() {
		// Command 2 with Parameter[0] 1 starts and 0 stops; no reply is read.
		guardMessage.Cmd = 2;
		guardMessage.Len = 15;
		guardMessage.Parameter[0] = 1;
		byte[] bytes = guardMessage.toBytes();
		helper.write(bytes, 0, bytes.length);
	}

	protected void stopDevice() {
		guardMessage.Cmd = 2;
		guardMessage.Len = 15;
		guardMessage.Parameter[0] = 0;
		byte[] bytes = guardMessage.toBytes();
		helper.write(bytes, 0, bytes.length);
	}
}
