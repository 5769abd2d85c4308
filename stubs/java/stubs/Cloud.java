/*
 * Stand-in for the cloud host, on HTTP at 127.0.0.1:8001. The device login is a sign-in
 * stand-in: it lets any device in and allots the given decode server. The NFC licence calls
 * always refuse, with an error status and a description.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Cloud {
	public static final String SEARCH_REFUSED = "该设备尚未开通NFC读卡授权";
	public static final String REGISTER_REFUSED = "激活码无效";

	private final HttpServer server;
	/**
	 * Milliseconds that every answer waits, as over a slow network.
	 */
	public volatile long delay = 0;

	public Cloud(int decodePort) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8001), 0);
		answer("/app/device_login/", "{\"status\":0,\"servers\":[{\"ip\":\"127.0.0.1\",\"port\":" + decodePort + "}]}");
		answer("/app/nfc_search/", "{\"errStatus\":\"UNREGISTERED\",\"description\":\"" + SEARCH_REFUSED + "\"}");
		answer("/app/nfc_register/", "{\"errStatus\":\"INVALID_CODE\",\"description\":\"" + REGISTER_REFUSED + "\"}");
		server.start();
	}

	public void close() {
		server.stop(0);
	}

	private void answer(String path, String json) {
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		server.createContext(path, exchange -> {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}
}
