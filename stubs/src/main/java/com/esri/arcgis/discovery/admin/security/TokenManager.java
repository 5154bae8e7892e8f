// Stand-in for the site token manager. A token is "payload.signature": the payload (user, client, id, expiry) signed with HMAC-SHA256 under the site's tokenSecret (security/security.properties), so any process on the site can check it (com.esri.arcgis.discovery.admin.security.TokenManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import com.esri.arcgis.discovery.admin.SiteManager;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenManager {
    public static final TokenManager ADMIN = new TokenManager();
    private static final TokenManager SERVICES = new TokenManager();
    public static TokenManager forAdmin() { return ADMIN; }
    public static TokenManager forServices() { return SERVICES; }

    /** Minutes: the request's expiration, else the site's shortTimeout (60 when unset). */
    private static long minutes(TokenParams p) {
        String e = p.getExpires();
        if (e == null || e.trim().isEmpty()) e = SiteManager.getInstance().getConfigStore().getTokenManagerConfig().getProperty("shortTimeout", "60");
        try { return Long.parseLong(e.trim()); } catch (NumberFormatException x) { return 60; }
    }

    public Token generateToken(TokenParams params) throws AGSSecurityException {
        if (params == null || params.getUsername() == null || params.getUsername().isEmpty()) throw new AGSSecurityException("A user name is required to generate a token.");
        long expires = System.currentTimeMillis() + minutes(params) * 60000L;
        String client = params.getClient(), id = params.getId();
        if ("referer".equals(client) && (id == null || id.isEmpty())) id = params.getReferer();
        String payload = params.getUsername() + "\n" + client + "\n" + id + "\n" + expires;
        try { return new Token(encode(payload.getBytes(StandardCharsets.UTF_8)) + "." + encode(sign(payload)), expires); }
        catch (Exception e) { throw new AGSSecurityException("Could not generate a token.", e); }
    }

    /** The token's parameters; throws when it is forged, expired or used from another client. */
    public TokenParams validateToken(String token, RequestParams request) throws InvalidTokenException {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0) throw new InvalidTokenException("Invalid token.");
        String payload;
        try {
            payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(sign(payload), Base64.getUrlDecoder().decode(token.substring(dot + 1)))) throw new InvalidTokenException("Invalid token.");
        } catch (InvalidTokenException e) { throw e; } catch (Exception e) { throw new InvalidTokenException("Invalid token.", e); }
        String[] parts = payload.split("\n", -1);
        if (parts.length < 4) throw new InvalidTokenException("Invalid token.");
        if (System.currentTimeMillis() > Long.parseLong(parts[3])) throw new InvalidTokenException("Token expired.");
        if (("ip".equals(parts[1]) && (request == null || !parts[2].equals(request.getRemoteIPAddr())))
                || ("referer".equals(parts[1]) && (request == null || !parts[2].equals(request.getReferer()))))
            throw new InvalidTokenException("Token used from another client.");
        TokenParams params = new TokenParams();
        params.setUsername(parts[0]); params.setClient(parts[1]); params.setId(parts[2]); params.setExpires(parts[3]);
        return params;
    }

    private static byte[] sign(String payload) throws Exception {
        String secret = SiteSecurityManager.read("security.properties").getProperty("tokenSecret");
        if (secret == null) throw new IllegalStateException("The site has no tokenSecret.");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
    }
    private static String encode(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
}
