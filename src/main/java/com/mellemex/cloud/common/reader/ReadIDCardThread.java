/*
 * Reads an ID card through a device link and a remote decoding server, one read per thread. run()
 * starts the device (except for ExNFCLink), gets a device id, and waits for a complete start frame
 * from the device. If the start frame's guid is in the static person cache, the read ends at once.
 * Otherwise run() authenticates, connects to the first reachable server, uploads an encrypted copy
 * of the start frame, and relays frames both ways until the server sends a success frame, which is
 * decrypted and parsed into a PersonInfo. Each outcome goes through readCardSuccess or
 * readCardFailed, which report at most once and tear down on a separate thread.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.util.Log;

import com.mellemex.cipher.MelleMexCipher;
import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.link.BluetoothLink;
import com.mellemex.cloud.common.link.ExNFCLink;
import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.link.OTGLink;
import com.mellemex.cloud.common.link.SerialPortLink;
import com.mellemex.cloud.common.util.AuthenticaitonUtil;
import com.mellemex.cloud.common.util.DeviceIdUtil;
import com.mellemex.cloud.common.util.DeviceUtil;
import com.mellemex.cloud.common.util.IDCardUtil;
import com.mellemex.cloud.protocol.IDCardCommProtocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.queue.CircularFifoQueue;

/**
 * Each instance serves a single read: setLink refuses a second link, the reported flag is never
 * reset, and a Thread can only be started once.
 */
public class ReadIDCardThread extends Thread {
    /**
     * Both callbacks run on a new thread that readCardSuccess or readCardFailed starts, and only
     * after destory() has returned.
     */
    public interface ReadIDCardThreadListener {
        void onReadCardSuccess(PersonInfo personInfo);
        void onReadCardFailed(String errorMsg);
    }

    public static final String tag = ReadIDCardThread.class.getSimpleName();
    public static final int MAX_RETRY_COUNT = 3;
    /**
     * The timer restarts each time the server sends at least one byte, so this limits silence from
     * the server, not the length of the whole exchange.
     */
    public static final long SERVER_RECEIVE_TIMEOUT = 5 * 1000;
    /**
     * Counted from just before the detection loop, so device start and the device id lookup do not
     * use it up.
     */
    public static final long DETECT_IDCARD_TIMEOUT = 2 * 1000;
    public static final int PERSON_INFO_CACHE_QUEUE_SIZE = 50;
    /**
     * Milliseconds that the cached start frame stays valid.
     */
    public static final int MAX_CACHED_FIRST_DATA_TIME_LIFE_TIME = 10 * 60 * 1000;

    List<Server> servers = new ArrayList<Server>();
    List<Server> specificServers = new ArrayList<Server>();
    /**
     * Volatile because the setter may be called from another thread; run() reads it once, after
     * the start frame arrives.
     */
    volatile boolean useSpecificServer = false;
    ReadIDCardThreadListener listener = null;
    Link link = null;
    Context context;
    String client = "";
    String deviceId = "";
    /**
     * Device bytes build up here until a full frame is present; a put past the 4096-byte capacity
     * throws, and run() then reports a buffer overflow.
     */
    ByteBuffer linkBuffer;
    ByteBuffer netBuffer;
    byte[] receiveBuffer = null;
    int receiveSize = -1;
    /**
     * -1 means the current frame's header has not been measured yet; it is set back to -1 after
     * each frame is taken.
     */
    int linkDataFrameLength = -1;
    int netDataFrameLength = -1;
    /**
     * Counts fail frames from the server; the check is > MAX_RETRY_COUNT, so the fourth fail frame
     * ends the read.
     */
    int retryCount = 0;
    /**
     * The socket and its streams are fields so that destory() can close them from the teardown
     * thread.
     */
    Socket socket = null;
    InputStream netIn = null;
    OutputStream netOut = null;
    /**
     * Set by destory(); both loops in run() check it and stop without reporting anything
     * themselves.
     */
    volatile boolean stopWork = false;
    /**
     * Holds the guid of the latest start frame and is stamped onto the parsed person, so later
     * lookups by that guid hit the cache.
     */
    String guid = "";
    /**
     * Static, so every instance shares it; once it holds 50 entries, each add evicts the oldest
     * entry.
     */
    static CircularFifoQueue<PersonInfo> personInfoCacheQueue = new CircularFifoQueue<PersonInfo>(PERSON_INFO_CACHE_QUEUE_SIZE);
    /**
     * An encrypted copy of the first start frame, and the time it was made.
     */
    byte cachedFirstDataFrame[] = null;
    long cachedFirstDataFrameTimestamp = 0;
    /**
     * Set by the first outcome, so a cancel that races the end of run() is reported once.
     */
    final AtomicBoolean reported = new AtomicBoolean(false);

