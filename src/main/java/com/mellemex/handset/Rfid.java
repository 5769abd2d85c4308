/*
 * Declares JNI entry points into the native library jypri, which the static block loads when the
 * class is first initialised.
 */
package com.mellemex.handset;

public class Rfid {
	public native int getLibVer();
	public static native byte[] setValue(byte[] aPsw, byte[] aValue);
	public static native byte[] getValue(byte[] aPsw, byte[] aValue);

	public static native byte[] setFEValue(int aCardType, int aIndex, byte[] aValue);
	public static native byte[] getFEValue(int aCardType, int aIndex, byte[] aPublic);

	static {
		System.loadLibrary("jypri");
	}
}
