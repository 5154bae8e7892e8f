// Stand-in for the server's web tier in front of the REST app (platform code not in this repository): on the REST
// admin paths of services it hands the request's admin token (token parameter, else the agsadmin cookie) and referer
// on as the request attribute "requestProperties", which ClientAppUtil.createAGSInput passes to the engines' admin
// handlers as their env token. It checks nothing: the programs that receive the token do (AdminTokenCheck).
package standin.webtier;

import com.esri.arcgis.rest.framework.util.RUtil;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AdminTokenHandOnFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        if (req.getRequestURI().matches("(?i).*/rest/admin/services/.*") && req.getAttribute("requestProperties") == null) {
            String token = req.getParameter("token");
            Map<String, String> props = new HashMap<>();
            props.put("token", RUtil.isEmptyString(token) ? RUtil.getCookie("agsadmin", req) : token);
            props.put("referer", RUtil.nonEmptyString(RUtil.getHeaderIgnoreCase("referer", req), RUtil.getHeaderIgnoreCase("referrer", req)));
            req.setAttribute("requestProperties", props);
        }
        chain.doFilter(request, response);
    }
}
