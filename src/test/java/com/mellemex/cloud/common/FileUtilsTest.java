/*
 * Checks FileUtils under Robolectric, with external storage mounted unless a test changes it. A
 * saved User and a saved picture read back and appear in the history listing in that order. A
 * long-term card's User prints as one underscore-joined line. A file holding another class reads
 * as null. Nothing is saved or listed once storage is unmounted. An asset folder copies into the
 * app's files directory.
 */
package com.mellemex.cloud.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Before
    public void setUp() {
        // Each test starts with storage mounted, since saving and listing need it, as the
        // unmounted test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void savesAUserAndAPictureReadsThemBackAndListsThem() {
        User user = new User();
        user.id = "110101199001011234";
        user.name = "张三";
        user.headImg = new byte[] { 1, 2, 3 };
        assertTrue(FileUtils.SaveUser(user));
        User read = FileUtils.getUser(user.id);
        assertEquals("张三", read.name);
        assertArrayEquals(user.headImg, read.headImg);

        // The picture is saved under the serial alone and read back by that name with ".png"
        // appended.
        assertTrue(FileUtils.savePicture("1122334455667788", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        Bitmap picture = FileUtils.getBitmap("1122334455667788.png");
        assertEquals(4, picture.getWidth());
        assertEquals(3, picture.getHeight());

        // History lists file names: the user under its id and the picture with its suffix.
        assertEquals(Arrays.asList(user.id, "1122334455667788.png"), FileUtils.getHistory());
    }

    @Test
    public void aUserOfALongTermCardIsWrittenOut() {
        User user = new User();
        user.date = "1";
        user.guid = "1122334455667788";
        user.name = "张三";
        user.sexL = "男";
        user.nationL = "汉";
        user.brithday = "19900101";
        user.id = "110101199001011234";
        user.address = "北京市";
        user.exper = "20150101";
        // The trailing spaces are trimmed on output. The dates are reformatted: "19900101" prints
        // as "1990年01月01日" and "20150101" as "2015.01.01".
        user.exper2 = "长期      ";
        user.issue = "北京市公安局";
        assertEquals("1_1122334455667788_张三_男_汉_1990年01月01日_110101199001011234_北京市_2015.01.01_长期_北京市公安局",
                user.toString());
    }

    @Test
    public void aUserFileHoldingAnotherClassIsNotRead() throws Exception {
        // This is the directory getUser reads from, so a Date written here exercises the class
        // check on reading.
        File online = new File(Environment.getExternalStorageDirectory(), "com.mellemex.reader/online");
        online.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(online, "other")))) {
            out.writeObject(new Date());
        }
        assertNull(FileUtils.getUser("other"));
    }

    @Test
    public void nothingIsSavedOrListedWithoutStorage() {
        // This overrides setUp's mounted state for this test only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        User user = new User();
        user.id = "1";
        assertFalse(FileUtils.SaveUser(user));
        assertNull(FileUtils.getHistory());
    }

    @Test
    public void copiesAnAssetFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Relies on the test assets holding a firmware folder with version.txt and reader.bin.
        FileUtils.copyAssetDirToFiles(context, "firmware");
        assertEquals("version=2.1\n", new String(Files.readAllBytes(new File(context.getFilesDir(), "firmware/version.txt").toPath()), "UTF-8"));
        assertEquals("reader firmware image", new String(Files.readAllBytes(new File(context.getFilesDir(), "firmware/reader.bin").toPath()), "UTF-8"));
    }
}
