/*
 * Drives an ID-card reader and a SIM-card channel over one shared Link chosen by intent extras,
 * and reports every result as a broadcast. onStartCommand parses the intent into a Config and
 * compares it with the previous one to decide whether the open link can be reused. If not, a
 * createLinkAnd… method closes the old link and opens a Bluetooth, OTG, NFC or serial-port link.
 * ID-card results come back through the IDReaderListener callbacks, and SIM replies are read on a
 * worker thread. The link, config and readingIDCard fields are shared by all these paths, and
 * destroyLink is the only place that disconnects a link.
 */
package com.mellemex.cloud.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.Common;
import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.link.LinkFactory;
import com.mellemex.cloud.common.link.OTGLink;
import com.mellemex.cloud.common.reader.IDReader;
import com.mellemex.cloud.common.reader.SIMReader;

import java.io.File;
import java.util.Objects;

public class ReadCardService extends Service implements IDReader.IDReaderListener {
    public static final String tag = ReadCardService.class.getSimpleName();

    IDReader idReader;
    SIMReader simReader;
    /**
     * True from an accepted START_READ_IDCARD until readIDCardSuccess or readIDCardFailed clears
     * it; while it is set, further start requests are ignored. volatile makes writes from other
     * threads visible here.
     */
    volatile boolean readingIDCard = false;

    /**
     * Settings of the last accepted request. Its initial linkType is empty, which never equals a
     * parsed type, so the first request always opens a new link.
     */
    Config config;

    /**
     * The currently open connection, or null when there is none. Each createLinkAnd… call replaces
     * it, and destroyLink clears it.
     */
    Link link = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Common.init(this);

