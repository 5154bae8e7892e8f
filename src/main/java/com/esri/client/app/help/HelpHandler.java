/*
 * Turns the path segments of a REST resource into a dotted help-topic key and redirects the
 * request to the matching page under the REST API reference base URL. setTokens supplies the
 * segments and service hands off to helpLink. helpLink strips the optional folder, the service
 * name and the service type, then reads the remaining segments one at a time, moving down from
 * service to layer, feature, attachment or job level by alternating action-name checks with
 * integer-id checks. Each decision ends in dispatch, which resolves the key through the help link
 * properties and issues the redirect. The token list is shared state that helpLink drains with
 * remove calls, so it must be filled again before each request.
 */
package com.esri.client.app.help;

import com.esri.client.ClientFactory;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

/**
 * Handles forwarding of "Help" links to the REST API reference topics.
 */
public class HelpHandler implements RHandler {

    /**
     * Path segments in URL order. helpLink removes entries as it reads them, so the list must be
     * mutable; a list made by Arrays.asList would throw UnsupportedOperationException on the first
     * remove.
     */
    List<String> tokens = new ArrayList<String>();

    /**
     * Keeps a reference to the caller's own list, not a copy, so the caller sees its segments
     * consumed after service runs, and a list reused across requests must be refilled first.
     */
    public void setTokens(List<String> tokens) {
        this.tokens = tokens;
    }

    /**
     * Entry point for the RHandler contract; all the work, including the redirect, happens in
     * helpLink.
     */
    public void service(RRequest rreq) throws IOException, ServletException {
        helpLink(rreq);
    }

