/*
 * Implements the Link contract over a USB host connection to a single device picked out by its
 * product and vendor IDs, moving data with bulk transfers. The constructor builds a permission
 * PendingIntent and registers a receiver that handles both the permission answer and detach
 * events. connect() rescans the attached devices and either opens the match at once or asks for
 * permission, in which case the receiver finishes the job later through the private
 * connect(UsbDevice). Setup failures in the private connect go through connectFailed(), which
 * tears the link down before telling the listener.
 */
package com.mellemex.cloud.common.link;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OTGLink implements Link {
	public final static String tag = OTGLink.class.getSimpleName();
	/**
	 * The same action string backs the PendingIntent and the filter, so the system's permission
	 * reply is delivered back to this class's own receiver.
	 */
	private static final String ACTION_REQUEST_USB_PERMISSION = "com.mellemex.cloud.USB_PERMISSION";
	/**
	 * Both IDs must match in the device scan, in the private connect and in the detach handler; a
	 * device that matches only one of them is ignored.
	 */
	private static final int USB_DEVICE_PID = 0x0001;
	private static final int USB_DEVICE_VID = 0x8888;
	private IntentFilter usbIntentFilter;
	private PendingIntent usbPermissionPi;
	private UsbManager usbManager;
	private UsbDevice usbDevice = null;
	private UsbInterface usbInterface = null;
	private Context context;
	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbEndpoint usbReadEndpoint = null, usbWriteEndpoint = null;
	private OTGLinkListener listener = null;
	private boolean connected = false;
	private BroadcastReceiver usbBroadcastReceiver;

	public interface OTGLinkListener {
		public void onConnectSuccess();

		public void onConnectFailed(String error);
	}

	public OTGLink(Context context) {
		this.context = context;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		usbPermissionPi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_REQUEST_USB_PERMISSION), PendingIntent.FLAG_CANCEL_CURRENT);
		usbIntentFilter = new IntentFilter();
		usbIntentFilter.addAction(ACTION_REQUEST_USB_PERMISSION);
		usbIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED); // USB设备被移除时发出此广播
		usbBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == null) {
					return;
				}

				switch (action) {
					case ACTION_REQUEST_USB_PERMISSION:
						// A missing extra defaults to false and so counts as a refusal.
						boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
						if (granted) {
							// Permission granted: open the device
							try {
								UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
								connect(device);
							} catch (Exception e) {
								Log.e(tag, Log.getStackTraceString(e));
								connected = false;
								connectFailed(e.getMessage());
							}
						} else {
							connected = false;
							connectFailed("OTG连接权限请求被拒绝");
						}
						break;
					case UsbManager.ACTION_USB_DEVICE_DETACHED:
						UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						// Detaching any other USB device leaves this link alone.
						if (usbDevice.getProductId() == USB_DEVICE_PID && usbDevice.getVendorId() == USB_DEVICE_VID) {
							// 如果是是指定的USB设备
							try {
								// Because disconnect() also unregisters this receiver, no further
								// permission or detach broadcasts arrive until connect() is called
								// again.
								disconnect();
							} catch (Exception e) {
								Log.e(tag, Log.getStackTraceString(e));
							}
						}
						break;
					default:
						break;
				}
			}
		};
		// disconnect() unregisters the receiver, and connect() registers it again.
		context.registerReceiver(usbBroadcastReceiver, usbIntentFilter);
	}


	public void setListener(OTGLinkListener listener) {
		this.listener = listener;
	}

	@Override
	public void write(byte[] data, int offset, int count) throws Exception {
		// A timeout of 0 waits without limit; a negative result is raised as an exception, and the
		// count sent is otherwise not returned.
		int result = usbDeviceConnection.bulkTransfer(usbWriteEndpoint, data, offset, count, 0);
		if (result < 0) {
			throw new Exception("OTG写数据失败");
		}
	}

	@Override
	public int read(byte[] data) throws Exception {
		// Reads up to data.length bytes, waiting at most 100 ms; any non-negative count, including
		// 0, goes back to the caller, while a negative one is raised.
		int len = usbDeviceConnection.bulkTransfer(usbReadEndpoint, data, data.length, 100);
		if (len >= 0) {
			return len;
		} else {
			throw new Exception("OTG读数据失败");
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Runs when permission is already held, or from the receiver once it is granted; a device with
	 * other IDs makes it return without calling the listener.
	 */
	private void connect(UsbDevice usbDevice) {
		if (usbDevice.getProductId() != USB_DEVICE_PID || usbDevice.getVendorId() != USB_DEVICE_VID) {
			return;
		}

		usbDeviceConnection = usbManager.openDevice(usbDevice);
		if (usbDeviceConnection == null) {
			connected = false;
			connectFailed("openDevice失败");
			return;
		}

		// Interface 0 is taken as the one holding the bulk endpoints, with endpoint 0 used for
		// reads and endpoint 1 for writes, by index.
		usbInterface = usbDevice.getInterface(0);
		if (usbInterface == null) {
			connected = false;
			connectFailed("getInterface失败");
			return;
		}

		// Passing true lets the system detach a kernel driver that already holds the interface.
		if (usbDeviceConnection.claimInterface(usbInterface, true) == false) {
			connected = false;
			connectFailed("clamInterface失败");
			return;
		}
		usbReadEndpoint = usbInterface.getEndpoint(0);
		usbWriteEndpoint = usbInterface.getEndpoint(1);
		if (usbReadEndpoint == null || usbWriteEndpoint == null) {
			connected = false;
			connectFailed("getEndpoint失败");
			return;
		}

		// The flag turns true only after opening, claiming and both endpoint lookups have
		// succeeded.
		connected = true;
		connectSuccess();
	}


	@Override
	public void connect() throws Exception {
		// Registered anew, once, since an earlier disconnect() may have unregistered it.
		try {
			// unregisterReceiver throws when the receiver is not registered, which is swallowed
			// here.
			context.unregisterReceiver(usbBroadcastReceiver);
		} catch (Exception e) {
		}
		context.registerReceiver(usbBroadcastReceiver, usbIntentFilter);

		// A reader found by an earlier connect() may have been unplugged since.
		usbDevice = null;
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		// If several attached devices match, the first one the map yields is used.
		for (Map.Entry<String, UsbDevice> usbDeviceEntry : deviceList.entrySet()) {
			if (usbDeviceEntry.getValue().getProductId() == USB_DEVICE_PID && usbDeviceEntry.getValue().getVendorId() == USB_DEVICE_VID) {
				usbDevice = usbDeviceEntry.getValue();
				break;
			}
		}

		if (usbDevice == null) {
			try {
				// Tears down any earlier connection and unregisters the receiver before failing.
				disconnect();
			} catch (Exception e) {
			}
			throw new Exception("没有找到读卡设备");
		}

		if (usbManager.hasPermission(usbDevice) == false) {
			// requestPermission returns at once and the answer arrives as a broadcast, so
			// connect() returns before the link is open and the outcome reaches only the listener.
			usbManager.requestPermission(usbDevice, usbPermissionPi);
		} else {
			connect(usbDevice);
		}
	}

	@Override
	public void disconnect() throws Exception {
		// Each teardown step is guarded on its own, so a connection that was never opened, which
		// throws on the null reference, does not stop the receiver from being unregistered.
		connected = false;
		try {
			usbDeviceConnection.releaseInterface(usbInterface);
		} catch (Exception e) {
		}
		try {
			usbDeviceConnection.close();
		} catch (Exception e) {
		}
		usbDeviceConnection = null;

		try {
			context.unregisterReceiver(usbBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	private void connectSuccess() {
		if (listener != null) {
			listener.onConnectSuccess();
		}
	}

	private void connectFailed(String error) {
		try {
			// The link is torn down, and the receiver unregistered, before the listener hears of
			// the failure.
			disconnect();
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
		}
		if (listener != null) {
			listener.onConnectFailed(error);
		}
	}
}
