/*
 * Relays a card read between a reader Link and a remote decode server. run() checks the link, gets
 * a device ID, loads the server list or takes the specific servers, starts the reader unless it is
 * an ExNFCLink, and connects to the first server that accepts within 2 s. It then loops, passing
 * each complete device frame to the server and each complete server frame back to the device,
 * until a long decode result, a failure, a timeout, the retry limit or a cancel ends it. Outcomes
 * go through the reported flag, so at most one callback fires, on a new thread that first waits
 * for run() via release().
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.util.Log;

import com.mellemex.cloud.protocol.FrameUtil;
import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.link.ExNFCLink;
import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.util.DeviceProbe;
import com.mellemex.cloud.common.util.FrontServerLoader;
import com.mellemex.cloud.common.util.NfcPacketUtil;
import com.mellemex.cloud.common.util.PersonInfoParser;
import com.mellemex.handset.Rfid;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 读卡线程
 * 
 */
public class ReaderThread extends Thread {

	// 日志标签
	private static String TAG = ReaderThread.class.getSimpleName();

	private Context context;
	
	// 服务器列表
	private List<Server> servers = new ArrayList<Server>();
	
	// 读取结果回调
	public interface ReadCallback {
		void onReadCardSuccess(PersonInfo personInfo);
		void onReadCardFailed(String errorMessage);
	}
	
	// 是否使用特制服务器列表
	volatile boolean useSpecificServer = false;
	
	// 特制服务器列表
	List<Server> specificServers = new ArrayList<Server>();
	
	// 结果回调
	ReadCallback listener = null;
	
	// 通信链路
	Link link = null;
	
	// 模式
	String mode = "";
	
	// 设备唯一标识
	private String deviceId = "";
	
	// 数据交换缓冲区
	private byte[] readBuffer = null;
	
	// 数据读取后长度
	private int readCount = -1;
	
	// 所读数据
	private ByteBuffer deviceBuffer;
	/**
	 * Bytes from the server waiting until a whole frame is present; deviceBuffer does the same for
	 * the reader.
	 */
	private ByteBuffer serverBuffer;
	
	// 读卡指令长度
	private int devicePacketLength = -1;
	/**
	 * -1 means the length of the next frame is not known yet.
	 */
	private int serverPacketLength = -1;
	
	// 设备GUID
	private String guid = "";
	
	// 重试次数
	private int retryCount = 0;
	
	// 与解码服务器网络连接
	private Socket socket = null;
	private InputStream serverInput = null;
	private OutputStream serverOutput = null;
	
	// 取消读卡标识
	private volatile boolean cancelled = false;

	// Set by the first outcome, so a cancel that races the end of run() is reported once.
	private final AtomicBoolean reported = new AtomicBoolean(false);
	
	/**
	 * 构造函数
	 */
	public ReaderThread(Context context) {
		this.context = context;
		
		deviceBuffer = ByteBuffer.allocateDirect(4096);
		serverBuffer = ByteBuffer.allocateDirect(4096);
		readBuffer = new byte[1024];
	}
	
	/**
	 * 取消读卡
	 */
	public final void cancel() {
		// A cancel is reported to the listener as a failure; after any earlier outcome it does
		// nothing.
		reportFailure("读卡被取消");
	}
	
	/**
	 * 向上层应用上报出错信息
	 * @param message
	 */
	private void reportFailure(final String message) {
		// The first outcome wins; later success or failure attempts return here.
		if (!reported.compareAndSet(false, true)) {
			return;
		}
		// release() joins this thread, and reportFailure is often called from run() itself, so it
		// must run elsewhere or the join would wait on its own thread.
		new Thread() {
			public void run() {
				ReaderThread.this.release();
				if (listener != null) {
					listener.onReadCardFailed(message);
				}
			}
		}.start();
	}
	
