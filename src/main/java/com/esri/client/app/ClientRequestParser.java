/*
 * Resolves the path segments of a services URL into the handler object that will serve the
 * request, recording named tokens, an operation token and a trail of resource breadcrumbs on the
 * shared request object as it goes. services() is the entry point: it finds the folder, service
 * name and service type, enforces the SSL and ETag checks, and then hands off to one per-type
 * method. That method walks the remaining segments through smaller helpers. Each helper reads
 * `token` after calling nextToken(), so the order of those calls decides which segment is being
 * examined. Every path ends by returning a new handler, or null when a 304 has already been sent.
 */
package com.esri.client.app;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.UserRoles;
import com.esri.client.app.catalog.CatalogHandler;
import com.esri.client.app.custom.CustomServerObjectHandler;
import com.esri.client.app.exts.ExtensionHandler;
import com.esri.client.app.featureserver.FeatureLayerHandler;
import com.esri.client.app.featureserver.FeatureLayerImageHandler;
import com.esri.client.app.featureserver.FeatureServerHandler;
import com.esri.client.app.featureserver.FeatureServiceAttachmentHandler;
import com.esri.client.app.featureserver.FeatureServiceAttachmentsHandler;
import com.esri.client.app.featureserver.FeatureServiceFeatureHandler;
import com.esri.client.app.featureserver.FeatureServiceHtmlPopupHandler;
import com.esri.client.app.geocodeserver.GeocodeServerHandler;
import com.esri.client.app.geodataserver.GeodataReplicaHandler;
import com.esri.client.app.geodataserver.GeodataServerHandler;
import com.esri.client.app.geodataserver.GeodataVersionHandler;
import com.esri.client.app.geometryserver.GeometryServerHandler;
import com.esri.client.app.globeserver.GlobeLayerHandler;
import com.esri.client.app.globeserver.GlobeServerHandler;
import com.esri.client.app.globeserver.GlobeTileHandler;
import com.esri.client.app.gpserver.GPInputHandler;
import com.esri.client.app.gpserver.GPJobHandler;
import com.esri.client.app.gpserver.GPResultHandler;
import com.esri.client.app.gpserver.GPServerHandler;
import com.esri.client.app.gpserver.GPTaskHandler;
import com.esri.client.app.help.HelpHandler;
import com.esri.client.app.imageserver.ImageColormapHandler;
import com.esri.client.app.imageserver.ImageHistogramsHandler;
import com.esri.client.app.imageserver.ImageKeyPropertiesHandler;
import com.esri.client.app.imageserver.ImageMetadataHandler;
import com.esri.client.app.imageserver.ImageServerHandler;
import com.esri.client.app.imageserver.ImageServerKMZHandler;
import com.esri.client.app.imageserver.ImageServerViewHandler;
import com.esri.client.app.imageserver.ImageTileHandler;
import com.esri.client.app.imageserver.RasterAttributeTableHandler;
import com.esri.client.app.imageserver.RasterCatalogItemHandler;
import com.esri.client.app.imageserver.RasterImageHandler;
import com.esri.client.app.imageserver.RasterInfoHandler;
import com.esri.client.app.imageserver.RasterThumbnailHandler;
import com.esri.client.app.imageserver.wmts.ImageWMTSHandler;
import com.esri.client.app.mapserver.AllLayersHandler;
import com.esri.client.app.mapserver.DynamicLayerAttachmentHandler;
import com.esri.client.app.mapserver.DynamicLayerAttachmentsHandler;
import com.esri.client.app.mapserver.DynamicLayerFeatureHandler;
import com.esri.client.app.mapserver.DynamicLayerHandler;
import com.esri.client.app.mapserver.LegendHandler;
import com.esri.client.app.mapserver.MapAttachmentHandler;
import com.esri.client.app.mapserver.MapAttachmentsHandler;
import com.esri.client.app.mapserver.MapFeatureHandler;
import com.esri.client.app.mapserver.MapHtmlPopupHandler;
import com.esri.client.app.mapserver.MapImageKMZHandler;
import com.esri.client.app.mapserver.MapLayerHandler;
import com.esri.client.app.mapserver.MapLayerImageHandler;
import com.esri.client.app.mapserver.MapServerHandler;
import com.esri.client.app.mapserver.MapTileHandler;
import com.esri.client.app.mapserver.wmts.MapWMTSHandler;
import com.esri.client.app.mobileserver.MobileLayerHandler;
import com.esri.client.app.mobileserver.MobileServerHandler;
import com.esri.client.app.naserver.NALayerHandler;
import com.esri.client.app.naserver.NAServerHandler;
import com.esri.client.app.services.InfoHandler;
import com.esri.client.app.services.UploadItemHandler;
import com.esri.client.app.services.UploadsHandler;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.catalog.ClientFolder;
import com.esri.client.util.ClientUtil;
import com.esri.rf.AbstractRequestParser;
import com.esri.rf.Breadcrumb;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base parser that subclasses extend; all state it reads (tokens, token, rreq) comes from
 * AbstractRequestParser, and every private method here assumes services() has already consumed the
 * folder, service name and service type segments.
 */
public abstract class ClientRequestParser extends AbstractRequestParser {

    /**
     * Keys under which breadcrumbs are stored on the request with rreq.set, so later stages can
     * fetch the service, layer or dynamic layer crumb again; mapserver() relies on
     * SERVICE_BREADCRUMB to re-point the service crumb after a job id is read.
     */
    public static String SERVICE_BREADCRUMB = "serviceBreadcrumb";
    public static String LAYER_BREADCRUMB = "layerBreadcrumb";
    public static String DYNAMIC_LAYER_BREADCRUMB = "dynamicLayerBreadcrumb";

    /**
     * Service type names accepted as custom server objects, both when locating the service type
     * segment and when choosing CustomServerObjectHandler; this class only reads the list, so it
     * stays empty unless a subclass fills it.
     */
    protected List<String> customServerObjectTokens = new ArrayList<String>();

