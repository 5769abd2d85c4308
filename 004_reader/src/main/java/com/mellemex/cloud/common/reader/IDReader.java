/*
 * Wraps a ReadCardTask so callers can start and cancel a card read and get one result through
 * IDReaderListener. startReadCard builds a new task from the current link and server settings and
 * starts its thread. The task calls back into this object, which drops its reference to the task
 * and forwards the outcome. A new start is ignored until one of those callbacks has arrived.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.util.Log;

import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.link.BluetoothLink;
import com.mellemex.cloud.common.link.ExNFCLink;
import com.mellemex.cloud.common.link.Link;
import com.mellemex.cloud.common.link.NFCLink;
import com.mellemex.cloud.common.link.OTGLink;

import java.util.ArrayList;
import java.util.List;

public class IDReader implements ReadCardTask.ReadCardCallback {
	public final static String tag = IDReader.class.getSimpleName();

	/**
	 * Copied into each new task at start, so adding or clearing servers later does not change a
	 * read already running.
	 */
	private List<Server> specificServers = new ArrayList<>();
	private boolean useSpecificServer = false;
	private Context context;
	private Link link;
	private ReadCardTask readTask = null;
	private IDReaderListener listener = null;
	
	public IDReader(Context context) {
		this.context = context;
	}
	
	public void setLink(Link link) {
		this.link = link;
	}
	
	public void setListener(IDReaderListener l) {
		listener = l;
	}

    public void setUseSpecificServer(boolean use) {
        this.useSpecificServer = use;
    }

    public void addSpecificServer(String ip, int port) {
        specificServers.add(new Server(ip, port));
    }

    public void clearSpecificServer() {
        specificServers.clear();
    }

	/**
	 * Does nothing while a task is in progress; readTask goes back to null only in the two
	 * callbacks below.
	 */
	public void startReadCard() {
		if (readTask != null)
			return;
		
		readTask = new ReadCardTask(context);
		readTask.listener = this;
		
		try {
			if (readTask.link != null)
				throw new Exception("已经存在一个通信链路，禁止重复赋值");
			readTask.link = link;
			//按链路类型设置标识
			if (link instanceof BluetoothLink)
				readTask.appKey = "android";
			else if (link instanceof NFCLink)
				readTask.appKey = "nfc";
			else if (link instanceof ExNFCLink)
				readTask.appKey = "new_nfc";
			else if (link instanceof OTGLink)
				readTask.appKey = "android";
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
			notifyFailed(e.getMessage());
			return;
		}

        readTask.useSpecificServer = useSpecificServer;
        for(Server s : specificServers)
            readTask.specificServers.add(new Server(s.getIp(), s.getPort()));

		readTask.start();
	}

	/**
	 * The task reports cancellation through onReadCardFailed unless it has already reported its
	 * outcome, and that callback also frees this reader for a new start.
	 */
	public void cancelReadCard() {
		if (readTask != null)
			readTask.cancel();
	}

	private void notifyFailed(String msg) {
		if (listener != null)
			listener.onReadCardFailed(msg);
	}

	/**
	 * Called on a helper thread that the task starts after closing itself, not on the thread that
	 * called startReadCard.
	 */
	@Override
	public void onReadCardSuccess(PersonInfo person) {
		readTask = null;
		if (listener != null)
			listener.onReadCardSuccess(person);
	}

	@Override
	public void onReadCardFailed(String msg) {
		readTask = null;
		notifyFailed(msg);
	}
	
	public interface IDReaderListener {
		void onReadCardSuccess(PersonInfo person);
		void onReadCardFailed(String msg);
	}

}
