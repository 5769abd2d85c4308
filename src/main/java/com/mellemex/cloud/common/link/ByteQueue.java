package com.mellemex.cloud.common.link;

import java.nio.ByteBuffer;

/**
 * Bytes that have arrived on a link and wait for its read().
 */
class ByteQueue {
	private final ByteBuffer buffer = ByteBuffer.allocate(65536);

	synchronized void add(byte[] bytes, int offset, int count) {
		buffer.put(bytes, offset, count);
		notifyAll();
	}

	/**
	 * Waits up to timeout ms when empty, then hands out what fits in data; 0 when nothing came.
	 */
	synchronized int take(byte[] data, long timeout) throws InterruptedException {
		if (buffer.position() == 0) {
			wait(timeout);
		}
		buffer.flip();
		int count = Math.min(data.length, buffer.remaining());
		buffer.get(data, 0, count);
		buffer.compact();
		return count;
	}
}
