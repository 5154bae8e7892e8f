// Stand-in for the platform's certificate manager (not in this repo): drives the JDK keytool on
// <etc>/certificates/arcgis.keystore, its password in <etc>/certificates/keystore.pass.
package com.esri.arcgis.carbon.admin;

import com.esri.arcgis.carbon.common.IPUtil;
import com.esri.arcgis.carbon.common.KeyGen;
import com.esri.arcgis.carbon.common.ProcessUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CertificateManager {
	private static final String ALIAS = "SelfSignedCertificate";

	private static String keystore() { return SSLManager.getCertificatesDirectory() + File.separator + "arcgis.keystore"; }

	public static String getKeystorePasswordFile() { return SSLManager.getCertificatesDirectory() + File.separator + "keystore.pass"; }

	public static String getKeystorePassword() throws Exception { return Files.readString(Path.of(getKeystorePasswordFile())).trim(); }

	private static String keytool(String... args) throws Exception {
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(".", SSLManager.getKeytoolExecutable(), args);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int rc = ProcessUtil.waitForProcessExec(pb, out);
		if (rc != 0) throw new AdminException("keytool failed: " + out);
		return out.toString();
	}

	public static String generatePassFileAndDefaultSSLCertificateNoSync(String keytool) throws Exception {
		String password = KeyGen.generateRandomAESKey();
		new File(SSLManager.getCertificatesDirectory()).mkdirs();
		Files.writeString(Path.of(getKeystorePasswordFile()), password);
		generateDefaultSSLCertificateNoSync(password);
		return password;
	}

	public static void generateDefaultSSLCertificateNoSync(String password) throws Exception {
		keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
				"CN=" + IPUtil.getFQLocalHost(), "-keystore", keystore(), "-storepass", password, "-keypass", password);
	}

	public static List<String> listSSLCertificateNoSync(String alias, String password) throws Exception {
		return new ArrayList<>(Arrays.asList(keytool("-list", "-v", "-alias", alias, "-keystore", keystore(), "-storepass", password).split("\n")));
	}

	public static void deleteSSLCertificateNoSync(String alias, String storePassword, String keyPassword) throws Exception {
		keytool("-delete", "-alias", alias, "-keystore", keystore(), "-storepass", storePassword);
	}

	/** Converts the machine keystore into another store type. */
	public static void exportKeyStore(Path target, String srcType, String destType, String srcPassword, String destPassword) throws Exception {
		keytool("-importkeystore", "-srckeystore", keystore(), "-srcstoretype", srcType, "-srcstorepass", srcPassword, "-destkeystore",
				target.toString(), "-deststoretype", destType, "-deststorepass", destPassword, "-noprompt");
	}

	/** Writes every certificate of a PKCS12 store as PEM (a CA bundle). */
	public static void convertPkcs12ToCACerts(Path pkcs12, String password, Path pem) throws Exception {
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = Files.newInputStream(pkcs12)) { ks.load(in, password.toCharArray()); }
		StringBuilder sb = new StringBuilder();
		for (String alias : java.util.Collections.list(ks.aliases())) {
			java.security.cert.Certificate c = ks.getCertificate(alias);
			if (c != null) sb.append("-----BEGIN CERTIFICATE-----\n")
					.append(java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded())).append("\n-----END CERTIFICATE-----\n");
		}
		Files.writeString(pem, sb.toString());
	}

	/** A self-signed certificate and key for a notebook container, as PEM files. */
	public void generateContainerSelfSignedCertificate(String certFile, String keyFile) throws Exception {
		File p12 = File.createTempFile("container", ".p12");
		p12.delete();
		String pass = KeyGen.generateRandomAESKey();
		keytool("-genkeypair", "-alias", "container", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
				"CN=" + IPUtil.getFQLocalHost(), "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", pass);
		Files.writeString(Path.of(certFile), keytool("-exportcert", "-rfc", "-alias", "container", "-keystore", p12.getPath(), "-storepass", pass));
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = Files.newInputStream(p12.toPath())) { ks.load(in, pass.toCharArray()); }
		byte[] key = ks.getKey("container", pass.toCharArray()).getEncoded();
		Files.writeString(Path.of(keyFile), "-----BEGIN PRIVATE KEY-----\n"
				+ java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key) + "\n-----END PRIVATE KEY-----\n");
		p12.delete();
	}
}
