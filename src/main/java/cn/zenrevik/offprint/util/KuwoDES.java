/*
 * Encrypts a byte range with DES in ECB mode with PKCS5 padding under the given key, and returns
 * an empty array when the JCE setup or encryption fails.
 */
package cn.zenrevik.offprint.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES/ECB/PKCS5Padding encryption; returns an empty array on failure.
 */
public class KuwoDES {

	public static byte[] encrypt(byte[] in, int len, byte[] key, int keyLen) {
		try {
			// DESKeySpec takes the first 8 bytes of key; a shorter key throws InvalidKeyException
			// and yields the empty array.
			DESKeySpec spec = new DESKeySpec(key);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
			// Padding rounds the output up to the next multiple of 8: 13 bytes become 16, and 16
			// become 24.
			return cipher.doFinal(in, 0, len);
		} catch (GeneralSecurityException e) {
			AppLog.e("KuwoDES", e);
			return new byte[0];
		}
	}
}