        idReader = new IDReader(this);
        // The service itself receives the reader's onReadCardSuccess and onReadCardFailed
        // callbacks.
        idReader.setListener(this);
        simReader = new SIMReader();
        config = new Config();
        link = null;
    }

    private void createLinkAndStartReadIDCard() {
        // Any previous link is closed first, so at most one link is held at a time.
        destroyLink();
        if (config.linkType.equals("BLUETOOTH")) {
            link = LinkFactory.createBluetoothLink(config.bluetoothMac);
            // Bluetooth, NFC and serial-port links connect in line: reading starts right after
            // connect returns. Any exception closes the link and broadcasts the stack trace as the
            // error message.
            try {
                link.connect();
                idReader.setLink(link);
                idReader.startReadCard();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                readIDCardFailed(Log.getStackTraceString(e));
            }

        } else if (config.linkType.equals("OTG")) {
            link = LinkFactory.createOTGLink(this);
            OTGLink otgLink = (OTGLink) link;
            // OTG connects through a callback, so reading starts only in onConnectSuccess; the
            // listener has to be set before connect() is called below.
            otgLink.setListener(new OTGLink.OTGLinkListener() {
                @Override
                public void onConnectSuccess() {
                    idReader.setLink(link);
                    idReader.startReadCard();
                }

                @Override
                public void onConnectFailed(String errorMessage) {
                    // A failed OTG connect drops the reference without calling disconnect.
                    link = null;
                    readIDCardFailed(errorMessage);
                }
            });

            try {
                otgLink.connect();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                readIDCardFailed(Log.getStackTraceString(e));
            }
        } else if (config.linkType.equals("NFC")) {
            // The NFC link is built from the Tag carried in Config.nfcParcelable.
            link = LinkFactory.createExNFCLink((Tag) config.nfcParcelable);
            try {
                link.connect();
                idReader.setLink(link);
                idReader.startReadCard();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                readIDCardFailed(Log.getStackTraceString(e));
            }

        } else if (config.linkType.equals("SERIALPORT")) {

            // Baud rate and flag come straight from the intent. The flag may still be its -1
            // default, because parseFrom checks only the path and the baud rate.
            link = LinkFactory.createSerialPortLink(new File(config.serialPortDevPath), config.serialPortBaudRate, config.serialPortFlag);
            try {
                link.connect();
                idReader.setLink(link);
                idReader.startReadCard();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                readIDCardFailed(Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Follows the same steps as createLinkAndStartReadIDCard, but after connecting it writes the
     * whole data array and waits for a single reply. Any link type other than Bluetooth or OTG
     * gets a failure broadcast without a link being opened.
     */
    private void createLinkAndWriteToSIMCard(byte[] data) {
        destroyLink();
        if (config.linkType.equals("BLUETOOTH")) {
            link = LinkFactory.createBluetoothLink(config.bluetoothMac);
            try {
                link.connect();
                simReader.setLink(link);
                simReader.write(data, 0, data.length);
                // The read runs on its own thread so onStartCommand returns at once. A null reply
                // closes the link and reports failure; a non-null reply is broadcast as DATA.
                new Thread() {
                    public void run() {
                        byte[] response = simReader.read();
                        if (response == null) {
                            destroyLink();
                            simCardFailed("SIM卡没有返回数据");
                        } else {
                            simCardSuccess(response);
                        }
                    }
                }.start();

            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                simCardFailed(Log.getStackTraceString(e));
            }

        } else if (config.linkType.equals("OTG")) {
            link = LinkFactory.createOTGLink(this);
            OTGLink otgLink = (OTGLink) link;
            otgLink.setListener(new OTGLink.OTGLinkListener() {
                @Override
                public void onConnectSuccess() {
                    // For OTG, the write and the read happen only after the connection callback
                    // reports success.
                    try {
                        simReader.setLink(link);
                        simReader.write(data, 0, data.length);
                        new Thread() {
                            public void run() {
                                byte[] response = simReader.read();
                                if (response == null) {
                                    destroyLink();
                                    simCardFailed("SIM卡没有返回数据");
                                } else {
                                    simCardSuccess(response);
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        Log.e(tag, Log.getStackTraceString(e));
                        destroyLink();
                        simCardFailed(Log.getStackTraceString(e));
                    }

                }

                @Override
                public void onConnectFailed(String errorMessage) {
                    link = null;
                    simCardFailed(errorMessage);
                }
            });
            try {
                otgLink.connect();
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                destroyLink();
                simCardFailed(Log.getStackTraceString(e));
            }
        } else {
            simCardFailed("SIM卡不支持NFC读写");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent, so getAction throws here; the catch ends such
        // restarts with START_NOT_STICKY.
        String action = null;
        try {
            action = intent.getAction();
        } catch (Exception e) {
            return START_NOT_STICKY;
        }
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (action.equals("")) {
            return START_NOT_STICKY;
        }

        if ("com.mellemex.cloud.CANCEL_READ_IDCARD".equals(action)) {
            try {
                // Cancel leaves the link open and the service running, and exceptions from the
                // reader are swallowed.
                idReader.cancelReadCard();
            } catch (Exception e) { }
            return START_STICKY;
        }

        if ("com.mellemex.cloud.STOP_READ_IDCARD".equals(action)) {
            try {
                // Stop releases the reader and the link and ends the service; START_NOT_STICKY
                // keeps the system from restarting it.
                idReader.destroy();
            } catch (Exception e) { }
            this.destroyLink();
            stopSelf();
            return START_NOT_STICKY;
        }

        if ("com.mellemex.cloud.WRITE_TO_SIMCARD".equals(action)) {
            byte[] data = intent.getByteArrayExtra("DATA");
            // DATA must be a non-empty byte array; a missing or empty array fails before the
            // config is parsed.
            if (data == null) {
                this.simCardFailed("DATA为NULL");
                return START_STICKY;
            }
            if (data.length == 0) {
                this.simCardFailed("DATA为空");
                return START_STICKY;
            }
            Config newConfig = null;
            try {
                newConfig = Config.parseFrom(this, intent);
            } catch (Exception e) {
                this.simCardFailed(e.getMessage());
                return START_STICKY;
            }

            //是否需要重建连接
            boolean needCreateLinkAndWriteToSIMCard = false;
            // The link is rebuilt when the link type changed, there is no link, the link is
            // disconnected, or the Bluetooth MAC changed. Example: the previous request was
            // BLUETOOTH with MAC A and the link is connected; a new BLUETOOTH request with MAC A
            // reuses it, while MAC B rebuilds it.
            if (!config.linkType.equals(newConfig.linkType)) {
                needCreateLinkAndWriteToSIMCard = true;
            } else if (link == null) {
                needCreateLinkAndWriteToSIMCard = true;
            } else if (!link.isConnected()) {
                needCreateLinkAndWriteToSIMCard = true;
            } else if (!Objects.equals(config.bluetoothMac, newConfig.bluetoothMac)) {
                needCreateLinkAndWriteToSIMCard = true;
            }

            // The config is replaced before any link is built, because the createLinkAnd… methods
            // read the new settings from this field.
            config = newConfig;

            if (needCreateLinkAndWriteToSIMCard) {
                createLinkAndWriteToSIMCard(data);
            } else {
                try {
                    simReader.setLink(link);
                    simReader.write(data, 0, data.length);
                    // On the reuse path, the write goes to the already connected link, and the
                    // same worker-thread read follows.
                    new Thread() {
                        public void run() {
                            byte[] response = simReader.read();
                            if (response == null) {
                                destroyLink();
                                simCardFailed("SIM卡没有返回数据");
                            } else {
                                simCardSuccess(response);
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    Log.e(tag, Log.getStackTraceString(e));
                    destroyLink();
                    simCardFailed(Log.getStackTraceString(e));
                }
            }
        }

        // WRITE_TO_SIMCARD does not return above, so it reaches this check, fails it and falls
        // through to the final return.
        if ("com.mellemex.cloud.START_READ_IDCARD".equals(action)) {
            if (readingIDCard) {
                return START_STICKY;
            }
            // The flag is set before parsing; a parse failure goes through readIDCardFailed, which
            // clears it again.
            readingIDCard = true;

            Config newConfig = null;
            try {
                newConfig = Config.parseFrom(this, intent);
            } catch (Exception e) {
                readIDCardFailed(e.getMessage());
                return START_STICKY;
            }
            // Server settings are pushed to the reader on every start, whether or not the link is
            // rebuilt.
            idReader.setUseSpecificServer(newConfig.useSpecificServer);
            idReader.addSpecificServer(newConfig.serverAddress, newConfig.serverPort);

            //是否需要重建连接
            boolean needCreateLinkAndStartRead = false;
            if (!config.linkType.equals(newConfig.linkType)) {
                needCreateLinkAndStartRead = true;
            } else if (link == null) {
                needCreateLinkAndStartRead = true;
            } else if (!link.isConnected()) {
                needCreateLinkAndStartRead = true;
            } else if (!Objects.equals(config.bluetoothMac, newConfig.bluetoothMac)
                    || !Objects.equals(config.serialPortDevPath, newConfig.serialPortDevPath)) {
                needCreateLinkAndStartRead = true;
            }

            config = newConfig;

            if (needCreateLinkAndStartRead) {
                createLinkAndStartReadIDCard();
            } else {
                // When the link is reused, reading starts straight away on the connected link
                // without a reconnect.
                idReader.setLink(link);
                idReader.startReadCard();
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            idReader.destroy();
        } catch (Exception e) { }

        this.destroyLink();
        super.onDestroy();
    }

    //只会关闭link,设置变量为null
    private void destroyLink() {
        try {
            // With a null link this throws; the catch swallows the exception and finally clears
            // the field, so calling it with no link just leaves link null.
            link.disconnect();
        } catch (Exception e) { }finally {
            link = null;
        }
    }

    //SIM卡读写失败
    private void simCardFailed(String errorMessage) {
        //发送写SIM卡的结果
        Intent intent = new Intent("com.mellemex.cloud.FINISH_READ_SIMCARD");
        intent.putExtra("READ_SIMCARD_RESULT", false);
        intent.putExtra("ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    //SIM卡读写成功
    private void simCardSuccess(byte[] data) {
        Intent intent = new Intent("com.mellemex.cloud.FINISH_READ_SIMCARD");
        intent.putExtra("READ_SIMCARD_RESULT", true);
        intent.putExtra("DATA", data);
        sendBroadcast(intent);
    }

    //读取身份证失败
    private void readIDCardFailed(String errorMessage) {
        //发送读身份证的结果
        Intent intent = new Intent("com.mellemex.cloud.FINISH_READ_IDCARD");
        intent.putExtra("READ_IDCARD_RESULT", false);
        intent.putExtra("ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
        // Clearing the flag lets the next START_READ_IDCARD through.
        readingIDCard = false;
    }

    //读取身份证成功
    private void readIDCardSuccess(PersonInfo personInfo) {
        Intent intent = new Intent("com.mellemex.cloud.FINISH_READ_IDCARD");
        // 身份信息只发给本应用
        intent.setPackage(getPackageName());
        intent.putExtra("READ_IDCARD_RESULT", true);

        intent.putExtra("NAME", personInfo.getName());
        intent.putExtra("SEX", personInfo.getSex());
        intent.putExtra("NATION", personInfo.getNation());
        intent.putExtra("BIRTHDAY", personInfo.getBirthday());
        intent.putExtra("IDNUMBER", personInfo.getIdNumber());
        intent.putExtra("ADDRESS", personInfo.getAddress());
        intent.putExtra("TERM_BEGIN", personInfo.getTermBegin());
        intent.putExtra("TERM_END", personInfo.getTermEnd());
        intent.putExtra("ISSUE_AUTHORITY", personInfo.getIssueAuthority());
        intent.putExtra("GUID", personInfo.getGuid());

        intent.putExtra("PHOTO", personInfo.getPhoto());
        intent.putExtra("FINGER_PRINT", personInfo.getFingerPrint());
        sendBroadcast(intent);
        readingIDCard = false;
    }

    @Override
    public void onReadCardSuccess(PersonInfo personInfo) {
        // An NFC link is closed after each successful read. Other link types stay open, so the
        // next start with matching settings reuses them.
        if (config.linkType.equals("NFC")) {
            destroyLink();
        }
        this.readIDCardSuccess(personInfo);
    }

    @Override
    public void onReadCardFailed(String errorMessage) {
        // Any failed read closes the link, so the next start always reconnects.
        this.destroyLink();
        this.readIDCardFailed(errorMessage);
    }


    /**
     * Settings for one request, filled by parseFrom or left at these defaults in onCreate; the
     * empty strings, 0, -1 and null mark values the intent did not supply.
     */
    public static class Config {
        public boolean useSpecificServer = false;
        public String serverAddress = "";
        public int serverPort = 0;

        public String linkType = "";
        public String bluetoothMac = "";
        public Parcelable nfcParcelable = null;
        public String serialPortDevPath = null;
        public int serialPortBaudRate = -1;
        public int serialPortFlag = -1;


        /**
         * Reads and checks the extras for the intent's action, throwing an Exception whose message
         * becomes the broadcast ERROR_MESSAGE. Any action other than the SIM write or the ID-card
         * start is rejected.
         */
        public static Config parseFrom(Context context, Intent intent) throws Exception {
            Config config = new Config();

            String action = intent.getAction();
            if (action == null) {
                throw new Exception("ACTION为NULL");
            }
            if (action.equals("")) {
                throw new Exception("ACTION为空字符串");
            }

            if ("com.mellemex.cloud.WRITE_TO_SIMCARD".equals(action)) {
                // SIM writes read only the link type and MAC, and every other field keeps its
                // default.
                config.linkType = intent.getStringExtra("LINK_TYPE");
                config.bluetoothMac = intent.getStringExtra("BLUETOOTH_MAC");

                if (config.linkType == null) {
                    throw new Exception("没有指定连接模式");
                }

                // SIM writes accept only OTG or BLUETOOTH, so the serial path and NFC tag are
                // never compared on that path.
                if (!"OTG".equals(config.linkType)
                        && !"BLUETOOTH".equals(config.linkType)) {
                    throw new Exception("未知的或不支持的连接模式:" + config.linkType);
                }

                if ("BLUETOOTH".equals(config.linkType)) {
                    if (config.bluetoothMac == null) {
                        throw new Exception("BLUETOOTH_MAC错误");
                    }
                }

                return config;

            } else if ("com.mellemex.cloud.START_READ_IDCARD".equals(action)) {
                config.useSpecificServer = intent.getBooleanExtra("USE_SPECIFIC_SERVER", false);
                config.serverAddress = intent.getStringExtra("SERVER_ADDRESS");
                config.serverPort = intent.getIntExtra("SERVER_PORT", 0);
                config.linkType = intent.getStringExtra("LINK_TYPE");
                config.bluetoothMac = intent.getStringExtra("BLUETOOTH_MAC");
                config.nfcParcelable = intent.getParcelableExtra("NFC_PARCELABLE");
                config.serialPortDevPath = intent.getStringExtra("SERIALPORT_DEV_PATH");
                config.serialPortBaudRate = intent.getIntExtra("SERIALPORT_BAUDRATE", -1);
                config.serialPortFlag = intent.getIntExtra("SERIALPORT_FLAG", -1);

                // A missing SERVER_ADDRESS becomes the empty string, so the check below and
                // addSpecificServer never receive null.
                if (config.serverAddress == null) {
                    config.serverAddress = "";
                }
                if (config.useSpecificServer) {
                    // With useSpecificServer set, an empty address or port 0 is rejected. For
                    // example, an address with no SERVER_PORT extra gets the getIntExtra default
                    // of 0 and throws.
                    if (config.serverAddress.equals("") || config.serverPort == 0) {
                        throw new Exception("指定使用特定的服务器时，服务器的地址或端口错误");
                    }
                }

                if (config.linkType == null) {
                    throw new Exception("没有指定连接模式");
                }

                if (!"SERIALPORT".equals(config.linkType)
                        && !"OTG".equals(config.linkType)
                        && !"NFC".equals(config.linkType)
                        && !"BLUETOOTH".equals(config.linkType)) {
                    throw new Exception("未知的连接模式:" + config.linkType);
                }

                if ("BLUETOOTH".equals(config.linkType)) {
                    if (config.bluetoothMac == null) {
                        throw new Exception("BLUETOOTH_MAC错误");
                    }
                }

                if ("NFC".equals(config.linkType)) {
                    if (config.nfcParcelable == null) {
                        throw new Exception("NFC_PARCELABLE错误");
                    }
                }

                // A serial port needs a non-empty device path and a baud rate other than -1; the
                // flag is not checked.
                if ("SERIALPORT".equals(config.linkType)) {
                    if (config.serialPortDevPath == null
                            || config.serialPortDevPath.equals("")) {
                        throw new Exception("SERIALPORT_DEV_PATH没有指定");
                    }
                    if (config.serialPortBaudRate == -1) {
                        throw new Exception("SERIALPORT_BAUDRATE没有指定");
                    }
                }
                return config;
            } else {
                throw new Exception("错误的ACTION");
            }

        }
    }

}
