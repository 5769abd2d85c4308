/*
 * Runs ReadCardService end to end under Robolectric against a card file, a DecodeServer, a Cloud
 * and a ReaderDevice plugged in over a pty, Bluetooth or USB, or a card answering NFC. Each test
 * delivers intents through ServiceHost and checks the result broadcast: a full card read, a SIM
 * answer or a failure with its message. setUp must empty the static card cache before every test,
 * and tearDown destroys the services before closing the servers.
 */
package com.mellemex.cloud.common.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ServiceHost.intent;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.mellemex.cloud.common.link.LinkFactory;
import com.mellemex.cloud.common.link.OTGLink;
import com.mellemex.cloud.common.reader.ReadIDCardThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import stubs.Card;
import stubs.Cloud;
import stubs.DecodeServer;
import stubs.ReaderDevice;
import stubs.ReaderShadows;
import stubs.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class ReadCardServiceTest {
    static final String MAC = "BLUETOOTH_MAC=00:11:22:33:44:55";
    /**
     * ServiceHost.intent turns the baud rate and flag into int extras and the rest into strings;
     * the device path is the one the serial test passes first to ReaderDevice.overPty.
     */
    static final String[] SERIAL_PORT = { "LINK_TYPE=SERIALPORT", "SERIALPORT_DEV_PATH=" + ServiceHost.SERIAL_PORT,
            "SERIALPORT_BAUDRATE=115200", "SERIALPORT_FLAG=0" };

    ServiceHost host = new ServiceHost();
    Card card;
    DecodeServer decodeServer;
    Cloud cloud;
    ReaderDevice reader;

    @Before
    public void setUp() throws Exception {
        card = new Card(new File("stubs/cards/card1.txt"));
        decodeServer = new DecodeServer(0);
        // Cloud is given the decode server's port; readsThroughTheSpecificServer gives it a closed
        // port instead and still reads by naming the decode server in the intent.
        cloud = new Cloud(decodeServer.getPort());
        host.listen();
        // the card cache outlives each test, and every read here must reach the decode server
        Field cache = ReadIDCardThread.class.getDeclaredField("personInfoCacheQueue");
        cache.setAccessible(true);
        ((Collection<?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
        if (reader != null) {
            reader.close();
        }
        cloud.close();
        decodeServer.close();
    }

    /**
     * Waits up to 15 seconds for the next broadcast; when none comes it returns null and the
     * assertions that follow fail on it.
     */
    Intent send(Intent intent) throws Exception {
        host.deliver(intent);
        return host.await(15000);
    }

    void assertCard(Intent result) {
        // The service's error message is the assertion message, so a failed read shows why; the
        // expected values are those of the card file loaded in setUp.
        assertEquals(result.getStringExtra("ERROR_MESSAGE"), true, result.getBooleanExtra("READ_IDCARD_RESULT", false));
        assertEquals("张三", result.getStringExtra("NAME"));
        assertEquals("男", result.getStringExtra("SEX"));
        assertEquals("汉", result.getStringExtra("NATION"));
        assertEquals("19900101", result.getStringExtra("BIRTHDAY"));
        assertEquals("110101199001011234", result.getStringExtra("IDNUMBER"));
        assertEquals("北京市东城区景山前街4号", result.getStringExtra("ADDRESS"));
        assertEquals("20150101", result.getStringExtra("TERM_BEGIN"));
        assertEquals("20350101", result.getStringExtra("TERM_END"));
        assertEquals("北京市公安局东城分局", result.getStringExtra("ISSUE_AUTHORITY"));
        assertEquals("1122334455667788", result.getStringExtra("GUID"));
        assertArrayEquals(new byte[] { 0x57, 0x4C, 0x54, 0x01 }, Arrays.copyOf(result.getByteArrayExtra("PHOTO"), 4));
        // the card holder's data goes to the hosting app alone
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), result.getPackage());
    }

    void assertFailure(String message, Intent result) {
        // Defaulting to true makes an absent result extra count as a success, which fails the
        // check.
        assertFalse(result.getBooleanExtra("READ_IDCARD_RESULT", true));
        assertEquals(message, result.getStringExtra("ERROR_MESSAGE"));
    }

    Intent nfcRead(byte[] cardAnswer) throws Exception {
        Intent intent = intent("START_READ_IDCARD", "LINK_TYPE=NFC");
        // The Tag carries the card's serial as its id, and nfcCard makes every IsoDep transceive
        // return cardAnswer.
        intent.putExtra("NFC_PARCELABLE", ReaderShadows.nfcCard(card.serial(), cardAnswer));
        return send(intent);
    }

    @Test
    public void readsOverSerialPortThenTheSameCardFromTheCache() throws Exception {
        reader = ReaderDevice.overPty(ServiceHost.SERIAL_PORT, ServiceHost.SERIAL_PORT + "Device", card);
        assertCard(send(intent("START_READ_IDCARD", SERIAL_PORT)));

        // With both servers closed, the second read can only succeed from the card cache that the
        // first read filled.
        cloud.close();
        decodeServer.close();
        assertCard(send(intent("START_READ_IDCARD", SERIAL_PORT)));
    }

    @Test
    public void readsOverBluetooth() throws Exception {
        reader = ServiceHost.bluetoothReader(card);
        assertCard(send(intent("START_READ_IDCARD", "LINK_TYPE=BLUETOOTH", MAC)));
    }

    @Test
    public void readsOverOtg() throws Exception {
        reader = ReaderShadows.usbReader(card);
        assertCard(send(intent("START_READ_IDCARD", "LINK_TYPE=OTG")));
    }

    @Test
    public void readsOverNfc() throws Exception {
        assertCard(nfcRead(card.answer()));
    }

    @Test
    public void anOtgLinkConnectsOnceTheReaderIsPluggedIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OTGLink link = (OTGLink) LinkFactory.createOTGLink(context);
        try {
            // No USB device is listed yet, so connect() must throw with the not-found message.
            link.connect();
            fail();
        } catch (Exception e) {
            assertEquals("没有找到读卡设备", e.getMessage());
        }

        reader = ReaderShadows.usbReader(null);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usbManager.getDeviceList().values().iterator().next();
        // usbReader plugs the device in with permission; revoking it makes connect() ask for
        // permission instead of connecting at once.
        shadowOf(usbManager).revokePermission(device, context.getPackageName());
        link.connect();
        // the user grants the permission that connect() asked for
        context.sendBroadcast(new Intent("com.mellemex.cloud.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The permission broadcast is handled on the main looper, so the looper must be idled
        // before the link can report connected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(link.isConnected());
    }

    @Test
    public void aSlowDeviceLoginStillSendsTheStartFrame() throws Exception {
        // the phone's NFC hands the start frame over once
        cloud.delay = 1000;
        assertCard(nfcRead(card.answer()));
    }

    @Test
    public void aCancelDuringTheDeviceLoginEndsTheReadOnce() throws Exception {
        cloud.close();
        // A Cloud whose decode port has nothing listening, slowed as above, keeps the read inside
        // the device login when the cancel arrives.
        cloud = new Cloud(closedPort());
        cloud.delay = 1000;
        reader = ServiceHost.bluetoothReader(card);
        host.deliver(intent("START_READ_IDCARD", "LINK_TYPE=BLUETOOTH", MAC));
        Thread.sleep(500);
        assertFailure("读卡被取消", send(intent("CANCEL_READ_IDCARD")));
        // No second broadcast within two seconds shows that the cancelled read ended only once.
        assertNull(host.await(2000));
    }

    /**
     * Binds a free port and closes it at once, giving a port with nothing listening unless
     * something takes it in between.
     */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void readsThroughTheSpecificServer() throws Exception {
        int closedPort = closedPort();
        cloud.close();
        cloud = new Cloud(closedPort);
        reader = ServiceHost.bluetoothReader(card);
        // The read succeeds only because SERVER_ADDRESS and SERVER_PORT point at the decode
        // server, as Cloud's own port is closed.
        assertCard(send(intent("START_READ_IDCARD", "LINK_TYPE=BLUETOOTH", MAC, "USE_SPECIFIC_SERVER=true",
                "SERVER_ADDRESS=127.0.0.1", "SERVER_PORT=" + decodeServer.getPort())));
    }

    @Test
    public void aMissingDeviceLoginEndsTheRead() throws Exception {
        cloud.close();
        reader = ServiceHost.bluetoothReader(card);
        assertFailure("设备认证失败,请确认网络连接是否正常", send(intent("START_READ_IDCARD", "LINK_TYPE=BLUETOOTH", MAC)));
    }

    @Test
    public void aSilentDecodeServerEndsTheRead() throws Exception {
        // A backlog of one lets the connection be made, but nothing ever accepts or answers it, so
        // the service runs into its receive timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            reader = ServiceHost.bluetoothReader(card);
            assertFailure("从服务器接收数据超时", send(intent("START_READ_IDCARD", "LINK_TYPE=BLUETOOTH", MAC,
                    "USE_SPECIFIC_SERVER=true", "SERVER_ADDRESS=127.0.0.1", "SERVER_PORT=" + silent.getLocalPort())));
        }
    }

    @Test
    public void failsWithTheMessageOfABadIntent() throws Exception {
        assertFailure("没有指定连接模式", send(intent("START_READ_IDCARD")));
    }

    @Test
    public void cancelEndsTheRead() throws Exception {
        // With no card the read ends on its own only with the no-card failure, so getting the
        // cancel message shows that the cancel cut in first.
        reader = ServiceHost.bluetoothReader(null);
        host.deliver(intent("START_READ_IDCARD", "LINK_TYPE=BLUETOOTH", MAC));
        Thread.sleep(500);
        assertFailure("读卡被取消", send(intent("CANCEL_READ_IDCARD")));
    }

    @Test
    public void stopDestroysTheReaderClosesTheLinkAndStopsTheService() throws Exception {
        reader = ServiceHost.bluetoothReader(null);
        host.deliver(intent("START_READ_IDCARD", "LINK_TYPE=BLUETOOTH", MAC));
        Thread.sleep(500);

        // The stop intent makes ReadCardService stop itself, which deliver reports as true after
        // destroying it.
        assertTrue(host.deliver(intent("STOP_READ_IDCARD")));
        assertFailure("读卡被取消", host.await(1000));
        assertFalse(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
    }

    @Test
    public void writesToTheSimOverBluetooth() throws Exception {
        reader = ServiceHost.bluetoothReader(null);
        // ServiceHost.intent parses DATA from hex into bytes. The ISO 7816 UPDATE BINARY writes
        // three bytes, and the reader answers with the status 90 00 alone.
        Intent written = send(intent("WRITE_TO_SIMCARD", "LINK_TYPE=BLUETOOTH", MAC, "DATA=00D6000003010203"));
        assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, written.getByteArrayExtra("DATA"));

        // READ BINARY of three bytes returns the bytes written above followed by 90 00, so the
        // write reached the ReaderDevice.
        Intent read = send(intent("WRITE_TO_SIMCARD", "LINK_TYPE=BLUETOOTH", MAC, "DATA=00B0000003"));
        assertTrue(read.getBooleanExtra("READ_SIMCARD_RESULT", false));
        assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0x90, 0x00 }, read.getByteArrayExtra("DATA"));

        // Without DATA the service answers with a failure and its DATA-null message instead of
        // writing.
        Intent empty = send(intent("WRITE_TO_SIMCARD", "LINK_TYPE=BLUETOOTH", MAC));
        assertFalse(empty.getBooleanExtra("READ_SIMCARD_RESULT", true));
        assertEquals("DATA为NULL", empty.getStringExtra("ERROR_MESSAGE"));
    }

    @Test
    public void writesToTheSimOverOtg() throws Exception {
        reader = ReaderShadows.usbReader(null);
        // A SELECT of 7F20 over USB; the reader answers 9F 0F, the same two bytes SIMReaderTest
        // uses as a first answer.
        Intent selected = send(intent("WRITE_TO_SIMCARD", "LINK_TYPE=OTG", "DATA=A0A40000027F20"));
        assertTrue(selected.getBooleanExtra("READ_SIMCARD_RESULT", false));
        assertArrayEquals(new byte[] { (byte) 0x9F, 0x0F }, selected.getByteArrayExtra("DATA"));
    }

    @Test
    public void theFourthFailedAttemptEndsTheRead() throws Exception {
        // Every transceive returns an empty answer, so each attempt fails until the retry limit
        // ends the read with its message.
        assertFailure("读卡失败，达到最大重试次数", nfcRead(new byte[0]));
    }

    @Test
    public void noCardOnTheReaderEndsTheRead() throws Exception {
        reader = ServiceHost.bluetoothReader(null);
        // A ReaderDevice without a card makes the service give up with the no-card message.
        assertFailure("未检测到身份证", send(intent("START_READ_IDCARD", "LINK_TYPE=BLUETOOTH", MAC)));
    }
}
