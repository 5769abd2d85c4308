/*
 * Bridges a USB OTG card reader to the Link interface. connect() scans the attached devices for
 * one product/vendor ID pair and then asks the user for permission through a broadcast
 * PendingIntent. The inner receiver finishes the work asynchronously: on a grant it opens the
 * device, claims interface 0, takes endpoints 0 and 1 for reading and writing, and reports through
 * OTGLinkListener. read() and write() are bulk transfers on those endpoints, so they need that
 * success first. disconnect() runs on every failure path and when the matching device is detached.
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

/**
 * OTG方式链接
 * 
 */
public class OTGLink implements Link {

	public static final String tag = OTGLink.class.getSimpleName();

	private Context context;

	// 系统USB管理器
	private UsbManager usbManager;

	// USB权限申请PendingIntent
	private PendingIntent permissionIntent;

	// 系统广播过滤器
	private IntentFilter filter;

	// 系统广播接收器
	private BroadcastReceiver receiver;

	/**
	 * Set only by connect() as the matched device; the receiver works on the device carried in the
	 * permission intent instead.
	 */
	private UsbDevice device = null;
	private UsbInterface usbInterface = null;
	/**
	 * Non-null from a successful openDevice until disconnect(); read() and write() use it without
	 * a check.
	 */
	private UsbDeviceConnection connection = null;
	/**
	 * Endpoints are picked by position on interface 0, endpoint 0 for reading and 1 for writing,
	 * without checking their direction.
	 */
	private UsbEndpoint readEndpoint = null;
	private UsbEndpoint writeEndpoint = null;

	// OTG链路状态回调
	public interface OTGLinkListener {
		// 连接成功
		void onConnectSuccess();

		// 连接失败
		void onConnectFailed(String errorMessage);
	}

	// OTG链路状态回调对象
	private OTGLinkListener listener = null;

	// 连接状态
	private boolean connected = false;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public OTGLink(Context context) {
		// Kept so connect() and disconnect() can register and unregister the receiver later.
		this.context = context;

		// 得到USB管理器对象
		usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);

