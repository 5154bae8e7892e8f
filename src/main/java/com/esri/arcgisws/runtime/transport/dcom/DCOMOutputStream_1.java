/*
 * Sends a request held in a message context to an ArcGIS request handler over DCOM and stores the
 * reply back in that context. sendRequestUsingDCOM reads the request text and passes it, with the
 * session ID, to handleStringRequest. It logs both directions at FINE and, when the static debug
 * flag is on, prints them to the print stream. If the service context carries a client ETag, it
 * derives a tag from the response, stores it, and throws ArcGISETagException when the client's tag
 * matches. The debug flag is shared by all callers; it is set at class load and can be changed
 * later through setDebug.
 */
package com.esri.arcgisws.runtime.transport.dcom;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IRequestHandler;
import com.esri.arcgisws.runtime.constants.TransportConst;
import com.esri.arcgisws.runtime.exception.ArcGISETagException;
import com.esri.arcgisws.runtime.exception.ArcGISWebServiceException;
import com.esri.arcgisws.runtime.message.GenericMessageContext;
import com.esri.arcgisws.runtime.resource.Messages;
import com.esri.arcgisws.runtime.util.CommonProperties;

import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCOMOutputStream_1 {

    private static final Logger logger = Logger.getLogger(DCOMOutputStream_1.class.getName());
    /**
     * Shared by every call in the JVM; the static initializer can only switch it on, while
     * setDebug can set it either way.
     */
    private static boolean debug = false;
    /**
     * Debug echoes of requests and responses go here, separately from the logger.
     */
    private static PrintStream out = System.out;

    /**
     * Log prefixes and resource keys looked up through Messages; their text is produced by decode
     * when the class loads.
     */
    private static final String RESPONSE_PREFIX = decode(prepare(""));
    private static final String NULL_RESPONSE_KEY = decode(prepare(""));
    private static final String NO_HANDLER_KEY = decode(prepare(""));
    private static final String AUTOMATION_ERROR_KEY = decode(prepare(""));
    private static final String REQUEST_PREFIX = decode(prepare(""));
    private static final String ETAG_KEY = decode(prepare(""));
    private static final String UNKNOWN_HOST_KEY = decode(prepare(""));
    private static final String IO_ERROR_KEY = decode(prepare(""));

    static {
        boolean systemDebug;
        // Boolean.getBoolean reads a system property whose name starts with TransportConst's class
        // name; any Throwable, such as a SecurityException, leaves the flag false.
        try {
            final String propertyPrefix = TransportConst.class.getName();
            systemDebug = Boolean.getBoolean(propertyPrefix + decode(prepare("")));
        } catch (Throwable ignore) {
            systemDebug = false;
        }
        // parseBoolean returns false for null or for any value other than "true" in any letter
        // case, so either source alone can enable debug.
        final boolean configuredDebug = Boolean.parseBoolean(new CommonProperties().getProperty(decode(prepare(""))));
        if (systemDebug || configuredDebug) {
            debug = true;
        }
    }

    /**
     * Fails fast when no handler is given; the exceptions thrown inside the try for a null
     * response or a matching ETag are outside the three wrapped types and leave the method
     * unwrapped.
     */
    public static <U extends GenericMessageContext> 
            void sendRequestUsingDCOM(final U msgContext, final IRequestHandler clonedServer,
            final String sessionID) throws ArcGISDCOMException {

        if (clonedServer == null) {
            throw new ArcGISDCOMException(Messages.getString(NO_HANDLER_KEY));
        }

        try {
            String soapMessage = msgContext.getRequestMessage();

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, REQUEST_PREFIX + soapMessage);
            }

            if (debug) {
                out.println(REQUEST_PREFIX + soapMessage);
            }
            // A null session ID is sent as an empty string, so the handler never receives null.
            soapMessage = clonedServer.handleStringRequest((sessionID != null) ? sessionID : "", soapMessage);
            // A null reply stops processing before anything is logged or stored in the context.
            if ( soapMessage == null ) {
                throw new ArcGISWebServiceException(Messages.getString(NULL_RESPONSE_KEY));
            }
            
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, RESPONSE_PREFIX + soapMessage);
            }

            if (debug) {
                out.println(RESPONSE_PREFIX + soapMessage);
            }
            final Map<String, Object> serviceContext = msgContext.getServiceContext();
            String etag = null;
            if (serviceContext != null) {
                final Object clientETag = serviceContext.get(ETAG_KEY);
                if (clientETag != null) {
                    // The tag is the hex form of String.hashCode, so identical response text
                    // always gives the same tag; a hash of 255 gives "ff", and a negative hash
                    // gives eight hex digits.
                    etag = Integer.toHexString(soapMessage.hashCode());
                    // The new tag is stored before the comparison, so the caller finds it in the
                    // context even when ArcGISETagException is thrown; a client tag that is not a
                    // String is replaced but never matches.
                    serviceContext.put(ETAG_KEY, etag);
                    // An unchanged response is reported when the client ETag string matches
                    if (clientETag instanceof String) {
                        final String sClientETag = (String) clientETag;
                        if (etag.equals(sClientETag)) {
                            throw new ArcGISETagException(etag);
                        }
                    }
                }
            }
            
            // Reached only when no matching ETag was found, so a matched request leaves the
            // response unset.
            msgContext.setResponseMessage(soapMessage);
            msgContext.setOutboundProperty(false);

        } catch (UnknownHostException e) {
            throw new ArcGISDCOMException(Messages.getString(UNKNOWN_HOST_KEY), e);
        } catch (AutomationException e) {
            throw new ArcGISDCOMException(Messages.getString(AUTOMATION_ERROR_KEY), e);
        } catch (IOException e) {
            throw new ArcGISDCOMException(Messages.getString(IO_ERROR_KEY), e);
        }
    }

    /**
     * Affects every later call in the JVM because the flag is static.
     */
    public static void setDebug(final boolean _debug) {
        DCOMOutputStream_1.debug = _debug;
    }

    // Single-character strings carry an extra mask on their only character
    private static char[] prepare(final String masked) {
        final char[] chars = masked.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x7f;
        }
        return chars;
    }

    // Removes the repeating five-key XOR mask from the string constants
    private static String decode(final char[] chars) {
        int i = 0;
        do {
            final int key;
            switch (i % 5) {
                case 0: key = 50; break;
                case 1: key = 87; break;
                case 2: key = 54; break;
                case 3: key = 124; break;
                default: key = 127; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // Interning lets equal constants share one String instance.
        return new String(chars).intern();
    }
}
