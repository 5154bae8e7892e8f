/*
 * Wraps an HTTP response body stream so that closing it returns the commons-httpclient method's
 * connection. Readers must close the stream, or the connection stays held.
 */
package com.esri.arcgisws.runtime.transport.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpMethodBase;

/** Input stream that releases the HTTP method's connection once it is closed. */
class ConnectionReleasingInputStream extends FilterInputStream 
{
    final HttpMethodBase method;
    final HttpClientConnectionChannelImpl channel;
    
    ConnectionReleasingInputStream(HttpClientConnectionChannelImpl _channel, InputStream is, HttpMethodBase m) {
        super(is);
        this.channel = _channel;
        this.method = m;
    }
    
    @Override
    public void close() throws IOException {
        // The finally block releases the connection even when closing the underlying stream
        // throws; that exception still propagates.
        try {
            super.close();
        } finally {
            this.method.releaseConnection();
        }
    }
}
