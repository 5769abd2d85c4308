package com.mellemex.cloud.common.link;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.mellemex.cloud.protocol.IDCardCommProtocol;

/**
 * The phone's own NFC in the reader's place: the card's answers come back as reader frames, and
 * connect() queues the start frame that a reader sends when a card lies on it.
 */
public class ExNFCLink implements Link {
	private Tag tag;
	private IsoDep isoDep = null;
	private final ByteQueue frames = new ByteQueue();
	private boolean connected = false;

	public ExNFCLink(Tag tag) {
		this.tag = tag;
	}

	@Override
	public void connect() throws Exception {
		isoDep = IsoDep.get(tag);
		if (isoDep == null) {
			throw new Exception("不支持的NFC卡片");
		}
		isoDep.connect();
		connected = true;

		// the card serial stands at offset 10 of a start frame, 4 bytes into the payload
		byte[] payload = new byte[12];
		byte[] serial = tag.getId();
		System.arraycopy(serial, 0, payload, 4, Math.min(serial.length, 8));
		byte[] frame = IDCardCommProtocol.buildFrame(0x02, 0x07, payload);
		frames.add(frame, 0, frame.length);
	}

	@Override
	public void disconnect() throws Exception {
		connected = false;
		if (isoDep != null) {
			isoDep.close();
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public int read(byte[] data) throws Exception {
		return frames.take(data, 10);
	}

	/**
	 * Sends the frame's payload to the card and queues the answer under the frame's type.
	 */
	@Override
	public void write(byte[] data, int offset, int count) throws Exception {
		byte[] command = new byte[count - 8];
		System.arraycopy(data, offset + 6, command, 0, command.length);
		byte[] answer = isoDep.transceive(command);
		byte[] frame = IDCardCommProtocol.buildFrame(data[offset + 1], data[offset + 2], answer);
		frames.add(frame, 0, frame.length);
	}
}
