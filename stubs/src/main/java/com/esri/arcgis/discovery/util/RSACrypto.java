// Stand-in for the platform RSA helper for the login page (JDK RSA, RSA/ECB/PKCS1Padding, hex text) (com.esri.arcgis.discovery.util.RSACrypto, platform code not in this repository).
package com.esri.arcgis.discovery.util;



import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.Cipher;

public class RSACrypto {
    private final KeyPair keyPair;
    public RSACrypto(long seed) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, new SecureRandom());
            keyPair = g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public String getPublicE() { return ((RSAPublicKey) keyPair.getPublic()).getPublicExponent().toString(16); }
    public String getModulus() { return ((RSAPublicKey) keyPair.getPublic()).getModulus().toString(16); }
    /** Decrypts the hex text of an RSA/ECB/PKCS1Padding cipher text. */
    public String decrypt(String hex) throws Exception {
        byte[] raw = new BigInteger(hex, 16).toByteArray();
        int len = (((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() + 7) / 8;
        byte[] block = new byte[len];
        if (raw.length > len) System.arraycopy(raw, raw.length - len, block, 0, len);
        else System.arraycopy(raw, 0, block, len - raw.length, raw.length);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return new String(c.doFinal(block), java.nio.charset.StandardCharsets.UTF_8);
    }
}
