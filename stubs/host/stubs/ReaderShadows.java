/*
 * Stand-ins for the USB reader and the NFC ID card, part of the start's host: Robolectric's USB
 * and IsoDep shadows, made to answer as the stand-ins' reader and card do. The tests use them too.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ReaderShadows {

	/**
	 * Every IsoDep answers with the card's answer that nfcCard() or a test sets.
	 */
	@Implements(IsoDep.class)
	public static class CardIsoDep extends ShadowIsoDep {
		public static byte[] answer = new byte[0];

		@Implementation
		protected byte[] transceive(byte[] data) {
			return answer;
		}
	}

	/**
	 * Bulk transfers go to the reader stand-in that usbReader() plugs in: out to its input, in
	 * from its output, waiting up to the timeout.
	 */
	@Implements(UsbDeviceConnection.class)
	public static class UsbReader extends ShadowUsbDeviceConnection {
		static InputStream fromReader;
		static OutputStream toReader;

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			try {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					toReader.write(buffer, offset, length);
					return length;
				}
				for (long end = System.currentTimeMillis() + timeout; fromReader.available() == 0
						&& System.currentTimeMillis() < end; ) {
					Thread.sleep(5);
				}
				return fromReader.read(buffer, offset, Math.min(length, fromReader.available()));
			} catch (Exception e) {
				return -1;
			}
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}
	}

	/**
	 * Plugs in the USB reader that OTGLink looks for, with permission given, and a reader
	 * stand-in behind it.
	 */
	public static ReaderDevice usbReader(Card card) throws Exception {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x8888, 0x0001, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket hostSide = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			Socket readerSide = server.accept();
			UsbReader.toReader = hostSide.getOutputStream();
			UsbReader.fromReader = hostSide.getInputStream();
			ReaderDevice reader = new ReaderDevice(readerSide.getInputStream(), readerSide.getOutputStream(), card);
			reader.start();
			return reader;
		}
	}

	/**
	 * Touches the phone with a card: every IsoDep answers with the given answer, and the Tag that
	 * Android hands the app carries the card's serial as its id.
	 */
	public static Tag nfcCard(byte[] serial, byte[] answer) {
		CardIsoDep.answer = answer;
		return Tag.createMockTag(serial, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0);
	}
}
