// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: builds the
// responses of a resource. f=json / f=pjson writes the page object's object with Jackson; any other
// format forwards to the page (JSP) with the page object as "it". ETags answer If-None-Match with 304.
package com.esri.commons.web.rest.resources;

import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.NotAuthorizedException;
import com.esri.commons.web.rest.UnsupportedUriException;
import com.sun.jersey.api.view.Viewable;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class RootResource extends BaseResource {

    public static final String ERROR_PAGE = "/www/commons/error.jsp";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Context
    protected HttpServletRequest httpServletRequest;

    protected final BaseContext baseContext = new BaseContext(this);

    protected Response.ResponseBuilder buildResponse(EntityTag eTag, URI page, JspObject jspObject) throws Exception {
        String ifNoneMatch = httpServletRequest.getHeader("If-None-Match");
        if (eTag != null && ifNoneMatch != null && ifNoneMatch.equals(eTag.toString())) {
            return Response.notModified(eTag);
        }
        return render(Response.ok(), page.getPath(), jspObject).tag(eTag);
    }

    protected Response.ResponseBuilder buildErrorResponse(JspObject jspObject) {
        Object error = jspObject.getObject();
        int status = 500;
        if (error instanceof UnsupportedUriException) {
            status = 404;
        } else if (error instanceof NotAuthorizedException) {
            status = ((NotAuthorizedException) error).getStatus();
        }
        String message = error instanceof Throwable ? ((Throwable) error).getMessage() : String.valueOf(error);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("code", status);
        body.put("message", message);
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("error", body);
        jspObject.getResources().put("errorCode", String.valueOf(status));
        jspObject.getResources().put("errorMessage", message);
        try {
            return render(Response.status(status), ERROR_PAGE, jspObject, json);
        } catch (Exception e) {
            return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE).entity(message);
        }
    }

    protected Response.ResponseBuilder buildStreamResponse(EntityTag eTag, StreamingOutput output, MediaType mediaType) {
        return Response.ok(output, mediaType).tag(eTag);
    }

    protected Response.ResponseBuilder downloadData(EntityTag eTag, StreamingOutput output, String fileName, MediaType mediaType) {
        return Response.ok(output, mediaType).tag(eTag)
                .header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }

    private Response.ResponseBuilder render(Response.ResponseBuilder builder, String page, JspObject jspObject) throws Exception {
        return render(builder, page, jspObject, jspObject.getObject());
    }

    private Response.ResponseBuilder render(Response.ResponseBuilder builder, String page, JspObject jspObject, Object json) throws Exception {
        Format format = baseContext.getFormat();
        if (format == Format.JSON) {
            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(MAPPER.writeValueAsString(json));
        } else if (format == Format.PJSON) {
            return builder.type(MediaType.TEXT_PLAIN_TYPE).entity(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(json));
        }
        return builder.type(MediaType.TEXT_HTML_TYPE).entity(new Viewable(page, jspObject));
    }
}
