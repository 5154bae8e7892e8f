// Stand-in for the site token manager: signed tokens (HMAC-SHA256 with the key in security/token.key of the site) (com.esri.arcgis.discovery.admin.security.TokenManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



import com.esri.arcgis.discovery.admin.SiteManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenManager {
    private final String kind;
    private TokenManager(String kind) { this.kind = kind; }
    public static TokenManager forServices() { return new TokenManager("rest"); }
    public static TokenManager forAdmin() { return new TokenManager("admin"); }

    private static synchronized byte[] key() throws Exception {
        File f = new File(SiteManager.getSiteDirectory(), "security/token.key");
        if (!f.isFile()) {
            byte[] k = new byte[32]; new SecureRandom().nextBytes(k);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), Base64.getEncoder().encode(k));
        }
        return Base64.getDecoder().decode(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim());
    }
    private static String sign(String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key(), "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private int defaultMinutes() {
        String t = SiteManager.getInstance().getConfigStore().getTokenManagerConfig().getProperty("shortTimeout", "60");
        try { return Integer.parseInt(t.trim()); } catch (NumberFormatException e) { return 60; }
    }

    public Token generateToken(TokenParams p) throws AGSSecurityException {
        if (p == null || p.getUsername() == null || p.getUsername().isEmpty()) throw new AGSSecurityException("A user name is required to generate a token.");
        int minutes = defaultMinutes();
        try { if (p.getExpires() != null && !p.getExpires().isEmpty()) minutes = Integer.parseInt(p.getExpires().trim()); } catch (NumberFormatException ignore) { }
        long expires = System.currentTimeMillis() + minutes * 60_000L;
        String referer = "referer".equals(p.getClient()) ? p.getReferer() : null;
        String payload = String.join("\n", kind, p.getUsername(), Long.toString(expires), referer == null ? "" : referer);
        try {
            String body = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
            return new Token(body + "." + sign(payload), expires);
        } catch (Exception e) { throw new AGSSecurityException("Could not generate a token.", e); }
    }

    /** Checks signature, kind, expiry and referer; answers the token's facts. */
    public TokenParams validateToken(String token, RequestParams request) throws InvalidTokenException {
        if (token == null || token.indexOf('.') < 0) throw new InvalidTokenException("Invalid token.");
        String payload;
        try {
            payload = new String(Base64.getUrlDecoder().decode(token.substring(0, token.indexOf('.'))), StandardCharsets.UTF_8);
            byte[] want = sign(payload).getBytes(StandardCharsets.US_ASCII);
            if (!MessageDigest.isEqual(want, token.substring(token.indexOf('.') + 1).getBytes(StandardCharsets.US_ASCII))) throw new InvalidTokenException("Invalid token.");
        } catch (InvalidTokenException e) { throw e; } catch (Exception e) { throw new InvalidTokenException("Invalid token.", e); }
        String[] f = payload.split("\n", -1);
        if (f.length < 4 || !f[0].equals(kind)) throw new InvalidTokenException("Invalid token.");
        if (System.currentTimeMillis() > Long.parseLong(f[2])) throw new InvalidTokenException("Token expired.");
        if (!f[3].isEmpty() && (request == null || request.getReferer() == null || !request.getReferer().startsWith(f[3])))
            throw new InvalidTokenException("Invalid token: the referer does not match.");
        TokenParams tp = new TokenParams();
        tp.setUsername(f[1]); tp.setExpires(f[2]); tp.setReferer(f[3].isEmpty() ? null : f[3]);
        return tp;
    }
}
