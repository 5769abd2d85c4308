package com.mellemex.cloud.common;

public class Helper {
	
	/*
	 * in: The string to reverse
	 * 将一个hex字符串 每相邻两个字符颠倒
	 * 如0x12345678 转为 0x21436587
	 * 
	 * */
	
	public static String reverse(String in){
		// A trailing odd character is dropped; "1234" becomes "2143".
		String out="";
		for(int j=0;j<in.length()/2;j++){				
			out+=in.substring(2*j+1,2*j+2);
			out+=in.substring(2*j,2*j+1);
		}
		return out;
	}
}
