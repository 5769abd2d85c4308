/*
 * Runs a firmware upgrade over a Bluetooth, OTG or serial link. connect builds the link helper
 * and, on a background thread, connects, reads device info and compares versions before Upgrade
 * sends the start command and launches the read thread. That thread rebuilds reply frames in
 * guardBuffer and passes each one to HandleBuffer. HandleBuffer uses the shared type field to
 * decide whether to send the next firmware package or to finish. Progress and the end of the run
 * reach the Handler as MESSAGE_UPGRADE and MESSAGE_UPGRADE_COMPLETED.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mellemex.cloud.common.Firmware;
import com.mellemex.cloud.common.buffer.GuardBuffer;
import com.mellemex.cloud.common.entity.GuardMessage;
import com.mellemex.cloud.common.enumerate.ConnectType;
import com.mellemex.cloud.common.enumerate.GuardType;
import com.mellemex.cloud.common.helper.BTHelper;
import com.mellemex.cloud.common.helper.IHelper;
import com.mellemex.cloud.common.helper.OTGHelper;
import com.mellemex.cloud.common.helper.SerialPortHelper;

/**
 * 固件升级
 *
 */
public class UpgradeReader extends IReader {

    public final String TAG = "Reader";

    /**
     * Handler codes: MESSAGE_UPGRADE is posted once for each firmware package sent, and
     * MESSAGE_UPGRADE_COMPLETED when the download ends, with strErrorMsg null on success.
     */
    public static final int MESSAGE_UPGRADE = 100;
    public static final int MESSAGE_UPGRADE_COMPLETED = 101;

    private Firmware firmware;
    private double version;

    /**
     * total is read from the firmware once, at construction; packages counts the packages sent in
     * the current run and is zeroed by Upgrade, so callers can compare the two.
     */
    public long total;
    public int packages;
    /**
     * Records which command is waiting for a reply; HandleBuffer branches on it.
     */
    public GuardType type;
    private GuardBuffer guardBuffer;

    public UpgradeReader(Context context, Handler handler, String filename, double version) {
        super(context, handler);

        this.firmware = new Firmware(filename);
        this.version = version;
        this.total = firmware.getTotal();
        this.guardBuffer = new GuardBuffer();
    }

    @Override
    public void connect(ConnectType type, Object... args) {
        // Clears any error left by an earlier attempt before a new one starts.
        strErrorMsg = null;

        switch (type) {
            case BLUETOOTH:
                helper = new BTHelper(mContext, args[0].toString());
                break;
            case OTG:
                helper = new OTGHelper(mContext);
                break;
            case SERIALPORT:
                // For a serial port args[0] is used as a string and args[1] is parsed as an
                // integer; a non-numeric args[1] throws NumberFormatException here, on the
                // caller's thread.
                helper = new SerialPortHelper(mContext, String.valueOf(args[0]), Integer.valueOf(args[1].toString()));
                break;
            // Returns before the worker thread starts, so nothing is posted to the handler.
            default:
                return;
        }

        // Connecting and the device handshake block, so they run off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!helper.connect()) {
                    connectfailed("设备连接失败");
                    return;
                }

                // getInfo is retried once: the second call runs only if the first returns false.
                if ((!getInfo()) && (!getInfo())) {
                    connectfailed("设备信息获取失败");
                    return;
                }

                // Goes on only when the supplied version is strictly greater than the device's;
                // for example, 2.1 against a device at 2.1 stops here. deviceVersion must parse as
                // a double.
                if (version <= Double.parseDouble(deviceVersion)) {
                    connectfailed("固件版本低于当前版本");
                    return;
                }
                Upgrade();
            }
        }).start();
    }


    @Override
    public void disconnect() {
        // Cleared first so the read loop ends on its next check; nulling helper makes a second
        // call skip the link.
        isConnected = false;
        if (helper != null) {
            helper.disconnect();
            helper = null;
        }
    }


    private void Upgrade() {
        mHandler.sendEmptyMessage(MESSAGE_CONNECT_SUCCESS);

        packages = 0;
        firmware.reset();
        // Must be true before the read thread starts, because its loop exits as soon as the flag
        // is false.
        isConnected = true;

        new TcpReadThread().start();

        // type is set before the command is written, so a fast reply on the read thread is already
        // sent to the Upgrade branch.
        type = GuardType.Upgrade;
        guardMessage.Cmd = (byte) 0xC5;
        guardMessage.Len = 16;
        guardMessage.Parameter[0] = 0x01;
        byte[] bytes = guardMessage.toBytes();
        helper.write(bytes, 0, bytes.length);
    }

    private void DownLoadFirmware() {
        packages++;

        // Set before the write for the same reason as in Upgrade: replies are handled on the read
        // thread.
        type = GuardType.DownLoadFirmware;

        byte[] data = new byte[512];
        // GetData fills data and returns a flag byte; only the first firmware.packageLength bytes
        // are sent.
        byte flag = firmware.GetData(true, data);

        guardMessage.Cmd = (byte) 0xC6;
        // Len grows with the payload: with a packageLength of 512, Len is 528. The flag goes in
        // Parameter[0] and the data from Parameter[1] on.
        guardMessage.Len = 16 + firmware.packageLength;
        guardMessage.Parameter[0] = flag;
        System.arraycopy(data, 0, guardMessage.Parameter, 1, firmware.packageLength);
        byte[] bytes = guardMessage.toBytes();
        helper.write(bytes, 0, bytes.length);
    }

    private void HandleBuffer(byte[] temps) {
        GuardMessage message = new GuardMessage(temps);

        switch (type) {
            // In this state any reply, whatever it holds, starts the download with the first
            // package.
            case Upgrade:
                DownLoadFirmware();
                mHandler.sendEmptyMessage(MESSAGE_UPGRADE);
                break;
            case DownLoadFirmware:
                // The download ends when Parameter[0] is 0x03 or Parameter[1] is 0x04. Only
                // Parameter[0] equal to 0x03 counts as success; any other end leaves the failure
                // text in strErrorMsg.
                if (message.Parameter[0] == 0x03 || message.Parameter[1] == 0x04) {
                    // Clearing the flag stops the read loop, which then calls disconnect.
                    isConnected = false;

                    if (message.Parameter[0] != 0x03) {
                        strErrorMsg = "升级失败";
                    } else {
                        strErrorMsg = null;
                    }

                    mHandler.sendEmptyMessage(MESSAGE_UPGRADE_COMPLETED);
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_UPGRADE);
                    DownLoadFirmware();
                }
                break;
            default:
                break;
        }
    }

    private class TcpReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            int len = 0;
            byte[] temp = new byte[2048];
            // Read through this thread's own reference, since disconnect() may null the field.
            IHelper reading = helper;
            // Runs until the thread is interrupted or isConnected is cleared, either at completion
            // or by disconnect().
            while (!Thread.currentThread().isInterrupted() && isConnected) {
                len = reading.read(temp);
                if (len > 0) {
                    guardBuffer.write(temp, len);

                    byte[] frame;
                    // At most one frame is taken for each read that returns data; another complete
                    // frame waits in guardBuffer until the next read brings bytes.
                    if ((frame = guardBuffer.read()) != null) {
                        HandleBuffer(frame);
                    }
                }
            }
            // Releases the link whichever way the loop ended.
            disconnect();
            Log.e(TAG, "TcpReadThread closed...");
        }
    }
}
