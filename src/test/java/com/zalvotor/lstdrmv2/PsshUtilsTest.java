/*
 * Decodes the Base64 boxes that PsshUtils builds and checks their fields. isCtr true gives a
 * version 0 box whose data is just the key id with a 4-byte prefix. isCtr false gives a version 1
 * box that also lists the key id in its header and ends its data with a scheme value. Key ids with
 * or without dashes are accepted, and a short one is refused.
 */
package com.zalvotor.lstdrmv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PsshUtilsTest {
    private static final String KEY_ID = "01234567-89ab-cdef-0123-456789abcdef";
    private static final byte[] KID = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef,
            0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef};

    /** Reads the box header and answers its Widevine data. */
    private static byte[] parse(ByteBuffer box, int version) {
        // Fields are read in box order: size, type, and version in the top byte of the
        // version-and-flags word. Then come the 16-byte system id as two longs and, for version 1,
        // a key id count and key id. Last come the data length and the data, with nothing left
        // over.
        assertEquals(box.capacity(), box.getInt());
        assertEquals(0x70737368, box.getInt());
        assertEquals(version, box.getInt() >>> 24);
        assertEquals(0xedef8ba979d64aceL, box.getLong());
        assertEquals(0xa3c827dcd51d21edL, box.getLong());
        if (version == 1) {
            assertEquals(1, box.getInt());
            byte[] kid = new byte[16];
            box.get(kid);
            assertArrayEquals(KID, kid);
        }
        byte[] data = new byte[box.getInt()];
        box.get(data);
        assertEquals(0, box.remaining());
        return data;
    }

    @Test
    public void legacyBoxCarriesCtrAndKeyId() {
        byte[] data = parse(ByteBuffer.wrap(Base64.decode(PsshUtils.createWidevinePsshBox(KEY_ID, true), Base64.DEFAULT)), 0);
        assertArrayEquals(new byte[] {0x08, 0x01, 0x12, 0x10}, Arrays.copyOf(data, 4));
        assertArrayEquals(KID, Arrays.copyOfRange(data, 4, 20));
        assertEquals(20, data.length);
    }

    @Test
    public void cbcsBoxListsKeyIdAndScheme() {
        byte[] data = parse(ByteBuffer.wrap(Base64.decode(PsshUtils.createWidevinePsshBox(KEY_ID.replace("-", ""), false), Base64.DEFAULT)), 1);
        assertArrayEquals(new byte[] {0x12, 0x10}, Arrays.copyOf(data, 2));
        assertArrayEquals(KID, Arrays.copyOfRange(data, 2, 18));
        // The bytes after byte 18 are read as 7-bit groups, lowest first. For example, 0x80 then
        // 0x01 would give 0 | 1 << 7 = 128.
        long scheme = 0;
        for (int i = 19, shift = 0; i < data.length; i++, shift += 7) {
            scheme |= (long) (data[i] & 0x7f) << shift;
        }
        assertEquals(0x48, data[18]);
        assertEquals(0x63626373L, scheme);
    }

    @Test(expected = IllegalArgumentException.class)
    public void shortKeyIdIsRefused() {
        PsshUtils.createWidevinePsshBox("0123", true);
    }
}
