// Stand-in for the interceptor plug-in API: the chain (com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorChain, platform code not in this repository).
package com.esri.arcgis.enterprise.interceptor.server;



import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

public interface IServerServicesInterceptorChain {
    void intercept(IInterceptorRequest request, IInterceptorResponse response) throws java.io.IOException, jakarta.servlet.ServletException;
    boolean isRestRequestChain();
}
