/*
 * Implements Link over a serial device file through SerialPort, opened with the baud rate and flag
 * given to the constructor. connect() refuses while a port is held, and disconnect() destroys it
 * and resets the state so connect() can run again.
 */
package com.mellemex.cloud.common.link;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.FileDescriptor;

public class SerialPortLink implements Link {
	SerialPort serialPort;
	private File dev;
	private int baudRate;
	private int flag;
	private boolean connected;
	static {
		// Loads the native serial_port library when the class is initialised; a missing library
		// throws an error at that point.
		System.loadLibrary("serial_port");
	}

	private static final String TAG = "SerialPort";

	public SerialPortLink(File dev, int baudRate, int flag) {
		this.dev = dev;
		this.baudRate = baudRate;
		this.flag = flag;
		this.connected = false;
		serialPort = null;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void connect() throws Exception {
		if (dev == null) {
			throw new Exception("串口设备文件为NULL");
		} else if (serialPort != null) {
			throw new Exception("已经连接了串口设备，禁止再次建立连接");
		} else {
			try {
				serialPort = new SerialPort(dev, baudRate, flag);
				connected = true;
			} catch (Exception e) {
				// Resets the state before rethrowing, so a failed open leaves the link ready for
				// another attempt.
				disconnect();
				throw e;
			}
		}
	}

	@Override
	public void write(byte[] data, int offset, int count) throws Exception {
		// Needs a prior successful connect(); serialPort is null otherwise.
		serialPort.write(data, offset, count);
	}

	@Override
	public int read(byte[] data) throws Exception {
		return serialPort.read(data);
	}

	@Override
	public void disconnect() throws Exception {
		if (serialPort != null) {
			serialPort.destory();
		}
		serialPort = null;
		connected = false;
	}

	private native static FileDescriptor open(String path, int baudrate, int flags);

	private native void close();

}
