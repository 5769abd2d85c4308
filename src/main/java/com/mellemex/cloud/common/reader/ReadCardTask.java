/*
 * Runs one card read on its own thread by relaying frames between a card reader Link and a remote
 * decoding server over TCP. run checks the link, gets a device ID and loads the server list
 * through ServerConfig. It then opens the reader for non-NFC links and connects to the first
 * reachable server. It loops, sending each complete link frame to the server and writing each
 * complete server frame back to the link, until an identity frame is parsed. The outcome is
 * reported once, from a helper thread that first calls close(); the package-private fields must be
 * set before start().
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.util.Log;

import com.mellemex.cloud.protocol.FrameParser;
import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.link.ExNFCLink;
import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.link.NFCLink;
import com.mellemex.cloud.common.util.CodecUtil;
import com.mellemex.cloud.common.util.DeviceProbe;
import com.mellemex.cloud.common.util.IdCardParser;
import com.mellemex.cloud.common.util.ServerConfig;
import com.mellemex.handset.Rfid;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReadCardTask extends Thread {
    private static String tag = ReadCardTask.class.getSimpleName();
    public interface ReadCardCallback {
        void onReadCardSuccess(final PersonInfo personInfo);
        void onReadCardFailed(final String msg);
    }

    /**
     * Filled in run from either specificServers or ServerConfig, then tried in list order.
     */
    private List<Server> candidateServers = new ArrayList<>();  //候选解码服务器列表
    List<Server> specificServers = new ArrayList<>(); //保存外部指定的解码服务器
    volatile boolean useSpecificServer = false;

    private byte[] tmpBuffer = null;        //临时缓冲区
    private int linkReadLen = -1;           //临时变量
    /**
     * Cached length of the frame at the front of linkBuffer, -1 until at least 6 bytes are
     * buffered; netFrameLen does the same for netBuffer.
     */
    private int linkFrameLen = -1;          //目前链路ByteBuffer中包含的不完整指令帧长度
    private int netFrameLen = -1;           //目前网络ByteBuffer中包含的不完整指令帧长度

    private ByteBuffer linkBuffer;          //保存链路上读到的数据
    private ByteBuffer netBuffer;           //保存网络上读到的数据

    private String deviceId = "";           //设备ID
    String appKey = "";                     //按链路类型设置的标识

    /**
     * Counts short identity-marked frames from the server; the fourth one ends the read.
     */
    private int     retryCount = 0;         //重试次数

    private Context context;                //上下文
    Link link = null;                       //链路
    private Socket socket = null;           //解码服务器Socket连接
    private InputStream socketIn = null;    //输入流
    private OutputStream socketOut = null;  //输出流
    ReadCardCallback listener = null;       //回调

    private volatile boolean cancelled = false; //控制终止线程
    /**
     * Shared by the failure and success paths, so at most one callback fires, whichever outcome,
     * including a cancel, comes first.
     */
    private final AtomicBoolean reported = new AtomicBoolean(false); //只上报第一个结果

    public ReadCardTask(Context context) {
        this.context = context;
        linkBuffer = ByteBuffer.allocateDirect(4096);
        netBuffer = ByteBuffer.allocateDirect(4096);
        tmpBuffer = new byte[1024];
    }

    private void reportFailure(final String reason) {
        if (!reported.compareAndSet(false, true))
            return;
        // close() joins this task's thread, so it runs on a fresh thread; called directly from
        // run() it would wait for its own thread to end. The listener therefore hears back on this
        // helper thread.
        new Thread() {
            @Override
            public final void run() {
                close();
                if (listener != null) {
                    listener.onReadCardFailed(reason);
                }
            }
        }.start();
    }

    /**
     * Cancelling goes through the failure path, so the listener gets onReadCardFailed, unless the
     * task has already reported its outcome.
     */
    public final void cancel() {
        reportFailure("读卡被取消");
    }

    public final void close() {
        // Tells the relay loop to stop; join then waits for run to return before the socket and
        // reader are closed.
        cancelled = true;

        try {
            join();
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }

        // Each resource is closed in its own try, so one failure does not skip the rest.
        try {
            if(socketIn != null)
                socketIn.close();
        }
        catch(Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
        }

        try {
            if(socketOut != null)
                socketOut.close();
        }
        catch(Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
        }

        try {
            if(socket != null)
                socket.close();
        }
        catch(Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
        }

        DeviceProbe.closeReader(link);
    }
    
    @Override
    public void run() {
    	//验证标准程序有效期
    	Date now = Calendar.getInstance().getTime();
    	// Fails before any other check once the current time is after this fixed cutoff.
    	Date armValidDate = new GregorianCalendar(2017, 8, 1).getTime();
    	if (now.after(armValidDate)) {
    		reportFailure("程序已经过期，无法读卡");
    		return;
    	}
    	
    	//验证Link实例
        if (link == null) {
            reportFailure("没有注入Link");
            return;
        }

        if (!link.isConnected()) {
            reportFailure("没有与设备建立连接");
            return;
        }

        //获取设备ID
        try {
            // NFC links take the ID from the Android context; other links query the device, and a
            // null map or any exception ends the read.
            if (link instanceof NFCLink || link instanceof ExNFCLink)
            	deviceId = CodecUtil.getDeviceId(context);
        	else {
        		Map idMap = DeviceProbe.getDeviceInfo(link);
                if (idMap == null) {
                    reportFailure("获取设备信息失败");
                    return;
                }
        		deviceId = (String) idMap.get("DEVICE_ID_KEY");
        	}
        }
        catch (Exception e) {
            reportFailure("获取设备信息失败");
            return;
        }

        //加载解码服务器IP, port
        try {
            ServerConfig.load(appKey, deviceId);
        } catch (Exception e) {
            reportFailure(e.getMessage());
            return;
        }

        // When useSpecificServer is set, the configured list is ignored entirely, even if
        // specificServers is empty, which then fails just below.
        candidateServers.clear();
        if(useSpecificServer)
            candidateServers.addAll(specificServers);
        else
            candidateServers.addAll(ServerConfig.getServers());

        if (candidateServers.isEmpty()) {
            reportFailure("没有可用的解码服务器");
            return;
        }

        //打开读卡器
        if (!(link instanceof NFCLink || link instanceof ExNFCLink) && !DeviceProbe.openReader(link)) {
            reportFailure("启动读卡器失败");
            return;
        }

        //连接解码服务器
        for (Server server : candidateServers) {
            try {
                socket = new Socket();
                // Each attempt gets a fresh Socket and a 2000 ms connect timeout; the first server
                // that connects is kept.
                socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), 2000);
                socket.setTcpNoDelay(true);
                socketIn = socket.getInputStream();
                socketOut = socket.getOutputStream();
            }
            catch (Exception e) {
                // Resources from the failed attempt are closed one by one; a stream that was never
                // obtained makes its close fail, which is only logged.
                try {
                    socketIn.close();
                } catch (Exception ee) {
                    Log.e(tag, Log.getStackTraceString(ee));
                }
                socketIn = null;

                try {
                    socketOut.close();
                } catch (Exception ee) {
                    Log.e(tag, Log.getStackTraceString(ee));
                }
                socketOut = null;

                try {
                    socket.close();
                } catch (Exception ee) {
                    Log.e(tag, Log.getStackTraceString(ee));
                }
                socket = null;
                continue;
            }

            break;
        }

        // socket is non-null only if the loop broke after a successful connect, because every
        // failed attempt resets it.
        if (socket == null) {
            reportFailure("连接解码服务器失败");
            return;
        }

        //读卡处理
        long start = System.currentTimeMillis();

        // Polls the link and then the server on each pass; cancelled is set by close().
        while(!cancelled) {
            //从链路读指令
            try {
                linkReadLen = link.read(tmpBuffer);
            } catch (Exception e) {
                reportFailure("读卡出现异常:" + e.getMessage());
                return;
            }

            if (linkReadLen >= 0) {
                try {
                    // Overflowing the 4096-byte buffer ends the read instead of losing bytes.
                    linkBuffer.put(tmpBuffer, 0, linkReadLen);
                } catch (Exception e) {
                    reportFailure("设备链路缓冲区溢出");
                    return;
                }

                //计算linkBuffer中包含的第一条指令长度
                if (linkFrameLen < 0 && linkBuffer.position() >= 6)
                    linkFrameLen = FrameParser.getFrameLength(linkBuffer);

                //当linkBuffer也包含了一条完整的指令，则把该指令转发给解码服务器才继续读
                if (linkFrameLen > 0 && linkBuffer.position() >= linkFrameLen) {
                    // flip then get takes exactly one frame from the front; compact below shifts
                    // any following bytes to index 0 and reopens the buffer for writing.
                    linkBuffer.flip();
                    byte[] frame = new byte[linkFrameLen];
                    linkBuffer.get(frame, 0, frame.length);

                    // Frames whose byte 2 is 7 go through Rfid.setFEValue, and the array it
                    // returns is what gets uploaded.
                    if (frame.length >= 6 && frame[2] == 7) { //类型为7的帧需要处理FE的值
                        frame = Rfid.setFEValue(linkFrameLen - 7, 6, frame);
                    }

                    //将指令发送到解码服务器
                    try {
                        socketOut.write(frame);
                    } catch (Exception e) {
						Log.e(tag, Log.getStackTraceString(e));
						reportFailure("上传数据至解码服务器失败");
						return;
                    }

                    //链路缓冲区重置（后面的compact会自动往前移动）
                    linkFrameLen = -1;
                    linkBuffer.compact();
                }
            }
            
            //读超时5s
            if (System.currentTimeMillis() - start > 5000) {
                reportFailure("从服务器接收数据超时");
                return;
            }

            //读取可用字节
            try {
                // available() is checked first so the loop does not wait on an idle socket and can
                // return to the link; at most 1024 bytes are read per pass.
                int availableLen = socketIn.available();
                if (availableLen > 0)
                    linkReadLen = socketIn.read(tmpBuffer);
                else
                    linkReadLen = 0;

                // Resetting start here makes the 5000 ms limit count from the last bytes received
                // from the server, not from the start of the read.
                if (linkReadLen > 0)
                    start = System.currentTimeMillis();
            } catch (Exception e) {
                reportFailure("从解码服务器接收数据异常");
                return;
            }

            // linkReadLen now holds the socket byte count; zero adds nothing but still lets a
            // frame already buffered be handled.
            if (linkReadLen >= 0) {
                try {
                    netBuffer.put(tmpBuffer, 0, linkReadLen);
                } catch (Exception e) {
                    reportFailure("网络缓冲区溢出");
                    return;
                }

                if (netFrameLen < 0 && netBuffer.position() >= 6)
                    netFrameLen = FrameParser.getFrameLength(netBuffer);

                if (netFrameLen > 0 && netBuffer.position() >= netFrameLen) {
                    netBuffer.flip();
                    byte[] frame = new byte[netFrameLen];
                    netBuffer.get(frame, 0, frame.length);

                    //身份信息帧
                    if (frame.length >= 6 && frame.length >= 1000 && frame[1] == 9 && frame[2] == 2) {
                        // A frame of at least 1000 bytes with byte 1 equal to 9 and byte 2 equal
                        // to 2 is the identity result; Rfid.getFEValue extracts its payload for
                        // IdCardParser, and a null parse fails the read.
                        byte[] personData = Rfid.getFEValue(frame.length - 7, 6, frame);
                        PersonInfo info = IdCardParser.parse(personData);
                        if (info == null) {
                            reportFailure("解析身份信息错误");
                            return;
                        }

                        // If a failure or cancel was already reported, the parsed info is dropped
                        // without a callback.
                        if (!reported.compareAndSet(false, true))
                            return;
                        new Thread() {
                            @Override
                            public final void run() {
                                close();
                                if (listener != null) {
                                    listener.onReadCardSuccess(info);
                                }
                            }
                        }.start();
                        return;
                    }

                    //重试次数>3则返回错误
                    if (frame.length >= 6 && frame.length >= 19 && frame.length < 1000 && frame[1] == 9 && frame[2] == 2) {
                        // Frames of 19 to 999 bytes with the same markers count as retries; the
                        // first three are still forwarded to the link, and the fourth fails the
                        // read.
                        retryCount++;
                        if (retryCount > 3) {
                            reportFailure("读卡失败，达到最大重试次数");
                            return;
                        }
                    }

                    //将从解码服务器接收到的指令下传到链路
                    try {
                        // Every other server frame, counted retries included, goes down to the
                        // device unchanged.
                        link.write(frame,0, netFrameLen);
                    } catch (Exception e) {
                        reportFailure("下行数据至设备失败:" + e.getMessage());
                        return;
                    }

                    //网络缓冲区重置（后面的compact会自动往前移动）
                    netFrameLen = -1;
                    netBuffer.compact();
                }
            }
        }
    }
}
