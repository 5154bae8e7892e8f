// Stand-in for the platform secret decryptor ({crypt} values are AES/GCM with the key in security/crypt.key of the site) (com.esri.arcgis.discovery.security.Cryptographer, platform code not in this repository).
package com.esri.arcgis.discovery.security;



import com.esri.arcgis.discovery.admin.SiteManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptographer {
    public static final String PREFIX = "{crypt}";
    private static byte[] key() throws Exception {
        File f = new File(SiteManager.getSiteDirectory(), "security/crypt.key");
        if (!f.isFile()) { byte[] k = new byte[16]; new java.security.SecureRandom().nextBytes(k); f.getParentFile().mkdirs(); Files.write(f.toPath(), Base64.getEncoder().encode(k)); }
        return Base64.getDecoder().decode(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim());
    }
    public String encryptWithPrefix(String plain) throws Exception {
        byte[] iv = new byte[12]; new java.security.SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, all, 0, iv.length); System.arraycopy(ct, 0, all, iv.length, ct.length);
        return PREFIX + Base64.getEncoder().encodeToString(all);
    }
    public String decryptWithPrefix(String value) throws Exception {
        if (value == null || !value.startsWith(PREFIX)) return value;
        byte[] all = Base64.getDecoder().decode(value.substring(PREFIX.length()));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, all, 0, 12));
        return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }
    public String encrypt(String plain) {
        try { return encryptWithPrefix(plain).substring(PREFIX.length()); } catch (Exception e) { throw new IllegalStateException("Could not encrypt.", e); }
    }
}
