// Stand-in for the GIS server site's token (com.esri.arcgis.discovery.admin.security).
package com.esri.arcgis.discovery.admin.security;

public class Token {

    private final String tokenString;
    private final long expires;

    public Token(String tokenString, long expires) {
        this.tokenString = tokenString;
        this.expires = expires;
    }

    public String getTokenString() {
        return tokenString;
    }

    /** Expiry in epoch milliseconds. */
    public String getExpirationDate() {
        return String.valueOf(expires);
    }
}
