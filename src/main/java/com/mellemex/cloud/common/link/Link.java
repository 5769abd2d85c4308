package com.mellemex.cloud.common.link;

/**
 * A byte channel to a card reader.
 */
public interface Link {
	void connect() throws Exception;

	void disconnect() throws Exception;

	boolean isConnected();

	/**
	 * Returns the number of bytes read, 0 or less when none arrived in time.
	 */
	int read(byte[] data) throws Exception;

	void write(byte[] data, int offset, int count) throws Exception;
}
