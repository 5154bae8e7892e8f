// Stand-in for the platform's secret decryptor (com.esri.arcgis.discovery.security.CryptographerV2). The platform's
// key and format are not available: this stand-in treats an "encrypted" value as Base64 of the plain text, so a
// sample file can mark a secret as encrypted and the tool's *_ENCRYPTED handling still runs.
package com.esri.arcgis.discovery.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CryptographerV2 {
    public String decrypt(String value) throws Exception {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    public String encrypt(String value) throws Exception {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
