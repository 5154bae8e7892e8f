// Stand-in for the interceptor plug-in API: helpers the host hands to an interceptor (com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorHelper, platform code not in this repository).
package com.esri.arcgis.enterprise.interceptor.server;



import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;
import java.util.List;

public interface IServerServicesInterceptorHelper {
    String getUsername(IInterceptorRequest request, IInterceptorResponse response);
    List<String> getUserRole(IInterceptorRequest request, IInterceptorResponse response);
    String getServiceType(IInterceptorRequest request, IInterceptorResponse response);
    String getServiceProviderType(IInterceptorRequest request, IInterceptorResponse response);
    String getServiceName(IInterceptorRequest request, IInterceptorResponse response);
    String getOperationName(IInterceptorRequest request, IInterceptorResponse response);
    boolean isRestRequest(IInterceptorRequest request, IServerServicesInterceptorChain chain);
    String getDecompressedResponseData(byte[] compressed) throws java.io.IOException;
    byte[] getCompressedResponseData(String data) throws java.io.IOException;
    boolean isOutputStreamCompressed(IInterceptorRequest request, IInterceptorResponse response);
}
