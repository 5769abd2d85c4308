/*
 * Checks how SIMReader pulls answers out of what a FedLink hands it. Two send frames that arrive
 * in one chunk come back as two answers, one per read() call. Four bytes that can't hold a whole
 * frame give null.
 */
package com.mellemex.cloud.common.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.mellemex.cloud.common.util.DeviceUtilTest.FedLink;
import com.mellemex.cloud.protocol.SIMProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SIMReaderTest {

    @Test
    public void aSecondFrameOfTheSameChunkIsTheNextAnswer() throws Exception {
        FedLink link = new FedLink();
        SIMReader simReader = new SIMReader();
        simReader.setLink(link);
        // Both frames are built in the sending layout and joined into one chunk, so a single link
        // read delivers two answers at once.
        byte[] first = SIMProtocol.getSendDataFrame(new byte[] { (byte) 0x9F, 0x0F });
        byte[] second = SIMProtocol.getSendDataFrame(new byte[] { (byte) 0x90, 0x00 });
        byte[] chunk = new byte[first.length + second.length];
        System.arraycopy(first, 0, chunk, 0, first.length);
        System.arraycopy(second, 0, chunk, first.length, second.length);
        link.chunks.add(chunk);

        assertArrayEquals(new byte[] { (byte) 0x9F, 0x0F }, simReader.read());
        // the reader is unplugged once both answers are in
        link.dead = true;
        // The dead link throws on every read, so this answer can only come from what the reader
        // kept of the first chunk.
        assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, simReader.read());
    }

    @Test
    public void aFrameTooShortForItsHeaderIsNoAnswer() throws Exception {
        FedLink link = new FedLink();
        SIMReader simReader = new SIMReader();
        simReader.setLink(link);
        link.chunks.add(new byte[] { 0x1D, 0x12, 0x03, 0x01 });
        assertNull(simReader.read());
    }
}
