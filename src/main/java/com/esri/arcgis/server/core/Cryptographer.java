package com.esri.arcgis.server.core;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords written into the faces config (passwordEncrypted=true), the preferences and the dialog settings,
 * and decrypts them again: AES with the plug-in's fixed key, Base64 text.
 */
public class Cryptographer {
	private static final byte[] KEY = "arcgis.server.cr".getBytes(); //$NON-NLS-1$
	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	public String encrypt(String text) throws UnsupportedEncodingException {
		return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(ENCODING)));
	}

	/**
	 * An empty text stays empty; text that is not this class's output is refused.
	 */
	public String decrypt(String text) throws UnsupportedEncodingException {
		if (text.length() == 0)
			return text;
		try {
			return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), ENCODING);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(e.getMessage());
		}
	}

	private static byte[] run(int mode, byte[] data) throws UnsupportedEncodingException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //$NON-NLS-1$
			cipher.init(mode, new SecretKeySpec(KEY, "AES")); //$NON-NLS-1$
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new UnsupportedEncodingException(e.getMessage());
		}
	}
}
