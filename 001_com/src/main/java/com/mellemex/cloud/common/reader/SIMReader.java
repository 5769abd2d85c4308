/*
 * Drives a card reader through chains of hex commands to read the values this code names ICCID,
 * SMS, phone and IMSI from a card, or to write the last three onto a card whose IMSI area is
 * blank. connect builds a transport helper and, on a background thread, connects and calls doWork,
 * which starts TcpReadThread and sends the first command chosen by type. Each framed reply goes
 * from the read thread to readMessage and then handleMessage, which matches it against
 * mWriteMessage, the last command sent, and then sends the next step, resends the same one, or
 * posts a result code to mHandler. type and the values given to SetWriteInfo must be set before
 * connect, and the step, counters and isConnected are instance fields shared by both threads.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mellemex.cloud.common.ByteUtil;
import com.mellemex.cloud.common.Helper;
import com.mellemex.cloud.common.buffer.SimBuffer;
import com.mellemex.cloud.common.enumerate.ConnectType;
import com.mellemex.cloud.common.enumerate.OperateType;
import com.mellemex.cloud.common.helper.BTHelper;
import com.mellemex.cloud.common.helper.OTGHelper;
import com.mellemex.cloud.common.helper.SerialPortHelper;

import java.util.Date;

/**
 * 读卡器类
 */
public class SIMReader extends IReader {
    public final String TAG = "SIMReader";
    /**
     * Chooses the first command in doWork and, inside handleMessage, whether values are posted or
     * written; a ReadCardNo run is switched to ReadCardInfo once the ICCID is posted.
     */
    public OperateType type;//操作对象类型
    /**
     * Holds the one-letter step name plus the hex command; handleMessage finds the step a reply
     * belongs to by comparing against it, and null makes readMessage ignore replies.
     */
    public String mWriteMessage;//最近发送的指令
    /**
     * Resends of the current step; most step successes reset it to 0.
     */
    public int mErrorCount = 0;//错误计数，到达一定数量时，发送错误信息
    /**
     * Counts rereads that found a non-empty IMSI area during a write; see CHECK_ERROR_COUNT.
     */
    public int mCheckErrorCount = 0;//检验错误计数，对比,一回

    //读卡器指令
    public static String COMMAND_POWER_ON_RESET = "1d1205999200";
    public static String COMMAND_POWER_ERASE_IMSI = "1d121201a0d6000009ffffffffffffffffff00";
    public static String COMMAND_READ_3F00 = "1d120c02a0a4000002003f0000";
    public static String COMMAND_READ_2FE2 = "1d120c02a0a4000002002fe200";
    public static String COMMAND_READ_7F20 = "1d120c02a0a4000002007f2000";
    public static String COMMAND_READ_6F07 = "1d120c02a0a4000002006f0700";
    public static String COMMAND_READ_7F10 = "1d120c02a0a4000002007f1000";
    public static String COMMAND_READ_6F42 = "1d120c02a0a4000002006f4200";
    public static String COMMAND_READ_6F40 = "1d120c02a0a4000002006f4000";
    public static String COMMAND_READ_ICCID = "1d120a12a0b00000000a00";
    public static String COMMAND_READ_IMSI = "1d120a12a0b00000000900";
    public static String COMMAND_READ_SMS = "1d120a14a0b20000002800";
    public static String COMMAND_READ_PHONE = "1d120a14a0b20000001c00";
    public static String COMMAND_READ_VOLTAGE = "1d120694000000";
    /**
     * sendMessage compares a whole message with this constant and strips the first character of
     * every message before sending, so the leading z stands where a step name would.
     */
    public static String COMMAND_BUZZER = "z1d12089C1015050200";
    /**
     * Takes three string arguments through String.format; messages tagged with CONTROL_LED_NAME
     * leave mWriteMessage null, so their replies are ignored.
     */
    public static String COMMAND_CONTROL_LED = "1d1206%1$s%2$s%3$s00";