		// 得到USB权限申请PendingIntent(异步结果回调)
		permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				"com.mellemex.cloud.USB_PERMISSION"), PendingIntent.FLAG_CANCEL_CURRENT);

		// 创建USB权限申请/读卡器拔出事件接收过滤器
		filter = new IntentFilter();
		// Same action string as the permission PendingIntent, so the grant or denial comes back to
		// this receiver.
		filter.addAction("com.mellemex.cloud.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		// 创建内部广播接收器
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == null) {
					return;
				}
				switch (action) {
				case "com.mellemex.cloud.USB_PERMISSION":
					/* USB权限申请结果 */
					// 是否权限申请成功
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
							false)) {
						try {
							// 权限申请成功
							// 得到USB设备对象
							UsbDevice d = intent
									.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							// Permission results for any other device pass through without a
							// callback.
							if (d.getProductId() == 0x0001
									&& d.getVendorId() == 0x8888) {
								// Each failed step below follows one pattern: mark disconnected,
								// release what was opened through disconnect(), report a message
								// and stop.
								connection = usbManager.openDevice(d);
								if (connection == null) {
									connected = false;
									try {
										disconnect();
									} catch (Exception ex) {
										Log.e(tag, Log.getStackTraceString(ex));
									}
									if (listener != null) {
										listener.onConnectFailed("openDevice失败");
									}
									return;
								}
								// Claiming with force true lets Android detach a kernel driver
								// that holds the interface.
								usbInterface = d.getInterface(0);
								if (usbInterface == null) {
									connected = false;
									try {
										disconnect();
									} catch (Exception ex) {
										Log.e(tag, Log.getStackTraceString(ex));
									}
									if (listener != null) {
										listener.onConnectFailed("getInterface失败");
									}
									return;
								}
								if (connection.claimInterface(usbInterface,
										true) == false) {
									connected = false;
									try {
										disconnect();
									} catch (Exception ex) {
										Log.e(tag, Log.getStackTraceString(ex));
									}
									if (listener != null) {
										listener.onConnectFailed("clamInterface失败");
									}
									return;
								}
								readEndpoint = usbInterface.getEndpoint(0);
								writeEndpoint = usbInterface.getEndpoint(1);
								if (readEndpoint == null
										|| writeEndpoint == null) {
									connected = false;
									try {
										disconnect();
									} catch (Exception ex) {
										Log.e(tag, Log.getStackTraceString(ex));
									}
									if (listener != null) {
										listener.onConnectFailed("getEndpoint失败");
									}
									return;
								}

								// 设置连接成功
								connected = true;
								if (listener != null) {
									listener.onConnectSuccess();
								}
							}
						} catch (Exception e) {
							// Catches anything thrown in the open sequence and reports its
							// message, after the same cleanup as the explicit failures.
							Log.e(tag, Log.getStackTraceString(e));
							connected = false;
							try {
								disconnect();
							} catch (Exception ex) {
								Log.e(tag, Log.getStackTraceString(ex));
							}
							if (listener != null) {
								listener.onConnectFailed(e.getMessage());
							}
						}
					} else {
						// Permission denied: cleanup as on failure, with a fixed message.
						connected = false;
						try {
							disconnect();
						} catch (Exception ex) {
							Log.e(tag, Log.getStackTraceString(ex));
						}
						if (listener != null) {
							listener.onConnectFailed("OTG连接权限请求被拒绝");
						}
					}
					break;
				case UsbManager.ACTION_USB_DEVICE_DETACHED:
					/* 读卡器被拔出 */
					UsbDevice d = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Detach events for other USB devices are ignored; disconnect() also
					// unregisters this receiver, so no broadcasts arrive until connect() runs
					// again.
					if (d.getProductId() == 0x0001 && d.getVendorId() == 0x8888) {
						try {
							disconnect();
						} catch (Exception e) {
							Log.e(tag, Log.getStackTraceString(e));
						}
					}
					break;
				}
			}
		};

		// 添加广播接收器
		context.registerReceiver(receiver, filter);
	}

	/**
	 * 设置OTG链路状态回调对象
	 * 
	 * @param listener
	 */
	public void setListener(OTGLinkListener listener) {
		this.listener = listener;
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws Exception {
		// A timeout of 0 lets the transfer wait without limit; a negative count means the transfer
		// failed.
		int count = connection.bulkTransfer(writeEndpoint, buffer, offset, length, 0);
		if (count < 0) {
			throw new Exception("OTG写数据失败");
		}
	}

	@Override
	public int read(byte[] buffer) throws Exception {
		// The 100 ms timeout lets callers poll in a loop; the result is the number of bytes
		// received into buffer from its start.
		int count = connection.bulkTransfer(readEndpoint, buffer,
				buffer.length, 100);
		if (count < 0) {
			throw new Exception("OTG读数据失败");
		}
		return count;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void connect() throws Exception {
		// Registered anew, once, since an earlier disconnect() may have unregistered it.
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		context.registerReceiver(receiver, filter);

		// A reader found by an earlier connect() may have been unplugged since.
		device = null;
		// 枚举已连接到系统的所有设备
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		// The first device whose IDs match is taken; later matches are ignored.
		for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
			if (entry.getValue().getProductId() == 0x0001
					&& entry.getValue().getVendorId() == 0x8888) {
				device = entry.getValue();
				break;
			}
		}

		// 是否找到设备
		if (device == null) {
			// Disconnect before throwing so the receiver registered above doesn't stay registered.
			try {
				disconnect();
			} catch (Exception e) {
			}
			throw new Exception("没有找到读卡设备");
		}

		// 请求设备权限
		usbManager.requestPermission(device, permissionIntent);
	}

	/**
	 * Each step is guarded, so a null connection or an already unregistered receiver doesn't stop
	 * the rest. The receiver is unregistered here, so later permission and detach broadcasts no
	 * longer reach this instance until connect() registers it again.
	 */
	@Override
	public void disconnect() throws Exception {
		// 设置解除连接
		connected = false;

		try {
			connection.releaseInterface(usbInterface);
		} catch (Exception e) {
		}
		try {
			connection.close();
		} catch (Exception e) {
		}
		// Clearing the reference lets a later permission grant open a fresh connection.
		connection = null;

		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}
}