    public ReadIDCardThread(Context context) {
        this.context = context;
        linkBuffer = ByteBuffer.allocateDirect(4096);
        netBuffer = ByteBuffer.allocateDirect(4096);
        receiveBuffer = new byte[1024];
    }

    public void setUseSpecificServer(boolean useSpecificServer) {
        this.useSpecificServer = useSpecificServer;
    }

    public void addSpecificServer(String ip, int port) {
        specificServers.add(new Server(ip, port));
    }

    /**
     * client depends on the link type; a link of any other type leaves it as "".
     */
    public void setLink(Link link) throws Exception {
        if (null != this.link) {
            throw new Exception("已经存在一个通信链路，禁止重复赋值");
        }

        this.link = link;

        if (link instanceof BluetoothLink) {
            client = "new_android";
        } else if (link instanceof ExNFCLink) {
            client = "new_nfc";
        } else if (link instanceof OTGLink) {
            client = "new_android";
        } else if (link instanceof SerialPortLink) {
            client = "new_android";
        }
    }

    public void setListener(ReadIDCardThreadListener listener) {
        this.listener = listener;
    }

    /**
     * destory() joins this reader thread, and a thread that joins itself never returns, so the
     * teardown and the callback run on a new thread. compareAndSet lets only the first of success,
     * failure or cancel through.
     */
    private void readCardSuccess(final PersonInfo personInfo) {
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                destory();

                if (null != listener) {
                    listener.onReadCardSuccess(personInfo);
                }
            }
        }.start();
    }

    /**
     * Same guard as readCardSuccess, so a cancel that arrives after a success, or a second
     * failure, is dropped.
     */
    private void readCardFailed(final String errorMsg) {
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                destory();

                if (null != listener) {
                    listener.onReadCardFailed(errorMsg);
                }
            }
        }.start();
    }

    /**
     * May be called from any thread; it stops the loops through destory() and reports a failure,
     * unless the read has already reported its outcome.
     */
    public void cancelReadCard() {
        readCardFailed("读卡被取消");
    }

    /**
     * Scans up to 50 entries in order and returns a new PersonInfo built from the first entry with
     * a matching guid, or null when none matches.
     */
    private PersonInfo getPersonInfoFromCache(String guid) {
        for (PersonInfo person : personInfoCacheQueue) {
            if (person.getGuid().equals(guid)) {
                return new PersonInfo(person);
            }
        }

        return null;
    }

    /**
     * Duplicates are found by id number, not guid, so a person read again under a new guid keeps
     * the older entry and its older guid.
     */
    private void addPersonInfoToCache(PersonInfo personInfo) {
        for (PersonInfo person : personInfoCacheQueue) {
            if (personInfo.getIdNumber().equals(person.getIdNumber())) {
                return;
            }
        }
        personInfoCacheQueue.add(new PersonInfo(personInfo));
    }

    /**
     * Order matters: stopWork ends the loops, join() waits for run() to finish, and only then are
     * the streams, the socket and the device closed, so run() is no longer using them. Before
     * start(), join() returns at once.
     */
    public void destory() {
        stopWork = true;

        try {
            join();
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }

        try {
            if (null != netIn) {
                netIn.close();
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }

        try {
            if (null != netOut) {
                netOut.close();
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }

        try {
            if (null != socket) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }

        DeviceUtil.stopDevice(link);
    }

    @Override
    public void run() {
        // Each precondition check reports its own failure and ends run().
        if (null == link) {
            readCardFailed("没有注入Link");
            return;
        }

        if (!link.isConnected()) {
            readCardFailed("没有与设备建立连接");
            return;
        }

        // ExNFCLink is not started, and its id comes from DeviceIdUtil and the context; other
        // links are started and then queried for a device info map.
        if (!(link instanceof ExNFCLink)) {
            if (!DeviceUtil.startDevice(link)) {
                readCardFailed("启动读卡器失败");
                return;
            }
        }

        try {
            if (link instanceof ExNFCLink) {
                deviceId = DeviceIdUtil.generateDeviceId(context);
            } else {
                Map<String, String> deviceInfo = DeviceUtil.getDeviceInfo(link);
                if (null == deviceInfo) {
                    readCardFailed("获取设备信息失败");
                    return;
                }

                deviceId = deviceInfo.get(DeviceUtil.DEVICE_ID_KEY);
            }
        } catch (Exception e) {
            readCardFailed("获取设备信息失败");
            return;
        }

        long startDetectIDCardTimestamp = System.currentTimeMillis();
        while (!stopWork) {
            if (System.currentTimeMillis() - startDetectIDCardTimestamp > DETECT_IDCARD_TIMEOUT) {
                readCardFailed("未检测到身份证");
                return;
            }

            try {
                receiveSize = link.read(receiveBuffer);
            } catch (Exception e) {
                readCardFailed("读卡出现异常:" + e.getMessage());
                return;
            }

            // A negative count means nothing arrived; the loop polls again, and the timeout at the
            // top still applies.
            if (receiveSize < 0) {
                continue;
            }

            try {
                linkBuffer.put(receiveBuffer, 0, receiveSize);
            } catch (Exception e) {
                readCardFailed("设备链路缓冲区溢出");
                return;
            }

            // The length comes from the header as soon as enough bytes are in. For example, a
            // 300-byte frame that arrives as 200 and then 100 bytes is measured after the first
            // read (when HEADER_LENGTH ≤ 200) and taken after the second.
            if (linkDataFrameLength < 0 && linkBuffer.position() >= IDCardCommProtocol.HEADER_LENGTH) {
                linkDataFrameLength = IDCardCommProtocol.calculateTotalLength(linkBuffer);
            }

            if (linkDataFrameLength <= 0) {
                continue;
            }

            if (linkBuffer.position() < linkDataFrameLength) {
                continue;
            }

            linkBuffer.flip();
            byte[] linkDataFrame = new byte[linkDataFrameLength];
            linkBuffer.get(linkDataFrame, 0, linkDataFrameLength);

            // The device's first frame must be a start frame; anything else ends the read.
            if (!IDCardCommProtocol.isFirstPackage(linkDataFrame)) {
                readCardFailed("错误的数据包,不是起始包");
                return;
            }
            guid = IDCardUtil.getGuid(linkDataFrame);

            // A cache hit ends the read without authentication or any network traffic.
            PersonInfo personInfo = getPersonInfoFromCache(guid);
            if (null != personInfo) {
                readCardSuccess(personInfo);
                return;
            }

            // Only an encrypted copy is kept for upload; the plain linkDataFrame is not sent.
            cacheFirstDataFrame(linkDataFrame);

            // clear() drops any bytes after the start frame, whereas the relay loop keeps them
            // with compact().
            linkDataFrameLength = -1;
            linkBuffer.clear();

            try {
                AuthenticaitonUtil.authenticate(client, deviceId);
            } catch (Exception e) {
                readCardFailed(e.getMessage());
                return;
            }

            // The server list is rebuilt here, either from the servers added with
            // addSpecificServer or from the ones that authentication allocated.
            servers.clear();
            if (useSpecificServer) {
                servers.addAll(specificServers);
            } else {
                servers.addAll(AuthenticaitonUtil.getAllocatedServer());
            }

            if (servers.isEmpty()) {
                readCardFailed("没有可用的解码服务器");
                return;
            }

            // Servers are tried in order with a 2000 ms connect timeout. A failed attempt closes
            // and nulls the socket and streams and tries the next server, and the first success
            // breaks out, so socket is non-null afterwards only if a connection was made.
            for (Server server : servers) {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), 2000);
                    socket.setTcpNoDelay(true);
                    netIn = socket.getInputStream();
                    netOut = socket.getOutputStream();
                } catch (Exception e) {
                    try {
                        netIn.close();
                    } catch (Exception ex) {
                        Log.e(tag, Log.getStackTraceString(ex));
                    } finally {
                        netIn = null;
                    }

                    try {
                        netOut.close();
                    } catch (Exception ex) {
                        Log.e(tag, Log.getStackTraceString(ex));
                    } finally {
                        netOut = null;
                    }

                    try {
                        socket.close();
                    } catch (Exception ex) {
                        Log.e(tag, Log.getStackTraceString(ex));
                    } finally {
                        socket = null;
                    }

                    continue;
                }

                break;
            }

            if (null == socket) {
                readCardFailed("连接解码服务器失败");
                return;
            }

            try {
                // This is null once the cached frame is ten minutes old, and then nothing is
                // uploaded before relaying starts.
                byte[] cachedFirstDataFrame = getCachedFirstDataFrame();
                if (null != cachedFirstDataFrame) {
                    netOut.write(cachedFirstDataFrame);
                }
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                readCardFailed("上传数据至解码服务器失败");
                return;
            }

            // Each pass reads the device and forwards any complete frame, checks the server
            // timeout, then polls the server and handles any complete reply.
            for (long startReceiveDataFromServerTimestamp = System.currentTimeMillis(); !stopWork; ) {
                try {
                    receiveSize = link.read(receiveBuffer);
                } catch (Exception e) {
                    readCardFailed("读卡出现异常:" + e.getMessage());
                    return;
                }

                if (receiveSize >= 0) {
                    try {
                        linkBuffer.put(receiveBuffer, 0, receiveSize);
                    } catch (Exception e) {
                        readCardFailed("设备链路缓冲区溢出");
                        return;
                    }
                    if (linkDataFrameLength < 0 && linkBuffer.position() >= IDCardCommProtocol.HEADER_LENGTH) {
                        linkDataFrameLength = IDCardCommProtocol.calculateTotalLength(linkBuffer);
                    }
                    if (linkDataFrameLength > 0) {
                        if (linkBuffer.position() >= linkDataFrameLength) {
                            linkBuffer.flip();
                            byte[] relayLinkDataFrame = new byte[linkDataFrameLength];
                            linkBuffer.get(relayLinkDataFrame, 0, linkDataFrameLength);

                            // A further start frame from the device updates guid and is encrypted
                            // in place before it is forwarded.
                            if (IDCardCommProtocol.isFirstPackage(relayLinkDataFrame)) {
                                guid = IDCardUtil.getGuid(relayLinkDataFrame);
                                MelleMexCipher.encryptFirstDataFrame(relayLinkDataFrame, linkDataFrameLength);
                            }

                            try {
                                netOut.write(relayLinkDataFrame);
                            } catch (Exception e) {
                                Log.e(tag, Log.getStackTraceString(e));
                                readCardFailed("上传数据至解码服务器失败");
                                return;
                            }

                            linkDataFrameLength = -1;
                            // compact() keeps the bytes of the next device frame for the following
                            // pass.
                            linkBuffer.compact();
                        }
                    }
                }

                if (System.currentTimeMillis() - startReceiveDataFromServerTimestamp > SERVER_RECEIVE_TIMEOUT) {
                    readCardFailed("从服务器接收数据超时");
                    return;
                }

                try {
                    // Polling available() keeps a silent server from blocking the loop; a count of
                    // 0 lets the next pass read the device again.
                    if (netIn.available() > 0) {
                        receiveSize = netIn.read(receiveBuffer);
                    } else {
                        receiveSize = 0;
                    }

                    if (receiveSize > 0) {
                        startReceiveDataFromServerTimestamp = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    readCardFailed("从解码服务器接收数据异常");
                    return;
                }

                if (receiveSize < 0) {
                    continue;
                }

                try {
                    netBuffer.put(receiveBuffer, 0, receiveSize);
                } catch (Exception e) {
                    readCardFailed("网络缓冲区溢出");
                    return;
                }

                if (netDataFrameLength < 0 && netBuffer.position() >= IDCardCommProtocol.HEADER_LENGTH) {
                    netDataFrameLength = IDCardCommProtocol.calculateTotalLength(netBuffer);
                }

                if (netDataFrameLength <= 0) {
                    continue;
                }

                if (netBuffer.position() < netDataFrameLength) {
                    continue;
                }

                netBuffer.flip();
                byte[] netDataFrame = new byte[netDataFrameLength];
                netBuffer.get(netDataFrame, 0, netDataFrameLength);

                // Any frame that is not a success frame goes down to the device, and fail frames
                // also count as retries. With MAX_RETRY_COUNT 3, fail frames one to three are
                // forwarded and the fourth ends the read.
                if (!IDCardCommProtocol.isSuccessPackage(netDataFrame)) {
                    if (IDCardCommProtocol.isFailPackage(netDataFrame)) {
                        if (++retryCount > MAX_RETRY_COUNT) {
                            readCardFailed("读卡失败，达到最大重试次数");
                            return;
                        }
                    }

                    try {
                        link.write(netDataFrame, 0, netDataFrameLength);
                    } catch (Exception e) {
                        readCardFailed("下行数据至设备失败:" + e.getMessage());
                        return;
                    }

                    netDataFrameLength = -1;
                    netBuffer.compact();
                    continue;
                }

                // Decrypts in place before the frame is parsed.
                MelleMexCipher.decryptLastDataFrame(netDataFrame, netDataFrameLength);

                PersonInfo person = IDCardUtil.getPersonInfo(netDataFrame);
                if (null == person) {
                    readCardFailed("解析身份信息错误");
                    return;
                }
                // Stamping the guid lets a later start frame with the same guid be served from the
                // cache.
                person.setGuid(guid);
                addPersonInfoToCache(person);

                readCardSuccess(person);

                return;
            }

            // Reached when stopWork ends the relay loop; nothing is reported here.
            return;
        }
    }

    /**
     * The copy is encrypted over its full length, and the timestamp starts its ten-minute
     * lifetime.
     */
    private void cacheFirstDataFrame(byte[] firstDataFrame) {
        cachedFirstDataFrame = new byte[firstDataFrame.length];
        System.arraycopy(firstDataFrame, 0,
                cachedFirstDataFrame, 0,
                cachedFirstDataFrame.length);
        MelleMexCipher.encryptFirstDataFrame(cachedFirstDataFrame, cachedFirstDataFrame.length);
        cachedFirstDataFrameTimestamp = System.currentTimeMillis();
    }

    /**
     * For example, a frame 599,999 ms old is returned, and one 600,000 ms old gives null.
     */
    private byte[] getCachedFirstDataFrame() {
        if (System.currentTimeMillis() - cachedFirstDataFrameTimestamp < MAX_CACHED_FIRST_DATA_TIME_LIFE_TIME) {
            return cachedFirstDataFrame;
        }

        return null;
    }
}