    /**
     * Every path through this method ends in one dispatch call. A segment that matches no rule
     * leaves key at whatever it last held. That is catalog unless the branch set a service-level
     * value first, as the NAServer, ImageServer, GlobeServer, MobileServer, GeodataServer and
     * GPServer jobs branches do.
     */
    protected void helpLink(RRequest rreq) throws ServletException, IOException {
        // Fallback topic: any path that no rule below recognises is sent to the catalog page.
        String key = "catalog";
        String t = null;

        // No segments means the request was for the root of the directory.
        if (tokens.isEmpty()) {
            key = "catalog";
        } else {
            String serviceType = "";
            // With a single segment nothing is stripped and serviceType stays empty, so no service
            // branch matches and the catalog topic is used.
            int numTokens = tokens == null ? 0 : tokens.size();
            if (numTokens > 1) {
                // The folder form is tested first. A third segment ending in Server, in any case
                // and with at least one character before it, marks folder/name/type. Example:
                // [Folder, Roads, MapServer, export] removes index 2 to get MapServer, then index
                // 1, then index 0 below, leaving [export].
                if (numTokens > 2 && tokens.get(2).matches("(?i).+Server$")) {
                    // token format like ...../<folder>/<serviceName>/<serviceType>/.../<action>
                    serviceType = tokens.remove(2);
                    // Index 1 is removed only after index 2, so it still holds the service name;
                    // reversing the order would shift the type into index 1 and the wrong segment
                    // would be dropped.
                    tokens.remove(1);
                } else if (tokens.get(1).matches("(?i).+Server$")) {
                    // does not have a folder. Try the format <serviceName>/<serviceType>/..../<action>
                    serviceType = tokens.remove(1);
                }
                // Drops the first segment, which is the folder in the first form and the service
                // name in the second. It is dropped even when neither form matched, which leaves
                // serviceType empty and the key at catalog. Example: [Roads, FeatureServer, 0,
                // query] becomes [Roads, 0, query] and then [0, query].
                tokens.remove(0);
            }

            // matches tests the whole string case-insensitively, so MapServer and MAPSERVER
            // qualify but a longer type ending in MapServer does not. The service branches are
            // separate ifs, not else-ifs. A branch that neither dispatches nor returns lets
            // control run past the later type tests, which cannot match the same serviceType, to
            // the closing dispatch.
            if (serviceType.matches("(?i)mapserver")) {
                if (tokens.isEmpty()) {
                    key = "mapserver";
                    dispatch(rreq, key);
                    return;
                }
                // The segment after the service type is either a service action or a layer id. It
                // is lowercased before matching, although each pattern is already
                // case-insensitive.
                t = tokens.remove(0).toLowerCase();

                // service actions
                if (t.matches("(?i)export")) {
                    key = "mapserver.export";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)identify")) {
                    key = "mapserver.identify";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)find")) {
                    key = "mapserver.find";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)generatekml")) {
                    key = "mapserver.generatekml";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)tile")) {
                    key = "mapserver.tile";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)legend")) {
                    key = "mapserver.legend";
                    dispatch(rreq, key);
                    return;
                }

                // dynamicLayer has its own subtree that mirrors the layer one: query,
                // related-record and renderer actions, then numeric feature ids below it.
                if (t.matches("(?i)dynamicLayer")) {
                    if (tokens.isEmpty()) {
                        key = "mapserver.dynamicLayer";
                        dispatch(rreq, key);
                        return;
                    }
                    t = tokens.remove(0).toLowerCase();

                    // dynamic layer actions
                    if (t.matches("(?i)query")) {
                        key = "mapserver.dynamicLayer.query";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)queryrelatedrecords")) {
                        key = "mapserver.dynamicLayer.queryRelatedRecords";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)generateRenderer")) {
                        key = "mapserver.dynamicLayer.generateRenderer";
                        dispatch(rreq, key);
                        return;
                    }

                    // A segment that is neither a known action nor an int sends the request to key
                    // as it stands, which here is still catalog. A number too large for int also
                    // throws and takes this path.
                    try {
                        Integer.parseInt(t);
                    } catch (Exception e) {
                        dispatch(rreq, key);
                        return;
                    }
                    // An int with nothing after it is a feature id, e.g. dynamicLayer/42.
                    if (tokens.isEmpty()) {
                        key = "mapserver.dynamicLayer.feature";
                        dispatch(rreq, key);
                        return;
                    }
                    // If the next segment is not one of these feature actions, control leaves the
                    // MapServer block without dispatching, passes the other type tests and reaches
                    // the closing catalog dispatch.
                    t = tokens.remove(0).toLowerCase();

                    // feature actions
                    if (t.matches("(?i)attachment")) {
                        key = "mapserver.dynamicLayer.feature.attachment";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)attachments")) {
                        key = "mapserver.dynamicLayer.feature.attachments";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)htmlPopup")) {
                        key = "mapserver.dynamicLayer.feature.htmlPopup";
                        dispatch(rreq, key);
                        return;
                    }
                } else {
                    // Outside dynamicLayer the segment must be a layer id; an unknown non-numeric
                    // action such as foo goes to catalog, not to the MapServer topic.
                    try {
                        Integer.parseInt(t);
                    } catch (Exception e) {
                        dispatch(rreq, key);
                        return;
                    }

                    // MapServer/3 with nothing after it is the layer page.
                    if (tokens.isEmpty()) {
                        key = "mapserver.layer";
                        dispatch(rreq, key);
                        return;
                    }
                    t = tokens.remove(0).toLowerCase();

                    // layer actions
                    if (t.matches("(?i)query")) {
                        key = "mapserver.layer.query";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)queryrelatedrecords")) {
                        key = "mapserver.layer.queryRelatedRecords";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)generateRenderer")) {
                        key = "mapserver.layer.generateRenderer";
                        dispatch(rreq, key);
                        return;
                    }
                    // exts under a layer maps to the extension topic; any segments after it are
                    // not examined.
                    if (t.matches("(?i)exts")) {
                        key = "mapserver.extension";
                        dispatch(rreq, key);
                        return;
                    }
                    // A second integer is a feature id within the layer, e.g. MapServer/3/17.
                    try {
                        Integer.parseInt(t);
                    } catch (Exception e) {
                        dispatch(rreq, key);
                        return;
                    }
                    if (tokens.isEmpty()) {
                        key = "mapserver.layer.feature";
                        dispatch(rreq, key);
                        return;
                    }
                    t = tokens.remove(0).toLowerCase();

                    // feature actions
                    if (t.matches("(?i)attachment")) {
                        key = "mapserver.layer.feature.attachment";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)attachments")) {
                        key = "mapserver.layer.feature.attachments";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)htmlPopup")) {
                        key = "mapserver.layer.feature.htmlPopup";
                        dispatch(rreq, key);
                        return;
                    }
                    
                    // A third integer after the feature id is read as an attachment id, e.g.
                    // MapServer/3/17/5. If more segments follow it, control falls out of the block
                    // and the closing dispatch uses catalog.
                    try {
                        Integer.parseInt(t);
                    } catch (Exception e) {
                        dispatch(rreq, key);
                        return;
                    }
                    if (tokens.isEmpty()) {
                        key = "mapserver.layer.feature.attachment";
                        dispatch(rreq, key);
                        return;
                    }
                }
            }
            // FeatureServer follows the same service, layer id, feature id descent, with edit and
            // replica actions at service level and edit actions per layer.
            if (serviceType.matches("(?i)featureserver")) {
                if (tokens.isEmpty()) {
                    key = "featureserver";
                    dispatch(rreq, key);
                    return;
                }
                t = tokens.remove(0).toLowerCase();

                // service actions
                if (t.matches("(?i)query")) {
                    key = "featureserver.query";
                    dispatch(rreq, key);
                    return;
                }
                // applyEdits is tested here at service level and again at layer level below.
                // Because matching ignores case, the same word yields a different key depending on
                // depth.
                if (t.matches("(?i)applyEdits")) {
                    key = "featureserver.applyEdits";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)createReplica")) {
                    key = "featureserver.createReplica";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)synchronizeReplica")) {
                    key = "featureserver.synchronizeReplica";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)unregisterReplica")) {
                    key = "featureserver.unregisterReplica";
                    dispatch(rreq, key);
                    return;
                }

                // A segment that is neither an action nor an int keeps key at catalog.
                try {
                    Integer.parseInt(t);
                } catch (Exception e) {
                    dispatch(rreq, key);
                    return;
                }
                // FeatureServer/0 alone selects the layer topic.
                if (tokens.isEmpty()) {
                    key = "featureserver.layer";
                    dispatch(rreq, key);
                    return;
                }
                t = tokens.remove(0).toLowerCase();

                // layer actions
                if (t.matches("(?i)query")) {
                    key = "featureserver.layer.query";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)queryrelatedrecords")) {
                    key = "featureserver.layer.queryRelatedRecords";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)addfeatures")) {
                    key = "featureserver.layer.addFeatures";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)updatefeatures")) {
                    key = "featureserver.layer.updateFeatures";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)deletefeatures")) {
                    key = "featureserver.layer.deleteFeatures";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)applyedits")) {
                    key = "featureserver.layer.applyEdits";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)generateRenderer")) {
                    key = "featureserver.layer.generateRenderer";
                    dispatch(rreq, key);
                    return;
                }

                // After a layer id, an int is taken as a feature id; e.g. FeatureServer/0/12 with
                // no more segments selects the feature topic.
                try {
                    Integer.parseInt(t);
                } catch (Exception e) {
                    dispatch(rreq, key);
                    return;
                }
                if (tokens.isEmpty()) {
                    key = "featureserver.layer.feature";
                    dispatch(rreq, key);
                    return;
                }
                t = tokens.remove(0).toLowerCase();

                // feature actions
                if (t.matches("(?i)addattachment")) {
                    key = "featureserver.layer.feature.addAttachment";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)updateattachment")) {
                    key = "featureserver.layer.feature.updateAttachment";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)deleteattachments")) {
                    key = "featureserver.layer.feature.deleteAttachments";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)attachments")) {
                    key = "featureserver.layer.feature.attachments";
                    dispatch(rreq, key);
                    return;

                }
                // An int after the feature id is an attachment id, e.g. FeatureServer/0/12/3; any
                // segment after that falls through to catalog.
                try {
                    Integer.parseInt(t);
                } catch (Exception e) {
                    dispatch(rreq, key);
                    return;
                }
                if (tokens.isEmpty()) {
                    key = "featureserver.layer.feature.attachment";
                    dispatch(rreq, key);
                    return;
                }
            }

            // GeocodeServer has only service-level actions; any other segment falls through to the
            // closing catalog dispatch.
            if (serviceType.matches("(?i)geocodeserver")) {
                if (tokens.isEmpty()) {
                    key = "geocodeserver";
                    dispatch(rreq, key);
                    return;
                }

                t = tokens.remove(0).toLowerCase();
                if (t.matches("(?i)findaddresscandidates")) {
                    key = "geocodeserver.findaddresscandidates";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)reversegeocode")) {
                    key = "geocodeserver.reversegeocode";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)geocodeAddresses")) {
                    key = "geocodeserver.geocodeAddresses";
                    dispatch(rreq, key);
                    return;
                }
            }
            // GPServer paths carry a task name after the type, then an action or
            // jobs/<jobId>/<resource>.
            if (serviceType.matches("(?i)gpserver")) {
                if (tokens.isEmpty()) {
                    key = "gpserver";
                    dispatch(rreq, key);
                    return;
                }

                tokens.remove(0); // remove the task name
                // The task name is never inspected, so GPServer/<anyName> alone selects the task
                // topic.
                if (tokens.isEmpty()) {
                    key = "gpserver.task";
                    dispatch(rreq, key);
                    return;
                }
                t = tokens.remove(0).toLowerCase();
                if (t.matches("(?i)submitjob")) {
                    key = "gpserver.task.submit";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)execute")) {
                    key = "gpserver.task.execute";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)jobs")) {
                    // key is set before the id check. So jobs, jobs/<id>, and jobs/<id> followed
                    // by an unknown segment all end on the job topic, the last one through the
                    // closing dispatch.
                    key = "gpserver.task.job";
                    if (tokens.isEmpty()) {
                        dispatch(rreq, key);
                        return;
                    }
                    // Discards the job id without reading it.
                    tokens.remove(0);
                    if (tokens.isEmpty()) {
                        dispatch(rreq, key);
                        return;
                    }
                    t = tokens.remove(0).toLowerCase();
                    if (t.matches("(?i)results")) {
                        key = "gpserver.task.job.result";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)inputs")) {
                        key = "gpserver.task.job.input";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)cancel")) {
                        key = "gpserver.task.job.cancel";
                        dispatch(rreq, key);
                        return;
                    }
                }
            }
            // GeometryServer operations sit directly under the service. Whole-string matching
            // keeps lengths and areasandlengths apart, and an unknown operation falls through to
            // catalog.
            if (serviceType.matches("(?i)geometryserver")) {
                if (tokens.isEmpty()) {
                    key = "geometryserver";
                    dispatch(rreq, key);
                    return;
                }
                t = tokens.remove(0).toLowerCase();

                if (t.matches("(?i)project")) {
                    key = "geometryserver.project";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)simplify")) {
                    key = "geometryserver.simplify";
                    dispatch(rreq, key);
                    return;
                }

                if (t.matches("(?i)buffer")) {
                    key = "geometryserver.buffer";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)areasandlengths")) {
                    key = "geometryserver.areasandlengths";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)lengths")) {
                    key = "geometryserver.lengths";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)relation")) {
                    key = "geometryserver.relation";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)labelpoints")) {
                    key = "geometryserver.labelpoints";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)distance")) {
                    key = "geometryserver.distance";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)densify")) {
                    key = "geometryserver.densify";
                    dispatch(rreq, key);
                    return;
                }

                if (t.matches("(?i)generalize")) {
                    key = "geometryserver.generalize";
                    dispatch(rreq, key);
                    return;
                }

                if (t.matches("(?i)convexhull")) {
                    key = "geometryserver.convexHull";
                    dispatch(rreq, key);
                    return;
                }

                if (t.matches("(?i)offset")) {
                    key = "geometryserver.offset";
                    dispatch(rreq, key);
                    return;
                }

                if (t.matches("(?i)trimextend")) {
                    key = "geometryserver.trimExtend";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)autocomplete")) {
                    key = "geometryserver.autoComplete";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)cut")) {
                    key = "geometryserver.cut";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)difference")) {
                    key = "geometryserver.difference";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)intersect")) {
                    key = "geometryserver.intersect";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)reshape")) {
                    key = "geometryserver.reshape";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)union")) {
                    key = "geometryserver.union";
                    dispatch(rreq, key);
                    return;
                }
            }
            // key is set to naserver up front, so any unrecognised tail returns the service topic
            // instead of catalog.
            if (serviceType.matches("(?i)naserver")) {
                key = "naserver";
                if (tokens.isEmpty()) {
                    dispatch(rreq, key);
                    return;
                }

                // This segment is the network layer name. Its value is overwritten without being
                // read; only whether more segments follow matters.
                t = tokens.remove(0).toLowerCase();
                if (tokens.isEmpty()) {
                    key = "naserver.layer";
                    dispatch(rreq, key);
                    return;
                }
                t = tokens.remove(0).toLowerCase();
                if (t.matches("(?i)solve")) {
                    key = "naserver.layer.solve";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)solveclosestfacility")) {
                    key = "naserver.layer.solveClosestFacility";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)solveservicearea")) {
                    key = "naserver.layer.solveServiceArea";
                    dispatch(rreq, key);
                    return;
                }
                // Unknown solver action: key is still naserver here, because naserver.layer is
                // assigned only when the layer is the last segment.
                dispatch(rreq, key);
                return;
            }
            // ImageServer also defaults to its own service topic. Actions are checked before the
            // numeric test, so a segment such as tile or file never reaches parseInt.
            if (serviceType.matches("(?i)imageserver")) {
                key = "imageserver";
                if (tokens.isEmpty()) {
                    dispatch(rreq, key);
                    return;
                }

                t = tokens.remove(0).toLowerCase();
                // service actions
                if (t.matches("(?i)exportimage")) {
                    key = "imageserver.exportimage";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)query")) {
                    key = "imageserver.query";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)identify")) {
                    key = "imageserver.identify";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)download")) {
                    key = "imageserver.download";
                    dispatch(rreq, key);
                    return;
                }
                // The key names here differ from the segment text: file maps to rasterFile, and
                // kml below maps to kmlImage.
                if (t.matches("(?i)file")) {
                    key = "imageserver.rasterFile";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)kml")) {
                    key = "imageserver.kmlImage";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)tile")) {
                    key = "imageserver.tile";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)addrasters")) {
                    key = "imageserver.addrasters";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)updateraster")) {
                    key = "imageserver.updateraster";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)deleterasters")) {
                    key = "imageserver.deleterasters";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)measure")) {
                    key = "imageserver.measure";
                    dispatch(rreq, key);
                    return;
                }
                // computeHistograms is an action and histograms below is a resource; whole-string
                // matching keeps them from matching each other.
                if (t.matches("(?i)computeHistograms")) {
                    key = "imageserver.computeHistograms";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)rasterAttributeTable")) {
                    key = "imageserver.rasterAttributeTable";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)colormap")) {
                    key = "imageserver.colormap";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)histograms")) {
                    key = "imageserver.histograms";
                    dispatch(rreq, key);
                    return;
                }
                if (t.matches("(?i)keyproperties")) {
                    key = "imageserver.keyproperties";
                    dispatch(rreq, key);
                    return;
                }

                // A numeric segment is a raster catalog item id; any other segment ends on the
                // imageserver topic.
                try {
                    Integer.parseInt(t);
                } catch (Exception e) {
                    dispatch(rreq, key);
                    return;
                }
                if (tokens.isEmpty()) {
                    key = "imageserver.rasterCatalogItem";
                    dispatch(rreq, key);
                    return;
                }

                t = tokens.remove(0).toLowerCase();
                if (t.matches("(?i)image")) {
                    key = "imageserver.rasterCatalogItem.image";
                    dispatch(rreq, key);
                    return;
                }
                // info alone selects the info topic. info followed by an unknown segment drops to
                // the service-level dispatch below.
                if (t.matches("(?i)info")) {
                    if (tokens.isEmpty()) {
                        key = "imageserver.rasterCatalogItem.info";
                        dispatch(rreq, key);
                        return;
                    }

                    t = tokens.remove(0).toLowerCase();
                    if (t.matches("(?i)keyproperties")) {
                        key = "imageserver.rasterCatalogItem.info.keyproperties";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)metadata")) {
                        key = "imageserver.rasterCatalogItem.info.metadata";
                        dispatch(rreq, key);
                        return;
                    }
                    if (t.matches("(?i)thumbnail")) {
                        key = "imageserver.rasterCatalogItem.info.thumbnail";
                        dispatch(rreq, key);
                        return;
                    }
                }
                // Reached for unrecognised segments after a raster id, including info/<unknown>.
                // key is still imageserver, because every later assignment is followed by a
                // return.
                dispatch(rreq, key);
                return;
            }
            // GlobeServer checks only the first segment after the type. An int selects the layer
            // topic and later segments are ignored, so GlobeServer/2/foo still yields
            // globeserver.layer.
            if (serviceType.matches("(?i)globeserver")) {
                key = "globeserver";
                if (tokens.isEmpty()) {
                    dispatch(rreq, key);
                    return;
                }

                try {
                    // The segment is removed whether or not it parses. Only NumberFormatException
                    // is caught, which is what parseInt throws for non-numeric or out-of-range
                    // text.
                    Integer.parseInt(tokens.remove(0));
                    key = "globeserver.layer";
                    dispatch(rreq, key);
                    return;
                } catch (NumberFormatException ignore) {
                }
                dispatch(rreq, key);
                return;
            }
            // Same shape as GlobeServer: a numeric first segment names a layer, and anything else
            // gives the service topic.
            if (serviceType.matches("(?i)mobileserver")) {
                key = "mobileserver";
                if (tokens.isEmpty()) {
                    dispatch(rreq, key);
                    return;
                }
                
                try {
                    Integer.parseInt(tokens.remove(0));
                    key = "mobileserver.layer";
                    dispatch(rreq, key);
                    return;
                } catch (NumberFormatException e) {
                }
                dispatch(rreq, key);
                return;
            }
            // GeodataServer picks a version or replica topic only when a name follows the
            // collection segment. versions alone, replicas alone or any other segment give the
            // service topic.
            if (serviceType.matches("(?i)geodataserver")) {
                key = "geodataserver";
                if (tokens.isEmpty()) {
                    dispatch(rreq, key);
                    return;
                }

                t = tokens.remove(0).toLowerCase();
                if (t.matches("(?i)versions")) {
                    if (!tokens.isEmpty()) {
                        key = "geodataserver.version";
                        dispatch(rreq, key);
                        return;
                    }
                } else if (t.matches("(?i)replicas")) {
                    if (!tokens.isEmpty()) {
                        key = "geodataserver.replica";
                        dispatch(rreq, key);
                        return;
                    }
                }
                dispatch(rreq, key);
                return;
            }
        }

        // dispatch to default link on case of no help link found for the given pattern
        dispatch(rreq, key);
    }

    /**
     * Looks up key in the help link properties, with null as the default when the key is absent.
     * It then redirects to the reference base URL with the stored path appended.
     */
    private void dispatch(RRequest rreq, String key) throws ServletException, IOException {
        String hLink = ClientFactory.getHelpLinkProperties().getProperty(key, null);
        // When RUtil.isEmptyString rejects the looked-up value, the else branch redirects to the
        // bare base URL, so a key with no entry still produces a redirect instead of stopping.
        if (!RUtil.isEmptyString(hLink)) {
            hLink = ClientUrlUtil.getRESTAPIReferenceBaseUrl(rreq) + hLink;
        }
        else {
            hLink = ClientUrlUtil.getRESTAPIReferenceBaseUrl(rreq);
        }

        // The redirect is the handler's only response; helpLink returns straight after each
        // dispatch, so no second redirect is attempted.
        rreq.redirect(hLink);
    }
}