	/**
	 * 释放资源
	 */
	public final void release() {
		// Set before join so the loop in run() stops at its next check and the join can return.
		cancelled = true;
		
		// 等待解码线程结束
		try {
			this.join();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		
		// 资源清理
		try {
			if (serverInput != null) {
				serverInput.close();
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		try {
			if (serverOutput != null) {
				serverOutput.close();
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		
		DeviceProbe.checkDevice(link);
	}

	@Override
	public void run() {
		// 断言读卡器是否设置
		if (link == null) {
			reportFailure("没有注入Link");
			return;
		}
		
		// 断言读卡器是否已连接
		if (!link.isConnected()) {
			reportFailure("没有与设备建立连接");
			return;
		}
		
		// 获取设备信息
		try {
			// ExNFC links get the ID from the context; other links are asked through DeviceProbe.
			if (link instanceof ExNFCLink) {
				deviceId = NfcPacketUtil.getDeviceId(context);
			} else {
				Map info = DeviceProbe.getDeviceInfo(link);
				if (info == null) {
					reportFailure("获取设备信息失败");
					return;
				}
				deviceId = (String) info.get("DEVICE_ID_KEY");
			}
		} catch (Exception e) {
			reportFailure("获取设备信息失败");
			return;
		}
		
		// 加载服务器列表
		try {
			// loadServers must run before getServers below supplies the list.
			FrontServerLoader.loadServers(mode, deviceId);
		} catch (Exception e) {
			reportFailure(e.getMessage());
			return;
		}
		servers.clear();
		if (useSpecificServer) {
			servers.addAll(specificServers);
		} else {
			servers.addAll(FrontServerLoader.getServers());
		}
		if (servers.isEmpty()) {
			reportFailure("没有可用的解码服务器");
			return;
		}
		
		// 启动读卡器
		if (!(link instanceof ExNFCLink)) {
			if (DeviceProbe.startDevice(link) == false) {
				reportFailure("启动读卡器失败");
				return;
			}
		}
		
		// 连接解码服务器
		for (Server server : servers) {
			try {
				socket = new Socket();
				// 2 s connect timeout; on failure the streams and socket are closed and nulled and
				// the next server is tried.
				socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), 2000);
				socket.setTcpNoDelay(true);
				serverInput = socket.getInputStream();
				serverOutput = socket.getOutputStream();
			} catch (Exception e) {
				try {
					serverInput.close();
				} catch (Exception ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				} finally {
					serverInput = null;
				}
				
				try {
					serverOutput.close();
				} catch (Exception ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				} finally {
					serverOutput = null;
				}
				
				try {
					socket.close();
				} catch (Exception ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				} finally {
					socket = null;
				}
				continue;
			}
			break;
		}
		// socket stays non-null only when some server connected, because each failed attempt nulls
		// it and success breaks out.
		if (socket == null) {
			reportFailure("连接解码服务器失败");
			return;
		}
		
		// 读取数据，并进行通信
		long lastIOTime = System.currentTimeMillis();
		// Each pass does one device read, which on OTG waits up to 100 ms, then one server check
		// that never blocks.
		while (true) {
			// 检测是否停止
			if (cancelled) {
				break;
			}
			
			// --->>> 从设备读数据
			try {
				readCount = link.read(readBuffer);
			} catch (Exception e) {
				reportFailure("读卡出现异常:" + e.getMessage());
				return;
			}
			if (readCount >= 0) {
				try {
					deviceBuffer.put(readBuffer, 0, readCount);
				} catch (Exception e) {
					reportFailure("设备链路缓冲区溢出");
					return;
				}
				
				// 提取读卡指令
				if (devicePacketLength < 0 && deviceBuffer.position() >= 6) {
					// 检测数据包帧长
					devicePacketLength = FrameUtil.getFrameLength(deviceBuffer);
				}
				// The frame length comes from FrameUtil once at least 6 bytes are buffered, and
				// the frame is taken when that many bytes are present.
				if (devicePacketLength > 0 && deviceBuffer.position() >= devicePacketLength) {
					deviceBuffer.flip();
					
					// 取出读卡指令数据
					byte[] data = new byte[devicePacketLength];
					deviceBuffer.get(data, 0, data.length);
					
					// 加密帧处理
					if (FrameUtil.isEncrypted(data)) {
						// The serial from an encrypted frame is kept and later attached to the
						// PersonInfo as its GUID.
						guid = PersonInfoParser.getCardSerial(data);
						data = Rfid.setFEValue(data.length - 7, 6, data);
					}
					
					// --->>> 向解码服务器写数据
					try {
						serverOutput.write(data);
					} catch (Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
						reportFailure("上传数据至解码服务器失败");
						return;
					}
					
					// 清空数据包帧长
					devicePacketLength = -1;
					
					// 清除数据队列
					deviceBuffer.compact();
				}
			}
			
			// 检测通信超时
			if (System.currentTimeMillis() - lastIOTime > 1000 * 5) {
				// lastIOTime moves only when server bytes arrive, so 5 s without server data ends
				// the read even while the device keeps sending.
				reportFailure("从服务器接收数据超时");
				return;
			}
			
			// --->>> 从解码服务器读取解码数据
			try {
				// Reading only what is available keeps this step from blocking the loop.
				if (serverInput.available() > 0) {
					readCount = serverInput.read(readBuffer);
				} else {
					readCount = 0;
				}
				if (readCount > 0) {
					lastIOTime = System.currentTimeMillis();
				}
			} catch (Exception e) {
				reportFailure("从解码服务器接收数据异常");
				return;
			}
			if (readCount >= 0) {
				// 桥接数据
				try {
					serverBuffer.put(readBuffer, 0, readCount);
				} catch (Exception e) {
					reportFailure("网络缓冲区溢出");
					return;
				}
				
				// 提取读卡指令
				if (serverPacketLength < 0 && serverBuffer.position() >= 6) {
					// 检测数据包帧长
					serverPacketLength = FrameUtil.getFrameLength(serverBuffer);
				}
				if (serverPacketLength > 0 && serverBuffer.position() >= serverPacketLength) {
					serverBuffer.flip();
					
					// 取出读卡指令数据
					byte[] data = new byte[serverPacketLength];
					serverBuffer.get(data, 0, data.length);

					{
						// 检测是否解码成功（长度不少于1000字节的解码结果帧）
						if (data.length >= 6 && data.length >= 1000
								&& data[1] == 9 && data[2] == 2) {
							// 获取True Data
							byte[] value = Rfid.getFEValue(data.length - 7, 6, data);
							
							// 解析人员信息
							final PersonInfo info = PersonInfoParser.parsePersonInfo(value);
							// A result frame that cannot be parsed ends the read as a failure.
							if (info == null) {
								reportFailure("解析身份信息错误");
								return;
							} else {
								info.setGuid(guid);
							}
							
							// A cancel may already have reported; then this result is dropped.
							if (!reported.compareAndSet(false, true)) {
								return;
							}
							new Thread() {
								public void run() {
									ReaderThread.this.release();
									// 成功回调
									if (listener != null) {
										listener.onReadCardSuccess(info);
									}
								}
							}.start();
							
							return;
						} else if (data.length >= 6 && data.length >= 19
								&& data.length < 1000 && data[1] == 9
								&& data[2] == 2) {
							// 统计识别次数
							retryCount++;
							
							// Frames of type 9, 2 between 19 and 999 bytes count as failed
							// attempts; the fourth one ends the read, e.g. retryCount 4 > 3.
							if (retryCount > 3) {
								reportFailure("读卡失败，达到最大重试次数");
								return;
							}
						}
					}
					
					// --->>> 向设备写数据
					try {
						// Every server frame that is not a final result, short result frames
						// included, is passed on to the device.
						link.write(data, 0, serverPacketLength);
					} catch (Exception e) {
						reportFailure("下行数据至设备失败:" + e.getMessage());
						return;
					}
					
					// 清空数据包帧长
					serverPacketLength = -1;
					
					// 清除数据队列
					serverBuffer.compact();
				}
			}
		}
	}
	
}