    //写入IMSI指令
    public static String COMMAND_WRITE_IMSI = "1d121c22a0f400001200%1$sffffffffffffffffff00";

    //写入SMS指令
    public static String COMMAND_WRITE_SMS = "1d123224a0dc01042800fffffffffffffffffffffffffdffffffffffffffffffffffff089168%1$sffffffffffff0000";

    //写入电话指令
    public static String COMMAND_WRITE_PHONE = "1d122624a0dc01041c00ffffffffffffffffffffffffffff089168%1$sffffffffff0000";

    //指令名称
    public static String READ_ICCID_NAME = "a";
    public static String WRITE_IMSI_NAME = "b";
    public static String WRITE_SMS_NAME = "c";
    public static String WRITE_PHONE_NAME = "d";
    public static String READ_VOLTAGE_NAME = "e";
    public static String CONTROL_LED_NAME = "f";

    /**
     * Hex characters, one byte, that must follow the frame before it counts as complete.
     */
    public static int RSP_CHECK_CODE_LENGTH = 2;//检验码长度
    /**
     * Offsets are in hex characters, so 8 is the fifth byte of the frame and 12 the seventh.
     */
    public static int RSP_CODE_BEGIN_INDEX = 8;//返回信息码起始位置
    public static int RSP_INFO_BEGIN_INDEX = 12;//返回信息起始位置
    public static String RSP_CODE_MESSAGE_BEGIN = "1D12";//返回消息开始
    public static String RSP_CODE_9F = "9F";//标识有数据
    public static String RSP_CODE_9000 = "9000";//标识执行成功
    public static String EMPTY_CARD = "FFFFFFFFFFFFFFFFFF";//空白卡数据
    /**
     * Compared as text against equal-width uppercase hex, which orders the same way the numbers
     * do.
     */
    public static String VOLTAGE_LOWEST = "0E42";//最低电压
    public static String INSTRUCTION_LED_RED = "93";//红灯常亮
    public static String INSTRUCTION_LED_GREEN = "92";//绿灯常亮
    public static String INSTRUCTION_LED_BLUE = "91";//蓝灯常亮

    public static int ERROR_COUNT = 3;//错误指令发送限制,发送达到该次数时，报错
    /**
     * With 1, a write reports a non-blank card on the second consecutive non-empty IMSI read: the
     * first mismatch only raises mCheckErrorCount from 0 to 1 and rereads.
     */
    public static int CHECK_ERROR_COUNT = 1;//校验错误计数限制,达到该次数时，报错

    /**
     * Values set by SetWriteInfo and formatted into write commands during a WriteCard run.
     */
    public String mWriteIMSI;
    public String mWritePhone;
    public String mWriteSMS;
    public String mWriteICCID;
    /**
     * Formatted write commands, kept so the reply to a write step can be matched by equality with
     * mWriteMessage.
     */
    public String mCommandWriteIMSI;
    public String mCommandWriteSms;
    public String mCommandWritePhone;


    /**
     * Codes posted to mHandler; MESSAGE_READCARD_SUCCESS also carries the value in obj and its
     * kind in arg1: 1 ICCID, 2 SMS, 3 phone, 4 IMSI.
     */
    public static final int MESSAGE_CONNECT_FAILED = 10;
    public static final int MESSAGE_CONNECT_SUCCESS = 11;
    public static final int MESSAGE_READCARD_FAILED = 100;//读卡失败
    public static final int MESSAGE_WRITECARD_FAILED = 101;//写卡失败
    public static final int MESSAGE_VOLTAGE_LOW = 1000;//卡片电压过低
    public static final int MESSAGE_INPUT_SIM = 1001;//未放入sim卡
    public static final int MESSAGE_NOT_BLANK_CARD = 1002;//非空白卡
    public static final int MESSAGE_READCARD_SUCCESS = 1003;//读卡成功
    public static final int MESSAGE_WRITECARD_SUCCESS = 1004;//写卡成功

