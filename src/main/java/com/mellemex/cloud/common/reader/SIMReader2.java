/*
 * Drives a SIM card reader over Bluetooth, OTG or a serial port through a chain of commands where
 * each reply picks the next command, to read, write or erase a card. SetOperateInfo must run
 * before connect. connect opens the link on a worker thread and sends the first command for the
 * chosen type. TcpReadThread then polls the link, assembles replies through SimBuffer and passes
 * each one as an uppercase hex string to readMessage. readMessage checks the frame and hands it to
 * EraseCallback or ReadWriteCallback, which choose the next command by matching mWriteMessage, the
 * last command sent with its one-letter phase prefix. Results and failures reach the caller only
 * as Handler messages, and clearing isConnected ends the read loop, which then disconnects.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mellemex.cloud.common.Helper;
import com.mellemex.cloud.common.buffer.SimBuffer;
import com.mellemex.cloud.common.enumerate.ConnectType;
import com.mellemex.cloud.common.enumerate.OperateType;
import com.mellemex.cloud.common.helper.BTHelper;
import com.mellemex.cloud.common.helper.OTGHelper;
import com.mellemex.cloud.common.helper.SerialPortHelper;
import com.mellemex.cloud.common.util.ByteUtil;

import java.util.Date;

public class SIMReader2 extends IReader {
	public final String TAG = "SIMReader";

	/** 操作类型 */
	public OperateType type;
	/** 当前发送指令 */
	public String mWriteMessage;
	/** sim缓存 */
	private SimBuffer simBuffer = new SimBuffer();
	

	/**
	 * Each command is a hex string that is sent after its leading phase letter is stripped. The
	 * callbacks compare the stored prefixed string with prefix plus constant, so editing a
	 * constant changes both the bytes sent and which reply branch matches.
	 */
	public static String COMMAND_POWER_ON_RESET = "1d1205999200";// 冷复位卡

	public static String COMMAND_READ_3F00 = "1d120c01a0a4000002003f0000";// 蓝卡、读取3f00命令
	public static String COMMAND_READ_2FE2 = "1d120c01a0a4000002002fe200";// iccid、读取2fe2命令
	public static String COMMAND_READ_7F20 = "1d120c01a0a4000002007f2000";// imsi、蓝卡、7f20目录命令
	public static String COMMAND_READ_6F07 = "1d120c01a0a4000002006f0700";// imsi、蓝卡、6f07目录命令
	public static String COMMAND_READ_7F10 = "1d120c01a0a4000002007f1000";// 7f10目录命令
	public static String COMMAND_READ_6F42 = "1d120c01a0a4000002006f4200";// 短信中心6f42文件命令
	public static String COMMAND_READ_6F40 = "1d120c01a0a4000002006f4000";// 本机号码6f40文件命令
	public static String COMMAND_READ_ICCID = "1d120a01a0b00000000a00";// 读取iccid命令
	public static String COMMAND_READ_IMSI = "1d120a01a0b00000000900";// 读取imsi命令
	public static String COMMAND_READ_SMS = "1d120a01a0b20104002800";// 读取短信中心号码命令
	public static String COMMAND_READ_PHONE = "1d120a01a0b20104001c00";// 读取本机号码命令
	public static String COMMAND_READ_VOLTAGE = "1d120694000000";// 读取电压值命令
	public static String COMMAND_BUZZER = "z1d12089C1015050200";// 蜂鸣器命令
	public static String COMMAND_ERASE_IMSI = "1d121201a0f400010800f3a640ffc8e2501b00"; // 提卡命令
	/**
	 * Filled through String.format before sending. A command sent with the f prefix is not kept in
	 * mWriteMessage, so readMessage ignores its reply.
	 */
	public static String COMMAND_CONTROL_LED = "1d1206%1$s%2$s%3$s00"; // 控制指示灯命令
	/**
	 * The %1$s slot takes the string built in ReadWriteCallback by passing "809" plus the IMSI to
	 * be written through Helper.reverse.
	 */
	public static String COMMAND_WRITE_IMSI = "1d121c01a0f400001200%1$sffffffffffffffffff00";// 写imsi命令
	/**
	 * The %1$s slot takes a 12-character value: the reversed number with f appended (for example
	 * 11 digits plus f), or the all-F padding used when erasing.
	 */
	public static String COMMAND_WRITE_SMS = "1d123201a0dc01042800fffffffffffffffffffffffffdffffffffffffffffffffffff089168%1$sffffffffffff0000";// 写短信中心号码命令
	public static String COMMAND_WRITE_PHONE = "1d122601a0dc01041c00ffffffffffffffffffffffffffff089168%1$sffffffffff0000";// 写本机号码命令

	/**
	 * One of these letters starts every recorded command. sendMessage strips it before conversion,
	 * and readMessage uses a versus b, c or d to choose failure message 31 or 33.
	 */
	public static String READ_ICCID_NAME = "a"; // 读取iccid前缀
	public static String WRITE_IMSI_NAME = "b"; // 写IMSI前缀
	public static String WRITE_SMS_NAME = "c"; // 写短信中心号码前缀
	public static String WRITE_PHONE_NAME = "d"; // 写本机号码前缀
	public static String READ_VOLTAGE_NAME = "e"; // 读取电压值前缀
	public static String CONTROL_LED_NAME = "f";// 控制LED指示灯前缀

	/**
	 * Reply layout in hex characters: chars 0-3 hold the 1D12 header and chars 4-5 the frame
	 * length in bytes. The callbacks read the status from chars 8-11 and data from char 12 on.
	 * readMessage waits for 2 characters beyond the declared frame and then drops them.
	 */
	public static int RSP_CHECK_CODE_LENGTH = 2; // 返回校验码的长度
	public static int RSP_CODE_BEGIN_INDEX =8; // 返回码的起始索引
	public static int RSP_INFO_BEGIN_INDEX = 12; // 返回信息的起始索引

	public static String RSP_CODE_MESSAGE_BEGIN = "1D12"; // 返回帧头
	public static String RSP_CODE_9F = "9F"; // 返回信息正确
	public static String RSP_CODE_9000 = "9000"; // 指令执行成功
	/**
	 * Eighteen F characters, compared against the 18 characters at 12..29 of an IMSI read reply.
	 * In WriteCard mode only a card that matches this is written.
	 */
	public static String EMPTY_CARD = "FFFFFFFFFFFFFFFFFF"; // 空卡判断

	/**
	 * Compared as text with the 4-character status of a voltage reply. Both are 4-character
	 * uppercase hex, so text order equals numeric order; for example, 0E41 sorts below 0E42.
	 */
	public static String VOLTAGE_LOWEST = "0E42"; // 最低电压值
	public static String INSTRUCTION_LED_RED = "93"; // 红灯指令
	public static String INSTRUCTION_LED_GREEN = "92"; // 绿灯指令
	public static String INSTRUCTION_LED_BLUE = "91"; // 蓝灯指令

	/**
	 * A failed step is counted and resent. Once the count reaches 3, the next incoming reply
	 * reports failure instead of being parsed. Successful steps generally reset the count to 0.
	 */
	public static int ERROR_COUNT = 3; // 指令错误次数
	/**
	 * During WriteCard, a non-empty IMSI is re-read this many times before message 36 ends the
	 * session.
	 */
	public static int CHECK_ERROR_COUNT = 1; // 空卡再次确认次数
	public int mErrorCount = 0; // 当前发送指令错误次数
	public int mCheckErrorCount = 0; // 当前空卡再次确认次数

	/** imsi检查已完成，进入短信中心号码阶段 */
	boolean IMSI = false;

	/** iccid */
	private String miccid;
	/** 短信中心号码 */
	private String msms;
	/** 手机号码 */
	private String mphone;
	/** imsi */
	private String mimsi;

	/** 写入的iccid */
	public String mWriteICCID;
	/** 写入的短信中心号码 */
	public String mWriteSMS;
	/** 写入的本机号码 */
	public String mWritePhone;
	/** 写入的imsi */
	public String mWriteIMSI;
	/*
	 * 写卡时构造的指令
	 */
	public String mCommandWriteIMSI;
	/**
	 * Built commands are kept so the callbacks can recognise the reply to a write by comparing the
	 * prefix plus this field with mWriteMessage.
	 */
	public String mCommandWritePhone;
	public String mCommandWriteSms;

	public SIMReader2(Context context, Handler handler) {
		super(context, handler);
	}

	/* (non-Javadoc)
	 * @see com.mellemex.cloud.common.reader.IReader#connect(com.mellemex.cloud.common.enumerate.ConnectType, java.lang.Object[])
	 */
	@Override
	public void connect(ConnectType connectType, Object... values) {
		// 初始化错误信息
		strErrorMsg = null;

		// For Bluetooth, values[0] is passed to BTHelper as a string. For a serial port, values[0]
		// is the port name and values[1] is parsed as the baud rate. Any other type returns before
		// a thread starts.
		switch (connectType) {
		case BLUETOOTH:
			// 实例化连接帮助类 蓝牙
			helper = new BTHelper(mContext, values[0].toString());
			break;
		case OTG:
			// 实例化连接帮助类 OTG
			helper = new OTGHelper(mContext);
			break;
		case SERIALPORT:
			// 实例化连接帮助类 串口 values[0]:串口名称 values[1]:串口波特率
			helper = new SerialPortHelper(mContext, String.valueOf(values[0]),
					Integer.valueOf(values[1].toString()));
			break;
		default:
			return;
		}

		// Connecting and the device handshake run off the caller's thread. A failure is reported
		// through connectfailed and stops the thread before any command is sent.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!helper.connect()) { // 连接设备失败
					connectfailed("设备连接失败");
					return;
				}

				if (!getInfo()) { // 获取设备信息失败
					connectfailed("设备信息获取失败");
					return;
				}

				mHandler.sendEmptyMessage(MESSAGE_CONNECT_SUCCESS); // 链接成功

				// isConnected must be true before the reader thread starts. Otherwise its loop
				// exits at once, and sendMessage refuses to write.
				isConnected = true; // 修改设备连接状态

				new TcpReadThread().start(); // 开启接收数据线程

				// A null type throws NullPointerException in this enum switch, so SetOperateInfo
				// must have set it. ReadCard starts with a power-on reset under prefix a;
				// WriteCard and EraseCard start at the 3F00 command under prefix b.
				switch (type) {
				case ReadCard:
					sendMessage(READ_ICCID_NAME + COMMAND_POWER_ON_RESET);
					break;
				case WriteCard:
					sendMessage(WRITE_IMSI_NAME + COMMAND_READ_3F00);
					break;
				case EraseCard:
					sendMessage(WRITE_IMSI_NAME + COMMAND_READ_3F00);
					break;
				default:
					break;
				}
			}
		}).start();
	}

	/* (non-Javadoc)
	 * @see com.mellemex.cloud.common.reader.IReader#disconnect()
	 */
	@Override
	public void disconnect() {
		// Only closes the link and leaves isConnected unchanged.
		if (helper != null) {
			helper.disconnect();
		}
	}

	/* (non-Javadoc)
	 * @see com.mellemex.cloud.common.reader.IReader#SetOperateInfo(com.mellemex.cloud.common.enumerate.OperateType, java.lang.Object[])
	 */
	@Override
	public void SetOperateInfo(OperateType type, Object... values) {
		// Clearing IMSI puts the next session back into the IMSI check phase of ReadWriteCallback.
		// For WriteCard, values must hold ICCID, SMS-centre number, phone number and IMSI, in that
		// order.
		this.type = type;
		IMSI = false;

		if (type == OperateType.WriteCard) {
			mWriteICCID = values[0].toString();
			mWriteSMS = values[1].toString();
			mWritePhone = values[2].toString();
			mWriteIMSI = values[3].toString();
		}
	}

	/**
	 * 发送指令
	 * 
	 * @param message
	 * @return
	 */
	private String sendMessage(String message) {
		// Returns null on every path; replies arrive later through TcpReadThread and readMessage.
		if (!isConnected) {
			strErrorMsg = "设备未连接";
			return null;
		}
		if (message.length() <= 0) {
			return null;
		}
		// The first character is the phase letter and is dropped; for example, "a1d1205999200"
		// sends the bytes of "1d1205999200".
		byte[] send = ByteUtil.hexStringToBytes(message.substring(1));

		// 控制灯和蜂鸣器的指令不记录为当前指令
		if (message.startsWith(CONTROL_LED_NAME)
				|| message.equals(COMMAND_BUZZER)) {
			// A null mWriteMessage makes readMessage discard the reply, so LED and buzzer commands
			// neither advance nor retry the chain.
			mWriteMessage = null;
		} else {
			mWriteMessage = message;
		}

		helper.write(send, 0, send.length);
		Log.e("sendMessage", "发送的信息：" + message);

		// 不需要接收信息，发送完指令之后直接返回
		return null;
	}

	/**
	 * 接收数据
	 * 
	 * @param readMsg
	 *            接收的数据
	 * @param count
	 *            接收的字节数
	 */
	public void readMessage(String readMsg, int count) {
		// Replies that arrive while no command is recorded, such as after a session ends, are
		// ignored. The error-limit check below runs before parsing. For example, mErrorCount goes
		// 1, 2, 3 over three bad replies, each followed by a resend, and the fourth reply then
		// ends the session.
		if (mWriteMessage == null || "".equals(mWriteMessage)) {
			// 如果未发送指令，直接不执行
			return;
		}

		// 如果错误次数达到上限则界面加载失败卡片
		if (ERROR_COUNT == mErrorCount) {
			// Read-phase and write-phase prefixes map to failure messages 31 and 33. The counters
			// are cleared so the next command starts fresh, and the session ends.
			if (mWriteMessage.startsWith(READ_ICCID_NAME)) {
				// 读卡器界面加载失败卡片
				mHandler.sendEmptyMessage(31);
			} else if (mWriteMessage.startsWith(WRITE_IMSI_NAME)
					|| mWriteMessage.startsWith(WRITE_PHONE_NAME)
					|| mWriteMessage.startsWith(WRITE_SMS_NAME)) {
				// 写卡器界面加载失败卡片
				mHandler.sendEmptyMessage(33);
			}
			// Clearing isConnected also stops TcpReadThread, which then disconnects.
			isConnected = false;
			mWriteMessage = null;
			mErrorCount = 0;
			mCheckErrorCount = 0;
			Log.e("Error count", "error count");
			return;
		}
		String str = readMsg;
		// Fewer than 6 hex characters cannot yet hold the header and length byte, so this returns
		// without counting an error.
		if (str.length() < 6) // 未达到一帧指令长度
			return;

		// A wrong header counts as a failure and resends the recorded command with its prefix.
		if (!str.startsWith(RSP_CODE_MESSAGE_BEGIN)) { // 检测帧头
			mErrorCount++;
			sendMessage(mWriteMessage);
			return;
		}

		int length = 0;
		try {
			// Chars 4-5 give the frame length in bytes as hex. For example, "1D1206..." gives 6,
			// so 14 characters are needed and the first 12 are kept.
			length = Integer.parseInt(str.substring(4, 6), 16);
		} catch (Exception e) {
			// An unparsable length ends the command without a resend. Unlike the error-limit path,
			// this leaves the counters and isConnected unchanged.
			if (mWriteMessage.startsWith(READ_ICCID_NAME)) {
				// 读卡器界面加载失败卡片
				mHandler.sendEmptyMessage(31);
			} else if (mWriteMessage.startsWith(WRITE_IMSI_NAME)
					|| mWriteMessage.startsWith(WRITE_PHONE_NAME)
					|| mWriteMessage.startsWith(WRITE_SMS_NAME)) {
				// 写卡器界面加载失败卡片
				mHandler.sendEmptyMessage(33);
			}
			mWriteMessage = null;
			Log.e("frame length error", "frame length error");
			return;
		}

		if (str.length() < length * 2 + RSP_CHECK_CODE_LENGTH) { // 检测帧结尾
			return;
		}else{
			Log.e("READ MESSAGE", "接收的总信息:" + str);
			
			// Only the declared frame is passed on. EraseCard uses its own chain, and every other
			// type goes to ReadWriteCallback.
			str = str.substring(0, 2 * length);
			if (type == OperateType.EraseCard) {
				// 提卡 解析信息
				EraseCallback(str);
			} else {
				// 读卡 解析信息
				ReadWriteCallback(str);
			}
		}
	}

	/**
	 * 提卡
	 * 
	 * @param msg 返回的信息
	 */
	private void EraseCallback(String msg) {
		// The erase chain runs 3F00, 7F20 and 6F07, then reads the IMSI (b). It then runs 3F00 and
		// 2FE2, reads the ICCID (a) and sends the erase command (b). Finally it overwrites the
		// SMS-centre (c) and phone (d) records with padding. No read data is kept. Each step
		// matches mWriteMessage exactly. It advances when the status starts with 9F for directory
		// steps or 9000 for reads and writes; otherwise it counts a failure and resends.
		String rspCode = msg.substring(RSP_CODE_BEGIN_INDEX, RSP_INFO_BEGIN_INDEX);
		// 读写信息 8开始12结束
		if ((WRITE_IMSI_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
			Log.e("write imsi", "write imsi");
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_7F20);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_IMSI_NAME + COMMAND_READ_7F20).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_6F07);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_IMSI_NAME + COMMAND_READ_6F07).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_IMSI);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_IMSI_NAME + COMMAND_READ_IMSI).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				sendMessage(READ_ICCID_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((READ_ICCID_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(READ_ICCID_NAME + COMMAND_READ_2FE2);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((READ_ICCID_NAME + COMMAND_READ_2FE2).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(READ_ICCID_NAME + COMMAND_READ_ICCID);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((READ_ICCID_NAME + COMMAND_READ_ICCID).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_ERASE_IMSI);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_IMSI_NAME + COMMAND_ERASE_IMSI).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_SMS_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
			IMSI = true;
			Log.e("write sms", "write sms");
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_7F10);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_SMS_NAME + COMMAND_READ_7F10).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_6F42);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_SMS_NAME + COMMAND_READ_6F42).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_SMS);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_SMS_NAME + COMMAND_READ_SMS).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				// 用padding位（F）覆盖短信中心号码
				mCommandWriteSms = String.format(COMMAND_WRITE_SMS, Helper
						.reverse("FFFFFFFFFFFf"));
				Log.e("sms", mCommandWriteSms);
				sendMessage(WRITE_SMS_NAME + mCommandWriteSms);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_SMS_NAME + mCommandWriteSms)
				.equals(mWriteMessage)) {
			// This is the reply to the padded SMS write; a 9000 status moves on to the phone
			// records under prefix d.
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				mWriteMessage = null;
				// 核实,写进卡里
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
			Log.e("write phone", "write phone");
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_7F10);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + COMMAND_READ_7F10).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_6F40);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + COMMAND_READ_6F40).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_PHONE);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + COMMAND_READ_PHONE)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				// 用padding位（F）覆盖本机号码
				mCommandWritePhone = String.format(COMMAND_WRITE_PHONE, Helper
						.reverse("FFFFFFFFFFFf"));
				Log.e("phone", mCommandWritePhone);
				sendMessage(WRITE_PHONE_NAME + mCommandWritePhone);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + mCommandWritePhone)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				// Final erase step: message 37 reports completion, and clearing isConnected lets
				// TcpReadThread exit and disconnect.
				mHandler.sendEmptyMessage(37);
				isConnected = false;
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		}
	}

	/**
	 * 读卡和写卡
	 * 
	 * @param msg 返回的信息
	 */
	private void ReadWriteCallback(String msg) {
		Log.d("ReadCallback", "处理接收信息：" + msg);
		
		// Read and write share one chain: ICCID (a), IMSI check (b), SMS centre (c), phone (d),
		// then IMSI again (b). The IMSI flag decides which of the two b blocks handles a
		// b-prefixed reply. Reading stores each value and reports them together at the end.
		// WriteCard starts at the IMSI check, writes the SMS and phone numbers, then writes the
		// IMSI.
		String rspCode = msg.substring(RSP_CODE_BEGIN_INDEX, RSP_INFO_BEGIN_INDEX);
		// 读写信息 8开始12结束
		if ((READ_VOLTAGE_NAME + COMMAND_READ_VOLTAGE)
				.equals(mWriteMessage)) {
			// 接收读取电压值指令
			Log.d("电压值:", "电压值: " + rspCode);
			mWriteMessage = null;
			// A status at or below 0E42, for example 0E40, sends 34 and ends the session;
			// otherwise the command is only cleared.
			if (rspCode.compareTo(VOLTAGE_LOWEST) <= 0) {
				mHandler.sendEmptyMessage(34);
				isConnected = false;
			}
			return;
		} else if (msg.length() >= 14
				&& msg.substring(RSP_CODE_BEGIN_INDEX, 14).equals("FF00FF")) {
			// Chars 8-13 equal to FF00FF end an a, b, c or d phase with message 35. The length
			// test guarantees 14 characters are there to compare.
			if (mWriteMessage.startsWith(READ_ICCID_NAME)) {
				mHandler.sendEmptyMessage(35);
				isConnected = false;
			} else if (mWriteMessage.startsWith(WRITE_IMSI_NAME)
					|| mWriteMessage.startsWith(WRITE_PHONE_NAME)
					|| mWriteMessage.startsWith(WRITE_SMS_NAME)) {
				mHandler.sendEmptyMessage(35);
				isConnected = false;
			}
			mWriteMessage = null;
			return;
		} else if ((READ_ICCID_NAME + COMMAND_POWER_ON_RESET)
				.equals(mWriteMessage)) {
			// Success here does not clear mErrorCount, so failures counted at the reset step carry
			// into the 3F00 step.
			if (rspCode.startsWith(RSP_CODE_9F)) {
				sendMessage(READ_ICCID_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((READ_ICCID_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(READ_ICCID_NAME + COMMAND_READ_2FE2);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((READ_ICCID_NAME + COMMAND_READ_2FE2).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(READ_ICCID_NAME + COMMAND_READ_ICCID);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((READ_ICCID_NAME + COMMAND_READ_ICCID)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				// The 20 characters at 12..31 are passed through Helper.reverse before being kept.
				// An empty result counts as a failure and triggers a re-read.
				String iccid = Helper.reverse(msg.substring(RSP_INFO_BEGIN_INDEX, 32));
				if ("".equals(iccid)) {
					mErrorCount++;
					sendMessage(mWriteMessage);
					return;
				}
				mErrorCount = 0;
				miccid = iccid;
				Log.e("miccid", miccid);

				// After the ICCID, the chain moves to the IMSI check under prefix b while IMSI is
				// still false.
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if (!IMSI
				&& ((WRITE_IMSI_NAME + COMMAND_READ_3F00).equals(mWriteMessage)
						|| (WRITE_IMSI_NAME + COMMAND_READ_7F20).equals(mWriteMessage)
						|| (WRITE_IMSI_NAME + COMMAND_READ_6F07).equals(mWriteMessage)
						|| (WRITE_IMSI_NAME + COMMAND_READ_IMSI).equals(mWriteMessage))) {
			// imsi检查阶段，其余指令继续向下匹配
			if ((WRITE_IMSI_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
				Log.e("write imsi", "write imsi");
				if (rspCode.startsWith(RSP_CODE_9F)) {
					mErrorCount = 0;
					sendMessage(WRITE_IMSI_NAME + COMMAND_READ_7F20);
				} else {
					mErrorCount++;
					sendMessage(mWriteMessage);
				}
			} else if ((WRITE_IMSI_NAME + COMMAND_READ_7F20)
					.equals(mWriteMessage)) {
				if (rspCode.startsWith(RSP_CODE_9F)) {
					mErrorCount = 0;
					sendMessage(WRITE_IMSI_NAME + COMMAND_READ_6F07);
				} else {
					mErrorCount++;
					sendMessage(mWriteMessage);
				}
			} else if ((WRITE_IMSI_NAME + COMMAND_READ_6F07)
					.equals(mWriteMessage)) {
				if (rspCode.startsWith(RSP_CODE_9F)) {
					mErrorCount = 0;
					sendMessage(WRITE_IMSI_NAME + COMMAND_READ_IMSI);
				} else {
					mErrorCount++;
					sendMessage(mWriteMessage);
				}
			} else if ((WRITE_IMSI_NAME + COMMAND_READ_IMSI)
					.equals(mWriteMessage)) {
				if (rspCode.startsWith(RSP_CODE_9000)) {
					// The 18 raw characters at 12..29 are compared with EMPTY_CARD. In WriteCard
					// only an empty card continues. A non-empty card is re-read once
					// (mCheckErrorCount goes from 0 to 1), and a second non-empty reply sends 36.
					// Other types go straight on to the SMS centre without keeping this value.
					String imsi = msg.substring(RSP_INFO_BEGIN_INDEX, 30);
					Log.e("imsi", imsi);

					if (type == OperateType.WriteCard) {
						if (EMPTY_CARD.equals(imsi)) {
							mErrorCount = 0;
							mCheckErrorCount = 0;
							sendMessage(WRITE_SMS_NAME + COMMAND_READ_3F00);
						} else {
							if (mCheckErrorCount == CHECK_ERROR_COUNT) {
								mCheckErrorCount = 0;
								mErrorCount = 0;
								mHandler.sendEmptyMessage(36);
								isConnected = false;
							} else {
								mCheckErrorCount++;
								sendMessage(mWriteMessage);
							}
						}
					} else {
						sendMessage(WRITE_SMS_NAME + COMMAND_READ_3F00);
					}

				} else {
					mErrorCount++;
					sendMessage(mWriteMessage);
				}
			}
		} else if ((WRITE_SMS_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
			// Setting IMSI here sends later b-prefixed replies to the second IMSI block, which
			// writes or reports instead of checking.
			IMSI = true;
			Log.e("write sms", "write sms");
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_7F10);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_SMS_NAME + COMMAND_READ_7F10).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_6F42);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_SMS_NAME + COMMAND_READ_6F42).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_SMS);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_SMS_NAME + COMMAND_READ_SMS).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				// 拿到短信中心号码后根据偏移量进行截位 截到padding位（FF）
				if (type == OperateType.WriteCard) {
					// The number with f appended is passed through Helper.reverse and placed in
					// the %1$s slot of the write command.
					mCommandWriteSms = String.format(COMMAND_WRITE_SMS, Helper
							.reverse(mWriteSMS + "f"));
					Log.e("sms", mCommandWriteSms);
					sendMessage(WRITE_SMS_NAME + mCommandWriteSms);
				} else {
					// The 12 characters at 68..79 are reversed and cut to their first 11 for msms.
					String sms1 = msg.substring(68, 80);
					msms = Helper.reverse(sms1).substring(0, 11);
					Log.e("msms", msms);

					sendMessage(WRITE_PHONE_NAME + COMMAND_READ_3F00);
				}
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_SMS_NAME + mCommandWriteSms)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				mWriteMessage = null;
				// 核实,写进卡里
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
			Log.e("write phone", "write phone");
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_7F10);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + COMMAND_READ_7F10).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_6F40);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + COMMAND_READ_6F40).equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_PHONE);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + COMMAND_READ_PHONE)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				// 拿到本机号码后根据偏移量进行截位 截到padding位（FF）
				if (type == OperateType.WriteCard) {
					mCommandWritePhone = String.format(COMMAND_WRITE_PHONE,
							Helper.reverse(mWritePhone + "f"));
					Log.e("phone", mCommandWritePhone);
					sendMessage(WRITE_PHONE_NAME + mCommandWritePhone);
				} else {
					// The 14 characters at 46..59 are reversed and cut to 11 for mphone. Reading
					// then returns to the b-prefixed 3F00 with IMSI now true, so the IMSI is read
					// in the second block.
					String phone = msg.substring(46, 60);
					mphone = Helper.reverse(phone).substring(0, 11);
					Log.e("mphone", mphone);

					// 核实
					sendMessage(WRITE_IMSI_NAME + COMMAND_READ_3F00);
				}
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_PHONE_NAME + mCommandWritePhone)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				// After the phone write, WriteCard also returns to the b-prefixed 3F00 with IMSI
				// true, so the second IMSI block performs the write.
				mWriteMessage = null;
				// 核实,写进卡里
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_IMSI_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
			Log.e("write imsi", "write imsi");

			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_7F20);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_IMSI_NAME + COMMAND_READ_7F20)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_6F07);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_IMSI_NAME + COMMAND_READ_6F07)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_IMSI);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_IMSI_NAME + COMMAND_READ_IMSI)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				// In this second block, WriteCard checks again that the card is still empty before
				// writing, while other types report the collected values.
				String imsi = msg.substring(RSP_INFO_BEGIN_INDEX, 30);

				if (type == OperateType.WriteCard) {
					if (EMPTY_CARD.equals(imsi)) {
						mErrorCount = 0;
						mCheckErrorCount = 0;
						// Prepending 809 before Helper.reverse mirrors the read path, which
						// reverses the raw IMSI and drops its first three characters.
						mCommandWriteIMSI = String.format(COMMAND_WRITE_IMSI,
								Helper.reverse("809" + mWriteIMSI));
						Log.e("write imsi", "write ismi:"
								+ mCommandWriteIMSI);
						sendMessage(WRITE_IMSI_NAME + mCommandWriteIMSI);
					} else {
						if (mCheckErrorCount == CHECK_ERROR_COUNT) {
							mCheckErrorCount = 0;
							mErrorCount = 0;
							mHandler.sendEmptyMessage(36);
							isConnected = false;
						} else {
							mCheckErrorCount++;
							sendMessage(mWriteMessage);
						}
					}
				} else {
					// 读卡
					mimsi = Helper.reverse(imsi).substring(3); // 去掉前三位
					Log.e("mimsi", mimsi);

					// Message 30 carries the four values in the order ICCID, SMS centre, phone,
					// IMSI.
					Message message = new Message();
					message.what = 30;
					message.obj = new String[] { miccid, msms, mphone, mimsi };
					mHandler.sendMessage(message);
					isConnected = false;
				}
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		} else if ((WRITE_IMSI_NAME + mCommandWriteIMSI)
				.equals(mWriteMessage)) {
			if (rspCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				// Message 32 reports a successful IMSI write, and clearing isConnected ends the
				// read loop.
				mHandler.sendEmptyMessage(32);
				isConnected = false;
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
		}
	}

	/**
	 * 接收信息线程
	 * 
	 * @ClassName: TcpReadThread
	 */
	private class TcpReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Each helper.read fills this buffer and its bytes are appended to simBuffer. Parsing
			// runs only when simBuffer.read returns a non-null message.
			byte[] buffer = new byte[2048];

			int size = 0;
			// startTime is set once, so the whole session, not each reply, must finish within 3000
			// ms of this thread starting.
			long startTime = (new Date()).getTime();

			byte[] messagebuffer;
			while (!isInterrupted() && isConnected) {
				// 超时关闭
				if ((new Date()).getTime() - startTime > 3000) {
					int msg = 0;
					// The timeout message depends on type: 31 for reading, 33 for writing and 38
					// for erasing; any other type sends 0.
					switch (type) {
					case ReadCard:
						msg = 31;
						break;
					case WriteCard:
						msg = 33;
						break;
					case EraseCard:
						msg = 38;
						break;
					default:
						break;
					}
					mHandler.sendEmptyMessage(msg);

					isConnected = false;
					// 关闭接收线程
					break;
				}

				size = helper.read(buffer);
				if (size > 0) {
					simBuffer.write(buffer, size);

					messagebuffer = simBuffer.read();
					if (messagebuffer != null) {
						// 设备指令解析
						String str = ByteUtil.toUpperString(messagebuffer, 0,
								messagebuffer.length);
						// Bytes are rendered as uppercase hex so that they compare correctly with
						// 1D12, 9F, 9000, FF00FF and EMPTY_CARD.
						readMessage(str, messagebuffer.length);
					}
				}
			}

			// Every exit from the loop closes the link, whether by timeout, interruption or a
			// callback clearing isConnected.
			disconnect();

			Log.e(TAG, "TcpReadThread closed...");
		}
	}
}
