// Stand-in for the platform's password cryptographer (not in this repo): KeyUtil's machine key.
package com.esri.arcgis.carbon.common;

public class Cryptographer {
	public String encrypt(String plain) throws Exception { return KeyUtil.encryptKey(plain, false); }

	public String decrypt(String encrypted) throws Exception { return KeyUtil.decryptKey(encrypted); }
}
