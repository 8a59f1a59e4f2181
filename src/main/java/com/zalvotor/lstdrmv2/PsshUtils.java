package com.zalvotor.lstdrmv2;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Builds the ISO BMFF 'pssh' box that carries a Widevine key id, as ExoPlayer's scheme data wants
 * it.
 */
public class PsshUtils {
    private static final long WIDEVINE_SYSTEM_ID_MSB = 0xedef8ba979d64aceL;
    private static final long WIDEVINE_SYSTEM_ID_LSB = 0xa3c827dcd51d21edL;
    private static final int PROTECTION_SCHEME_CBCS = 0x63626373;

    /**
     * keyId is 16 bytes in hex, dashes allowed. The legacy (AES-CTR, 'cenc') form is a version 0
     * box whose Widevine data names the algorithm and the key id; the other form is a version 1 box
     * that also lists the key id in the box and names the 'cbcs' scheme in its data. Answers the
     * box in Base64.
     */
    public static String createWidevinePsshBox(String keyId, boolean legacy) {
        byte[] kid = hexToBytes(keyId.replace("-", "").trim());
        if (kid.length != 16) {
            throw new IllegalArgumentException("Key id must be 16 bytes: " + keyId);
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (legacy) {
            data.write(0x08);                   // algorithm
            data.write(0x01);                   // AESCTR
        }
        data.write(0x12);                       // key_id
        data.write(kid.length);
        data.write(kid, 0, kid.length);
        if (!legacy) {
            data.write(0x48);                   // protection_scheme, a varint
            for (long v = PROTECTION_SCHEME_CBCS & 0xffffffffL; ; v >>>= 7) {
                if (v < 0x80) {
                    data.write((int) v);
                    break;
                }
                data.write((int) (v & 0x7f) | 0x80);
            }
        }
        byte[] psshData = data.toByteArray();

        int size = 32 + psshData.length + (legacy ? 0 : 4 + kid.length);
        ByteBuffer box = ByteBuffer.allocate(size);
        box.putInt(size);
        box.putInt(0x70737368);                 // 'pssh'
        box.putInt(legacy ? 0 : 0x01000000);    // version and flags
        box.putLong(WIDEVINE_SYSTEM_ID_MSB);
        box.putLong(WIDEVINE_SYSTEM_ID_LSB);
        if (!legacy) {
            box.putInt(1);
            box.put(kid);
        }
        box.putInt(psshData.length);
        box.put(psshData);
        return Base64.encodeToString(box.array(), Base64.NO_WRAP);
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