    public SIMReader(Context context, Handler mHandler) {
        super(context, mHandler);
    }

    /**
     * 开始连接设备
     */
    public void connect(final ConnectType connectType, final Object... params) {
        // Clears the previous error text before a new attempt.
        this.strErrorMsg = null;
        // BLUETOOTH needs params[0], and SERIALPORT needs params[0] and a params[1] whose text
        // parses as an int; any other type returns before a thread starts.
        switch (connectType) {
            case BLUETOOTH:
                helper = new BTHelper(mContext, params[0].toString());
                break;
            case OTG:
                helper = new OTGHelper(mContext);
                break;
            case SERIALPORT:
                helper = new SerialPortHelper(mContext, String.valueOf(params[0]), Integer.valueOf(params[1].toString()));
                break;
            default:
                return;
        }
        // Connecting runs off the caller's thread; getInfo is tried at most twice, the second call
        // only when the first returns false, before doWork starts the command chain.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (helper.connect()) {
                    if (getInfo() || getInfo())//读取设备信息
                    {
                        doWork();
                    } else {
                        connectfailed("设备信息获取失败");
                    }
                } else {
                    connectfailed("设备连接失败");
                }
            }
        }).start();
    }


    /**
     * 关闭设备
     */
    public void disconnect() {
        // Does nothing before connect has built a helper.
        if (helper != null) {
            helper.disconnect();
        }
    }

    /**
     * 读卡线程，与读卡器通信
     */
    private class TcpReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            int size = 0;
            byte[] buf = new byte[2048];
            byte[] data;
            // Reads until interrupted or isConnected goes false; the 10 s limit counts from the
            // thread's start, not from the last byte, so even a busy run stops then and
            // disconnects.
            long startTime = new Date().getTime();
            while (!this.isInterrupted() && isConnected) {
                if (new Date().getTime() - startTime > 10 * 1000) {
                    isConnected = false;
                    break;
                }
                // Raw bytes go into simBuffer, which hands back a frame once it holds one; the
                // frame becomes an uppercase hex string with no spaces, the form readMessage and
                // the response constants compare against.
                size = helper.read(buf);
                if (size > 0) {
                    simBuffer.write(buf, size);
                    if ((data = simBuffer.read()) != null) {
                        String strData = ByteUtil.toString(data, 0, data.length).replace(" ", "").toUpperCase();
                        readMessage(strData, data.length);
                    }
                }
            }
            // Reached after the deadline, an interrupt or isConnected cleared by the IMSI read, so
            // the transport is closed when the loop ends.
            disconnect();
            Log.e(TAG, "TcpReadThread closed...");

        }
    }

    /**
     * Assembles frames from partial reads; used from the read thread.
     */
    private SimBuffer simBuffer = new SimBuffer();

    /**
     * 开始工作
     */
    private void doWork() {
        // Set before the thread starts, since both the read loop and sendMessage stop when it is
        // false.
        isConnected = true;
        new TcpReadThread().start();
        // type must be set before connect, since it is switched on here; ReadCardNo starts the a
        // chain with a reset, ReadCardInfo and WriteCard both start the c chain, and any other
        // type, EraseCard included, sends nothing here.
        switch (type) {
            case ReadCardNo:
                sendMessage(READ_ICCID_NAME + COMMAND_POWER_ON_RESET);
                break;
            case ReadCardInfo:
                sendMessage(WRITE_SMS_NAME + COMMAND_READ_3F00);
                break;
            case WriteCard:
                sendMessage(WRITE_SMS_NAME + COMMAND_READ_3F00);
                break;
            default:
                break;
        }
    }

    /**
     * 设置写入的数据信息
     */
    public void SetWriteInfo(String iccid, String sms, String phone, String imsi) {
        // Must be called before a WriteCard run reaches the c write step, where mWriteSMS is first
        // read.
        mWriteICCID = iccid;
        mWriteSMS = sms;
        mWritePhone = phone;
        mWriteIMSI = imsi;
    }

    /**
     * 向读卡器发送消息
     *
     * @return String
     */
    public String sendMessage(String message) {
        // Always returns null; when not connected the failure is recorded only in strErrorMsg.
        if (isConnected == false) {
            this.strErrorMsg = "设备未连接";
            return null;
        } else {
            if (message.length() > 0) {
                // The first character is the step name and is dropped; for example a plus
                // 1d1205999200 writes 6 bytes.
                byte[] sendData = ByteUtil.hexStringToBytes(message.substring(1));
                // LED and buzzer commands clear mWriteMessage so their replies stop at
                // readMessage's first check, while every other message, name included, becomes the
                // key handleMessage matches.
                if (message.startsWith(CONTROL_LED_NAME) || message.equals(COMMAND_BUZZER)) {
                    mWriteMessage = null;
                } else {
                    mWriteMessage = message;
                }
                helper.write(sendData, 0, sendData.length);
                Log.d("sendMessage", "发送的信息：" + message);
            }
            return null;
        }
    }

    /**
     * 与读卡器通信后接受的信息
     */
    public void readMessage(String readBuf, int size) {
        // Runs on the read thread; with no pending step the reply is discarded.
        if (mWriteMessage == null || "".equals(mWriteMessage)) {
            return;
        }
        // This is checked on the next reply, before parsing, so the failure is reported only when
        // the reply to the third resend arrives. The test is equality, so the counters are cleared
        // here. Only the a, b, c and d flows send a failure message; the info read's b, c and d
        // steps fail as a read.
        if (ERROR_COUNT == mErrorCount) {//一个指令执行错误达到ERROR_COUNT次时，发送错误综合信息
            if (mWriteMessage.startsWith(READ_ICCID_NAME) || type == OperateType.ReadCardInfo) {
                mHandler.sendEmptyMessage(MESSAGE_READCARD_FAILED);
            } else if (mWriteMessage.startsWith(WRITE_IMSI_NAME) || mWriteMessage.startsWith(WRITE_PHONE_NAME) || mWriteMessage.startsWith(WRITE_SMS_NAME)) {
                mHandler.sendEmptyMessage(MESSAGE_WRITECARD_FAILED);
            }
            mErrorCount = 0;
            mCheckErrorCount = 0;
            mWriteMessage = null;
            Log.d("Error count", "error count");
            return;
        }

        String tempMessage = readBuf;
        Log.e("READ MESSAGE", "--- 接收的信息:" + tempMessage);
        // Replies shorter than 6 characters, and 1D12 frames shorter than their stated length plus
        // check code, are dropped without a resend or a count.
        if (tempMessage.length() >= 6) {
            //判断消息起始部分
            if (tempMessage.startsWith(RSP_CODE_MESSAGE_BEGIN)) {
                int frameLength = 0;
                try {
                    // Characters 4 and 5 give the frame length in bytes as hex; for example 0C
                    // gives 12 bytes, so 26 characters are needed (24 plus the 2-character check
                    // code) and the first 24 go to handleMessage.
                    frameLength = Integer.parseInt(tempMessage.substring(4, 6), 16);
                } catch (Exception e) {
                    // A length that isn't hex ends the step with a failure code chosen as at the
                    // retry limit, and mWriteMessage is cleared so later replies are ignored.
                    if (mWriteMessage.startsWith(READ_ICCID_NAME) || type == OperateType.ReadCardInfo) {
                        mHandler.sendEmptyMessage(MESSAGE_READCARD_FAILED);
                    } else if (mWriteMessage.startsWith(WRITE_IMSI_NAME) || mWriteMessage.startsWith(WRITE_PHONE_NAME) || mWriteMessage.startsWith(WRITE_SMS_NAME)) {
                        mHandler.sendEmptyMessage(MESSAGE_WRITECARD_FAILED);
                    }
                    mWriteMessage = null;
                    Log.e("frame length error", "frame length error");
                    return;
                }
                if (tempMessage.length() >= ((frameLength * 2) + RSP_CHECK_CODE_LENGTH)) {//判断读取到完整的信息
                    Log.e("READ MESSAGE", "接收的总信息:" + tempMessage);
                    String receiveMessage = tempMessage.substring(0, frameLength * 2);
                    handleMessage(receiveMessage);
                }
            } else {
                // Any reply not starting with 1D12 counts as an error and the pending command is
                // resent.
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        }
    }

    /**
     * 处理sim卡返回的信息
     *
     * @param msg
     */
    public void handleMessage(String msg) {
        Log.d("handle message", "处理接收信息：" + msg);
        // Assumes at least 12 characters; rspCode is the 4-character status at offset 8, where the
        // reset and select steps accept anything beginning with 9F and the read and write steps
        // need 9000.
        String rspCode = msg.substring(RSP_CODE_BEGIN_INDEX, RSP_CODE_BEGIN_INDEX + 4);
        if ((READ_VOLTAGE_NAME + COMMAND_READ_VOLTAGE).equals(mWriteMessage)) {
            Log.d("电压值:", "电压值: " + rspCode);
            // The voltage step ends after one reply whatever its value.
            mWriteMessage = null;
            // Example: 0E41 compares below 0E42 and posts MESSAGE_VOLTAGE_LOW; 0E43 posts nothing.
            if (rspCode.compareTo(VOLTAGE_LOWEST) <= 0) {
                mHandler.sendEmptyMessage(MESSAGE_VOLTAGE_LOW);
            }
        } else if (msg.length() >= RSP_CODE_BEGIN_INDEX + 6 && (msg.substring(RSP_CODE_BEGIN_INDEX, RSP_CODE_BEGIN_INDEX + 6).equals("FF00FF"))) {//无sim卡插入
            // Both branches post MESSAGE_INPUT_SIM, covering the a, b, c and d chains; clearing
            // mWriteMessage then ends the run, since readMessage ignores later replies.
            if (mWriteMessage.startsWith(READ_ICCID_NAME)) {
                mHandler.sendEmptyMessage(MESSAGE_INPUT_SIM);
            } else if (mWriteMessage.startsWith(WRITE_IMSI_NAME) || mWriteMessage.startsWith(WRITE_PHONE_NAME) || mWriteMessage.startsWith(WRITE_SMS_NAME)) {
                mHandler.sendEmptyMessage(MESSAGE_INPUT_SIM);
            }

            mWriteMessage = null;
        } else if ((READ_ICCID_NAME + COMMAND_POWER_ON_RESET).equals(mWriteMessage)) {
            // The a chain selects 3F00, then 2FE2, then reads; each step moves on only when its
            // status begins with 9F, otherwise it counts an error and resends itself. Unlike the
            // later steps, success here leaves mErrorCount unchanged.
            if (rspCode.startsWith(RSP_CODE_9F)) {
                sendMessage(READ_ICCID_NAME + COMMAND_READ_3F00);
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        } else if ((READ_ICCID_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {//成功获取
            if (rspCode.startsWith(RSP_CODE_9F)) {
                mErrorCount = 0;
                sendMessage(READ_ICCID_NAME + COMMAND_READ_2FE2);
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        } else if ((READ_ICCID_NAME + COMMAND_READ_2FE2).equals(mWriteMessage)) {//成功获取
            if (rspCode.startsWith(RSP_CODE_9F)) {
                mErrorCount = 0;
                sendMessage(READ_ICCID_NAME + COMMAND_READ_ICCID);
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        } else if ((READ_ICCID_NAME + COMMAND_READ_ICCID).equals(mWriteMessage)) {
            if (rspCode.startsWith(RSP_CODE_9000)) {
                // The ICCID is the 20 characters (10 bytes) from offset 12, passed through
                // Helper.reverse; an empty result is retried like a bad status.
                String iccid = Helper.reverse(msg.substring(RSP_INFO_BEGIN_INDEX, RSP_INFO_BEGIN_INDEX + 20));
                if ("".equals(iccid)) {
                    mErrorCount++;
                    sendMessage(mWriteMessage);
                    return;
                }
                mErrorCount = 0;
                // Only ReadCardNo posts the ICCID; any other type reaching this step stops here
                // with no further command.
                if (type == OperateType.ReadCardNo) {
                    Message message = new Message();
                    message.what = MESSAGE_READCARD_SUCCESS;
                    message.obj = iccid;
                    message.arg1 = 1;
                    mHandler.sendMessage(message);
                    // After the ICCID, the same connection and read thread move on to the info
                    // chain, from the "c" 3F00 select that doWork sends for ReadCardInfo.
                    type = OperateType.ReadCardInfo;
                    sendMessage(WRITE_SMS_NAME + COMMAND_READ_3F00);
                }
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        }
        //写入SMS指令
        else if ((WRITE_SMS_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
            Log.d("write sms", "write sms");
            // The c chain selects 3F00, 7F10 and 6F42 before reading; each select is retried on a
            // status not beginning with 9F.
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
                if (type == OperateType.ReadCardInfo) {
                    // Takes the 12 characters at offsets 68 to 79, reverses them and keeps the
                    // first 11; posted with arg1 2.
                    String sms = Helper.reverse(msg.substring(68, 80)).substring(0, 11);
                    Message message = new Message();
                    message.what = MESSAGE_READCARD_SUCCESS;
                    message.obj = sms;
                    message.arg1 = 2;
                    mHandler.sendMessage(message);
                }

                if (type == OperateType.WriteCard) {
                    // Appending f to an 11-character number gives 12 hex characters, 6 whole
                    // bytes, the same width the read takes at offset 68.
                    mCommandWriteSms = String.format(COMMAND_WRITE_SMS, Helper.reverse(mWriteSMS + "f"));
                    Log.d("sms", mCommandWriteSms);
                    sendMessage(WRITE_SMS_NAME + mCommandWriteSms);
                } else {
                    sendMessage(WRITE_PHONE_NAME + COMMAND_READ_3F00);
                }
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        } else if ((WRITE_SMS_NAME + mCommandWriteSms).equals(mWriteMessage)) {
            if (rspCode.startsWith(RSP_CODE_9000)) {
                mErrorCount = 0;
                mWriteMessage = null;
                // Both reading and writing continue from the c chain into the d chain.
                sendMessage(WRITE_PHONE_NAME + COMMAND_READ_3F00);
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        }
        //写入电话指令
        else if ((WRITE_PHONE_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
            Log.d("write phone", "write phone");
            // The d chain selects 3F00, 7F10 and 6F40, then reads the phone record.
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
        } else if ((WRITE_PHONE_NAME + COMMAND_READ_PHONE).equals(mWriteMessage)) {
            if (rspCode.startsWith(RSP_CODE_9000)) {
                mErrorCount = 0;
                if (type == OperateType.ReadCardInfo) {
                    // Takes the 14 characters at offsets 46 to 59, reverses them and keeps the
                    // first 11; posted with arg1 3.
                    String phone = Helper.reverse(msg.substring(46, 60)).substring(0, 11);
                    Message message = new Message();
                    message.what = MESSAGE_READCARD_SUCCESS;
                    message.obj = phone;
                    message.arg1 = 3;
                    mHandler.sendMessage(message);
                }

                if (type == OperateType.WriteCard) {
                    // As for the SMS, 11 characters plus f fill 6 bytes.
                    mCommandWritePhone = String.format(COMMAND_WRITE_PHONE, Helper.reverse(mWritePhone + "f"));
                    Log.d("phone", mCommandWritePhone);
                    sendMessage(WRITE_PHONE_NAME + mCommandWritePhone);
                } else {
                    // Reading moves on to the b chain for the IMSI.
                    sendMessage(WRITE_IMSI_NAME + COMMAND_READ_3F00);
                }
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        } else if ((WRITE_PHONE_NAME + mCommandWritePhone).equals(mWriteMessage)) {
            if (rspCode.startsWith(RSP_CODE_9000)) {
                mErrorCount = 0;
                mWriteMessage = null;
                sendMessage(WRITE_IMSI_NAME + COMMAND_READ_3F00);
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        }
        //写入IMSI指令
        else if ((WRITE_IMSI_NAME + COMMAND_READ_3F00).equals(mWriteMessage)) {
            Log.d("write imsi", "write imsi");
            // The b chain selects 3F00, 7F20 and 6F07; after the last select EraseCard sends the
            // erase command and every other type reads the IMSI area.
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
                if (type == OperateType.EraseCard) {
                    sendMessage(WRITE_IMSI_NAME + COMMAND_POWER_ERASE_IMSI);
                } else {
                    mErrorCount = 0;
                    sendMessage(WRITE_IMSI_NAME + COMMAND_READ_IMSI);
                }
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        } else if ((WRITE_IMSI_NAME + COMMAND_READ_IMSI).equals(mWriteMessage)) {
            if (rspCode.startsWith(RSP_CODE_9000)) {
                // 18 characters (9 bytes) from offset 12, compared raw against EMPTY_CARD and
                // reversed only for the posted value.
                String imsi = msg.substring(RSP_INFO_BEGIN_INDEX, RSP_INFO_BEGIN_INDEX + 18);
                if (type == OperateType.ReadCardInfo) {
                    Message message = new Message();
                    message.what = MESSAGE_READCARD_SUCCESS;
                    // Drops the first 3 characters of the reversed value; clearing isConnected
                    // then ends the read thread, which disconnects.
                    message.obj = Helper.reverse(imsi).substring(3);
                    message.arg1 = 4;
                    mHandler.sendMessage(message);
                    isConnected = false;
                } else if (type == OperateType.WriteCard) {
                    if (EMPTY_CARD.equals(imsi)) {
                        mErrorCount = 0;
                        mCheckErrorCount = 0;
                        // 3 + 15 characters fill the 18 read here, so mWriteIMSI is expected to
                        // hold 15; both counters are reset before the write.
                        mCommandWriteIMSI = String.format(COMMAND_WRITE_IMSI, Helper.reverse("809" + mWriteIMSI));
                        Log.d("write imsi", "write ismi:" + mCommandWriteIMSI);
                        sendMessage(WRITE_IMSI_NAME + mCommandWriteIMSI);
                    } else if (mCheckErrorCount == CHECK_ERROR_COUNT) {//校验次数达到CHECK_ERROR_COUNT时，提示非空白卡
                        // Trace: the first non-empty read raises the count to 1 and rereads; a
                        // second non-empty read lands here and posts MESSAGE_NOT_BLANK_CARD with
                        // no further command.
                        mCheckErrorCount = 0;
                        mErrorCount = 0;
                        mHandler.sendEmptyMessage(MESSAGE_NOT_BLANK_CARD);
                    } else {
                        mCheckErrorCount++;
                        sendMessage(mWriteMessage);
                    }
                }
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }
        } else if ((WRITE_IMSI_NAME + mCommandWriteIMSI).equals(mWriteMessage)) {
            if (rspCode.startsWith(RSP_CODE_9000)) {
                mErrorCount = 0;
                // Last step of a write; no command follows and isConnected stays true, so the read
                // thread ends at its 10 s limit.
                mHandler.sendEmptyMessage(MESSAGE_WRITECARD_SUCCESS);
            } else {
                mErrorCount++;
                sendMessage(mWriteMessage);
            }

        }
    }
}
