/*
 * Builds a decrypted card answer by hand and checks that IDCardUtil.getPersonInfo maps each text
 * field, the photo and the fingerprint. A truncated frame or an unknown sex or nation code must
 * give null, and getGuid must read the serial out of a start frame.
 */
package com.mellemex.cloud.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.protocol.IDCardCommProtocol;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IDCardUtilTest {

    /**
     * A decrypted success frame: the card's answer, with text (name 30, sex 2, nation 4,
     * birthday 16, address 70, id number 36, authority 30, term begin 16, term end 16 bytes),
     * photo and the given fingerprint block.
     */
    static byte[] successFrame(String sex, String nation, byte[] fingerPrint) {
        // Each field is padded to its width in characters; encoded in UTF-16LE below, each
        // character takes two bytes, which gives the byte widths listed above.
        String text = String.format("%-15s%-1s%-2s%-8s%-35s%-18s%-15s%-8s%-8s", "王小明", sex, nation, "20010909",
                "上海市徐汇区漕溪北路88号", "31010420010909002X", "上海市公安局徐汇分局", "20190601", "长期");
        // 14 bytes of head, 256 of text, 1024 of photo, the fingerprint and one trailing byte.
        byte[] answer = new byte[14 + 256 + 1024 + fingerPrint.length + 1];
        System.arraycopy(new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69 }, 0, answer, 0, 5);
        // Padding to 128 characters makes exactly 256 bytes of UTF-16LE.
        byte[] textBytes = String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(textBytes, 0, answer, 14, 256);
        Arrays.fill(answer, 270, 1294, (byte) 0x33);
        System.arraycopy(fingerPrint, 0, answer, 1294, fingerPrint.length);
        return IDCardCommProtocol.buildFrame(0x09, 0x02, answer);
    }

    @Test
    public void parsesEveryValueOfASuccessFrame() {
        byte[] fingerPrint = { 0x43, 0x01, 0x02 };
        // Sex code 2 and nation code 03 map to 女 and 回.
        PersonInfo person = IDCardUtil.getPersonInfo(successFrame("2", "03", fingerPrint));
        assertEquals("王小明", person.getName());
        assertEquals("女", person.getSex());
        assertEquals("回", person.getNation());
        assertEquals("20010909", person.getBirthday());
        assertEquals("上海市徐汇区漕溪北路88号", person.getAddress());
        assertEquals("31010420010909002X", person.getIdNumber());
        assertEquals("上海市公安局徐汇分局", person.getIssueAuthority());
        assertEquals("20190601", person.getTermBegin());
        assertEquals("长期", person.getTermEnd());
        byte[] photo = new byte[1024];
        Arrays.fill(photo, (byte) 0x33);
        assertArrayEquals(photo, person.getPhoto());
        assertArrayEquals(fingerPrint, person.getFingerPrint());

        // An empty fingerprint block comes back as null, not as an empty array.
        assertNull(IDCardUtil.getPersonInfo(successFrame("1", "01", new byte[0])).getFingerPrint());
    }

    @Test
    public void aShortOrUnreadableFrameGivesNoPerson() {
        byte[] frame = successFrame("1", "01", new byte[0]);
        // Cut to 1300 of its 1303 bytes (1295 of answer plus 8 of framing), the frame is too short
        // to parse.
        assertNull(IDCardUtil.getPersonInfo(Arrays.copyOf(frame, 1300)));
        assertNull(IDCardUtil.getPersonInfo(successFrame("X", "01", new byte[0])));
        assertNull(IDCardUtil.getPersonInfo(successFrame("1", "99", new byte[0])));
    }

    @Test
    public void theGuidIsTheSerialOfTheStartFrame() {
        byte[] payload = { 0, 0, 0, 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88 };
        // Payload bytes 4 to 11 become the GUID as hex.
        assertEquals("1122334455667788", IDCardUtil.getGuid(IDCardCommProtocol.buildFrame(0x02, 0x07, payload)));
    }
}
