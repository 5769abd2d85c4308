/*
 * Runs one ID card read at a time on a ReadIDCardThread over the configured Link and relays the
 * thread's result to an IDReaderListener. The readIDCardThread field marks a read in progress:
 * startReadCard() fills it, and the thread's callbacks clear it. The link and the server settings
 * are handed to each new thread before it starts, so changes made later apply only to the next
 * read. destroy() cancels a running read and waits on the lock's condition, up to 550 ms, for the
 * failure path to signal it.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.util.Log;

import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.link.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IDReader implements ReadIDCardThread.ReadIDCardThreadListener {
	private Link link;
	private Context context;
	private ReadIDCardThread readIDCardThread = null;
	public interface IDReaderListener {
		public void onReadCardSuccess(PersonInfo personInfo);
		public void onReadCardFailed(String error);
	}
	public final static String tag = IDReader.class.getSimpleName();
	private IDReaderListener listener = null;
	private List<Server> specificServers = new ArrayList<>();
	private boolean useSpecificServer = false;
	/**
	 * Used only by destroy(), which waits on the condition, and by readCardFailed(), which signals
	 * it.
	 */
	Lock mutex;
	Condition waitCondition;

	public IDReader(Context context) {
		this.context = context;
		mutex = new ReentrantLock();
        waitCondition =  mutex.newCondition();
	}

	public void setLink(Link link) {
		this.link = link;
	}

	public void setListener(IDReaderListener listener) {
		this.listener = listener;
	}

	public void setUseSpecificServer(boolean useSpecificServer) {
		this.useSpecificServer = useSpecificServer;
	}

	public void addSpecificServer(String ip, int port) {
		specificServers.add(new Server(ip, port));
	}

	public void clearSpecificServer() {
		specificServers.clear();
	}

	/**
	 * Ignored while a read is in progress. The thread field is cleared by the thread's success or
	 * failure callbacks, or here when the thread rejects the link.
	 */
	public synchronized void startReadCard() {
		if (readIDCardThread != null) {
			return;
		}

		readIDCardThread = new ReadIDCardThread(context);
		readIDCardThread.setListener(this);
		try {
			// If the thread rejects the link, this is reported as a read failure and the thread is
			// dropped without being started.
			readIDCardThread.setLink(link);
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
			readIDCardThread = null;
			readCardFailed(e.getMessage());
			return;
		}

		readIDCardThread.setUseSpecificServer(useSpecificServer);
		for (Server server : specificServers) {
			// The current list is copied into each new thread, so the thread keeps its own set of
			// servers.
			readIDCardThread.addSpecificServer(server.getIp(), server.getPort());
		}
		readIDCardThread.start();
	}

	public synchronized void cancelReadCard() {
		if (readIDCardThread != null) {
			try {
				// Cancelling does not clear the field here; only the callbacks or a rejected link
				// do.
				readIDCardThread.cancelReadCard();
			} catch (Exception e) {
			}
		}
	}

	private void readCardSuccess(PersonInfo personInfo) {
		if (listener != null) {
			listener.onReadCardSuccess(personInfo);
		}
	}

	private void readCardFailed(String error) {
		mutex.lock();
		// Wakes a destroy() that is waiting, before the listener is told; with no waiter the
		// signal does nothing.
		waitCondition.signalAll();
		mutex.unlock();
		if (listener != null) {
			listener.onReadCardFailed(error);
		}
	}

	@Override
	public void onReadCardSuccess(PersonInfo personInfo) {
		// Clearing the marker before notifying lets the listener start another read from inside
		// its callback.
		readIDCardThread = null;
		readCardSuccess(personInfo);
	}

	@Override
	public void onReadCardFailed(String error) {
		readIDCardThread = null;
		readCardFailed(error);
	}

	public void destroy(){
        if (readIDCardThread != null) {
            try {
                readIDCardThread.cancelReadCard();
            } catch (Exception e) {
                // If cancelling throws, destroy() returns at once without waiting.
                return;
            }
            mutex.lock();
            try {
                // Returns on the signal from readCardFailed() or after 550 ms, whichever comes
                // first.
                waitCondition.await(550, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mutex.unlock();
        }
	}
}
