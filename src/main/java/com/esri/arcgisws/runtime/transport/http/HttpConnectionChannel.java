/*
 * Abstract base for HTTP channels that carry GenericMessageContext messages. Subclasses implement
 * sendRequest, which sends to a URL using context and authentication maps and returns the response
 * body as a stream.
 */
package com.esri.arcgisws.runtime.transport.http;

import com.esri.arcgisws.runtime.message.GenericMessageContext;
import com.esri.arcgisws.runtime.transport.ConnectionChannel;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

abstract public class HttpConnectionChannel 
    implements ConnectionChannel<GenericMessageContext>, Serializable  {

    private static final long serialVersionUID = 1L;
    /**
     * Public and static, so one setting applies to every channel.
     */
    public static boolean verbose = false;
    
    public abstract InputStream sendRequest(String url, Map<String, Object> msgContext, Map<String, Object> authenticationToken) throws Exception;

}
