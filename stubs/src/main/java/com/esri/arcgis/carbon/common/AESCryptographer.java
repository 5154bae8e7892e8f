// Stand-in for the platform's AES helper (not in this repo): AES/CBC/PKCS5, Base64 text. With no IV given,
// a random IV is made per message and sent ahead of it.
package com.esri.arcgis.carbon.common;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptographer {
	private final byte[] key;
	private final byte[] iv;

	public AESCryptographer(byte[] key, byte[] iv) { this.key = key; this.iv = iv; }

	public String encrypt(String plain) throws Exception {
		byte[] v = iv;
		if (v == null) { v = new byte[16]; new SecureRandom().nextBytes(v); }
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(v));
		byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		if (iv == null) {
			byte[] all = Arrays.copyOf(v, 16 + enc.length);
			System.arraycopy(enc, 0, all, 16, enc.length);
			enc = all;
		}
		return Base64.getEncoder().encodeToString(enc);
	}

	public String decrypt(String encrypted) throws Exception {
		byte[] all = Base64.getDecoder().decode(encrypted);
		byte[] v = iv != null ? iv : Arrays.copyOf(all, 16);
		byte[] enc = iv != null ? all : Arrays.copyOfRange(all, 16, all.length);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(v));
		return new String(c.doFinal(enc), StandardCharsets.UTF_8);
	}
}