    /**
     * Picks the handler for a path below the services root. A help-format request short-circuits
     * with the raw tokens, no tokens means the root catalog, and a single token is a folder.
     * Otherwise the method splits off folder, name and type, applies the SSL and ETag checks, and
     * then tries the type-independent segments exts, info and uploads. Only after that does it
     * dispatch on the service type, so those three segments work under any service type.
     */
    @Override
    protected RHandler services() {
        rreq.addResourceBreadcrumb(ClientUrlUtil.services(rreq), "services");
        // The help check runs before any token is consumed, so HelpHandler receives the full
        // remaining path.
        if (rreq.isFormatIn(RFormat.HELP)) {
            HelpHandler helpHandler = new HelpHandler();
            helpHandler.setTokens(tokens);
            return helpHandler;
        }

        // With no tokens left this falls through to the final CatalogHandler, which serves the
        // services root listing.
        if (!tokens.isEmpty()) {

            // A lone segment can only be a folder name, because a service needs at least name and
            // type; for example ["Maps"] yields folderName "Maps" and a CatalogHandler.
            if (tokens.size() == 1) {
                // /folders or /folders/
                nextToken();
                rreq.setNamedToken("folderName", token);
                rreq.addResourceBreadcrumb(
                        ClientUrlUtil.folder(rreq, token), token);
                return new CatalogHandler();
            }

            String folderName = "";
            String serviceName = "";
            String serviceType = "";

            // Rejects the URL as invalid if fewer than two segments remain.
            rreq.throwInvalidUrlHE(tokens.size() < 2);

            // A result of -1 means neither the second nor the third segment looks like a service
            // type, and the URL is rejected.
            int serviceTypeIndex = getServiceTypeIndex();
            rreq.throwInvalidUrlHE(serviceTypeIndex == -1);

            // Post-decrement walks backwards from the type to the name. For
            // ["Maps","Roads","MapServer","0"] the index 2 gives type "MapServer", then name
            // "Roads", and leaves the index at 0, which means a folder is present. For
            // ["Roads","MapServer"] the index ends at -1 and the folder stays empty.
            serviceType = tokens.get(serviceTypeIndex--);
            serviceName = tokens.get(serviceTypeIndex--);
            // Only when the type was at index 2 does the index land on 0, so only then is the
            // first segment treated as a folder and consumed.
            if (serviceTypeIndex == 0) {
                folderName = tokens.get(serviceTypeIndex);
                nextToken();
            }

            // These two calls drop the name and type segments, so the per-type methods see only
            // the segments after the service type, for example ["0"] in the example above.
            nextToken(); // skip service name
            nextToken(); // skip service type

            // Named tokens are set before the SSL check and before any ClientUrlUtil call, because
            // the URL builders below read them from rreq.
            rreq.setNamedToken("folderName", folderName);

            // The folder is looked up with the caller's roles and the security flag. A folder that
            // requires encryption rejects a plain HTTP request with status 403 and sub-code 4,
            // before any breadcrumb or handler is produced.
            ClientFolder folder = ClientFolder.getFolder(folderName, (UserRoles) rreq.get("userRoles"), rreq.isSecurityEnabled());
            if (folder != null && folder.isWebEncrypted() && !rreq.getRequest().isSecure()) {
                throw new HttpException(403, 4, "SSL Required");
            }

            // The stored service name is the folder-qualified form, and both the ETag lookups
            // below and the breadcrumb URLs use that form rather than the bare name.
            rreq.setNamedToken("serviceName", ClientUtil.getFullyQualifiedServiceName(folderName, serviceName));
            rreq.setNamedToken("serviceType", serviceType);

            // Applies only when the request wants an ETag and the service has static data. The
            // If-None-Match header is then compared against the service's static ETag.
            if (rreq.shouldComputeETag() && ClientAppUtil.hasStaticData(rreq.getNamedToken("serviceName"), serviceType)) {
                String ifNoneMatch = rreq.getIfNoneMatchRequestHeader();
                if (ClientAppUtil.staticETagMatch(rreq.getNamedToken("serviceName"), serviceType, ifNoneMatch)) {
                    try {
                        // A failure to send the 304 is swallowed; the request is still marked
                        // complete.
                        rreq.getResponse().sendError(304);
                    } catch (IOException ignore) {
                    }
                    // The method returns null so that no handler runs; the caller must check the
                    // completion flag rather than expect a handler.
                    rreq.setRequestComplete(true);
                    return null;
                }
            }

            // A folder crumb is added only for services inside a folder, so the trail reads
            // services, then folder, then service.
            if (!ClientUtil.isEmptyString(folderName)) {
                rreq.addResourceBreadcrumb(
                        ClientUrlUtil.folder(rreq, folderName), folderName);
            }
            // The service crumb label combines name and type, for example "Roads (MapServer)".
            Breadcrumb serviceBreadcrumb = rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq),
                    serviceName + " (" + serviceType + ")");
            // Stored so mapserver() can later change this crumb's URL for job paths.
            rreq.set(SERVICE_BREADCRUMB, serviceBreadcrumb);

