// Stand-in for the interceptor plug-in API: an interceptor (com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor, platform code not in this repository).
package com.esri.arcgis.enterprise.interceptor.server;



import com.esri.arcgis.discovery.admin.interceptor.InterceptorConfig;
import com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorLogger;
import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

public interface IServerServicesInterceptor {
    void init(InterceptorConfig config, IServerServicesInterceptorHelper helper, ServerInterceptorLogger logger);
    void intercept(IInterceptorRequest request, IInterceptorResponse response, IServerServicesInterceptorChain chain) throws java.io.IOException, jakarta.servlet.ServletException;
    void cleanup();
}
