/*
 * Logs the first non-loopback IPv4 address found on the device's network interfaces and then
 * returns. Nothing is returned to the caller.
 */
package com.mellemex.cloud.common;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetUtil {

	public static void getLocalHostIp() {

		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			// 遍历所用的网络接口
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				// 遍历每一个接口绑定的所有ip
				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					if (!ip.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(ip
									.getHostAddress())) {
						Log.e("NetUtil", "本机的ip是：" + ip.getHostAddress());
						return;
					}
				}
			}
		} catch (SocketException e) {
			Log.e("NetUtil", "获取本地ip地址失败");
			e.printStackTrace();
		}
		// Reached when no address matched or the interfaces could not be listed.
		Log.e("NetUtil", "");
	}
}
