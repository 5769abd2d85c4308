package com.mellemex.cloud.common;

import java.io.Serializable;

public class User implements Serializable {
	public String deviceId;
	public String date;
	public int sex;
	public int nation;
	public String brithday;
	public String name;
	public String sexL;
	public String nationL;
	public String address;
	public String id;
	public String issue;
	public String exper;
	public String exper2;
	public byte[] headImg;
	public String guid;
	public boolean readFlag = false;

	@Override
	public String toString() {
		// brithday and exper need at least 8 characters after trimming, as yyyyMMdd;
		// "19900101" becomes 1990年01月01日, or 1990.01.01 for exper. exper2 is a date too, or a
		// shorter word such as 长期 on a long-term card, which is kept as it is.
		String str = this.brithday.trim();
		String brith = str.substring(0, 4) + "年" + str.substring(4, 6) + "月"
				+ str.substring(6, 8) + "日";
		str = this.exper.trim();
		String exp = str.substring(0, 4) + "." + str.substring(4, 6) + "."
				+ str.substring(6, 8);
		str = this.exper2.trim();
		String exp2 = str.length() < 8 ? str : str.substring(0, 4) + "." + str.substring(4, 6) + "."
				+ str.substring(6, 8);
		// Fields are joined with "_" in this order; any null field throws.
		StringBuffer sb = new StringBuffer();
		sb.append(this.date.trim() + "_");
		sb.append(this.guid.trim() + "_");
		sb.append(this.name.trim() + "_");
		sb.append(this.sexL.trim() + "_");
		sb.append(this.nationL.trim() + "_");
		sb.append(brith + "_");
		sb.append(this.id.trim() + "_");
		sb.append(this.address.trim() + "_");
		sb.append(exp.trim() + "_");
		sb.append(exp2.trim() + "_");
		sb.append(this.issue.trim());
		return sb.toString();
	}

}
