/*
 * Stand-in for the serial port library that SerialPortLink uses: the device file is opened raw at
 * the baud rate by the native half, stubs/jni/serial_port.c (libserial_port, which SerialPortLink
 * loads). A read waits about 100 ms at most.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws IOException {
		mFd = open(device.getAbsolutePath(), baudrate, flags);
		if (mFd == null) {
			throw new IOException("无法打开串口设备:" + device.getAbsolutePath());
		}
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}

	public void write(byte[] data, int offset, int count) throws IOException {
		mFileOutputStream.write(data, offset, count);
	}

	/**
	 * Returns -1 when nothing arrived within the wait.
	 */
	public int read(byte[] data) throws IOException {
		return mFileInputStream.read(data);
	}

	public void destory() {
		close();
	}

	private native static FileDescriptor open(String path, int baudrate, int flags);

	private native void close();
}
