/*
 * Redirects a help request to a page of the REST API reference chosen from the request's path
 * segments. service hands the segment list given to setTokens to helpLink. helpLink drops the
 * leading one or two segments, taking the service type from the second or third segment when it
 * ends in Server. It then consumes the remaining segments one level at a time until it settles on
 * a dotted key such as mapserver.layer.query. dispatch turns that key into a help id through the
 * ClientFactory help link properties, maps the id to a relative url through a static table, and
 * redirects to the reference base URL plus that url. The table is filled at most once per class,
 * on the first dispatch, by parseHelpLinkIds reading HelpTopic entries from an XML document served
 * by the local server.
 */
package com.esri.arcgis.rest.handler.help;

import com.esri.arcgis.discovery.admin.util.PooledHttpClientUtil;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.ClientFactory;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The help handler class. This class is used for directing the help requests to
 * the appropriate help pages.
 */
public class HelpHandler implements RHandler{

	/**
	 * Path segments of the help request. helpLink removes entries from this same list as it walks
	 * it, so after one call it no longer holds the full path. If setTokens is never called, the
	 * list stays empty and the catalog page is chosen.
	 */
	List<String> tokens = new ArrayList<String>();
	/**
	 * Help id to relative url table shared by all instances. It stays null until the first
	 * dispatch, which assigns an empty map under the class lock and fills it from the help XML. It
	 * is never rebuilt, so if that load fails, every later redirect goes to the bare reference
	 * base URL.
	 */
	static Map<String, String> hMap = null;
	
	//Help links xml url
	public static final String HELP_ID_URI = "/sdk/rest/cxhelp.xml";

	/**
	 * Sets the tokens.
	 *
	 * @param tokens
	 *            the new tokens
	 */
	public void setTokens(List<String> tokens) {
		// Stores the caller's list reference itself, so the removals helpLink makes are visible
		// through the list that was passed in.
		this.tokens = tokens;
	}
	
	/* (non-Javadoc)
	 * @see com.esri.arcgis.rest.framework.RHandler#service(com.esri.arcgis.rest.framework.RRequest)
	 */
	@Override
	public void service(RRequest rreq) throws IOException,ServletException {
		// service only delegates; the response is the redirect issued by dispatch once helpLink
		// has chosen a key.
		helpLink(rreq);

	}

