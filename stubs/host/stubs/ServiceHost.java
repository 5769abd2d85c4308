/*
 * The host of the start: runs ReadCardService and NFCActiveService under Robolectric as an app
 * would, with the stand-ins of stubs/, delivers the intents given in the system property "start"
 * in order and prints every broadcast that the services send. See the README's start command.
 * The reader stand-in holds the given card behind the pty, the Bluetooth socket and the USB port
 * (ReaderShadows), and the same card answers NFC. The tests use it to start the services and to
 * wait for their broadcasts.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.mellemex.cloud.common.service.NFCActiveService;
import com.mellemex.cloud.common.service.ReadCardService;
import com.mellemex.cloud.common.util.BufferUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ServiceHost {
	public static final String ACTION_PREFIX = "com.mellemex.cloud.";
	public static final String SERIAL_PORT = "/tmp/ttyCardReader";
	public static final int DECODE_PORT = 8002;
	private static final List<String> INT_EXTRAS = Arrays.asList("SERVER_PORT", "SERIALPORT_BAUDRATE", "SERIALPORT_FLAG");

	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<ReadCardService> readCardService = null;
	private ServiceController<NFCActiveService> nfcActiveService = null;
	private int startId = 0;

	/**
	 * Receives the services' result broadcasts from here on.
	 */
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "FINISH_READ_IDCARD", "FINISH_READ_SIMCARD", "NFC_SEARCH_FINISH",
				"NFC_REGISTER_FINISH" }) {
			filter.addAction(ACTION_PREFIX + action);
		}
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Starts the intent's service as Android does, creating it first when it isn't running.
	 * Returns whether the service stopped itself, after which it is destroyed.
	 */
	public boolean deliver(Intent intent) {
		if (intent.getAction().startsWith(ACTION_PREFIX + "NFC_")) {
			if (nfcActiveService == null) {
				nfcActiveService = Robolectric.buildService(NFCActiveService.class).create();
			}
			nfcActiveService.withIntent(intent).startCommand(0, ++startId);
			return false;
		}
		if (readCardService == null) {
			readCardService = Robolectric.buildService(ReadCardService.class).create();
		}
		readCardService.withIntent(intent).startCommand(0, ++startId);
		if (shadowOf(readCardService.get()).isStoppedBySelf()) {
			readCardService.destroy();
			readCardService = null;
			return true;
		}
		return false;
	}

	/**
	 * The next broadcast, or null when none comes within the timeout.
	 */
	public Intent await(long timeout) throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeout; broadcasts.isEmpty(); Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				return null;
			}
		}
		return broadcasts.remove(0);
	}

	public void destroy() {
		if (readCardService != null) {
			readCardService.destroy();
		}
		if (nfcActiveService != null) {
			nfcActiveService.destroy();
		}
	}

	/**
	 * Wires a reader stand-in to the Bluetooth socket that every Bluetooth device gives here.
	 */
	public static ReaderDevice bluetoothReader(Card card) throws Exception {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ShadowBluetoothSocket shadow = shadowOf(socket);
		ReaderDevice reader = new ReaderDevice(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), card);
		reader.start();
		return reader;
	}

	/**
	 * An intent from its action's short name and KEY=VALUE extras: the ports, baud rate and flag
	 * are ints, true and false booleans, DATA hex bytes, anything else a string.
	 */
	public static Intent intent(String action, String... extras) {
		Intent intent = new Intent(ACTION_PREFIX + action);
		for (String extra : extras) {
			String key = extra.substring(0, extra.indexOf('='));
			String value = extra.substring(key.length() + 1);
			if (INT_EXTRAS.contains(key)) {
				intent.putExtra(key, Integer.parseInt(value));
			} else if (value.equals("true") || value.equals("false")) {
				intent.putExtra(key, Boolean.parseBoolean(value));
			} else if (key.equals("DATA")) {
				intent.putExtra(key, Card.hex(value));
			} else {
				intent.putExtra(key, value);
			}
		}
		return intent;
	}

	@Test
	public void start() throws Exception {
		List<String> words = new ArrayList<String>(Arrays.asList(System.getProperty("start", "").trim().split("\\s+")));
		Card card = null;
		if (words.get(0).startsWith("CARD=")) {
			card = new Card(new File(words.remove(0).substring("CARD=".length())));
		}
		List<Intent> intents = new ArrayList<Intent>();
		for (int i = 0; i < words.size(); ) {
			String action = words.get(i++);
			int first = i;
			while (i < words.size() && words.get(i).contains("=")) {
				i++;
			}
			Intent intent = intent(action, words.subList(first, i).toArray(new String[0]));
			if (card != null && action.equals("START_READ_IDCARD") && "NFC".equals(intent.getStringExtra("LINK_TYPE"))
					&& !intent.hasExtra("NFC_PARCELABLE")) {
				// the Tag that Android hands the app when the card touches the phone
				intent.putExtra("NFC_PARCELABLE", ReaderShadows.nfcCard(card.serial(), card.answer()));
			}
			intents.add(intent);
		}
		if (intents.isEmpty() || words.get(0).isEmpty()) {
			System.out.println("usage: stubs/start [CARD=<card file>] ACTION [KEY=VALUE ...] [ACTION ...]");
			return;
		}

		DecodeServer decodeServer = new DecodeServer(DECODE_PORT);
		Cloud cloud = new Cloud(DECODE_PORT);
		ReaderDevice serialReader = ReaderDevice.overPty(SERIAL_PORT, SERIAL_PORT + "Device", card);
		ReaderDevice bluetoothReader = bluetoothReader(card);
		ReaderDevice usbReader = ReaderShadows.usbReader(card);
		listen();
		try {
			for (int i = 0; i < intents.size(); i++) {
				Intent intent = intents.get(i);
				System.out.println(">> " + describe(intent));
				if (deliver(intent)) {
					System.out.println("   ReadCardService stopped itself");
				}
				String next = i + 1 < intents.size() ? intents.get(i + 1).getAction() : "";
				boolean cancelNext = next.endsWith("CANCEL_READ_IDCARD") || next.endsWith("STOP_READ_IDCARD");
				long timeout = cancelNext ? 500 : intent.getAction().endsWith("STOP_READ_IDCARD") ? 1000 : 15000;
				long end = System.currentTimeMillis() + timeout;
				for (Intent broadcast; (broadcast = await(end - System.currentTimeMillis())) != null; ) {
					System.out.println("<< " + describe(broadcast));
					if (!cancelNext) {
						break;
					}
				}
			}
		} finally {
			destroy();
			serialReader.close();
			bluetoothReader.close();
			usbReader.close();
			cloud.close();
			decodeServer.close();
		}
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.getAction().substring(ACTION_PREFIX.length()));
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())) {
			Object value = extras.get(key);
			if (value instanceof byte[]) {
				byte[] bytes = (byte[]) value;
				value = "byte[" + bytes.length + "] " + BufferUtil.dump(Arrays.copyOf(bytes, Math.min(bytes.length, 16)), "")
						+ (bytes.length > 16 ? "..." : "");
			}
			text.append("\n   ").append(key).append(" = ").append(value);
		}
		return text.toString();
	}
}
