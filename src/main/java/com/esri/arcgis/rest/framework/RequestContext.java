package com.esri.arcgis.rest.framework;

import com.esri.arcgis.rest.framework.util.RUtil;

/*
 * Request information container passed around during a request. It is set InheritableThreadLocal,
 * it is inheritable so internally spawned threads can use the same values
 * 
 */
public class RequestContext {
    /**
     * Inheritable, so threads created during a request copy the value they had when created; later
     * changes are not shared.
     */
    private static ThreadLocal<String> _requestETag = new InheritableThreadLocal<String>() {
        @Override
        protected String initialValue() {
            // Empty string when no ETag has been set on this thread.
            return "";
        }
    };

    private static ThreadLocal<Boolean> _compressedResponse = new InheritableThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // Responses are compressed unless a caller sets this to false.
            return Boolean.TRUE;
        }
    };

    public static void setRequestEtag(String requestETag) {
        // Stores the value as returned by RUtil.getUnQuotedETag, not the raw header.
        _requestETag.set(RUtil.getUnQuotedETag(requestETag));
    }

    public static String getRequestEtag() {
        return _requestETag.get();
    }

    public static Boolean isCompressedResponse() {
        return _compressedResponse.get();
    }

    public static void setCompressedResponse(Boolean compressedResponse) {
        _compressedResponse.set(compressedResponse);
    }
}
