// Stand-in for the platform's key helper (not in this repo): AES with this machine's key file <etc>/admin.key;
// an encrypted string carries the prefix {crypt}.
package com.esri.arcgis.carbon.common;

import com.esri.arcgis.carbon.admin.util.PathFinder;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;

public class KeyUtil {
	static final String PREFIX = "{crypt}";

	static synchronized byte[] machineKey() throws Exception {
		File f = new File(PathFinder.getEtcDir(), "admin.key");
		if (!f.exists()) {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), key);
		}
		return Files.readAllBytes(f.toPath());
	}

	public static boolean isEncryptedString(String s) { return s != null && s.startsWith(PREFIX); }

	public static String encryptKey(String plain, boolean withPrefix) throws Exception {
		String enc = new AESCryptographer(machineKey(), null).encrypt(plain);
		return withPrefix ? PREFIX + enc : enc;
	}

	public static String decryptKey(String encrypted) throws Exception {
		String s = isEncryptedString(encrypted) ? encrypted.substring(PREFIX.length()) : encrypted;
		return new AESCryptographer(machineKey(), null).decrypt(s);
	}
}
