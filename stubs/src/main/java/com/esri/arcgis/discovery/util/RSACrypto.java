// Stand-in for the platform RSA helper for the login page (JDK RSA, RSA/ECB/PKCS1Padding; keys and cipher text as hex text): a generated key pair for the login page, or a public key read from a web page for encrypt (com.esri.arcgis.discovery.util.RSACrypto, platform code not in this repository).
package com.esri.arcgis.discovery.util;



import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.Cipher;

public class RSACrypto {
    private final KeyPair keyPair;
    private final java.security.PublicKey publicKey;

    /** Public key only, from its hex exponent and hex modulus (encrypt only). */
    public RSACrypto(String exponent, String modulus) throws Exception {
        publicKey = java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(new BigInteger(modulus.trim(), 16), new BigInteger(exponent.trim(), 16)));
        keyPair = null;
    }
    /** Encrypts the UTF-8 bytes of text with the public key; returns the cipher text as hex. */
    public String encrypt(String text) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] out = c.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(out.length * 2);
        for (byte b : out) sb.append(String.format("%02x", b));
        return sb.toString();
    }
    public RSACrypto(long seed) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, new SecureRandom());
            keyPair = g.generateKeyPair();
            publicKey = keyPair.getPublic();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public String getPublicE() { return ((RSAPublicKey) publicKey).getPublicExponent().toString(16); }
    public String getModulus() { return ((RSAPublicKey) publicKey).getModulus().toString(16); }
    /** Decrypts the hex text of an RSA/ECB/PKCS1Padding cipher text. */
    public String decrypt(String hex) throws Exception {
        byte[] raw = new BigInteger(hex, 16).toByteArray();
        int len = (((RSAPublicKey) publicKey).getModulus().bitLength() + 7) / 8;
        byte[] block = new byte[len];
        if (raw.length > len) System.arraycopy(raw, raw.length - len, block, 0, len);
        else System.arraycopy(raw, 0, block, len - raw.length, raw.length);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return new String(c.doFinal(block), java.nio.charset.StandardCharsets.UTF_8);
    }
}
