/*
 * Stand-in data for an ID card, read from a UTF-8 text file of key=value lines (see
 * stubs/cards): serial (8 bytes in hex), name, sex and nation (codes), birthday, address,
 * idNumber, issueAuthority, termBegin, termEnd, photo (hex of up to 1024 bytes).
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Card {
	private final Properties values = new Properties();

	public Card(File file) throws IOException {
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			values.load(reader);
		}
	}

	public byte[] serial() {
		return hex(values.getProperty("serial"));
	}

	/**
	 * The card's answer to a read command: AA AA AA 96 69, the length of what follows it,
	 * 00 00 90, the text and photo lengths, 256 bytes of text, 1024 bytes of photo, a check byte.
	 */
	public byte[] answer() {
		String text = field("name", 15) + field("sex", 1) + field("nation", 2) + field("birthday", 8)
				+ field("address", 35) + field("idNumber", 18) + field("issueAuthority", 15)
				+ field("termBegin", 8) + field("termEnd", 8);
		byte[] textBytes = String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE);
		byte[] photo = new byte[1024];
		byte[] givenPhoto = hex(values.getProperty("photo", ""));
		System.arraycopy(givenPhoto, 0, photo, 0, Math.min(givenPhoto.length, photo.length));

		byte[] answer = new byte[14 + textBytes.length + photo.length + 1];
		byte[] header = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 0, 0x00, 0x00, (byte) 0x90,
				0x01, 0x00, 0x04, 0x00 };
		System.arraycopy(header, 0, answer, 0, header.length);
		answer[5] = (byte) ((answer.length - 7) >> 8);
		answer[6] = (byte) (answer.length - 7);
		System.arraycopy(textBytes, 0, answer, 14, textBytes.length);
		System.arraycopy(photo, 0, answer, 14 + textBytes.length, photo.length);
		byte check = 0;
		for (int i = 5; i < answer.length - 1; i++) {
			check ^= answer[i];
		}
		answer[answer.length - 1] = check;
		return answer;
	}

	private String field(String key, int length) {
		String value = values.getProperty(key, "");
		return String.format("%-" + length + "s", value).substring(0, length);
	}

	static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
