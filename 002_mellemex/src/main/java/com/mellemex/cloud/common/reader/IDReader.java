/*
 * Runs one card read at a time on a ReaderThread. startReadCard() builds the thread, hands it the
 * Link, a mode chosen from the link's class and copies of the specific-server settings, then
 * starts it. The thread reports back through the ReadCallback methods here, which clear readThread
 * so a new read may start and forward the result to IDReaderListener. cancelReadCard() and
 * destroy() ask the thread to cancel; destroy() also waits up to 550 ms on a condition that
 * notifyFailed() signals.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.util.Log;

import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.link.BluetoothLink;
import com.mellemex.cloud.common.link.ExNFCLink;
import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.link.OTGLink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 登记证件读取
 */
public class IDReader implements ReaderThread.ReadCallback {

	// 日志标签
	public static final String tag = IDReader.class.getSimpleName();

	// 上下文
	private Context context;

	// 读卡线程
	private volatile ReaderThread readThread = null;

	// 链路信息
	private Link link;

	// 是否载入特制服务器列表
	private boolean useSpecificServer = false;

	// 特制服务器列表
	private List<Server> specificServers = new ArrayList<Server>();

	// 读卡器管理回调
	public interface IDReaderListener {
		// 读取身份信息成功
		void onReadCardSuccess(PersonInfo personInfo);

		// 读取身份信息失败
		void onReadCardFailed(String errorMessage);
	}

	// 读卡器管理回调对象
	private IDReaderListener listener = null;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public IDReader(Context context) {
		this.context = context;
		// The lock and its condition let destroy() wait for a failure report.
		this.lock = new ReentrantLock();
		this.condition = lock.newCondition();
	}

	// 阻塞锁
	private Lock lock;
	/**
	 * Signalled by notifyFailed(), awaited by destroy().
	 */
	private Condition condition;

	/**
	 * 设置链路信息
	 * 
	 * @param link
	 */
	public void setLink(Link link) {
		this.link = link;
	}

	/**
	 * 设置读卡器回调管理对象
	 * 
	 * @param listener
	 */
	public void setListener(IDReaderListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置是否使用特制服务器列表
	 * 
	 * @param useSpecificServer
	 */
	public void setUseSpecificServer(boolean useSpecificServer) {
		this.useSpecificServer = useSpecificServer;
	}

	/**
	 * 添加特制服务器信息
	 * 
	 * @param ip
	 * @param port
	 */
	public void addSpecificServer(String ip, int port) {
		this.specificServers.add(new Server(ip, port));
	}

	/**
	 * 清空特制服务器信息
	 */
	public void clearSpecificServer() {
		this.specificServers.clear();
	}

	/**
	 * 开始读卡
	 */
	public synchronized void startReadCard() {
		// While a read is running, further calls do nothing; synchronized keeps two calls from
		// both creating a thread.
		if (readThread != null) {
			return;
		}
		readThread = new ReaderThread(context);
		readThread.listener = IDReader.this;

		try {
			// 注入链路，并按链路类型选择模式
			if (readThread.link != null) {
				throw new Exception("已经存在一个通信链路，禁止重复赋值");
			}
			// A Link of any other class leaves the thread's mode as its initial empty string.
			readThread.link = link;
			if (link instanceof BluetoothLink) {
				readThread.mode = "new_android";
			} else if (link instanceof ExNFCLink) {
				readThread.mode = "new_nfc";
			} else if (link instanceof OTGLink) {
				readThread.mode = "new_android";
			}
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
			notifyFailed(e.getMessage());
			return;
		}

		readThread.useSpecificServer = useSpecificServer;
		// Servers are copied, so later add or clear calls don't touch a read already running.
		for (Server server : specificServers) {
			readThread.specificServers.add(new Server(server.getIp(), server
					.getPort()));
		}

		readThread.start();
	}

	/**
	 * 取消读卡
	 */
	public synchronized void cancelReadCard() {
		if (readThread != null) {
			try {
				readThread.cancel();
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * 唤醒阻塞
	 * 
	 * @param errorMessage
	 */
	private void notifyFailed(String errorMessage) {
		// signalAll must be called while holding the lock; it releases a destroy() waiting in
		// await.
		lock.lock();
		condition.signalAll();
		lock.unlock();
		if (listener != null) {
			listener.onReadCardFailed(errorMessage);
		}
	}

	@Override
	public void onReadCardSuccess(PersonInfo personInfo) {
		// Cleared before the listener runs, so the listener may start the next read from its
		// callback.
		readThread = null;
		if (listener != null) {
			listener.onReadCardSuccess(personInfo);
		}
	}

	@Override
	public void onReadCardFailed(String errorMessage) {
		readThread = null;
		notifyFailed(errorMessage);
	}

	/**
	 * 清理并销毁
	 */
	public void destroy() {
		if (readThread != null) {
			try {
				readThread.cancel();
			} catch (Exception e) {
				return;
			}

			// 同步等待
			lock.lock();
			try {
				// Waits at most 550 ms and returns early when a failure report signals the
				// condition; a cancel reports failure from another thread, so it normally ends
				// this wait.
				condition.await(550, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lock.unlock();
		}
	}

}
