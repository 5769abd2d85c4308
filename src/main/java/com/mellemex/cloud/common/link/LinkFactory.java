/*
 * Builds each kind of Link from what it needs to reach its reader: a MAC address, a context, an
 * NFC tag, or a serial device file with its baud rate and flag.
 */
package com.mellemex.cloud.common.link;

import android.content.Context;
import android.nfc.Tag;

import java.io.File;

public class LinkFactory {

	public static Link createBluetoothLink(String mac) {
		return new BluetoothLink(mac);
	}

	public static Link createOTGLink(Context context) {
		return new OTGLink(context);
	}

	public static Link createExNFCLink(Tag tag) {
		return new ExNFCLink(tag);
	}

	public static Link createSerialPortLink(File dev, int baudRate, int flag) {
		return new SerialPortLink(dev, baudRate, flag);
	}
}
