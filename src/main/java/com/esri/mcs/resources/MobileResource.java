/*
 * Maps the application root, owns the one ContentStore that ContentResource reads, and sorts
 * requests into content or admin by servlet path. A GET or POST to the root is answered with a See
 * Other redirect to content, carrying a Cache-Control max-age when the configured expiration time
 * is set and parses as an integer.
 */
package com.esri.mcs.resources;

import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.JspConstants;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.resources.RootResource;
import com.esri.mcs.data.ContentStore;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
public class MobileResource extends RootResource {

    private static final Logger MCS_LOGGER = Logger.getLogger(MobileResource.class.getName());
    /**
     * Created once when the class initialises and shared by every request, including all of
     * ContentResource's handlers.
     */
    protected static final ContentStore CONTENT_STORE = ContentStore.newInstance();

    protected static final String APPLICATION_ID = "com.esri.mcs.appid";

    public enum RequestType {

        CONTENT("Content"),
        ADMIN("Admin");
        private String description = null;

        private RequestType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Only prefixes are compared, so /admin/users gives ADMIN, /contents also gives CONTENT, and a
     * blank or unmatched path such as /other falls back to CONTENT.
     */
    public static RequestType getRequestType(final HttpServletRequest request) {
        String servletPath = request.getServletPath();
        if (!WebUtil.isBlank(servletPath)) {

            if (servletPath.startsWith("/content")) {
                return RequestType.CONTENT;
            } else if (servletPath.startsWith("/admin")) {
                return RequestType.ADMIN;
            }
        }
        return RequestType.CONTENT;
    }

    @GET
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response getHome() {
        JspObject jspObject = baseContext.getJspObject();
        try {
            // JAX-RS resolves the relative URI content against the application's base URI, sending
            // the browser to the content listing.
            Response.ResponseBuilder builder = Response.seeOther(new URI("content"));
            builder.type(MediaType.TEXT_HTML_TYPE);

            String expirationTime = JspConstants.CACHE_EXPIRATION_TIME;
            if (!WebUtil.isBlank(expirationTime)) {

                // Set the Cache-Control Headers
                try {
                    CacheControl cc = new CacheControl();
                    // A value such as 3600 gives max-age=3600; a non-numeric value is logged below
                    // and the redirect still goes out without the header.
                    cc.setMaxAge(Integer.parseInt(expirationTime));
                    builder.cacheControl(cc);

                    if (MCS_LOGGER.isLoggable(Level.CONFIG)) {
                        MCS_LOGGER.config("Setting Cache-Control header to max-age=" + expirationTime
                                + " for the URL " + httpServletRequest.getRequestURL().toString());
                    }

                } catch (NumberFormatException ex) {
                    MCS_LOGGER.severe("The specified expiration time in the config file is not a valid number("
                            + expirationTime + ").");
                }
            }
            return builder.build();
        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @POST
    @Produces({MediaType.TEXT_HTML, MediaType.TEXT_PLAIN})
    public Response getHomeForm() {
        // A form post to the root gets the same redirect as a GET.
        return getHome();
    }

}
