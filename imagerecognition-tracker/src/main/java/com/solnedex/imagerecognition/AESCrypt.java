package com.solnedex.imagerecognition;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decoder of the licence keys that ARmatcher's check reads.
 */
final class AESCrypt {

	/**
	 * AES-decrypts the Base64 API key with a key made from the product key.
	 *
	 * @return the package name the key was issued for, or "" when the key does not decrypt
	 */
	static String registerJava(String apiKey, String packageName, String productKey, int version) {
		try {
			// The AES key is the first 16 bytes of the SHA-256 digest of the product key, which
			// makes it AES-128.
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(productKey.getBytes("UTF-8")), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(apiKey)), "UTF-8");
		} catch (Exception e) {
			// Any failure returns "" rather than throwing, including bad Base64, wrong padding and
			// a null key.
			return "";
		}
	}
}
