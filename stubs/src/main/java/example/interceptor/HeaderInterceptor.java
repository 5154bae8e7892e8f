// Example enterprise interceptor for the REST web app (part 001): a plug-in a user brings. The README loads it
// from the sample site's interceptors/header/config.json. Not part of the product.
package example.interceptor;

import com.esri.arcgis.discovery.admin.interceptor.InterceptorConfig;
import com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorLogger;
import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorChain;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorHelper;

/** Adds the header {@code X-Interceptor: <name in config.json>} to the responses of the URLs it is set on. */
public class HeaderInterceptor implements IServerServicesInterceptor {

    private volatile String name;

    public void init(InterceptorConfig config, IServerServicesInterceptorHelper helper, ServerInterceptorLogger logger) {
        name = config.getInterceptorName();
        logger.info("Interceptor " + name + " loaded for " + config.getUrlPatterns());
    }

    public void intercept(IInterceptorRequest request, IInterceptorResponse response, IServerServicesInterceptorChain chain)
            throws java.io.IOException, jakarta.servlet.ServletException {
        String n = name;
        if (n != null)
            response.setHeader("X-Interceptor", n);
        chain.intercept(request, response);
    }

    /** After cleanup the interceptor only passes requests on. */
    public void cleanup() {
        name = null;
    }
}
