/*
 * Serves a firmware file in 256-byte packets for sending one after another. index counts the
 * current packet and starts at -1 after reset. GetData with bNewFlag true moves to the next
 * packet, and with false it rereads the same one; it reopens the file on each call. getTotal
 * rounds up, so a 600-byte file gives 3 packets.
 */
package com.mellemex.cloud.common;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class Firmware {
	
	private String filePath;
	
	private int index;

	private static int SEND_FIRMWARE_SIZE = 256;

	public int packageLength = 0;
	
	public Firmware(String filePath){
		this.filePath = filePath;
		reset();
	}
	
	public void reset(){
		 index = -1;
	}
	
	/**
	 * 获取包数量.
	 * @return
	 */
	public long getTotal(){
		long length = new File(filePath).length();
		return  (length % SEND_FIRMWARE_SIZE == 0) ? length / SEND_FIRMWARE_SIZE : length / SEND_FIRMWARE_SIZE + 1;
	}

	public byte GetData(Boolean bNewFlag, byte[] btData)
	{
		if (bNewFlag) {
			index += 1;
		}
		byte btFlag = 0;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)))) {
			in.skipBytes(index * SEND_FIRMWARE_SIZE);
			
			packageLength = in.read(btData, 0, SEND_FIRMWARE_SIZE);
			// 不足一包即为最后一包
			if (packageLength < SEND_FIRMWARE_SIZE) {
				btFlag = 1;
			} else {
				btFlag = 0;
			}
			in.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return btFlag;
	}


}
