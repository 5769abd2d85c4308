/*
 * Stand-in for the card reader device, over a stream pair: a pty that socat makes for
 * SERIALPORT, or a socket's streams. It answers C2 with its device id; once started (02 01) with a
 * card, it sends the card's start frame about every half second until a command relayed from the
 * decode server (type 09) comes, which it answers with the card's answer; 02 00 stops it. SIM
 * frames go to a small SIM: SELECT answers 9F 0F, UPDATE BINARY stores, READ BINARY returns what
 * is stored and 90 00, anything else 6D 00.
 */
package stubs;

import com.mellemex.cloud.protocol.IDCardCommProtocol;
import com.mellemex.cloud.protocol.SIMProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ReaderDevice extends Thread {
	public static final byte[] DEVICE_ID = "STAND-IN-READER-0000000001".getBytes(StandardCharsets.US_ASCII);

	private final InputStream in;
	private final OutputStream out;
	private final Card card;
	private Process socat = null;
	private volatile boolean closed = false;
	private boolean started = false;
	private long lastStartFrame = 0;
	private byte[] simFile = new byte[0];

	/**
	 * card may be null: the reader then has no card on it.
	 */
	public ReaderDevice(InputStream in, OutputStream out, Card card) {
		this.in = in;
		this.out = out;
		this.card = card;
		setDaemon(true);
	}

	/**
	 * Makes a pty pair with socat, whose two ends appear as the given links, and starts a reader
	 * on the device end.
	 */
	public static ReaderDevice overPty(String hostLink, String deviceLink, Card card) throws Exception {
		Process socat = new ProcessBuilder("socat", "pty,rawer,link=" + hostLink, "pty,rawer,link=" + deviceLink)
				.redirectErrorStream(true).start();
		File device = new File(deviceLink);
		for (int i = 0; i < 100 && !(device.exists() && new File(hostLink).exists()); i++) {
			Thread.sleep(50);
		}
		ReaderDevice reader = new ReaderDevice(new FileInputStream(device), new FileOutputStream(device), card);
		reader.socat = socat;
		reader.start();
		return reader;
	}

	public void close() {
		closed = true;
		if (socat != null) {
			socat.destroy();
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[8192];
		int size = 0;
		try {
			while (!closed) {
				int available = in.available();
				if (available > 0) {
					size += in.read(buffer, size, Math.min(available, buffer.length - size));
				} else {
					Thread.sleep(5);
				}
				size = handle(buffer, size);
				if (started && card != null && System.currentTimeMillis() - lastStartFrame >= 500) {
					byte[] payload = new byte[12];
					System.arraycopy(card.serial(), 0, payload, 4, 8);
					send(IDCardCommProtocol.buildFrame(0x02, 0x07, payload));
					lastStartFrame = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			closed = true;
		}
	}

	/**
	 * Handles the whole frames at the start of the buffer and returns how many bytes are left.
	 */
	private int handle(byte[] buffer, int size) {
		while (size > 0) {
			int length;
			if (buffer[0] == (byte) 0xFF) {
				length = size < 6 ? Integer.MAX_VALUE : ((buffer[4] & 0xFF) << 8) + (buffer[5] & 0xFF) + 8;
			} else if (buffer[0] == 0x1D) {
				length = size < 3 ? Integer.MAX_VALUE : (buffer[2] & 0xFF) + 1;
			} else {
				length = 1;
			}
			if (length > size) {
				return size;
			}
			byte[] frame = Arrays.copyOf(buffer, length);
			if (frame[0] == (byte) 0xFF) {
				onReaderFrame(frame);
			} else if (frame[0] == 0x1D) {
				send(SIMProtocol.getSendDataFrame(sim(SIMProtocol.getReceiveDataFramePayload(frame))));
			}
			System.arraycopy(buffer, length, buffer, 0, size - length);
			size -= length;
		}
		return size;
	}

	private void onReaderFrame(byte[] frame) {
		int type = frame[1] & 0xFF;
		if (type == 0x02 && frame[2] == 0x00) {
			started = frame[6] == 1;
			lastStartFrame = 0;
		} else if (type == 0xC2) {
			send(IDCardCommProtocol.buildFrame(0xC2, 0x00, DEVICE_ID));
		} else if (type == 0x09) {
			started = false;
			send(IDCardCommProtocol.buildFrame(frame[1], frame[2], card != null ? card.answer() : new byte[0]));
		}
	}

	private byte[] sim(byte[] apdu) {
		int instruction = apdu.length >= 4 ? apdu[1] & 0xFF : -1;
		if (instruction == 0xA4) {
			return new byte[] { (byte) 0x9F, 0x0F };
		}
		if (instruction == 0xD6 && apdu.length >= 5) {
			simFile = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)));
			return new byte[] { (byte) 0x90, 0x00 };
		}
		if (instruction == 0xB0) {
			byte[] answer = Arrays.copyOf(simFile, simFile.length + 2);
			answer[simFile.length] = (byte) 0x90;
			return answer;
		}
		return new byte[] { 0x6D, 0x00 };
	}

	private void send(byte[] frame) {
		try {
			out.write(frame);
			out.flush();
		} catch (IOException e) {
			// the other end went away; a new connection may come to these streams
		}
	}
}
