// Stand-in for the platform's key generator (not in this repo): a random 128-bit key as hex.
package com.esri.arcgis.carbon.common;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class KeyGen {
	public static String generateRandomAESKey() throws NoSuchAlgorithmException {
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
