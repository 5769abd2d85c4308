/*
 * Checks how Firmware splits an image file into 256-byte packages. The count rounds up.
 * GetData(true) moves to the next package and returns 1 only for the last one, while
 * GetData(false) gives the current package again. packageLength holds the short last package's
 * size.
 */
package com.mellemex.cloud.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FirmwareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsThePackagesInTurnAndFlagsTheShortLastOne() throws Exception {
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) {
            // Each byte equals its index mod 256, so every package's content can be checked by
            // range.
            image[i] = (byte) i;
        }
        File file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), image);
        Firmware firmware = new Firmware(file.getPath());
        // 600 bytes are two full packages of 256 plus 88 left over, so the total is 3.
        assertEquals(3, firmware.getTotal());

        byte[] data = new byte[256];
        assertEquals(0, firmware.GetData(true, data));
        assertArrayEquals(Arrays.copyOfRange(image, 0, 256), data);
        assertEquals(0, firmware.GetData(true, data));
        assertEquals(0, firmware.GetData(false, data));
        assertArrayEquals(Arrays.copyOfRange(image, 256, 512), data);
        assertEquals(1, firmware.GetData(true, data));
        // 600 − 2 × 256 = 88, so only the first 88 bytes of data are compared.
        assertEquals(88, firmware.packageLength);
        assertArrayEquals(Arrays.copyOfRange(image, 512, 600), Arrays.copyOf(data, 88));
    }

    @Test
    public void aWholeNumberOfPackagesHasNoExtraOne() throws Exception {
        File file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), new byte[512]);
        // 512 is exactly 2 × 256, so there is no remainder and no third package.
        assertEquals(2, new Firmware(file.getPath()).getTotal());
    }
}