            // These checks peek at tokens.get(0) without consuming it, and consume it only when it
            // matches; the regex flag makes each match case-insensitive.
            if (!tokens.isEmpty()) {
                // The exts segment is consumed here, and extensions() then takes the extension
                // name as the next segment.
                if (tokens.get(0).matches("(?i)exts")) {
                    nextToken();
                    return extensions();
                }

                // For info, a following iteminfo, thumbnail or metadata segment sets the operation
                // token and adds a crumb but is not consumed. Any other follow-up is ignored and
                // still yields InfoHandler.
                if (tokens.get(0).matches("(?i)info")) {
                    rreq.addResourceBreadcrumb(
                            ClientUrlUtil.service(rreq) + "/" + tokens.get(0), tokens.get(0));
                    nextToken();

                    // The sub-resource crumb is built on ClientUrlUtil.info(rreq), so it nests
                    // under the info crumb added just above.
                    if (!tokens.isEmpty()) {
                        if (tokens.get(0).matches("(?i)iteminfo")) {
                            rreq.addResourceBreadcrumb(ClientUrlUtil.info(rreq) + "/" + tokens.get(0), tokens.get(0));
                            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "iteminfo");
                        } else if (tokens.get(0).matches("(?i)thumbnail")) {
                            rreq.addResourceBreadcrumb(ClientUrlUtil.info(rreq) + "/" + tokens.get(0), tokens.get(0));
                            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "thumbnail");
                        } else if (tokens.get(0).matches("(?i)metadata")) {
                            rreq.addResourceBreadcrumb(ClientUrlUtil.info(rreq) + "/" + tokens.get(0), tokens.get(0));
                            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "metadata");
                        }

                    }

                    return new InfoHandler();
                }

                // For uploads, upload, register and info become operations on UploadsHandler. Any
                // other segment is left unconsumed for uploadItem(), which then reads it as the
                // item id.
                if (tokens.get(0).matches("(?i)uploads")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + tokens.get(0), tokens.get(0));
                    nextToken();
                    // With nothing after uploads, UploadsHandler is returned without an operation
                    // token.
                    if (!tokens.isEmpty()) {
                        if (tokens.get(0).matches("(?i)upload")) {
                            rreq.addResourceBreadcrumb(ClientUrlUtil.upload(rreq), tokens.get(0));
                            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "upload");
                        } else if (tokens.get(0).matches("(?i)register")) {
                            rreq.addResourceBreadcrumb(ClientUrlUtil.upload(rreq), tokens.get(0));
                            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "register");
                        } else if (tokens.get(0).matches("(?i)info")) {
                            rreq.addResourceBreadcrumb(ClientUrlUtil.upload(rreq), tokens.get(0));
                            rreq.setNamedToken(RRequest.OPERATION_TOKEN, "info");
                        } else {
                            // The candidate item id is still at the head of tokens at this point,
                            // which is why uploadItem() starts with nextToken().
                            return uploadItem();
                        }
                    }
                    return new UploadsHandler();
                }
            }

            // The type comparisons are case-insensitive, so "mapserver" and "MapServer" both route
            // to mapserver().
            if (serviceType.matches("(?i)MapServer")) {
                return mapserver();
            }
            if (serviceType.matches("(?i)FeatureServer")) {
                return featureserver();
            }
            if (serviceType.matches("(?i)GPServer")) {
                return gpserver();
            }
            if (serviceType.matches("(?i)ImageServer")) {
                return imageserver();
            }
            if (serviceType.matches("(?i)GeocodeServer")) {
                return geocodeserver();
            }
            if (serviceType.matches("(?i)GeoDataServer")) {
                return geodataserver();
            }
            if (serviceType.matches("(?i)GeometryServer")) {
                return geometryserver();
            }
            if (serviceType.matches("(?i)NAServer")) {
                return naserver();
            }
            if (serviceType.matches("(?i)MobileServer")) {
                return mobileserver();
            }
            if (serviceType.matches("(?i)GlobeServer")) {
                return globeserver();
            }

            // Each registered custom token becomes one alternative in a case-insensitive pattern
            // that must match the whole type. The handler receives the qualified service name and
            // the unconsumed tokens.
            if (serviceType.matches("(?i)" + RUtil.joinStrings(customServerObjectTokens, "|"))) {
                return new CustomServerObjectHandler(ClientUtil.
                        getFullyQualifiedServiceName(folderName, serviceName),
                        serviceType, tokens);
            }

            // A service type that matches no known type and no custom token rejects the URL.
            rreq.throwInvalidUrlHE(true);
        }

        // Reached only when no path segments remain, which gives the root catalog.
        return new CatalogHandler();
    }

    /**
     * Handles /GlobeServer/{layer} and /GlobeServer/{layer}/tile/{face}/{level}/{row}/{col}. A
     * non-numeric first segment, or no segment at all, gives the service handler.
     */
    private RHandler globeserver() {
        // /GlobeServer/23 or
        // /GlobeServer/23/tile/0/1/2/3
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenIsUnsignedIntOrLong()) {
                // nextToken() is about to overwrite token, so the layer segment is saved and
                // restored before globeLayer() reads it.
                String layerToken = token;
                // The layer id is parsed as an int even though the digit check also admits
                // long-sized values.
                int layerId = Integer.parseInt(token);
                if (!tokens.isEmpty()) {
                    nextToken();
                    // A second segment other than "tile" is consumed and ignored, and the request
                    // falls back to the layer resource.
                    if (tokenMatches("tile")) {
                        int face = -1;
                        int level = -1;
                        long row = -1;
                        long col = -1;
                        // Face and level are parsed as ints, row and column as longs. Any parse
                        // failure rejects the URL, so /23/tile/0/x/2/3 is invalid.
                        try {
                            face = Integer.parseInt(nextToken());
                            level = Integer.parseInt(nextToken());
                            row = Long.parseLong(nextToken());
                            col = Long.parseLong(nextToken());
                        } catch (Exception e) {
                            rreq.throwInvalidUrlHE(true);
                        }

                        return new GlobeTileHandler(layerId, face, level, row, col);
                    }

                }

                // Restores the layer segment so globeLayer() records "23" rather than the segment
                // that followed it.
                token = layerToken;
                return globeLayer();

            }
        }

        return new GlobeServerHandler();
    }

    /**
     * Records the layer id from the current token and builds the layer crumb from it, so it must
     * be called with token still holding the layer segment.
     */
    private RHandler globeLayer() {
        rreq.setNamedToken("layerId", token);
        String layerUrl = ClientUrlUtil.layer(rreq);
        // The crumb is added with a null label and kept under LAYER_BREADCRUMB, so the layer crumb
        // can be reached again later through the request.
        Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, null);
        rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);

        return new GlobeLayerHandler();
    }

    /**
     * Consumes the extension name and passes it, together with the service name and type already
     * stored as named tokens, to ExtensionHandler; the segments after the name go to the handler
     * untouched.
     */
    private RHandler extensions() {

        // Called right after the exts segment was consumed, so this segment is the extension name.
        String extensionName = nextToken();
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        rreq.setNamedToken("extensionName", extensionName);
        rreq.addResourceBreadcrumb(ClientUrlUtil.extension(rreq, extensionName),
                extensionName);
        // The remaining tokens are passed as they stand, so the extension handler parses its own
        // sub-path.
        return new ExtensionHandler(serviceName, serviceType, extensionName, tokens);
    }

    /**
     * Any segment after the service type is treated as a task name. With no segments the
     * service-level handler is returned.
     */
    private RHandler gpserver() {
        if (!tokens.isEmpty()) {
            return gptask();
        }
        return new GPServerHandler();
    }

    /**
     * The task name is stored before building taskUrl, and the crumb, operation and job URLs are
     * all built from it. After the task name, execute and submitJob become operations, jobs moves
     * into gpjob(), and anything else is ignored.
     */
    private RHandler gptask() {
        String taskName = nextToken();
        rreq.setNamedToken("taskName", taskName);
        String taskUrl = ClientUrlUtil.task(rreq);
        rreq.addResourceBreadcrumb(taskUrl, taskName);
        if (!tokens.isEmpty()) {
            nextToken();
            // These two ifs are separate tests, but a segment can satisfy only one of them, so an
            // execute request never reaches the jobs branch.
            if (tokenMatches("execute", "submitJob")) {
                setOperationTokenAndBreadcrumb(token, taskUrl + "/" + token);
            }
            // The jobs segment has just been consumed, so gpjob() expects the job id next.
            if (tokenMatches("jobs")) {
                return gpjob();
            }
        }
        // Also covers an unrecognised segment after the task name: the task handler is returned
        // without an operation token.
        return new GPTaskHandler();
    }

    /**
     * Parses /jobs/{jobId}[/cancel | /results/{param} | /inputs/{param}]. The job id is required;
     * any unrecognised trailing segment leaves a plain GPJobHandler.
     */
    private RHandler gpjob() {
        // /jobs with nothing after it is rejected.
        rreq.throwInvalidUrlHE(tokens.isEmpty());
        String jobId = nextToken();
        // The key is spelled "jodId", and mapserver() uses the same key; the job URL builders
        // presumably read it under that spelling, so the two must stay in step.
        rreq.setNamedToken("jodId", jobId);
        rreq.addResourceBreadcrumb(ClientUrlUtil.job(rreq), jobId);
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("cancel")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.job(rreq) + "/" + token);
                return new GPJobHandler();
            }
            // results and inputs each require a parameter name segment and reject the URL without
            // one.
            if (tokenMatches("results")) {
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                String paramName = nextToken();
                rreq.setNamedToken("gpResultParamName", paramName);
                rreq.addResourceBreadcrumb(ClientUrlUtil.gpResult(rreq), paramName);
                return new GPResultHandler();
            }
            // Mirrors the results branch but stores the name under a separate key, so a handler
            // can tell inputs from results.
            if (tokenMatches("inputs")) {
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                String paramName = nextToken();
                rreq.setNamedToken("gpInputParamName", paramName);
                rreq.addResourceBreadcrumb(ClientUrlUtil.gpInput(rreq), paramName);
                return new GPInputHandler();
            }
        }
        // Reached both for a bare job path and for an unrecognised segment after the job id.
        return new GPJobHandler();
    }

    /**
     * Service-level operations are checked before the numeric layer test, so /upload is never
     * taken for a layer.
     */
    private RHandler mobileserver() {
        // expect /upload or /generateReplica or /0 or /0/exportChanges or
        // /0/exportAttachments or /0/importChanges or /0/importAttachments
        if (!tokens.isEmpty()) {
            nextToken();
            // Only these two names are service operations here; any other non-numeric segment
            // falls through to the plain MobileServerHandler at the end.
            if (tokenMatches("upload", "generateReplica")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new MobileServerHandler();
            } else if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("layerId", token);
                Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(ClientUrlUtil.layer(rreq), token);
                rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);
                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches("exportChanges", "exportAttachments", "importChanges", "importAttachments")) {
                        setOperationTokenAndBreadcrumb(token, ClientUrlUtil.layer(rreq) + "/" + token);
                        return new MobileLayerHandler();
                    }
                }
                // A layer with no segment after it, or an unrecognised one, still yields the layer
                // handler, but without an operation token.
                return new MobileLayerHandler();
            }
        }

        return new MobileServerHandler();
    }

    /**
     * Service-level operation names are tested before the numeric layer check. A non-numeric
     * segment that is not an operation yields the service handler with no operation set.
     */
    private RHandler featureserver() {
        // /FeatureServer/0/31/attachments/4 or
        // /FeatureServer/0/query or
        // /FeatureServer/0/31
        // /FeatureServer/applyEdits
        if (!tokens.isEmpty()) {
            nextToken();
            // replica operations, applyEdits and query exist at service level; layer-level
            // operations are matched separately in featureLayer().
            if (tokenMatches("createReplica", "unregisterReplica",
                    "applyEdits", "query", "synchronizeReplica", "redefineReplica")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new FeatureServerHandler();
            }

            // The token is still the layer segment when featureLayer() runs, which is where it
            // reads the layer id from.
            if (tokenIsUnsignedIntOrLong()) {
                return featureLayer();
            }
        }

        return new FeatureServerHandler();
    }

    /**
     * Stores the layer id from the current token, then examines the next segment: an operation
     * name, images, or a numeric feature id.
     */
    private RHandler featureLayer() {
        // /FeatureServer/0/query or
        // /FeatureServer/0/31
        // /FeatureServer/0/31/attachments/4
        rreq.setNamedToken("layerId", token);
        String layerUrl = ClientUrlUtil.layer(rreq);
        // The label is null here, unlike the feature and attachment crumbs, which are labelled
        // with their ids; the crumb is kept under LAYER_BREADCRUMB.
        Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, null);
        rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);

        if (!tokens.isEmpty()) {
            nextToken();
            // The operation crumb URL is the layer URL plus the segment as typed, for example
            // ".../FeatureServer/0/query".
            if (tokenMatches("query", "queryRelatedRecords", "applyEdits", "addFeatures",
                    "updateFeatures", "deleteFeatures", "generateRenderer")) {
                setOperationTokenAndBreadcrumb(token, layerUrl + "/" + token);
                return new FeatureLayerHandler();
            } else if (tokenMatches("images")) {
                return featureLayerImage();
            } else if (tokenIsUnsignedIntOrLong()) {
                return featureServiceFeature();
            }
        }
        return new FeatureLayerHandler();
    }

    /**
     * Requires an image key after images and stores it as given, with no format check; no
     * breadcrumb is added for images.
     */
    private RHandler featureLayerImage() {
        rreq.throwInvalidUrlHE(tokens.isEmpty());
        nextToken();
        rreq.setNamedToken("imageKey", token);
        return new FeatureLayerImageHandler();
    }

    /**
     * Stores the feature id from the current token and adds its crumb. The next segment may name
     * an attachment operation, the attachments collection or the HTML popup; anything else gives
     * the plain feature handler.
     */
    private RHandler featureServiceFeature() {
        rreq.setNamedToken("featureId", token);
        String featureUrl = ClientUrlUtil.feature(rreq);
        rreq.addResourceBreadcrumb(featureUrl, token);
        if (!tokens.isEmpty()) {
            nextToken();
            // Attachment edits are operations on the feature, so their crumb URL hangs off the
            // feature URL rather than the attachments collection.
            if (tokenMatches("addAttachment", "updateAttachment",
                    "deleteAttachments")) {
                setOperationTokenAndBreadcrumb(token, featureUrl + "/" + token);
                return new FeatureServiceFeatureHandler();
            } else if (tokenMatches("attachments")) {
                return featureServiceAttachments();
            } else if (tokenMatches("htmlPopup")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.htmlPopup(rreq, true), "HTML Popup");
                return new FeatureServiceHtmlPopupHandler();
            }
        }
        return new FeatureServiceFeatureHandler();
    }

    /**
     * Adds the attachments crumb, then reads an optional numeric attachment id. Without one, or
     * with a non-numeric one, the collection handler is returned.
     */
    private RHandler featureServiceAttachments() {

        String attachmentInfosUrl = null;
        // When a gdbVersion parameter is present it is appended to the crumb URL, so following the
        // crumb keeps the same geodatabase version, for example ".../attachments?gdbVersion=v2".
        if (RUtil.isEmptyString(rreq.param("gdbVersion"))) {
            attachmentInfosUrl = ClientUrlUtil.attachmentInfos(rreq);
        } else {
            attachmentInfosUrl = ClientUrlUtil.attachmentInfos(rreq) + "?gdbVersion=" + rreq.param("gdbVersion");
        }

        rreq.addResourceBreadcrumb(attachmentInfosUrl, "attachments");
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("attachmentId", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.attachment(rreq), token);
                return new FeatureServiceAttachmentHandler();
            }
        }
        return new FeatureServiceAttachmentsHandler();
    }

    /**
     * Any segment is accepted as the layer name without validation, for example /NAServer/Route. A
     * following solve, solveClosestFacility or solveServiceArea sets the operation.
     */
    private RHandler naserver() {
        // /NAServer/Route
        // /NAServer/Route/solve
        if (!tokens.isEmpty()) {
            nextToken();
            // The layer here is identified by name, stored as layerName rather than layerId, and
            // its crumb URL is built by appending the name to the service URL.
            rreq.setNamedToken("layerName", token);
            String layerUrl = ClientUrlUtil.service(rreq) + "/" + token;
            Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, token);
            rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);
            if (!tokens.isEmpty()) {
                nextToken();
                // Unrecognised operations still return NALayerHandler, just without an operation
                // token.
                if (tokenMatches("solve", "solveClosestFacility", "solveServiceArea")) {
                    setOperationTokenAndBreadcrumb(token, layerUrl + "/" + token);
                    return new NALayerHandler();
                }
            }
            return new NALayerHandler();
        }

        return new NAServerHandler();
    }

    /**
     * Both outcomes return GeometryServerHandler. The only difference is whether the segment is
     * recorded as an operation token and crumb, which happens only for the listed names.
     */
    private RHandler geometryserver() {
        // /GeometryServer/areasAndLengths
        // /GeometryServer/relation
        if (!tokens.isEmpty()) {
            nextToken();
            // Only these names become operations; for example /GeometryServer/foo yields the
            // handler with no operation set.
            if (tokenMatches("project", "simplify", "areasAndLengths",
                    "autoComplete", "buffer", "convexHull", "cut", "densify",
                    "difference", "distance", "generalize", "intersect",
                    "labelPoints", "lengths", "offset", "relation", "reshape",
                    "trimExtend", "union")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new GeometryServerHandler();
            }
        }
        // Covers both the bare service and unrecognised segments.
        return new GeometryServerHandler();
    }

    /**
     * Like geometryserver(), each path returns GeocodeServerHandler, and an operation token is set
     * only for the four listed names.
     */
    private RHandler geocodeserver() {
        // /GeocodeServer/findAddressCandidates
        // /GeocodeServer/reverseGeocode
        // /GeocodeServer/geocodeAddresses
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("findAddressCandidates", "reverseGeocode",
                    "geocodeAddresses", "find")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new GeocodeServerHandler();
            }
        }

        // Reached for the bare service and for any unrecognised segment.
        return new GeocodeServerHandler();
    }

    /**
     * Handles /replicas/{name} and /versions/{name}. A first segment of either kind requires a
     * second one, which becomes the replica or version name.
     */
    private RHandler geodataserver() {
        // /GeoDataServer/replicas/replicaName
        // /GeoDataServer/versions/versionGuid
        if (!tokens.isEmpty()) {
            nextToken();
            // The check runs before the segment is examined, so any single segment after
            // GeoDataServer is rejected, even an unknown one.
            rreq.throwInvalidUrlHE(tokens.isEmpty());
            if (tokenMatches("replicas")) {
                nextToken();
                rreq.setNamedToken("replicaName", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.replica(rreq, token), token);
                return new GeodataReplicaHandler();
            } else if (tokenMatches("versions")) {
                nextToken();
                // ClientUrlUtil.version receives the name directly, so the crumb does not depend
                // on the versionName token set on the next line.
                rreq.addResourceBreadcrumb(ClientUrlUtil.version(rreq, token), token);
                rreq.setNamedToken("versionName", token);
                return new GeodataVersionHandler();
            }
        }
        return new GeodataServerHandler();
    }

    /**
     * Segments are tried in this order: tile, the fixed sub-resources (histograms, colormap,
     * metadata, keyProperties), operation names, a numeric raster id, rasterAttributeTable, kml,
     * then WMTS. A branch that does not return falls through to the viewId check at the end.
     */
    private RHandler imageserver() {
        // /ImageServer/colormap
        // /ImageServer/histograms
        // /ImageServer/measure
        // /ImageServer/identify
        // /ImageServer/exportImage
        // /ImageServer/query
        // /ImageServer/kml/mapImage.kmz
        // /ImageServer/rasterAttributeTable
        // /ImageServer/file
        // /ImageServer/download
        // /ImageServer/WMTS
        // /ImageServer/0
        // /ImageServer/add
        // /ImageServer/update
        // /ImageServer/delete
        if (!tokens.isEmpty()) {
            nextToken();
            // The tile form here has three numbers, level, row and col, with no face. A
            // non-numeric part rejects the URL.
            if (tokenMatches("tile")) {
                int level = -1;
                long row = -1;
                long col = -1;
                try {
                    level = Integer.parseInt(nextToken());
                    row = Long.parseLong(nextToken());
                    col = Long.parseLong(nextToken());
                } catch (Exception e) {
                    rreq.throwInvalidUrlHE(true);
                }

                return new ImageTileHandler(level, row, col);
            } else if (tokenMatches("histograms")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "histograms");
                return new ImageHistogramsHandler();
            } else if (tokenMatches("colormap")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "colormap");
                return new ImageColormapHandler();
            } else if (tokenMatches("metadata")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "metadata");
                return new ImageMetadataHandler();
            } else if (tokenMatches("keyProperties")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.service(rreq) + "/" + token, "keyProperties");
                return new ImageKeyPropertiesHandler();

            } else if (tokenMatches("exportImage", "query", "identify", "file", "download", "add", "update", "delete",
                    "measure", "computeHistograms", "createView", "deleteView", "updateView", "cacheInfo")) {
                // Every listed operation goes to ImageServerHandler and is told apart only by the
                // operation token set here.
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new ImageServerHandler();
            } else if (tokenIsUnsignedIntOrLong()) {
                return rasterCatalogItem();
            } else if (tokenMatches("rasterAttributeTable")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.rasterAttributeTable(rreq),
                        "Raster Attribute Table");
                return new RasterAttributeTableHandler();
            } else if (tokenMatches("kml")) {
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                nextToken();
                if (tokenMatches("mapImage.kmz")) {
                    return new ImageServerKMZHandler();
                }
            } else if (tokenMatches("WMTS")) {
                // With no segment after WMTS, the request parameter decides the result. GetTile,
                // in any case, returns a tile handler, and any other value returns a
                // capabilities-style handler built from the version parameter alone.
                if (tokens.isEmpty()) {
                    String request = rreq.param("request");
                    // The operation token is set to "tile" before the numbers are parsed, so it is
                    // already in place if parsing rejects the URL.
                    if (!RUtil.isEmptyString(request) && request.equalsIgnoreCase("gettile")) {
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
                        String version = rreq.param("version");
                        String layer = rreq.param("layer");
                        String style = rreq.param("style");
                        String tileMatrixSet = rreq.param("tileMatrixSet");
                        String tileMatrix = rreq.param("tileMatrix");
                        int level = -1;
                        long row = -1;
                        long column = -1;
                        try {
                            // tileMatrix is taken as the level, with TileRow and TileCol as row
                            // and column; for example tileMatrix=3&TileRow=5&TileCol=9 gives level
                            // 3, row 5, column 9. A missing or non-numeric value rejects the URL.
                            level = Integer.parseInt(tileMatrix);
                            row = Long.parseLong(rreq.param("TileRow"));
                            column = Long.parseLong(rreq.param("TileCol"));
                        } catch (Exception e) {
                            rreq.throwInvalidUrlHE(true);
                        }
                        String format = rreq.param("format");
                        return new ImageWMTSHandler().setVersion(version).setLayer(layer).setStyle(style).setTileMatrixSet(tileMatrixSet).setLevel(level).setRow(row).setColumn(column).setFormat(format);
                    }

                    // Reached for /WMTS when request is absent or not GetTile.
                    String version = rreq.param("version");
                    return new ImageWMTSHandler().setVersion(version);
                }
                // The segment after WMTS is consumed here. It is either "tile" or the first
                // segment of a capabilities path.
                nextToken();
                if (tokenMatches("tile")) {
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
                    try {
                        String version = nextToken();
                        String layer = nextToken();
                        String style = nextToken();
                        String tileMatrixSet = nextToken();
                        // The REST tile path is
                        // /WMTS/tile/{version}/{layer}/{style}/{tileMatrixSet}/{level}/{row}/{col.format}.
                        // Any missing or non-numeric part is caught below and rejects the URL.
                        int level = Integer.parseInt(nextToken());
                        long row = Long.parseLong(nextToken());
                        // The last segment is split at dots, so "9.png" gives column 9 with format
                        // png. "9" alone defaults to jpg, and "9.a.b" has three parts and also
                        // defaults to jpg.
                        String[] columnFormat = nextToken().split("\\.");
                        rreq.throwInvalidUrlHE(columnFormat.length == 0);
                        long column = Long.parseLong(columnFormat[0]);
                        // Only exactly two parts count as column plus format.
                        String format = columnFormat.length == 2 ? columnFormat[1] : "jpg";
                        return new ImageWMTSHandler().setVersion(version).setLayer(layer).setStyle(style).setTileMatrixSet(tileMatrixSet).setLevel(level).setRow(row).setColumn(column).setFormat(format);
                    } catch (Exception e) {
                        rreq.throwInvalidUrlHE(true);
                    }
                }

                // A further segment equal to WMTSCapabilities.xml returns the capabilities
                // handler. Otherwise control falls out to the viewId check.
                if (!tokens.isEmpty()) {
                    String versionToken = nextToken();
                    if (tokenMatches("WMTSCapabilities.xml")) {
                        return new ImageWMTSHandler().setVersion(versionToken);
                    }
                }
            }
        }
        // Every path that has not returned ends here: no segments, an unknown segment, kml without
        // mapImage.kmz, or an unmatched WMTS path. A non-empty viewId parameter then selects the
        // view handler.
        String viewID = rreq.param("viewId", null);
        if (!RUtil.isEmptyString(viewID)) {
            return new ImageServerViewHandler();
        }
        return new ImageServerHandler();
    }

    /**
     * Stores the raster id from the current token and adds its crumb. Then it dispatches on image,
     * thumbnail, or info with an optional thumbnail, metadata or keyProperties segment after it.
     */
    private RHandler rasterCatalogItem() {
        // /ImageServer/0/image
        // /ImageServer/0/thumbnail
        // /ImageServer/0/info
        // /ImageServer/0/info/thumbnail
        // /ImageServer/0/info/metadata
        // /ImageServer/0/info/keyProperties
        rreq.setNamedToken("rasterId", token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq), token);
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("image")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.rasterImage(rreq),
                        "Raster Image");
                return new RasterImageHandler();
            } else if (tokenMatches("thumbnail")) {
                return new RasterThumbnailHandler();
            } else if (tokenMatches("info")) {

                // For info followed by a known sub-resource, the crumb URL is the raster item URL
                // plus /info/ plus the segment, and no separate "Raster Info" crumb is added.
                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches("thumbnail")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token, "thumbnail");
                        return new RasterThumbnailHandler();
                    } else if (tokenMatches("metadata")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token, "metadata");
                        return new ImageMetadataHandler();
                    } else if (tokenMatches("keyProperties")) {
                        rreq.addResourceBreadcrumb(ClientUrlUtil.rasterCatalogItem(rreq) + "/" + "info" + "/" + token, "keyProperties");
                        return new ImageKeyPropertiesHandler();
                    }
                }

                // Reached for info alone or info followed by an unknown segment, both of which
                // give the raster info handler.
                rreq.addResourceBreadcrumb(ClientUrlUtil.rasterInfo(rreq),
                        "Raster Info");
                return new RasterInfoHandler();
            }
        }
        return new RasterCatalogItemHandler();
    }

    /**
     * A jobs/{jobId} prefix is consumed first. The following segment is then dispatched exactly as
     * if it came straight after MapServer, so /MapServer/jobs/7/export reaches the export branch
     * with the job id stored.
     */
    private RHandler mapserver() {
        // /MapServer/jobs/jobId
        // /MapServer/jobs/jobId/export
        // /MapServer/export
        // /MapServer/identify
        // /MapServer/find
        // /MapServer/generateKml
        // /MapServer/cacheInfo
        // /MapServer/legend
        // /MapServer/layers
        // /MapServer/0
        // /MapServer/0/query
        // /MapServer/0/query?f=json&returnGeometry=false
        // /MapServer/0/generateRenderer
        // /MapServer/0/images/imageKey
        // /MapServer/0/3
        // /MapServer/0/3/attachments
        // /MapServer/0/3/attachments/11
        // /MapServer/0/3/htmlPopup
        // /MapServer/dynamicLayer
        // /MapServer/dynamicLayer/query
        // /MapServer/dynamicLayer/generateRenderer
        // /MapServer/dynamicLayer/3
        // /MapServer/dynamicLayer/3/attachments/11
        // /MapServer/tile/level/row/col
        // /MapServer/WMTS
        // /MapServer/kml/mapImage.kmz
        // /MapServer/kml/regions
        // /MapServer/kml/regions/West Campus

        if (!tokens.isEmpty()) {
            nextToken();
            // The job id is required. If nothing follows it, the plain service handler is
            // returned.
            if (tokenMatches("jobs")) {
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                String jobId = nextToken();
                rreq.setNamedToken("jodId", jobId);
                // The service crumb was created in services() before the job id was known, so its
                // URL is rebuilt now that the "jodId" token is set.
                Breadcrumb serviceBreadcrumb = (Breadcrumb) rreq.get(SERVICE_BREADCRUMB);
                serviceBreadcrumb.setUrl(ClientUrlUtil.service(rreq));
                if (tokens.isEmpty()) {
                    return new MapServerHandler();
                }
                // Advances to the segment after the job id so the branches below examine it in
                // place of the segment after MapServer.
                nextToken();
            }
            // Tile paths carry level, row and col. A missing or non-numeric part rejects the URL,
            // for example /tile/3/5/x.
            if (tokenMatches("tile")) {
                int level = -1;
                long row = -1;
                long col = -1;
                try {
                    level = Integer.parseInt(nextToken());
                    row = Long.parseLong(nextToken());
                    col = Long.parseLong(nextToken());
                } catch (Exception e) {
                    rreq.throwInvalidUrlHE(true);
                }

                return new MapTileHandler(level, row, col);
            } else if (tokenMatches("WMTS")) {
                if (tokens.isEmpty()) {
                    String request = rreq.param("request");
                    if (!RUtil.isEmptyString(request) && request.equalsIgnoreCase("gettile")) {
                        rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
                        String version = rreq.param("version");
                        String layer = rreq.param("layer");
                        String style = rreq.param("style");
                        String tileMatrixSet = rreq.param("tileMatrixSet");
                        String tileMatrix = rreq.param("tileMatrix");
                        int level = -1;
                        long row = -1;
                        long column = -1;
                        try {
                            level = Integer.parseInt(tileMatrix);
                            row = Long.parseLong(rreq.param("TileRow"));
                            column = Long.parseLong(rreq.param("TileCol"));
                        } catch (Exception e) {
                            rreq.throwInvalidUrlHE(true);
                        }
                        String format = rreq.param("format");
                        return new MapWMTSHandler().setVersion(version).setLayer(layer).setStyle(style).setTileMatrixSet(tileMatrixSet).setLevel(level).setRow(row).setColumn(column).setFormat(format);
                    }

                    String version = rreq.param("version");
                    return new MapWMTSHandler().setVersion(version);
                }
                nextToken();
                if (tokenMatches("tile")) {
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "tile");
                    try {
                        String version = nextToken();
                        String layer = nextToken();
                        String style = nextToken();
                        String tileMatrixSet = nextToken();
                        int level = Integer.parseInt(nextToken());
                        long row = Long.parseLong(nextToken());
                        String[] columnFormat = nextToken().split("\\.");
                        rreq.throwInvalidUrlHE(columnFormat.length == 0);
                        long column = Long.parseLong(columnFormat[0]);
                        String format = columnFormat.length == 2 ? columnFormat[1] : "jpg";
                        return new MapWMTSHandler().setVersion(version).setLayer(layer).setStyle(style).setTileMatrixSet(tileMatrixSet).setLevel(level).setRow(row).setColumn(column).setFormat(format);
                    } catch (Exception e) {
                        rreq.throwInvalidUrlHE(true);
                    }
                }

                if (!tokens.isEmpty()) {
                    String versionToken = nextToken();
                    if (tokenMatches("WMTSCapabilities.xml")) {
                        return new MapWMTSHandler().setVersion(versionToken);
                    }
                }
            } else if (tokenMatches("export", "identify", "find", "generateKml", "cacheInfo")) {
                setOperationTokenAndBreadcrumb(token, ClientUrlUtil.service(rreq) + "/" + token);
                return new MapServerHandler();
            } else if (tokenIsUnsignedIntOrLong()) {
                return mapLayer();
            } else if (tokenMatches("dynamicLayer")) {
                return dynamicLayer();
            } else if (tokenMatches("legend")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.legend(rreq),
                        "Legend");
                return new LegendHandler();
            } else if (tokenMatches("layers")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.allLayers(rreq),
                        "All Layers and Tables");
                return new AllLayersHandler();
            } else if (tokenMatches("kml")) {
                // kml requires a following segment. mapImage.kmz and regions both return the KMZ
                // handler; anything else falls through to MapServerHandler.
                rreq.throwInvalidUrlHE(tokens.isEmpty());
                nextToken();
                if (tokenMatches("mapImage.kmz")) {
                    return new MapImageKMZHandler();
                } else if (token.matches("regions")) {
                    rreq.setNamedToken("regions", token);
                    if (!tokens.isEmpty()) {
                        nextToken();
                        // An optional segment after regions names a single region, for example
                        // "West Campus"; an empty segment leaves kmlRegion unset.
                        if (!RUtil.isEmptyString(token)) {
                            rreq.setNamedToken("kmlRegion", token);
                        }
                    }
                    return new MapImageKMZHandler();
                }
            }
        }

        return new MapServerHandler();
    }

    /**
     * Reads the layer parameter as JSON to get a source type and layer id. It adds a crumb
     * labelled with that type, or "Dynamic Layer" when it is unavailable, and then dispatches on a
     * feature id, query or generateRenderer.
     */
    private RHandler dynamicLayer() {
        String dynamicLayerParam = rreq.param("layer", null);
        String dynamicLayerType = null;
        // When the parameter is absent, no error is recorded and the generic crumb is used.
        if (dynamicLayerParam != null) {
            try {
                JSONObject dynamicLayer = new JSONObject(dynamicLayerParam);
                // The type must be at source.type. If source is missing, this throws before the
                // object is stored or the layer id is set, so only the error message is recorded.
                dynamicLayerType = dynamicLayer.getJSONObject("source").getString("type");
                rreq.set("layer", dynamicLayer);
                long layerId = dynamicLayer.optLong("id");
                rreq.setNamedToken("layerId", String.valueOf(layerId));
            } catch (Exception ignore) {
                rreq.addErrorMessage("'layer' param invalid");
            }

        }

        Breadcrumb dynamicLayerBreadcrumb = null;
        // The choice of URL builder follows whether a type was parsed, so crumbs carry the layer
        // parameter only when it was valid.
        if (dynamicLayerType != null) {
            dynamicLayerBreadcrumb = rreq.addResourceBreadcrumb(
                    ClientUrlUtil.dynamicLayerWithLayerParameter(rreq), dynamicLayerType);

        } else {
            dynamicLayerBreadcrumb = rreq.addResourceBreadcrumb(
                    ClientUrlUtil.dynamicLayer(rreq), "Dynamic Layer");
        }

        rreq.set(DYNAMIC_LAYER_BREADCRUMB, dynamicLayerBreadcrumb);

        // A numeric segment is a feature id. An attachments segment after it moves on to
        // dynamicLayerAttachments(), and any other segment after it is ignored.
        if (!tokens.isEmpty()) {
            nextToken();
            // The crumb builder receives the feature id as a long, so digits beyond the long range
            // would throw here.
            if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("featureId", token);
                rreq.addResourceBreadcrumb(
                        ClientUrlUtil.dynamicFeatureWithLayerParameter(rreq, Long.parseLong(token)), token);
                if (!tokens.isEmpty()) {
                    nextToken();
                    if (tokenMatches("attachments")) {
                        return dynamicLayerAttachments();
                    }
                }
                return new DynamicLayerFeatureHandler();
            } else if (tokenMatches("query")) {
                String queryUrl = dynamicLayerType != null ? ClientUrlUtil.dynamicLayerQueryWithLayerParameter(rreq)
                        : ClientUrlUtil.dynamicLayerQuery(rreq);
                setOperationTokenAndBreadcrumb(token, queryUrl);
                return new DynamicLayerHandler();
            } else if (tokenMatches("generateRenderer")) {
                String generateRendererUrl = dynamicLayerType != null ? ClientUrlUtil.dynamicLayerGenerateRendererWithLayerParameter(rreq)
                        : ClientUrlUtil.dynamicLayerGenerateRenderer(rreq);
                setOperationTokenAndBreadcrumb(token, generateRendererUrl);
                return new DynamicLayerHandler();
            }
        }
        return new DynamicLayerHandler();
    }

    /**
     * Stores the layer id from the current token, adds an unlabelled layer crumb kept under
     * LAYER_BREADCRUMB, then checks for a layer operation, images, or a numeric feature id.
     */
    private RHandler mapLayer() {
        rreq.setNamedToken("layerId", token);
        String layerUrl = ClientUrlUtil.layer(rreq);
        // As in featureLayer(), the label is null; the crumb is retrievable later through
        // LAYER_BREADCRUMB.
        Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, null);
        rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);
        if (!tokens.isEmpty()) {
            nextToken();
            // Map layers accept only these three read operations; edit operations exist only in
            // featureLayer().
            if (tokenMatches("query", "queryRelatedRecords", "generateRenderer")) {
                setOperationTokenAndBreadcrumb(token, layerUrl + "/" + token);
                return new MapLayerHandler();
            } else if (tokenMatches("images")) {
                return mapLayerImage();
            } else if (tokenIsUnsignedIntOrLong()) {
                return mapFeature();
            }
        }
        return new MapLayerHandler();
    }

    /**
     * Requires an image key segment after images and stores it unchecked as imageKey.
     */
    private RHandler mapLayerImage() {
        rreq.throwInvalidUrlHE(tokens.isEmpty());
        nextToken();
        rreq.setNamedToken("imageKey", token);
        return new MapLayerImageHandler();
    }

    /**
     * Stores the feature id from the current token and adds its crumb. An attachments or htmlPopup
     * segment leads to the matching handler, and any other segment gives the feature handler.
     */
    private RHandler mapFeature() {
        rreq.setNamedToken("featureId", token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.feature(rreq), token);
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenMatches("attachments")) {
                return mapAttachments();
            } else if (tokenMatches("htmlPopup")) {
                rreq.addResourceBreadcrumb(ClientUrlUtil.htmlPopup(rreq, true), "HTML Popup");
                return new MapHtmlPopupHandler();
            }
        }
        return new MapFeatureHandler();
    }

    /**
     * Adds the attachments crumb, then takes an optional numeric attachment id. A non-numeric
     * segment still returns the collection handler.
     */
    private RHandler mapAttachments() {
        rreq.addResourceBreadcrumb(ClientUrlUtil.attachmentInfos(rreq), "attachments");
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("attachmentId", token);
                rreq.addResourceBreadcrumb(ClientUrlUtil.attachment(rreq), token);
                return new MapAttachmentHandler();
            }
        }
        return new MapAttachmentsHandler();
    }

    private RHandler dynamicLayerAttachments() {
        // The feature id is read back from the named token set in dynamicLayer(), so this must run
        // after that method stored it.
        rreq.addResourceBreadcrumb(
                ClientUrlUtil.dynamicAttachmentInfos(rreq, Long.parseLong(rreq.getNamedToken("featureId"))), "attachments");
        if (!tokens.isEmpty()) {
            nextToken();
            if (tokenIsUnsignedIntOrLong()) {
                rreq.setNamedToken("attachmentId", token);
                // The attachment id is stored first and then parsed back from the named token, so
                // the crumb uses the same value the handler will read.
                rreq.addResourceBreadcrumb(ClientUrlUtil.dynamicAttachment(rreq, Long.parseLong(rreq.getNamedToken("featureId")), Long.parseLong(rreq.getNamedToken("attachmentId"))), token);
                return new DynamicLayerAttachmentHandler();
            }
        }
        return new DynamicLayerAttachmentsHandler();
    }

    /**
     * Called with the item id still at the head of tokens. The method consumes it, stores it as
     * itemId, and maps a following parts, uploadPart, commit, delete or download segment to the
     * operation token.
     */
    private RHandler uploadItem() {
        // /uploadItemId/parts
        // /uploadItemId/uploadPart
        // /uploadItemId/commit
        // /uploadItemId/delete
        // /uploadItemId/download
        if (!tokens.isEmpty()) {
            nextToken();
            // No format check is made, so any segment is accepted as an item id.
            rreq.setNamedToken("itemId", token);
            rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq), token);
            // An unrecognised segment after the item id adds no crumb and no operation, and still
            // returns UploadItemHandler.
            if (!tokens.isEmpty()) {
                nextToken();
                if (tokenMatches("parts")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "parts");
                } else if (tokenMatches("uploadPart")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "uploadPart");
                } else if (tokenMatches("commit")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "commit");
                } else if (tokenMatches("delete")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "delete");
                } else if (tokenMatches("download")) {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.uploadItem(rreq) + "/" + token, token);
                    rreq.setNamedToken(RRequest.OPERATION_TOKEN, "download");
                }
            }
        }
        return new UploadItemHandler();
    }

    /**
     * True only for one or more ASCII digits: no sign, no range limit. "007" passes and "-1"
     * fails, so callers that parse the value may still see out-of-range numbers.
     */
    private boolean tokenIsUnsignedIntOrLong() {
        return token.matches("\\d+");
    }

    /**
     * Finds where the service type sits among the segments. It returns 2 when the third segment
     * ends in "Server" (any case) or is a custom token, else 1 when the second one qualifies, else
     * -1. Index 2 is tested first, so ["Maps","Roads","MapServer"] gives 2, while
     * ["Roads","MapServer","0"] gives 1.
     */
    private int getServiceTypeIndex() {
        int numTokens = tokens == null ? 0 : tokens.size();
        int serviceTypeIndex = -1;
        if (numTokens > 1) {
            // The index-2 test comes first so that a folder path like Maps/Roads/MapServer is read
            // as folder plus service, not as service Maps of type Roads.
            if (numTokens > 2 && (tokens.get(2).matches("(?i).+Server$") || customServerObjectTokens.contains(tokens.get(2)))) {
                serviceTypeIndex = 2;
            } else if (tokens.get(1).matches("(?i).+Server$") || customServerObjectTokens.contains(tokens.get(1))) {
                serviceTypeIndex = 1;
            }
        }
        return serviceTypeIndex;
    }

}
