// Stand-in for the site's admin API (the server's /admin web app, platform code not in this repository), the part the
// REST admin's webhooks proxy reaches: /admin/services/[<folder>/]<name>.<Type>/webhooks lists a service's webhooks,
// .../webhooks/create adds one, .../webhooks/<id> answers one and .../webhooks/<id>/delete removes it. The webhooks
// are kept in webhooks.json of the service's folder in the site directory. Requests need an admin token of the site
// (token parameter or agsadmin cookie): none is 499 "Token Required", one that is not an admin token 498 "Invalid token". Deployed at /arcgis/admin beside the REST app (README start command).
package com.esri.arcgis.discovery.admin.services.webhooks;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AdminTokenCheck;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebhooksAdminServlet extends HttpServlet {
    private static final Pattern PATH = Pattern.compile("^/services/(?:(.+)/)?([^/]+)\\.(\\w+)/webhooks(?:/([^/]+))?(?:/([^/]+))?/?$");

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        Matcher m = PATH.matcher(path);
        JSONObject out;
        try {
            if (!m.matches()) out = error(404, "Resource '" + path + "' not found.");
            else {
                JSONObject refused = AdminTokenCheck.refusal(token(req), req.getHeader("Referer"));
                out = refused != null ? error(refused.getJSONObject("error").getInt("code"), refused.getJSONObject("error").getString("message"))
                    : webhooks(req, m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
            }
        } catch (IllegalArgumentException e) {
            out = error(400, e.getMessage());
        }
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        res.getWriter().write(out.toString());
    }

    /** The token parameter, else the agsadmin cookie. */
    private static String token(HttpServletRequest req) {
        String token = req.getParameter("token");
        for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies()) if (token == null && "agsadmin".equals(c.getName())) token = c.getValue();
        return token == null || token.isEmpty() ? null : token;
    }

    private static JSONObject webhooks(HttpServletRequest req, String folder, String name, String type, String idOrOp, String op) {
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        String f = folder == null ? "/" : folder;
        if (store.getService(f, name, type) == null) return error(404, "Service '" + (folder == null ? "" : folder + "/") + name + "." + type + "' does not exist.");
        File file = new File(store.serviceDir(f, name, type), "webhooks.json");
        JSONObject stored = ConfigStore.readJson(file);
        JSONArray hooks = stored == null ? new JSONArray() : stored.optJSONArray("webhooks");
        if (idOrOp == null) return new JSONObject().put("webhooks", hooks);
        boolean post = "POST".equalsIgnoreCase(req.getMethod());
        if ("create".equals(idOrOp) && op == null) {
            if (!post) return error(405, "Method not supported: create takes POST.");
            String hookUrl = req.getParameter("hookUrl"), hookName = req.getParameter("name");
            if (hookName == null || hookName.isEmpty() || hookUrl == null || !hookUrl.matches("(?i)https?://.+")) throw new IllegalArgumentException("A name and an http(s) hookUrl are required.");
            JSONObject hook = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", "")).put("name", hookName).put("hookUrl", hookUrl)
                .put("changeTypes", param(req, "changeTypes", "*")).put("active", !"false".equalsIgnoreCase(req.getParameter("active")))
                .put("payloadFormat", param(req, "payloadFormat", "json")).put("contentType", param(req, "contentType", "application/json"))
                .put("createdTime", System.currentTimeMillis());
            if (req.getParameter("signatureKey") != null) hook.put("hasSignatureKey", true);
            hooks.put(hook);
            ConfigStore.writeJson(file, new JSONObject().put("webhooks", hooks));
            return hook;
        }
        for (int i = 0; i < hooks.length(); i++) {
            JSONObject hook = hooks.getJSONObject(i);
            if (!hook.getString("id").equals(idOrOp)) continue;
            if (op == null) return hook;
            if (!"delete".equals(op)) return error(404, "Operation '" + op + "' not found.");
            if (!post) return error(405, "Method not supported: delete takes POST.");
            hooks.remove(i);
            ConfigStore.writeJson(file, new JSONObject().put("webhooks", hooks));
            return new JSONObject().put("status", "success");
        }
        return error(404, "Webhook '" + idOrOp + "' does not exist.");
    }

    private static String param(HttpServletRequest req, String name, String dflt) {
        String v = req.getParameter(name);
        return v == null || v.isEmpty() ? dflt : v;
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("status", "error").put("code", code).put("messages", new JSONArray().put(message));
    }
}
