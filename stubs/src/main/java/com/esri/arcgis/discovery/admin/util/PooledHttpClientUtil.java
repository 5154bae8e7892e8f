// Stand-in for the platform pooled HTTP client (Apache HttpClient 4) (com.esri.arcgis.discovery.admin.util.PooledHttpClientUtil, platform code not in this repository).
package com.esri.arcgis.discovery.admin.util;



import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class PooledHttpClientUtil {
    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();
    public static HttpResponse getHttpResponseFromURL(String url, Object headers, Object params, Object timeout, Object proxy) throws Exception {
        return CLIENT.execute(new HttpGet(url));
    }
}
