/*
 * Reads an identity card through a local reader attached over Bluetooth, OTG or a serial port, and
 * parses the result into a User. Bytes are relayed between that device and a remote decoding
 * server over TCP, and the decoded reply is what gets parsed. connect picks the transport and
 * opens it on a background thread. It then reads device info, refreshes the server list on the
 * public network when the device ID changes, and opens a socket to the last working server or else
 * the first reachable one in servers. ReadCard starts TcpReadThread, which pumps bytes both ways
 * until the read ends; it then closes everything and posts MESSAGE_READCARD_COMPLETED with the
 * parsed user or null.
 */
package com.mellemex.cloud.common.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mellemex.cloud.common.AnyaData;
import com.mellemex.cloud.common.ByteUtil;
import com.mellemex.cloud.common.Common;
import com.mellemex.cloud.common.IAsiaInfoEncoder;
import com.mellemex.cloud.common.NetUtil;
import com.mellemex.cloud.common.QueryUtil;
import com.mellemex.cloud.common.User;
import com.mellemex.cloud.common.buffer.IDBuffer;
import com.mellemex.cloud.common.entity.Response;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.enumerate.ConnectType;
import com.mellemex.cloud.common.enumerate.NetType;
import com.mellemex.cloud.common.helper.BTHelper;
import com.mellemex.cloud.common.helper.OTGHelper;
import com.mellemex.cloud.common.helper.SerialPortHelper;
import com.mellemex.handset.Rfid;
import com.renrazo.android.IDCReader.BitmapDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class IDReader extends IReader {
	/**
	 * Written to the device in place of the server's frame once a frame longer than 1000 bytes has
	 * been parsed as card data.
	 */
	private byte[] ackFrame = new byte[] { (byte) 0xFF, 0x09, 0x02, 0x01, 0x00,
			0x0B, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69,
			0x00, 0x04, 0x00, 0x00, 0x41, 0x45, (byte) 0x9D, (byte) 0xAA };

	/**
	 * Opened in connect; disconnect closes all three and nulls the socket.
	 */
	private Socket tcpSocket = null;
	private InputStream tcpInputStream = null;
	private OutputStream tcpOutputStream = null;

	/**
	 * Separate reassembly buffers for device-to-server and server-to-device bytes; ReadCard resets
	 * both before each read.
	 */
	private IDBuffer deviceBufferUtil = new IDBuffer();
	private IDBuffer tcpBufferUtil = new IDBuffer();

	/**
	 * Reused across reads: readFlag is cleared in connect and set only by ParseUser, and it
	 * decides whether the completion message carries this object or null.
	 */
	private User user = new User();
	/**
	 * Last server that accepted a connection; tried first on the next connect and cleared if that
	 * attempt fails.
	 */
	private Server mServer = null;
	private NetType mNetType = NetType.publicNetwork;
	/**
	 * Compared with deviceId after getInfo, so on the public network the server list is fetched
	 * again only when the device ID differs.
	 */
	private String mDeviceID = "";
	/**
	 * When null, the card-info frame goes through Rfid.setFEValue alone.
	 */
	private IAsiaInfoEncoder mAsiaInfoEncoder = null;

	public static final int MESSAGE_READCARD_COMPLETED = 101;

	/**
	 * Tried in order by connect; SetNetType appends to it for a private network, and
	 * UpdateDecoderServer replaces its contents.
	 */
	public List<Server> servers = new ArrayList<Server>();

	public IDReader(Context context, Handler handler) {
		super(context, handler);
	}

	public void SetEncoder(IAsiaInfoEncoder encoder) {
		mAsiaInfoEncoder = encoder;
	}

	/**
	 * Only privateNetwork appends the extra arguments, each cast to Server, so a non-Server
	 * argument throws ClassCastException; repeated calls add entries without clearing.
	 */
	public void SetNetType(NetType type, Object... objects) {
		mNetType = type;
		if (type == NetType.privateNetwork) {
			for (int i = 0; i < objects.length; i++) {
				servers.add((Server) objects[i]);
			}
		}
	}

	/**
	 * servers is cleared first, so a null response or non-zero status leaves it empty and connect
	 * can use only mServer. It needs ip1, ip2, deviceId and deviceVersion, so it must run after
	 * getInfo succeeds.
	 */
	private void UpdateDecoderServer() {
		NetUtil.getLocalHostIp();
		servers.clear();
		String versionCode = String.valueOf(Common.getVerCode(mContext));
		Response response = QueryUtil.GetDecoderIP(new String[] { ip1, ip2 },
				deviceId, deviceVersion, versionCode);
		if (response != null && response.getStatus() == 0)
			for (Server server : response.getServers()) {
				Log.i(TAG, "server:" + server.getIp());
				servers.add(server);
			}
	}

	// 连接设备
	public void connect(ConnectType connectType, Object... objects) {
		// Returns at once; the outcome arrives as MESSAGE_CONNECT_FAILED, or as
		// MESSAGE_CONNECT_SUCCESS followed by MESSAGE_READCARD_COMPLETED. BLUETOOTH takes
		// objects[0] as a string; SERIALPORT takes a string and an integer-parsable second
		// argument; any other type returns without a message.
		user.readFlag = false;
		strErrorMsg = null;
		switch (connectType) {
		case BLUETOOTH:
			helper = new BTHelper(mContext, objects[0].toString());
			break;
		case OTG:
			helper = new OTGHelper(mContext);
			break;
		case SERIALPORT:
			helper = new SerialPortHelper(mContext, String.valueOf(objects[0]),
					Integer.valueOf(objects[1].toString()));
			break;
		default:
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each failure goes through connectfailed, which disconnects the helper and posts
				// MESSAGE_CONNECT_FAILED.
				if (!helper.connect()) {
					connectfailed("设备连接失败");
					return;
				}
				if (!getInfo()) {
					connectfailed("设备信息获取失败");
					return;
				}
				// 如果是公网 并且设备更新了-----更新解码服务器列表(与后台通信获取服务器列表)
				if (mNetType == NetType.publicNetwork
						&& !mDeviceID.equals(deviceId)) {
					mDeviceID = deviceId;
					UpdateDecoderServer();
				}
				if (mServer != null) {
					tcpSocket = new Socket();
					try {
						// Two-second connect timeout; on success ReadCard starts the read thread
						// and this thread ends.
						tcpSocket.connect(new InetSocketAddress(mServer.getIp(), mServer.getPort()), 2000);
						tcpInputStream = tcpSocket.getInputStream();
						tcpOutputStream = tcpSocket.getOutputStream();
						Log.e(TAG, "解码服务器：" + mServer.getIp() + ":" + mServer.getPort()+"");
						ReadCard();
						return;
					} catch (Exception e) {
						e.printStackTrace();
						// Cleared so the next connect goes straight to the list below.
						mServer = null;
					}
				}
				// The first server to connect becomes mServer; if none connects, or the list is
				// empty, the connection fails.
				for (Server server : servers) {
					tcpSocket = new Socket();
					try {
						tcpSocket.connect(new InetSocketAddress(server.getIp(), server.getPort()), 2000);
						tcpInputStream = tcpSocket.getInputStream();
						tcpOutputStream = tcpSocket.getOutputStream();
						mServer = server;
						Log.e(TAG, "解码服务器：" + mServer.getIp() + ":" + mServer.getPort()+"");
						ReadCard();
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				connectfailed("连接解码服务器失败");
			}
		}).start();
	}

	private void disconnect() {
		if (helper != null)
			helper.disconnect();
		try {
			if (tcpOutputStream != null)
				tcpOutputStream.close();
			if (tcpInputStream != null)
				tcpInputStream.close();
			if (tcpSocket != null) {
				tcpSocket.close();
				tcpSocket = null;
			}
			Log.i(TAG, "连接已断开");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Needs at least 1301 bytes. cardinfo[6..1300] is copied into a 1295-byte array, and text
	 * fields are read from fixed offsets in it as UTF-16 little-endian without a byte-order mark.
	 * For example, the name is array bytes 14..43, which are cardinfo[20..49], 15 characters.
	 */
	private void ParseUser(byte[] cardinfo) {
		if (cardinfo == null || cardinfo.length < 1301) {
			Log.e(TAG, "-----card data length invalid--------");
			return;
		}
		byte[] bytesTmp = new byte[1295];
		for (int i = 6; i < 1301; i++) {
			bytesTmp[i - 6] = cardinfo[i];
		}
		Date date = new Date();

		user.date = String.valueOf(date.getTime());
		user.deviceId = deviceId;
		try {
			// name_wt
			byte[] name_wt = new byte[30];
			for (int i = 14; i <= 43; i++) {
				name_wt[i - 14] = bytesTmp[i];
			}
			user.name = new String(name_wt, "UnicodeLittleUnmarked");
			// sex_wt
			byte[] sex_wt = new byte[2];
			for (int i = 44; i <= 45; i++) {
				sex_wt[i - 44] = bytesTmp[i];
			}
			// Sex and nation are digit strings used as indexes into AnyaData tables. A non-numeric
			// or out-of-range value throws into the catch below, so later text fields keep values
			// from a previous read.
			user.sex = Integer.parseInt(new String(sex_wt,
					"UnicodeLittleUnmarked"));
			user.sexL = AnyaData.szSex[user.sex];

			// nation_wt
			byte[] nation_wt = new byte[4];
			for (int i = 46; i <= 49; i++) {
				nation_wt[i - 46] = bytesTmp[i];
			}
			user.nation = Integer.parseInt(new String(nation_wt,
					"UnicodeLittleUnmarked"));
			user.nationL = AnyaData.szNation[user.nation];
			// birthday_wt
			byte[] birthday_wt = new byte[16];
			for (int i = 50; i <= 65; i++) {
				birthday_wt[i - 50] = bytesTmp[i];
			}
			user.brithday = new String(birthday_wt, "UnicodeLittleUnmarked");

			// address_wt
			byte[] address_wt = new byte[70];
			for (int i = 66; i <= 135; i++) {
				address_wt[i - 66] = bytesTmp[i];
			}
			user.address = new String(address_wt, "UnicodeLittleUnmarked");

			// useid_wt
			byte[] userid_wt = new byte[36];
			for (int i = 136; i <= 171; i++) {
				userid_wt[i - 136] = bytesTmp[i];
			}
			user.id = new String(userid_wt, "UnicodeLittleUnmarked");

			// jfjidw_wt
			byte[] jfjidw_wt = new byte[30];
			for (int i = 172; i <= 201; i++) {
				jfjidw_wt[i - 172] = bytesTmp[i];
			}
			user.issue = new String(jfjidw_wt, "UnicodeLittleUnmarked");

			// exper_wt
			byte[] exper_wt = new byte[16];
			for (int i = 202; i <= 217; i++) {
				exper_wt[i - 202] = bytesTmp[i];
			}
			user.exper = new String(exper_wt, "UnicodeLittleUnmarked");

			// exper_wt2
			byte[] exper_wt2 = new byte[16];
			for (int i = 218; i <= 233; i++) {
				exper_wt2[i - 218] = bytesTmp[i];
			}
			user.exper2 = new String(exper_wt2, "UnicodeLittleUnmarked");

			// parse image data
			Bitmap bitmap = BitmapDecoder.getBitmap(mContext, bytesTmp);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();  
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

			user.headImg = baos.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure above, including text parsing, reaches here: the decoder is
			// re-initialized and the photo is decoded once more, and headImg becomes null if that
			// fails too.
			BitmapDecoder.InitDecoder(mContext);
			// parse image data
			try {
				Bitmap bitmap = BitmapDecoder.getBitmap(mContext, bytesTmp);
				ByteArrayOutputStream baos=new ByteArrayOutputStream();  
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				user.headImg = baos.toByteArray();
			} catch (Exception ex) {
				ex.printStackTrace();
				user.headImg = null;
			}
		}
		if (user.headImg != null) {
			Log.e(TAG, "-----parse image data success--------");
		} else {
			Log.e(TAG, "-----parse image data failed--------");
		}
		// Set whenever the length check passed, even if the photo or a text field failed.
		user.readFlag = true;
	}

	private void ReadCard() {
		// isConnected is the loop condition of TcpReadThread, so it is set before the thread
		// starts.
		mHandler.sendEmptyMessage(MESSAGE_CONNECT_SUCCESS);
		deviceBufferUtil.reset();
		tcpBufferUtil.reset();
		isConnected = true;
		new TcpReadThread().start();
	}

	// 解析读卡数据包
	private class TcpReadThread extends Thread {
		// 工作线程
		public void run() {
			// The server side is read only when available() reports bytes, so polling it never
			// blocks. Ten seconds without device data sets the timeout message and ends the loop.
			super.run();
			byte[] readBuffer = new byte[2048];
			int iRead = 0;
			int iTimes = 0;
			long timems = 0;
			timems = new Date().getTime();
			// stopDevice, disconnect and the completion message follow the loop on every way out
			// of it.
			startDevice();
			while (!isInterrupted() && isConnected) {
				try {
					if (new Date().getTime() - timems > 10000) {
						strErrorMsg = "身份证读卡超时无响应";
						isConnected = false;
						break;
					}
					// 设备数据
					iRead = helper.read(readBuffer);
					if (iRead > 0) {
						timems = new Date().getTime();
						deviceBufferUtil.write(readBuffer, iRead);
						byte[] bytes=deviceBufferUtil.read();
						if(bytes!=null){
							// A device frame with bytes[1] 2 and bytes[2] 7 has 8 bytes from
							// offset 10 stored as guid. It then passes through the encoder if one
							// is set, or Rfid.setFEValue otherwise, with length minus 7 and start
							// 6, before it is forwarded.
							if (bytes[1] == 2 && bytes[2] == 7) {
								user.guid = ByteUtil.toString(bytes, 10, 8);
								if (mAsiaInfoEncoder != null) {
									Rfid.setFEValue(bytes.length - 7,6,bytes);
									bytes = mAsiaInfoEncoder.encrypt(bytes.length - 7, 6,
											bytes);
								}else {
									bytes = Rfid.setFEValue(bytes.length - 7,6,bytes);
								}
							}
							tcpOutputStream.write(bytes, 0, bytes.length);
					
						}
					}

					// 服务器数据
					if (tcpInputStream.available() <= 0) {
						// Goes back to the timeout check and the next device read.
						continue;
					}
					iRead = tcpInputStream.read(readBuffer);
					tcpBufferUtil.write(readBuffer, iRead);
					byte[] bytes;
					// Drains every complete server frame. Frames over 1000 bytes count as card
					// data: they are transformed by Rfid.getFEValue, parsed, and answered to the
					// device with ackFrame. Shorter frames are forwarded to the device unchanged.
					while ((bytes = tcpBufferUtil.read()) != null) {
						if (bytes.length > 1000) {
							bytes = Rfid.getFEValue(bytes.length - 7,6, bytes);
							ParseUser(bytes);
							helper.write(ackFrame, 0, ackFrame.length);
						} else {
							helper.write(bytes, 0, bytes.length);
						}
						// A frame with bytes[1] 0x09 and bytes[2] 0x02 ends the read, except that
						// the first two are skipped while no card is parsed. iTimes goes 0 to 1 to
						// 2, and the third such frame sets the decoding-failure message; the break
						// leaves this inner loop and isConnected ends the outer one.
						if ((bytes[1] == 0x09) && (bytes[2] == 0x02)) {
							if (iTimes < 2 && !user.readFlag) {
								iTimes += 1;
								continue;
							}
							if(iTimes >= 2)
								strErrorMsg = "身份证读卡解码失败";
							isConnected = false;
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// An IOException from either side ends the loop with a generic message.
					strErrorMsg = "未知错误";
					isConnected = false;
				}

			}
			stopDevice();
			// 断开连接
			disconnect();
			Message message = new Message();
			message.what = MESSAGE_READCARD_COMPLETED;
			// strErrorMsg may explain a null result: timeout, decoding failure or IO error.
			message.obj = user.readFlag ? user : null;
			mHandler.sendMessage(message);
			Log.i(TAG, "TcpReadThread closed...");
		}
	}
}
