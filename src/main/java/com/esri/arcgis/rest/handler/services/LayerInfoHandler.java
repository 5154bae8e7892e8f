/*
 * Serves the item info, thumbnail and metadata operations for one layer of a map or feature
 * service. Each request is routed by its serviceName, serviceType, layerId and operation tokens. A
 * FeatureServer is first checked for the SDS and customdata flags. Either flag answers item info
 * and thumbnail with not-found. The SDS flag sends metadata through FeatureServiceClient instead
 * of MapServiceClient, or to a metadata update when an update token is present. Each path looks up
 * the layer, renames the layer breadcrumb, fetches bytes or JSON from the service client and
 * writes or templates the response.
 */
package com.esri.arcgis.rest.handler.services;

import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.rest.framework.Breadcrumb;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.RequestContext;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.metadata.MetadataTransformer;
import com.esri.arcgis.rest.handler.metadata.MetadataTransformerConfig;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.ClientFactory;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;
import com.esri.arcgis.rest.server.mapserver.MapServiceClient;

import jakarta.servlet.ServletException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handles layer level item info, thumbnail and metadata requests
 *
 */
public class LayerInfoHandler implements RHandler {

    /**
     * Built once when the class loads, from the metadata-transform-mappings client property. Every
     * instance and request shares this config and the transformer on the next line.
     */
    static MetadataTransformerConfig metadataTransformConfig = new MetadataTransformerConfig(ClientFactory.getClientProperties().getProperty("metadata-transform-mappings"));
    static MetadataTransformer metadataTransformer = new MetadataTransformer(metadataTransformConfig);

    /**
     * Dispatch is by operation name, and a request matching none of iteminfo, thumbnail or
     * metadata returns without this method writing anything. The layerId token goes through
     * Long.parseLong, so a non-numeric value raises NumberFormatException before any operation is
     * checked.
     */
    @Override
    public void service(final RRequest rreq) throws IOException, ServletException {
        final String serviceName = rreq.getNamedToken("serviceName");
        final String serviceType = rreq.getNamedToken("serviceType");
        boolean isSDS = false;
        boolean isCustomdata = false;
        // Only FeatureServer requests are checked. For MapServer and any other type both flags
        // stay false, so every operation takes the map-service path.
        if (serviceType.equalsIgnoreCase("FeatureServer")) {
            final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
            if (fsclient.isSDSService()) {
                isSDS = true;
            }
            if (fsclient.isCustomdataService()) {
                isCustomdata = true;
            }
        }
        long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
        if (rreq.isOperation("iteminfo")) {
            if (!isSDS && !isCustomdata) {
                layerItemInfo(rreq, serviceName, layerId);
            } else {
                rreq.throwNotFoundHE(true);
            }
            return;
        }
        if (rreq.isOperation("thumbnail")) {
            if (!isSDS && !isCustomdata) {
                layerThumbnail(rreq, serviceName, layerId);
            } else {
                rreq.throwNotFoundHE(true);
            }
            return;
        }
        if (rreq.isOperation("metadata")) {
            if (isSDS) {
                // A non-empty update token turns metadata into the update operation. The extra
                // breadcrumb is added before that call so the update step appears in the trail.
                if (!RUtil.isEmptyString(rreq.getNamedToken("update"))) {
                    rreq.addOperationBreadcrumb(ClientUrlUtil.layer(rreq) + "/metadata/update", "update");
                    layerMetadataUpdate(rreq, serviceName, layerId);
                    return;
                } else {
                    layerMetadataForSDS(rreq, serviceName, layerId);
                }
            } else {
                // Non-SDS metadata, customdata feature services included, goes through the
                // map-service lookup.
                layerMetadata(rreq, serviceName, layerId);
            }
        }
    }

