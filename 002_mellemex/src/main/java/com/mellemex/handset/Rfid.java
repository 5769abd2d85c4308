/*
 * Static native calls that pass a length, function code and byte array, returning bytes.
 */
package com.mellemex.handset;

public class Rfid {
	
	static{
		// Loads when the class is initialized, so a missing library fails the first use of Rfid.
		System.loadLibrary("jypri");
	}

	/*
	 * 跟射频通讯的函数
	 * */
	public static native byte[] setFEValue(int tranDataLen, int funCode, byte[] tranData );
	
	public static native byte[] getFEValue(int tranDataLen, int funCode, byte[] tranData );
}
