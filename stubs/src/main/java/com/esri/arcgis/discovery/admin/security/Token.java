// Stand-in for an issued token (com.esri.arcgis.discovery.admin.security.Token, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public class Token {
    private final String tokenString; private final long expires;
    public Token(String tokenString, long expires) { this.tokenString = tokenString; this.expires = expires; }
    public String getTokenString() { return tokenString; }
    public long getExpires() { return expires; }
    /** Expiry in epoch milliseconds. */
    public String getExpirationDate() { return String.valueOf(expires); }
}
