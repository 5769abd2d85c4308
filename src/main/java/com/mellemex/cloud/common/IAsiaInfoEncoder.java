/*
 * Contract for encrypting a code with two integer inputs, and decrypting it.
 */
package com.mellemex.cloud.common;

public interface IAsiaInfoEncoder {  
	byte[] encrypt(int cons,int deviceid,byte[] code);
	byte[] decrypt(byte[] code);
	
}
