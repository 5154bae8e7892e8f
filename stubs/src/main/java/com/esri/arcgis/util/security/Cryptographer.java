// Stand-in for the platform's password cryptographer (not in the repo). Its own scheme: AES-GCM with a key made
// from the setting cryptographer.key; the text is Base64. Secrets written by the real platform do not decrypt here.
package com.esri.arcgis.util.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptographer {

    private final SecretKeySpec key;

    public Cryptographer() {
        try {
            byte[] k = MessageDigest.getInstance("SHA-256").digest(
                    System.getProperty("cryptographer.key", "cryptographer").getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(k, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String text) throws java.io.UnsupportedEncodingException {
        try {
            return encryptAes(text);
        } catch (java.security.GeneralSecurityException e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    public String decrypt(String text) throws java.io.UnsupportedEncodingException {
        try {
            return decryptAes(text);
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    private String encryptAes(String text) throws java.security.GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] body = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private String decryptAes(String text) throws java.security.GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(text);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
        return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }
}
