// Stand-in for the app's remote servers: the two request encodings the app uses (DES+Base64 query, keyed book-id path).
package cn.zenrevik.stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Codec {
    /** Key of the mobi.s query cipher (8 bytes, DES). */
    static final byte[] OLD_KEY = "YOUR_KEY".getBytes(StandardCharsets.UTF_8);
    /** Key of the keyed Base64 used for the book id in resource paths. */
    static final String SECRET_KEY = "YOUR_SECRET_KEY";

    private Codec() {}

    /**
     * Decodes the raw (not form-decoded) q value: standard Base64 of DES/ECB/PKCS5Padding
     * ciphertext. Tolerates a percent-encoded value, keeping literal '+' intact.
     */
    public static String decryptQuery(String rawQ) throws GeneralSecurityException {
        String q = rawQ;
        if (q.indexOf('%') >= 0) q = URLDecoder.decode(q.replace("+", "%2B"), StandardCharsets.UTF_8);
        byte[] cipherText = Base64.getDecoder().decode(q.trim());
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(OLD_KEY, "DES"));
        return new String(c.doFinal(cipherText), StandardCharsets.UTF_8);
    }

    /** Used by tests and tools: the inverse of {@link #decryptQuery}. */
    public static String encryptQuery(String plain) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(OLD_KEY, "DES"));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** Splits "&a=1&b=2" (a leading '&' is allowed); values are taken as they are. */
    static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            if (eq < 0) m.put(part, "");
            else m.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return m;
    }

    /** URL-safe Base64 without padding of the bytes XORed with SECRET_KEY (position i uses key char i % len). */
    public static String encodeKeyed(String plain) {
        byte[] b = plain.getBytes(StandardCharsets.US_ASCII);
        xor(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Inverse of {@link #encodeKeyed}; also accepts '+', '/' and '=' padding. */
    public static String decodeKeyed(String encoded) {
        String s = encoded.replace('+', '-').replace('/', '_');
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=') end--;
        byte[] b = Base64.getUrlDecoder().decode(s.substring(0, end));
        xor(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    private static void xor(byte[] b) {
        for (int i = 0; i < b.length; i++) b[i] ^= (byte) SECRET_KEY.charAt(i % SECRET_KEY.length());
    }
}
