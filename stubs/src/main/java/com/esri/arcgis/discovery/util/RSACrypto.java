// Stand-in for the platform's RSA helper (com.esri.arcgis.discovery.util.RSACrypto), built on the JDK's RSA.
// Keys and cipher text travel as hexadecimal text: exponent and modulus as read from a web page, the
// result of encrypt as one hex string (PKCS#1 v1.5 padding).
package com.esri.arcgis.discovery.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;

public class RSACrypto {

    private final PublicKey publicKey;

    /** Public key from its hex exponent and hex modulus. */
    public RSACrypto(String exponent, String modulus) throws Exception {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus.trim(), 16), new BigInteger(exponent.trim(), 16));
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /** Encrypts the UTF-8 bytes of text with the public key; returns the cipher text as hex. */
    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(out.length * 2);
        for (byte b : out) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
