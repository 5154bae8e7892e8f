// Stand-in for the GIS server site's token manager (com.esri.arcgis.discovery.admin.security). A
// token is "payload.signature": the payload (user, client, id, expiry) signed with HMAC-SHA256 under
// the site's tokenSecret (security/security.properties), so any process on the site can check it.
package com.esri.arcgis.discovery.admin.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenManager {

    public static final TokenManager ADMIN = new TokenManager();

    public Token generateToken(TokenParams params) throws Exception {
        long expires = System.currentTimeMillis() + Long.parseLong(params.getExpires()) * 60000L;
        String payload = params.getUsername() + "\n" + params.getClient() + "\n" + params.getId() + "\n" + expires;
        String token = encode(payload.getBytes(StandardCharsets.UTF_8)) + "." + encode(sign(payload));
        return new Token(token, expires);
    }

    /** The token's parameters; throws when it is forged, expired or used from another client. */
    public TokenParams validateToken(String token, RequestParams request) throws Exception {
        int dot = token.indexOf('.');
        if (dot < 0) {
            throw new SecurityException("Invalid token.");
        }
        String payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(sign(payload), Base64.getUrlDecoder().decode(token.substring(dot + 1)))) {
            throw new SecurityException("Invalid token.");
        }
        String[] parts = payload.split("\n", -1);
        if (System.currentTimeMillis() > Long.parseLong(parts[3])) {
            throw new SecurityException("Token expired.");
        }
        if (("ip".equals(parts[1]) && !parts[2].equals(request.getRemoteIPAddr()))
                || ("referer".equals(parts[1]) && !parts[2].equals(request.getReferer()))) {
            throw new SecurityException("Token used from another client.");
        }
        TokenParams params = new TokenParams();
        params.setUsername(parts[0]);
        params.setClient(parts[1]);
        params.setId(parts[2]);
        return params;
    }

    private static byte[] sign(String payload) throws Exception {
        String secret = SiteSecurityManager.read("security.properties").getProperty("tokenSecret");
        if (secret == null) {
            throw new IllegalStateException("The site has no tokenSecret.");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
