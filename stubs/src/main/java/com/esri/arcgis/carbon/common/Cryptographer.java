// Stand-in for the platform's password cryptographer (not in this repo). Minimal copy for 008's PropertyUtil, which
// the backup/restore tool's logger uses; the notebook tools' helper writes the full stand-in (take that one at merge).
package com.esri.arcgis.carbon.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Cryptographer {
	public String encrypt(String plain) throws Exception { return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)); }

	public String decrypt(String encrypted) throws Exception { return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8); }
}
