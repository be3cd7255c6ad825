package im.zego.realtimetranslation.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

/**
 * The licence format's layers: RSA (PKCS#1 v1.5, 128-byte blocks of a 1024-bit key) and gzip.
 */
public final class CryptoUtils {
    private static final int RSA_BLOCK_SIZE = 128;

    public static byte[] rsaDecrypt(Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += RSA_BLOCK_SIZE) {
            out.write(cipher.doFinal(data, offset, Math.min(RSA_BLOCK_SIZE, data.length - offset)));
        }
        return out.toByteArray();
    }

    public static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
