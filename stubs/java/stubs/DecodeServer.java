/*
 * Stand-in for the decode server, on TCP. On a reader's start frame it sends the reader a read
 * command, one at a time; on the reader's answer it sends a 09 02 success frame carrying that
 * answer, transformed with Rfid.setFEValue, and on an empty answer a 19-byte failed-attempt frame.
 */
package stubs;

import com.mellemex.cloud.protocol.IDCardCommProtocol;
import com.mellemex.handset.Rfid;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class DecodeServer extends Thread {
	private static final byte[] READ_COMMAND = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00,
			0x03, 0x30, 0x01, 0x32 };
	private static final byte[] READ_FAILED = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00,
			0x04, 0x00, 0x00, 0x41, 0x45 };

	private final ServerSocket serverSocket;

	/**
	 * Port 0 takes any free port.
	 */
	public DecodeServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				new Thread() {
					@Override
					public void run() {
						serve(socket);
					}
				}.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket socket) {
		try (Socket connection = socket) {
			DataInputStream in = new DataInputStream(connection.getInputStream());
			OutputStream out = connection.getOutputStream();
			// a start frame that the reader repeats while the read command is unanswered starts no
			// second read
			boolean reading = false;
			while (true) {
				byte[] header = new byte[6];
				in.readFully(header);
				byte[] frame = Arrays.copyOf(header, ((header[4] & 0xFF) << 8) + (header[5] & 0xFF) + 8);
				in.readFully(frame, 6, frame.length - 6);
				if (IDCardCommProtocol.isFirstPackage(frame)) {
					if (!reading) {
						out.write(IDCardCommProtocol.buildFrame(0x09, 0x01, READ_COMMAND));
						reading = true;
					}
					continue;
				}
				reading = false;
				if (frame.length == 8) {
					out.write(IDCardCommProtocol.buildFrame(0x09, 0x02, READ_FAILED));
				} else {
					byte[] result = IDCardCommProtocol.buildFrame(0x09, 0x02, Arrays.copyOfRange(frame, 6, frame.length - 2));
					out.write(Rfid.setFEValue(result.length - 7, 6, result));
				}
			}
		} catch (IOException e) {
			// the reader's side went away
		}
	}
}
