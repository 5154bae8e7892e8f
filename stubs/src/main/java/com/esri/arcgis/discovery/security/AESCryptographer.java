// Stand-in for the GIS server site's AES cryptographer (com.esri.arcgis.discovery.security): AES
// with a key made from the shared secret (first 16 bytes of its SHA-256), Base64 text.
package com.esri.arcgis.discovery.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptographer {

    private final SecretKeySpec key;

    public AESCryptographer(String sharedSecret) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(sharedSecret.getBytes(StandardCharsets.UTF_8));
        key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
