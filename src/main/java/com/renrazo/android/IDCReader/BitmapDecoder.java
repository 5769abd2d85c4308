/*
 * Sets up and runs a native decoder that turns the given byte data into a bitmap. InitDecoder
 * copies the wltlib asset directory into app storage and initialises the library from that copy.
 * getBitmap then decodes the data and loads the resulting zp.bmp from the same directory.
 */
package com.renrazo.android.IDCReader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mellemex.cloud.common.FileUtils;

import java.io.IOException;

/**
 * 二代证图片解码类
 *
 */

public class BitmapDecoder {

	private static  final String  TAG = "BitmapDecoder";
	public static final byte[] licdata = new byte[]{
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	};//授权数据（占位）

	public static final String DirName = "wltlib";

	public static boolean InitDecoder(Context context)
	{
		int result;
		String wltlibPath = context.getFilesDir() + "/" + DirName;
		// A failed copy is only logged; wltInit still runs against whatever the directory holds.
		try {
			FileUtils.copyAssetDirToFiles(context, DirName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Zero means success here, while wltGetBMP below signals success with 1.
		result = IDCReaderSDK.wltInit(wltlibPath);

		if (result == 0)
			Log.e(TAG, "Main wltInit success");
		else {
			Log.e(TAG, "Main wltInit failed");
			return false;
		}
        return true;
	}

	public static Bitmap getBitmap(Context context, byte[] wltdata) {
		Bitmap bitmap = null;
		int result;
		String wltlibPath = context.getFilesDir() + "/" + DirName;
		String bmpPath = wltlibPath + "/zp.bmp";	                      //bmp路径
		// The native call takes no output path, and the image is read back from zp.bmp in the
		// directory given to wltInit, so this depends on InitDecoder having set that directory up.
		result = IDCReaderSDK.wltGetBMP(wltdata, licdata);
		Log.e(TAG, "wltGetBMP ret = " + result);
		// Any other result returns null; decodeFile also gives null if the file cannot be decoded.
		if (result == 1) // Decode Success
			bitmap = BitmapFactory.decodeFile(bmpPath);
		return bitmap;
	}
}
