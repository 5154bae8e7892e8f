// Stand-in for the platform's web-server helpers (not in this repo): reads the HTTPS connector of server.xml
// and points it at a keystore.
package com.esri.arcgis.carbon.admin.util;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TomcatUtil {

	/** Attributes of the first connector that has SSL enabled, or null when there is none. */
	public static Map<String, String> getSSLConfig(String serverXmlPath) throws Exception {
		File f = new File(serverXmlPath);
		if (!f.exists()) return null;
		Matcher m = Pattern.compile("<Connector\\b[^>]*SSLEnabled=\"true\"[^>]*>", Pattern.DOTALL).matcher(Files.readString(f.toPath()));
		if (!m.find()) return null;
		Map<String, String> attrs = new HashMap<>();
		Matcher a = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(m.group());
		while (a.find()) attrs.put(a.group(1), a.group(2));
		return attrs;
	}

	/** Records keystore, password and alias in <webserver>/conf/keystore.properties for the web server to load. */
	public static void updateKeyStore(String keystoreFile, String password, String alias, String webServerDir) throws Exception {
		File conf = new File(webServerDir, "conf");
		conf.mkdirs();
		Files.writeString(new File(conf, "keystore.properties").toPath(),
				"keystoreFile=" + keystoreFile + "\nkeystorePass=" + password + "\nkeyAlias=" + alias + "\n");
	}
}
