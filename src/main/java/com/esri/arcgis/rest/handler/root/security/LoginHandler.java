/*
 * Handles the REST login form. A federated server redirects straight to the services directory.
 * Otherwise the template calls paramsCheck and then doOperation. doOperation decrypts the password
 * with the security context's RSA object, validates the user and stores a generated token in the
 * request attribute login.token. handleResponse reads that attribute. It rejects a redirect that
 * does not target the request's own host, then sets the token cookie on the base path and a copy
 * on the services path before redirecting. When no token was stored, it shows the login page again
 * with an error.
 */
package com.esri.arcgis.rest.handler.root.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.util.CookieFactory;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.DiscoveryAdminUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.service.DiscoverySecurity;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginHandler implements RHandler {
  public static final String PUBLIC_KEY  = "PUBLIC_KEY";
  public static final String MODULUS     = "MODULUS";

  public LoginHandler() {
    super();
  }

  public void service(final RRequest rreq) throws IOException, ServletException
  {
    login(rreq);
  }

  private void login(final RRequest rreq)
      throws IOException, ServletException
  {
    RUtil.logger().finest("In login");
    RView view = RView.newInstance(RView.appFilePath("/security/login.jsp"),
    "ArcGIS Server REST API Login");
    final DiscoverySecurity securityContext = SecurityContext.getSecurityContext();
    final RSACrypto rsaCrypto = securityContext.getRSACrypto();
    DiscoveryAdminUtil.prepareLoginContext(rreq);
    // An absent attribute counts as a non-federated server.
    boolean isFederatedServer = rreq.get("isFederatedServer") != null ? (Boolean)rreq.get("isFederatedServer") : false;
    // A federated server signs in at its portal: redirect to the services directory.
    if (isFederatedServer) {
      rreq.redirect(RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.services(rreq));
      return;
    }
    OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
    cfg.supportedFormats(RFormat.HTML);
    new OperationTemplate(cfg) {

      protected Map<String, Object> requestAttributes(final AGSResponse response) {
        return null;
      }

      @Override
      protected AGSResponse doOperation(final JSONObject params) {
        final String username = params.optString("username");
        String password = params.optString("password");
        try {
          // Only a non-federated server validates the user and generates the token here
          if (!isFederatedServer) {
            // Decrypt password
            try {
              // Passwords over 250000 characters are rejected without decrypting, with the same
              // error as a failed decryption.
              if (password.length() > 250000) {
            	  throw new Exception();
              } else
                password = rsaCrypto.decrypt(password);
            } catch (Exception e) {
              // This HttpException is caught by the outer catch and rethrown as 401 carrying this
              // message.
              throw new HttpException(500, "Unable to decrypt password");
            }
            TokenParams tokenParams = new TokenParams();
            tokenParams.setUsername(username);
            tokenParams.setPassword(password);
            boolean isValidUser = securityContext.validateUser(username, password, rreq.getRequest());
            // An invalid user leaves login.token unset, which handleResponse turns into the login
            // page with an error instead of a failure status.
            if (isValidUser) {
              final String token = securityContext.generateToken(tokenParams);
              rreq.set("login.token", token);
            }
          }
          return null;
        } catch (Exception e) {
          RUtil.logger().log(Level.FINEST, "Invalid credentials", e);
          // Any failure, including decryption and token generation, becomes 401 with the
          // underlying message.
          throw new HttpException(401, e.getMessage());
        }
      }

      @Override
      protected void paramsCheck(final JSONObject params) {
        if (!params.has("username") || !params.has("password")) {
          rreq.addErrorMessage("username | password required.");
        }
      }

      @Override
      protected void handleResponse(final AGSResponse response) throws ServletException, IOException 
      {
        String token = (String) rreq.get("login.token");
        // Without a redirect parameter, the target is the services directory of this server.
        final String redirect = RUtil.isEmptyString(rreq.param("redirect")) ?
          RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.services(rreq) : rreq.param("redirect");
          
        String baseURL = RUtil.absoluteBaseUrl(rreq);
        String hostName = RUtil.getHostNameFromURL(baseURL, true) == null ? RUtil.getHostNameFromURL(baseURL, false) : RUtil.getHostNameFromURL(baseURL, true);
          
        // The host must be followed by an optional port and then the path, query or fragment
        if ((redirect != null) && (!redirect.matches("(?i)(http|https)://" + Pattern.quote(String.valueOf(hostName)) + "(:\\d+)?([/?#].*)?"))) {
          throw new HttpException(400, "Invalid redirect param");
        }
              
        if (token != null) {
          // REST API 
          Cookie cookie = null;
          try {
            cookie = CookieFactory.createNewCookie(SecurityConstants.TOKEN_COOKIE_NAME, token);
          } catch (AdminException e) {
            RUtil.logger().log(Level.FINEST, e.getMessage());
            // If CookieFactory fails, a plain cookie with the same name and token is used and
            // configured the same way below.
            cookie = new Cookie(SecurityConstants.TOKEN_COOKIE_NAME, token);
          }
          cookie.setPath(RUtil.baseUrl(rreq));
          int sTimeout = 3600;
          try {
            String shortTimeout = SiteManager.getInstance().getConfigStore().getTokenManagerConfig().getProperty("shortTimeout");
            // shortTimeout is multiplied by 60 for the cookie age, so "30" gives 1800 seconds; an
            // empty value gives 3600, and a read or parse failure keeps the initial 3600.
            sTimeout = 60 * ((!RUtil.isEmptyString(shortTimeout)) ? Integer.parseInt(shortTimeout) : 60);
          } catch (Exception e) {
            // Ignore
          }
          
          cookie.setMaxAge(sTimeout);
          cookie.setHttpOnly(true);
          cookie.setAttribute("SameSite", "Lax");
          cookie.setDomain(hostName);
          rreq.getResponse().addCookie(cookie);

          // SOAP/WMTS Services
          Cookie restServicesCookie = CookieFactory.copyCookie(cookie);
          // The copy differs only in path, with every "rest" replaced by "services", so
          // /arcgis/rest becomes /arcgis/services.
          restServicesCookie.setPath(cookie.getPath().replace("rest", "services"));
          rreq.getResponse().addCookie(restServicesCookie);
          // Both cookies are added before the redirect is sent, so they travel with the redirect
          // response.
          rreq.getResponse().sendRedirect(redirect);
        } else {
          rreq.addErrorMessage("Invalid Username or Password");
          RView view = RView.newInstance(RView.appFilePath("/security/login.jsp"),
              "ArcGIS Server REST API Login");
          rreq.forward(view);
        }
      }
    }.execute();
  }

}
