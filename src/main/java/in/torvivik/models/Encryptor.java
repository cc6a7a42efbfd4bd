/*
 * Hashes a text with SHA-1 and returns the digest as a hex string.
 */
package in.torvivik.models;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encryptor {

    // Returns the SHA-1 digest of the text as lowercase hex
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        // The text is encoded as UTF-8, so the same text gives the same digest whatever the
        // platform's default charset is.
        byte[] digest = messageDigest.digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff turns the signed byte into 0–255, so -1 prints as ff. %02x pads
            // single digits, so 10 becomes 0a and the 20-byte digest always gives 40 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