	/**
	 * Help link.
	 *
	 * @param rreq
	 *            the rreq
	 */
	protected void helpLink(RRequest rreq)  throws ServletException	,IOException{
		// key keeps catalog until a branch assigns something more specific. Any path that matches
		// no rule lands on the catalog help page, including the non-numeric fallbacks inside the
		// MapServer and FeatureServer branches, which dispatch before any assignment.
		String key = "catalog";
		String t = null;
		if (tokens.isEmpty()) {
			key = "catalog";
		} else {
			String serviceType = "";
			int numTokens = tokens == null ? 0 : tokens.size();
			// With two or more segments the first is always dropped. If the third ends in Server
			// (case-insensitive, with at least one character before it), it becomes the service
			// type and the second is dropped too; otherwise the second is tried. Example: [rest,
			// svc, MapServer, 3, query] leaves serviceType MapServer and tokens [3, query].
			if (numTokens > 1) {
				if (numTokens > 2 && tokens.get(2).matches("(?i).+Server$")){
					// Index 2 must be removed before index 1. Trace [a, b, S, x]: removing 2 then
					// 1 then 0 leaves [x]. Removing 1 first would shift S down, and the later
					// remove(2) would then discard x instead.
					serviceType = tokens.remove(2);
					tokens.remove(1);
				}else if (tokens.get(1).matches("(?i).+Server$")){
					serviceType = tokens.remove(1);
				}
				tokens.remove(0);
			}
			// When no segment matched, serviceType stays empty. None of the service branches below
			// match, and control reaches the final dispatch with the catalog key.
			if (serviceType.matches("(?i)mapserver")) {
				if (tokens.isEmpty()) {
					key = "mapserver";
					dispatch(rreq, key);
					return;
				}
				// Each level removes the segment it examines, so the next check always sees the
				// following path segment. All patterns carry (?i), so MapServer/EXPORT and
				// MapServer/export pick the same key.
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)export")) {
					key = "mapserver.export";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)identify")) {
					key = "mapserver.identify";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)find")) {
					key = "mapserver.find";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)generatekml")) {
					key = "mapserver.generatekml";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)tile")) {
					key = "mapserver.tile";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)legend")) {
					key = "mapserver.legend";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)dynamicLayer")) {
					// dynamicLayer has its own sub-tree mirroring the numbered layer one. It takes
					// an operation name, or a numeric feature id followed optionally by a feature
					// operation.
					if (tokens.isEmpty()) {
						key = "mapserver.dynamicLayer";
						dispatch(rreq, key);
						return;
					}
					t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
					if (t.matches("(?i)query")) {
						key = "mapserver.dynamicLayer.query";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)queryrelatedrecords")) {
						key = "mapserver.dynamicLayer.queryRelatedRecords";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)generateRenderer")) {
						key = "mapserver.dynamicLayer.generateRenderer";
						dispatch(rreq, key);
						return;
					}
					else {
						// Parsing only tests that the segment is an integer id. A segment such as
						// abc throws, and the request dispatches with the key still at catalog.
						try {
							int i = Integer.parseInt(t);
						} catch (Exception e) {
							dispatch(rreq, key);
							return;
						}
					}
					if (tokens.isEmpty()) {
						key = "mapserver.dynamicLayer.feature";
						dispatch(rreq, key);
						return;
					}
					t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
					if (t.matches("(?i)attachment")) {
						key = "mapserver.dynamicLayer.feature.attachment";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)attachments")) {
						key = "mapserver.dynamicLayer.feature.attachments";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)htmlPopup")) {
						key = "mapserver.dynamicLayer.feature.htmlPopup";
						dispatch(rreq, key);
						return;
					}

				} else {
					// Any segment that is not a MapServer operation must be an integer layer id.
					// For example, MapServer/3 gives mapserver.layer, MapServer/3/query gives
					// mapserver.layer.query, and MapServer/3/7/attachments gives
					// mapserver.layer.feature.attachments.
					try {
						int i = Integer.parseInt(t);
					} catch (Exception e) {
						dispatch(rreq, key);
						return;
					}
					if (tokens.isEmpty()) {
						key = "mapserver.layer";
						dispatch(rreq, key);
						return;
					}
					t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
					if (t.matches("(?i)query")) {
						key = "mapserver.layer.query";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)queryrelatedrecords")) {
						key = "mapserver.layer.queryRelatedRecords";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)generateRenderer")) {
						key = "mapserver.layer.generateRenderer";
						dispatch(rreq, key);
						return;
					}else if (t.matches("(?i)exts")) {
						key = "mapserver.extension";
						dispatch(rreq, key);
						return;
					}
					else {
						try {
							int i = Integer.parseInt(t);
						} catch (Exception e) {
							dispatch(rreq, key);
							return;
						}
					}
					if (tokens.isEmpty()) {
						key = "mapserver.layer.feature";
						dispatch(rreq, key);
						return;
					}
					t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
					if (t.matches("(?i)attachment")) {
						key = "mapserver.layer.feature.attachment";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)attachments")) {
						key = "mapserver.layer.feature.attachments";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)htmlPopup")) {
						key = "mapserver.layer.feature.htmlPopup";
						dispatch(rreq, key);
						return;
					}
					try {
						int i = Integer.parseInt(t);
					} catch (Exception e) {
						dispatch(rreq, key);
						return;
					}
					// A numeric segment after the feature id selects the attachment page. If more
					// segments follow, no later branch matches MapServer, and the final dispatch
					// uses the catalog key.
					if (tokens.isEmpty()) {
						key = "mapserver.layer.feature.attachment";
						dispatch(rreq, key);
						return;
					}
				}

			}
			// FeatureServer follows the same service, layer id, feature id, attachment id pattern,
			// with its own operation names at each level. For example,
			// FeatureServer/0/12/addAttachment gives featureserver.layer.feature.addAttachment,
			// and FeatureServer/0/12/5 gives featureserver.layer.feature.attachment.
			if (serviceType.matches("(?i)featureserver")) {
				if (tokens.isEmpty()) {
					key = "featureserver";
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)query")) {
					key = "featureserver.query";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)applyEdits")) {
					key = "featureserver.applyEdits";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)createReplica")) {
					key = "featureserver.createReplica";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)synchronizeReplica")) {
					key = "featureserver.synchronizeReplica";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)unregisterReplica")) {
					key = "featureserver.unregisterReplica";
					dispatch(rreq, key);
					return;
				} else {
					try {
						int i = Integer.parseInt(t);
					} catch (Exception e) {
						dispatch(rreq, key);
						return;
					}
				}
				if (tokens.isEmpty()) {
					key = "featureserver.layer";
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)query")) {
					key = "featureserver.layer.query";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)queryrelatedrecords")) {
					key = "featureserver.layer.queryRelatedRecords";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)addfeatures")) {
					key = "featureserver.layer.addFeatures";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)updatefeatures")) {
					key = "featureserver.layer.updateFeatures";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)deletefeatures")) {
					key = "featureserver.layer.deleteFeatures";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)applyedits")) {
					key = "featureserver.layer.applyEdits";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)generateRenderer")) {
					key = "featureserver.layer.generateRenderer";
					dispatch(rreq, key);
					return;
				} else {
					try {
						int i = Integer.parseInt(t);
					} catch (Exception e) {
						dispatch(rreq, key);
						return;
					}
				}
				if (tokens.isEmpty()) {
					key = "featureserver.layer.feature";
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)addattachment")) {
					key = "featureserver.layer.feature.addAttachment";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)updateattachment")) {
					key = "featureserver.layer.feature.updateAttachment";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)deleteattachments")) {
					key = "featureserver.layer.feature.deleteAttachments";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)attachments")) {
					key = "featureserver.layer.feature.attachments";
					dispatch(rreq, key);
					return;
				} else {
					try {
						int i = Integer.parseInt(t);
					} catch (Exception e) {
						dispatch(rreq, key);
						return;
					}
				}
				if (tokens.isEmpty()) {
					key = "featureserver.layer.feature.attachment";
					dispatch(rreq, key);
					return;
				}
			}
			// An unrecognised GeocodeServer operation falls out of this block and ends at the
			// catalog key; anything after a recognised operation is ignored.
			if (serviceType.matches("(?i)geocodeserver")) {
				if (tokens.isEmpty()) {
					key = "geocodeserver";
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)findaddresscandidates")) {
					key = "geocodeserver.findaddresscandidates";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)reversegeocode")) {
					key = "geocodeserver.reversegeocode";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)geocodeAddresses")) {
					key = "geocodeserver.geocodeAddresses";
					dispatch(rreq, key);
					return;
				}
			}
			// The first segment after GPServer is consumed without being examined, so any name
			// selects gpserver.task; only the segment after it is matched. An unknown operation
			// there falls through to the catalog key.
			if (serviceType.matches("(?i)gpserver")) {
				if (tokens.isEmpty()) {
					key = "gpserver";
					dispatch(rreq, key);
					return;
				}
				t = tokens.remove(0); // module
				if (tokens.isEmpty()) {
					key = "gpserver.task";
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)submitjob")) {
					key = "gpserver.task.submit";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)execute")) {
					key = "gpserver.task.execute";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)jobs")) {
					// The job key is set before the checks. A missing job id, a missing
					// sub-resource or an unrecognised one therefore all end on gpserver.task.job,
					// while jobs/someId/results gives gpserver.task.job.result.
					key = "gpserver.task.job";
					if (tokens.isEmpty()) {
						dispatch(rreq, key);
						return;
					}
					t = tokens.remove(0); // job id
					if (tokens.isEmpty()) {
						dispatch(rreq, key);
						return;
					}
					t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
					if (t.matches("(?i)results")) {
						key = "gpserver.task.job.result";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)inputs")) {
						key = "gpserver.task.job.input";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)cancel")) {
						key = "gpserver.task.job.cancel";
						dispatch(rreq, key);
						return;
					}
				}

			}
			// GeometryServer has a single level of operation names. Segments after a recognised
			// operation are ignored, and an unknown name ends at the catalog key.
			if (serviceType.matches("(?i)geometryserver")) {
				if (tokens.isEmpty()) {
					key = "geometryserver";
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)project")) {
					key = "geometryserver.project";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)simplify")) {
					key = "geometryserver.simplify";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)buffer")) {
					key = "geometryserver.buffer";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)areasandlengths")) {
					key = "geometryserver.areasandlengths";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)lengths")) {
					key = "geometryserver.lengths";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)relation")) {
					key = "geometryserver.relation";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)labelpoints")) {
					key = "geometryserver.labelpoints";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)distance")) {
					key = "geometryserver.distance";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)densify")) {
					key = "geometryserver.densify";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)generalize")) {
					key = "geometryserver.generalize";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)convexhull")) {
					key = "geometryserver.convexHull";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)offset")) {
					key = "geometryserver.offset";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)trimextend")) {
					key = "geometryserver.trimExtend";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)autocomplete")) {
					key = "geometryserver.autoComplete";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)cut")) {
					key = "geometryserver.cut";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)difference")) {
					key = "geometryserver.difference";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)intersect")) {
					key = "geometryserver.intersect";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)reshape")) {
					key = "geometryserver.reshape";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)union")) {
					key = "geometryserver.union";
					dispatch(rreq, key);
					return;
				}
			}
			// Unlike the branches above, key is set to naserver first, so an unknown operation
			// falls back to the service page rather than the catalog. The layer segment is
			// consumed without being checked.
			if (serviceType.matches("(?i)naserver")) {
				key = "naserver";
				if (tokens.isEmpty()) {
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				// layer id
				if (tokens.isEmpty()) {
					key = "naserver.layer";
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)solve")) {
					key = "naserver.layer.solve";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)solveclosestfacility")) {
					key = "naserver.layer.solveClosestFacility";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)solveservicearea")) {
					key = "naserver.layer.solveServiceArea";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)solveodcostmatrix")) {
					key = "naserver.layer.solveodcostmatrix";
					dispatch(rreq, key);
					return;
				}
				dispatch(rreq, key);
				return;

			}
			// ImageServer likewise falls back to its own service key. A segment that is not an
			// operation must be an integer raster catalog item id, under which image and info
			// (with keyproperties, metadata or thumbnail) are recognised. Any other deeper path
			// dispatches at the end with the plain imageserver key.
			if (serviceType.matches("(?i)imageserver")) {
				key = "imageserver";
				if (tokens.isEmpty()) {
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)exportimage")) {
					key = "imageserver.exportimage";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)query")) {
					key = "imageserver.query";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)identify")) {
					key = "imageserver.identify";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)download")) {
					key = "imageserver.download";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)file")) {
					key = "imageserver.rasterFile";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)kml")) {
					key = "imageserver.kmlImage";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)tile")) {
					key = "imageserver.tile";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)addrasters")) {
					key = "imageserver.addrasters";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)updateraster")) {
					key = "imageserver.updateraster";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)deleterasters")) {
					key = "imageserver.deleterasters";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)measure")) {
					key = "imageserver.measure";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)computeHistograms")) {
					key = "imageserver.computeHistograms";
					dispatch(rreq, key);
					return;
				}
				else if (t.matches("(?i)computeStatisticsHistograms")) {
					key = "imageserver.computeStatisticsHistograms";
					dispatch(rreq, key);
					return;
				}else if (t.matches("(?i)rasterAttributeTable")) {
					key = "imageserver.rasterAttributeTable";
					dispatch(rreq, key);
					return;
				} else if (t.matches("(?i)colormap")) {
					key = "imageserver.colormap";
					dispatch(rreq, key);
					return;
				}else if (t.matches("(?i)histograms")) {
					key = "imageserver.histograms";
					dispatch(rreq, key);
					return;
				}else if (t.matches("(?i)keyproperties")) {
					key = "imageserver.keyproperties";
					dispatch(rreq, key);
					return;
				}else if (t.matches("(?i)computeClassStatistics")) {
					key = "imageserver.computeClassStatistics";
					dispatch(rreq, key);
					return;
				}else if (t.matches("(?i)computeTiePoints")) {
					key = "imageserver.computeTiePoints";
					dispatch(rreq, key);
					return;
				}
				else {
					try {
						int i = Integer.parseInt(t);
					} catch (Exception e) {
						dispatch(rreq, key);
						return;
					}
					if (tokens.isEmpty()) {
						key = "imageserver.rasterCatalogItem";
						dispatch(rreq, key);
						return;
					}
					t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
					if (t.matches("(?i)image")) {
						key = "imageserver.rasterCatalogItem.image";
						dispatch(rreq, key);
						return;
					} else if (t.matches("(?i)info")) {
						if (tokens.isEmpty()) {
							key = "imageserver.rasterCatalogItem.info";
							dispatch(rreq, key);
							return;
						} else {
							t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
							if (t.matches("(?i)keyproperties")) {
								key = "imageserver.rasterCatalogItem.info.keyproperties";
								dispatch(rreq, key);
								return;
							} else if (t.matches("(?i)metadata")) {
								key = "imageserver.rasterCatalogItem.info.metadata";
								dispatch(rreq, key);
								return;
							} else if (t.matches("(?i)thumbnail")) {
								key = "imageserver.rasterCatalogItem.info.thumbnail";
								dispatch(rreq, key);
								return;
							}
						}
					}
				}
				dispatch(rreq, key);
				return;
			}
			// The segment is removed before parsing, so it is consumed whether or not it is an
			// integer. Only an integer id picks globeserver.layer, and any later segments are
			// ignored.
			if (serviceType.matches("(?i)globeserver")) {
				key="globeserver";
				if (tokens.isEmpty()) {
					dispatch(rreq, key);
					return;
				}
				try{
					int i = Integer.parseInt(tokens.remove(0));
					key = "globeserver.layer";
					dispatch(rreq, key);
					return;
				}catch(NumberFormatException ignored)
				{
				}
				dispatch(rreq, key);
				return;
			}
			// The same rule as GlobeServer: an integer first segment picks mobileserver.layer, and
			// anything else picks the service page.
			if (serviceType.matches("(?i)mobileserver")) {
				key="mobileserver";
				if (tokens.isEmpty()) {
					dispatch(rreq, key);
					return;
				}
				try{
					int i = Integer.parseInt(tokens.remove(0));
					key = "mobileserver.layer";
					dispatch(rreq, key);
					return;
				}catch(NumberFormatException ignored)
				{
				}
				dispatch(rreq, key);
				return;
			}			
			// Every GeoenrichmentServer path, with or without further segments, goes to the one
			// service page.
			if (serviceType.matches("(?i)GeoenrichmentServer")) {
				key = "geoenrichmentserver";
				dispatch(rreq, key);
				return;
			}
			// versions or replicas alone stay on the service page. One or more segments after them
			// pick the version or replica page, and any other first segment also stays on the
			// service page.
			if (serviceType.matches("(?i)geodataserver")) {
				key = "geodataserver";
				if (tokens.isEmpty()) {
					dispatch(rreq, key);
					return;
				}
				t = StringUtil.normalize(tokens.remove(0), StringUtil.LOWER);
				if (t.matches("(?i)versions")) {
					if (tokens.isEmpty()) {
						dispatch(rreq, key);
						return;
					}else{
					key="geodataserver.version";
					dispatch(rreq, key);
					return;
					}
				}
				if (t.matches("(?i)replicas")) {
					if (tokens.isEmpty()) {
						dispatch(rreq, key);
						return;
					}else{
					key="geodataserver.replica";
					dispatch(rreq, key);					
					return;
					}
				}
				dispatch(rreq, key);
				return;
			}								
		}
		// Reached when there were no segments, only one, no recognised service type, or a service
		// branch fell through without dispatching. key is then catalog, or whatever the branch
		// assigned before falling through, as with gpserver.task.job.
		dispatch(rreq, key);
	}

	/**
	 * Dispatch.
	 *
	 * @param rreq the rreq
	 * @param key the key
	 * @throws ServletException 
	 * @throws IOException 
	 */
	private void dispatch(RRequest rreq, String key)  throws ServletException	,IOException{
		// hLink first holds the help id for the route key, or null when the properties have no
		// entry. It is then replaced by the full redirect URL.
		String hLink = ClientFactory.getHelpLinkProperties().getProperty(key,
				null);	
			// Only the first caller builds the table. The map is assigned before parsing, so
			// threads waiting on the lock see it non-null and skip loading, and a load that fails
			// or finds no topics is not retried.
			synchronized (HelpHandler.class) {
				if(hMap==null){
					hMap = new HashMap<String, String>();
					parseHelpLinkIds(rreq);
				}
			}
			// The id is resolved only when the table has entries. An id missing from the table
			// appends an empty string, giving the bare base URL. If the id maps to url U, the
			// target is the base URL followed directly by U, with no separator added.
			if(!RUtil.isEmptyString(hLink) && hMap!=null && !hMap.isEmpty()){
				hLink = ClientUrlUtil.getRESTAPIReferenceBaseUrl(rreq) + (hMap.get(hLink)!=null?hMap.get(hLink):"");				
			}else{
				hLink = ClientUrlUtil.getRESTAPIReferenceBaseUrl(rreq);
			}
		rreq.redirect(hLink);
	}
	
	/**
	 * Parses the help link ids xml document.
	 */
	private void parseHelpLinkIds(RRequest rreq) {
	        InputStream ins = null;
	        HttpResponse response = null;
			try {
				HttpServletRequest req = rreq.getRequest();
				// The help XML is fetched over HTTPS from port 6443 under /arcgis, on the host
				// named by the local interface that received the request.
				String localHost = req.getLocalName();
				// Host names containing a colon are IPv6 literals and must be bracketed in a URL,
				// so 0:0:0:0:0:0:0:1 becomes [0:0:0:0:0:0:0:1]. A name that already starts with [
				// is left alone.
				if (localHost != null && localHost.indexOf(':') >= 0 && !localHost.startsWith("[")) {
					localHost = "[" + localHost + "]";
				}
				String helpIdStr = "https://"+localHost+":6443/arcgis"+  HELP_ID_URI;        		
				response = PooledHttpClientUtil.getHttpResponseFromURL(
						helpIdStr, null, null, null, null);

				// Any status other than 200 leaves the table empty without logging anything.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					ins = entity.getContent();
					Document xmlDoc = XMLUtil.openXMLDocument(ins);
					Element docElem = xmlDoc.getDocumentElement();
					// Only direct HelpTopic children of the root element are read, each
					// contributing its id and url attributes. A later topic with the same id
					// replaces an earlier one, and DOM returns an empty string for a missing
					// attribute.
					List<Element> elems = XMLUtil.getChildElements(docElem, "HelpTopic");
					for (Element elem : elems) {
						String id = elem.getAttribute("id");
						String uri = elem.getAttribute("url");
						hMap.put(id, uri);				
					}
				}
			} catch (Exception e) {
				// Connection, status and XML errors are all reduced to a warning, so the help
				// redirect still happens and falls back to the base URL.
				RUtil.logger().warning("Error parsing help links: " + e.getMessage());
			}finally{
				// The response is closed before its content stream. Close errors are ignored
				// because by this point the table has either been filled or abandoned.
				try {
					if (response != null) {
						((CloseableHttpResponse) response).close();
					}
					if (ins != null) {
						ins.close();
					}
				} catch (IOException ignored) {}
					
			}
	}
}
