/*
 * Connects an RFCOMM socket to the reader at the given MAC address. A background thread then
 * copies incoming bytes into a ByteQueue, which read() drains after waiting at most 100 ms.
 * write() goes straight to the socket's output stream, so connect() must succeed first, since out
 * is set only there. connected turns false when disconnect() runs or when the receive loop ends.
 */
package com.mellemex.cloud.common.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Link over an RFCOMM (SPP) socket to a Bluetooth reader. A receive thread drains the socket, so
 * read() waits at most 100 ms, like OTGLink's.
 */
public class BluetoothLink implements Link {
	public final static String tag = BluetoothLink.class.getSimpleName();
	/**
	 * The standard Serial Port Profile service UUID, which SPP devices advertise.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private String mac;
	private BluetoothSocket socket = null;
	private OutputStream out = null;
	private final ByteQueue received = new ByteQueue();
	private Thread receiveThread = null;
	private volatile boolean connected = false;

	public BluetoothLink(String mac) {
		this.mac = mac;
	}

	@Override
	public void connect() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new Exception("设备不支持蓝牙");
		}
		socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
		socket.connect();
		final InputStream in = socket.getInputStream();
		out = socket.getOutputStream();
		connected = true;
		receiveThread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					// read returns -1 at the end of the stream, which ends the loop. An
					// IOException, such as the one thrown when the socket closes, ends it through
					// the catch instead.
					for (int count; (count = in.read(buffer)) >= 0; ) {
						received.add(buffer, 0, count);
					}
				} catch (Exception e) {
					Log.e(tag, Log.getStackTraceString(e));
				}
				// Clearing the flag here lets isConnected() report a dropped link even when
				// disconnect() was never called.
				connected = false;
			}
		};
		receiveThread.start();
	}

	@Override
	public void disconnect() throws Exception {
		connected = false;
		if (receiveThread != null) {
			// a blocked read ends with the interrupt where closing the socket leaves it waiting
			receiveThread.interrupt();
		}
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public int read(byte[] data) throws Exception {
		return received.take(data, 100);
	}

	@Override
	public void write(byte[] data, int offset, int count) throws Exception {
		out.write(data, offset, count);
		out.flush();
	}
}
