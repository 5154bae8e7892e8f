// Stand-in for the interceptor order (by priority, then name) (com.esri.discovery.interceptor.InterceptorConfigComparator, platform code not in this repository).
package com.esri.discovery.interceptor;



import com.esri.arcgis.discovery.admin.interceptor.InterceptorConfig;
import java.util.Comparator;

public class InterceptorConfigComparator implements Comparator<InterceptorConfig> {
    public int compare(InterceptorConfig a, InterceptorConfig b) {
        int c = Integer.compare(a.getPriority(), b.getPriority());
        return c != 0 ? c : String.valueOf(a.getInterceptorName()).compareTo(String.valueOf(b.getInterceptorName()));
    }
}
