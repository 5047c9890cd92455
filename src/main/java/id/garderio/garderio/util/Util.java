/*
 * Static hashing helper that turns a byte array into its MD5 digest written as lowercase hex.
 */
package id.garderio.garderio.util;

import java.io.IOException;
import java.security.MessageDigest;

public class Util {
    private static char hexDigits[] = "0123456789abcdef".toCharArray();

    public static String md5(byte[] data) throws IOException {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data, 0, data.length);
            byte[] messageDigest = digest.digest();

            StringBuilder sb = new StringBuilder(32);
            for (byte b : messageDigest) {
                // The mask keeps each nibble in 0 to 15 despite signed bytes. For example, 0xAF is
                // -81: (-81 >> 4) & 0x0f is 10, giving 'a', then -81 & 0x0f is 15, giving 'f'.
                sb.append(hexDigits[(b >> 4) & 0x0f]);
                sb.append(hexDigits[b & 0x0f]);
            }
            md5 = sb.toString();
        } catch (Exception e) {
            // Any failure, including a null array, is printed and leaves the empty string as the
            // result.
            e.printStackTrace();
        }
        return md5;
    }
}