    /**
     * Runs updateLayerMetadata on the feature service through OperationTemplate, which accepts
     * HTML or JSON and passes the parsed params to doOperation. The layer's name is looked up only
     * for HTML. JSON requests label the breadcrumb with the numeric id: layer 3 becomes "3".
     */
    private void layerMetadataUpdate(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        RUtil.logger().fine("In layer Metadata Update");
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        String layerName;
        if (rreq.isFormatIn(RFormat.HTML)) {
            layerName = fsclient.getLayerName(layerId);
        } else {
            layerName = Long.toString(layerId);
        }
        // The breadcrumb stored on the request under LAYER_BREADCRUMB is relabeled with the layer
        // name. The same step appears on every path below.
        Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/updateLayerMetadata.jsp"), "Update Metadata");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform Update Layer operation");
        cfg.executionErrorMessage("Error performing Update Layer operation");
        // Copies the client's If-None-Match header into the request context before the template
        // executes.
        RequestContext.setRequestEtag(rreq.getIfNoneMatchRequestHeader());
        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                return fsclient.handleRequest("layers/" + layerId, "updateLayerMetadata", params, ClientAppUtil.createAGSInput(rreq));
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The update JSP gets the client and the response JSON under these two attribute
                // names.
                return RUtil.toMap("featureServiceClient", fsclient, "response", response.toResponseJson());
            }

        }.execute();
    }

    /**
     * Serves a map-service layer's item info JSON through StaticResourceTemplate and exposes the
     * result to iteminfo.jsp as itemInfo.
     */
    private void layerItemInfo(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        RUtil.logger().finest("In itemInfo");
        final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"), "ItemInfo");
        MapServiceClient msclient = new MapServiceClient(serviceName);
        String layerName = msclient.getLayerName(layerId);
        JSONObject layer = msclient.getLayer(layerId);
        // Item info is offered only when the layer JSON exists and carries hasMetadata set to
        // true. A missing key and a false value both count as unavailable.
        if (layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
            RUtil.logger().log(Level.WARNING, "ItemInfo is not avaliable on this layer " + layerName);
            rreq.throwNotFoundHE(true);
        }
        // Final copies, so the anonymous template class below can capture them.
        final MapServiceClient msclient1 = msclient;
        final String layerName1 = layerName;
        Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.executionErrorMessage("Error in getting ItemInfo for layer " + layerName);
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("itemInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                AGSResponse agsResponse;
                try {
                    // Any failure from the service call is logged and becomes a null resource
                    // instead of leaving doResource as an exception.
                    agsResponse = msclient1.handleRequest("layers/" + layerId + "/iteminfo", "", null, ClientAppUtil.createAGSInput(rreq));
                    return agsResponse.toResponseJson();
                } catch (Exception e) {
                    RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for the layer " + layerName1, e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Streams the layer's thumbnail bytes to the client under the content type the service
     * reports, after the same hasMetadata check used for item info.
     */
    private void layerThumbnail(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        MapServiceClient msclient = new MapServiceClient(serviceName);
        String layerName = msclient.getLayerName(layerId);
        JSONObject layer = msclient.getLayer(layerId);
        if (layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
            RUtil.logger().log(Level.WARNING, "Thumbnail is not avaliable on this layer " + layerName);
            rreq.throwNotFoundHE(true);
        }
        Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        try {
            AGSResponse agsResponse = msclient.handleRequest("layers/" + layerId + "/thumbnail", "", null, ClientAppUtil.createAGSInput(rreq));
            // Falls back to application/octet-stream when the service response properties have no
            // Content-Type.
            String contentType = agsResponse.getResponseProperties().optString("Content-Type", "application/octet-stream");
            // A null body becomes a 404 HttpException, which the catch below logs and rethrows
            // unchanged.
            if (agsResponse.getResponse() == null) {
                throw new HttpException(404, "Thumbnail not Found");
            }
            rreq.writeByteArrayResponse(agsResponse.getResponse(), RUtil.toMap("Content-Type", contentType));
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in getting Thumbnail for the layer " + layerName, e);
            throw e;
        }
    }

    /**
     * Fetches the layer's metadata XML and always runs it through the filter transform. If a
     * format parameter is given, it is transformed again into that format, and further rendered
     * with the output style when one is set.
     */
    private void layerMetadata(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        RUtil.logger().finest("In serviceMetadata");
        MapServiceClient msclient = new MapServiceClient(serviceName);
        String layerName = msclient.getLayerName(layerId);
        JSONObject layer = msclient.getLayer(layerId);
        if (layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
            RUtil.logger().log(Level.WARNING, "Metadata is not avaliable on this layer " + layerName);
            rreq.throwNotFoundHE(true);
        }
        Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        AGSResponse agsResponse = msclient.handleRequest("layers/" + layerId + "/metadata", "", null, ClientAppUtil.createAGSInput(rreq));
        try {
            // The format, output and f parameters choose the transforms. With no format, the
            // filtered XML is returned as text/xml.
            String format = rreq.param("format");
            String output = rreq.param("output");
            // With no explicit output, an f value containing html in any case sets output to html.
            // For example, f=HTML gives html, while f=json leaves output empty.
            if (RUtil.isEmptyString(output)) {
                String str = rreq.param("f");
                if (str != null && str.matches("(?i).*html.*")) {
                    output = "html";
                }
            }
            String contentType = "text/xml;charset=UTF-8";
            byte[] bytes = agsResponse.getResponse();
            if (bytes == null) {
                RUtil.logger().log(Level.WARNING, "Error in getting Metadata for the layer " + layerName);
                rreq.throwNotFoundHE(true);
            }
            String xmlout;
            // The filter pass runs on every response, with a null output, before any format
            // conversion.
            xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(bytes), "filter", null);
            if (xmlout == null) {
                RUtil.logger().log(Level.WARNING, "Error in filtering Metadata for the layer " + layerName);
                rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
            }
            bytes = xmlout.getBytes("UTF-8");
            if (!RUtil.isEmptyString(format)) {
                // A format of default is replaced by the portal account's default metadata format
                // only under portal token authentication. Otherwise the literal value default is
                // passed to the transformer.
                if (format.equalsIgnoreCase("default")) {
                    if (SecurityFactory.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
                        // Use Portal Account Default metadata Settings
                        format = ClientAppUtil.getPortalAccountDefaultMetadataFormat(rreq);
                    }
                }
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                // Without an output, the format transform's result is returned as XML. With an
                // output, the document is first converted to the format, then transformed again
                // with both format and output, and the content type becomes text/html.
                if (RUtil.isEmptyString(output)) {
                    xmlout = metadataTransformer.transformDocToXML(bis, format, null);
                } else {
                    xmlout = metadataTransformer.transformDocToXML(bis, format, null);
                    // An empty intermediate result stops the two-step path before the second
                    // transform runs.
                    if (RUtil.isEmptyString(xmlout)) {
                        RUtil.logger().log(Level.WARNING, "Error transforming metadata for the layer " + layerName + " for format " + format);
                        rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
                    }
                    xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(xmlout.getBytes("UTF-8")), format, output);
                    contentType = "text/html;charset=UTF-8";
                }
                if (xmlout == null) {
                    RUtil.logger().log(Level.WARNING, "Error in transforming Metadata for the layer " + layerName + " for format " + format + " and output " + output);
                    rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
                }
                bytes = xmlout.getBytes("UTF-8");
            }

            rreq.writeByteArrayResponse(bytes, RUtil.toMap("Content-Type", contentType));
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in transforming Metadata for the layer " + layerName, e);
            rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
        }
    }

    /**
     * Feature-service variant of item info. It uses the same hasMetadata check and template, but
     * sends the iteminfo operation to the layers/<id> resource of FeatureServiceClient.
     */
    private void layerItemInfoForSDS(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        RUtil.logger().finest("In itemInfo");
        final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/info/iteminfo.jsp"), "ItemInfo");
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        String layerName = fsclient.getLayerName(layerId);
        JSONObject layer = fsclient.getLayer(layerId);
        if (layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
            RUtil.logger().log(Level.WARNING, "ItemInfo is not avaliable on this layer " + layerName);
            rreq.throwNotFoundHE(true);
        }
        Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        final String layerName1 = layerName;
        layerBreadcrumb.setName(layerName);
        final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.executionErrorMessage("Error in getting ItemInfo for layer " + layerName);
        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("itemInfo", response);
            }

            @Override
            protected JSONObject doResource() {
                AGSResponse agsResponse;
                try {
                    agsResponse = fsclient.handleRequest("layers/" + layerId, "iteminfo", null, ClientAppUtil.createAGSInput(rreq));
                    return agsResponse.toResponseJson();
                } catch (Exception e) {
                    RUtil.logger().log(Level.WARNING, "Error in getting ItemInfo for the layer " + layerName1, e);
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Feature-service variant of the thumbnail path, calling the thumbnail operation on
     * layers/<id>. A failure here is logged and not rethrown.
     */
    private void layerThumbnailForSDS(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        final String layerName = fsclient.getLayerName(layerId);
        JSONObject layer = fsclient.getLayer(layerId);
        if (layer == null || !layer.has("hasMetadata") || !layer.optBoolean("hasMetadata")) {
            RUtil.logger().log(Level.WARNING, "Thumbnail is not avaliable on this layer " + layerName);
            rreq.throwNotFoundHE(true);
        }
        Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        try {
            AGSResponse agsResponse = fsclient.handleRequest("layers/" + layerId, "thumbnail", null, ClientAppUtil.createAGSInput(rreq));
            String contentType = agsResponse.getResponseProperties().optString("Content-Type", "application/octet-stream");
            rreq.writeByteArrayResponse(agsResponse.getResponse(), RUtil.toMap("Content-Type", contentType));
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in getting Thumbnail for the layer " + layerName, e);
        }
    }

    /**
     * SDS metadata path, reached from service when the feature service reports SDS and no update
     * token is present. It follows layerMetadata but asks the feature service client for the
     * metadata operation on layers/<id>.
     */
    private void layerMetadataForSDS(final RRequest rreq, final String serviceName, final long layerId) throws ServletException, IOException {
        RUtil.logger().finest("In serviceMetadata");
        final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
        String layerName = fsclient.getLayerName(layerId);
        JSONObject layer = fsclient.getLayer(layerId);
        // Unlike the map-service path, only a missing layer is rejected here; hasMetadata is not
        // checked.
        if (layer == null) {
            RUtil.logger().log(Level.WARNING, "Metadata is not avaliable on this layer " + layerName);
            rreq.throwNotFoundHE(true);
        }
        Breadcrumb layerBreadcrumb = (Breadcrumb) rreq.get(ClientRequestParser.LAYER_BREADCRUMB);
        layerBreadcrumb.setName(layerName);
        AGSResponse agsResponse = fsclient.handleRequest("layers/" + layerId, "metadata", null, ClientAppUtil.createAGSInput(rreq));
        try {
            String format = rreq.param("format");
            String output = rreq.param("output");
            if (RUtil.isEmptyString(output)) {
                String str = rreq.param("f");
                if (str != null && str.matches("(?i).*html.*")) {
                    output = "html";
                }
            }
            String contentType = "text/xml;charset=UTF-8";
            byte[] bytes = agsResponse.getResponse();
            if (bytes == null) {
                RUtil.logger().log(Level.WARNING, "Error in getting Metadata for the layer " + layerName);
                rreq.throwNotFoundHE(true);
            }
            String xmlout;
            // Same filter-then-format pipeline and content type rules as layerMetadata.
            xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(bytes), "filter", null);
            if (xmlout == null) {
                RUtil.logger().log(Level.WARNING, "Error in filtering Metadata for the layer " + layerName);
                rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
            }
            bytes = xmlout.getBytes("UTF-8");
            if (!RUtil.isEmptyString(format)) {
                if (format.equalsIgnoreCase("default")) {
                    if (SecurityFactory.getSecurityConfig().getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
                        // Use Portal Account Default metadata Settings
                        format = ClientAppUtil.getPortalAccountDefaultMetadataFormat(rreq);
                    }
                }
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                if (RUtil.isEmptyString(output)) {
                    xmlout = metadataTransformer.transformDocToXML(bis, format, null);
                } else {
                    xmlout = metadataTransformer.transformDocToXML(bis, format, null);
                    if (RUtil.isEmptyString(xmlout)) {
                        RUtil.logger().log(Level.WARNING, "Error transforming metadata for the layer " + layerName + " for format " + format);
                        rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
                    }
                    xmlout = metadataTransformer.transformDocToXML(new ByteArrayInputStream(xmlout.getBytes("UTF-8")), format, output);
                    contentType = "text/html;charset=UTF-8";
                }
                if (xmlout == null) {
                    RUtil.logger().log(Level.WARNING, "Error in transforming Metadata for the layer " + layerName + " for format " + format + " and output " + output);
                    rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
                }
                bytes = xmlout.getBytes("UTF-8");
            }
            rreq.writeByteArrayResponse(bytes, RUtil.toMap("Content-Type", contentType));

        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in transforming Metadata for the layer " + layerName, e);
            rreq.throwInvalidFormatHE("Error transforming metadata for the layer");
        }
    }
}
