/*
 * Decodes a card reader's response into a User. Anya2 reads the payload length from the header,
 * copies that payload and hands it to anayleData, which slices fixed-width UTF-16LE fields and
 * maps the sex and nation codes through szSex and szNation. Any failure on the way yields null
 * rather than an exception. The small helpers decode bytes with a named charset, swap adjacent
 * byte pairs, and map a few nation codes to names.
 */
package com.mellemex.cloud.common;

import java.io.UnsupportedEncodingException;

/**
 * 身份证数据解析.
 * 
 */

public class AnyaData {

	
	/**
	 * 阅读器数据解码.
	 * 
	 * @param sAll
	 * @return
	 */
	public static User Anya2(byte[] sAll) {

		User item = null;
		try {
			byte[] info;

			// Bytes 14 and 15 hold the payload length, high byte first; e.g. 0x01, 0x00 gives 256.
			// 高字节在前的无符号长度
			int length = ((sAll[14] & 0xFF) << 8) + (sAll[15] & 0xFF);

			info = new byte[length];

			for (int i = 0; i < info.length; i++) {
				// The payload starts at offset 18 (11 + 7), just past the length bytes; a length
				// of 256 copies sAll[18] to sAll[273]. A shorter array throws here, and the catch
				// below turns that into null.
				info[i] = sAll[i + 11 + 7];
			}

			item = anayleData(info);// 信息处理

		} catch (Exception ee) {
		}
		return item;
	}

	/**
	 * Parses the card's 256-byte text block (UTF-16LE, space-padded); null when it is too short
	 * or a code does not parse.
	 */
	public static User anayleData(byte[] data) {
		try {
			User user = new User();
			// Offsets and lengths are in bytes, two per character, so the 30-byte name holds 15
			// characters.
			user.name = text(data, 0, 30);
			user.sex = Integer.parseInt(text(data, 30, 2));
			// The sex code indexes szSex directly, so a code of 4 or more throws and makes the
			// whole result null; the nation code below is used the same way on szNation.
			user.sexL = szSex[user.sex];
			user.nation = Integer.parseInt(text(data, 32, 4));
			user.nationL = szNation[user.nation];
			user.brithday = text(data, 36, 16);
			user.address = text(data, 52, 70);
			user.id = text(data, 122, 36);
			user.issue = text(data, 158, 30);
			user.exper = text(data, 188, 16);
			user.exper2 = text(data, 204, 16);
			return user;
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(byte[] data, int offset, int length) throws UnsupportedEncodingException {
		// trim removes the space padding that fills each field.
		return new String(data, offset, length, "UTF-16LE").trim();
	}

	public static String hexByes2String(byte[] b, String decode) {

		// Only an empty string falls back to UTF-16BE.
		if ("".equals(decode)) {
			decode = "UTF-16BE";
		}

		String a = "";

		try {
			a = new String(b, decode);

		} catch (UnsupportedEncodingException e) {
			// On an unknown charset the trace is printed and the empty string is returned.
			e.printStackTrace();
		}

		return a;
	}

	public static byte[] hexBytesH2L(byte[] bytes) {
		byte tmp = 0;
		// Swaps each pair in place and returns the same array, so {1, 2, 3, 4} becomes {2, 1, 4,
		// 3}.
		for (int i = 0; i < bytes.length; i++) {
			if (i % 2 == 0) {
				tmp = bytes[i];
				bytes[i] = bytes[i + 1];
			} else {
				bytes[i] = tmp;
			}
		}
		return bytes;

	}
	
	public final static String[] szNation = { "解码错", "汉", "蒙古", "回", "藏", "维吾尔",
			"苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克",
			"傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜",
			"土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
			"塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
			"独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺", "编码错", "其他", "外国血统" };
	
	public final static String[] szSex = { "未知", "男", "女", "未说明" };

	public static String GetNationName(String strNation) {
		// Any code other than 02 to 08 gives 汉族, including codes that match nothing.
		String strName = "汉族";
		if (strNation.equals("02")) {
			strName = "蒙古族";
		} else if (strNation.equals("03")) {
			strName = "回族";
		} else if (strNation.equals("04")) {
			strName = "藏族";
		} else if (strNation.equals("05")) {
			strName = "维吾尔族";
		} else if (strNation.equals("06")) {
			strName = "苗族";
		} else if (strNation.equals("07")) {
			strName = "彝族";
		} else if (strNation.equals("08")) {
			strName = "壮族";
		}
		return strName;
	}

}
