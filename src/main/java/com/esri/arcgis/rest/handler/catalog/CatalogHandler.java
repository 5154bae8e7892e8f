/*
 * Renders a server folder listing as HTML, JSON, KMZ, sitemap or geo-sitemap. catalog resolves the
 * folder for the caller's roles and request properties and applies existence, SSL and ETag checks
 * before branching. Plain JSON gets the folder's own JSON at once. KMZ, sitemap, geo-sitemap and
 * JSON with option=footprints load subfolders and write through a JSP. HTML forwards to the
 * catalog page with a SOAP link. Data reaches each JSP as request attributes
 * ("isLicenseBasicLevel", "folder", "subFolders", "jspPage") set before the write or forward.
 */
package com.esri.arcgis.rest.handler.catalog;

import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RLink;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.catalog.ClientFolder;
import com.esri.arcgis.rest.server.catalog.FolderInfo;
import com.esri.arcgis.rest.server.catalog.License;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CatalogHandler implements RHandler {

    public CatalogHandler() {
    }

  @Override
  public void service(final RRequest r) throws IOException, ServletException {
    catalog(r);
  }

  private void catalog(final RRequest r) throws IOException, ServletException {
    RUtil.logger().finest("In catalog");
    // Any format outside these five is rejected before the folder is looked up.
    r.throwInvalidFormatHE(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.SITEMAP, RFormat.GEOSITEMAP);
    final String folderName = r.getNamedToken("folderName");
    // Roles and request properties are read from request attributes and passed unchanged to every
    // ClientFolder.getFolder call, for the folder and each subfolder.
    final UserRoles userRoles = (UserRoles) r.get("userRoles");
    @SuppressWarnings("unchecked")
	Map<String,String> requestProperties = (Map<String, String>) r.getRequest().getAttribute("requestProperties");

    final ClientFolder folder = ClientFolder.getFolder(folderName, userRoles, r.isSecurityEnabled(), requestProperties);
    // A folder whose name is the literal string "null" is treated like a failed lookup and
    // answered with 404.
    if (folder == null || folder.getFolderName().equals("null")) {
      throw new HttpException(404, "Folder not found");
    }

    // Only "footprints", in any case, turns on feature-collection mode, and that mode changes only
    // the JSON branch.
    final String option = StringUtil.normalize(r.param("option"), StringUtil.LOWER);
    boolean featureCollReq=false;
    if (!RUtil.isEmptyString(option) && option.equalsIgnoreCase("footprints")){
    	featureCollReq=true;
    }

    // A web-encrypted folder reached over plain HTTP gets 403 with code 4. This check runs before
    // the ETag test, so such a request is refused rather than ending at the ETag match.
    if (folder.isWebEncrypted() && !r.getRequest().isSecure()) {
      throw new HttpException(403, 4, "SSL Required");
    }
    // ETags are honoured only when security is off. On a match the method returns without building
    // any body.
    if (! r.isSecurityEnabled() && r.etagMatch(folder.getFolderETag())) {
      return;
    }
    /*
     * check if the ArcGIS Server installed is of BasicLevel
     */
    final boolean isLicenseBasicLevel = License.isLicenseBasicLevel();
    r.set("isLicenseBasicLevel", isLicenseBasicLevel);
    // Plain JSON ends here, so subfolders are never resolved for it.
    if (r.isFormatIn(RFormat.JSON) && !featureCollReq) {
      r.jsonObjectResponse(folder.toJson(isLicenseBasicLevel));
      return;
    }
    r.set("folder", folder);
    // JSON can reach this branch only when feature-collection mode is on, since plain JSON has
    // already returned.
    if (r.isFormatIn(RFormat.KMZ, RFormat.SITEMAP, RFormat.GEOSITEMAP, RFormat.JSON)) {
      Collection<FolderInfo> sfnames = folder.getFolders();
      if (sfnames != null && !sfnames.isEmpty()) {
        Collection<ClientFolder> sfolders = new ArrayList<ClientFolder>();
        for (FolderInfo sfname : sfnames) {
          ClientFolder fdr = ClientFolder.getFolder(sfname.getFolderName(), userRoles, r.isSecurityEnabled(), requestProperties);
          sfolders.add(fdr);
        }
        r.set("subFolders", sfolders);
      }
      // Sitemap formats take priority. Of the remaining KMZ and footprints-JSON cases, the flag
      // picks the feature collection.
      if (r.isFormatIn(RFormat.SITEMAP, RFormat.GEOSITEMAP)) {
        getSiteMap(r);
      } else {
    	if (featureCollReq) {
          getFeatureCollectionCatalog(r);
        }else {
          getKmlCatalog(r, folder);
        }
      }
      return;
    }

    r.set("isBaseURL", RUtil.isBaseURL(r));
    // The root folder, whose name is empty or null, is shown as "/". It gets the bare SOAP URL
    // plus "?wsdl", while a folder "Maps" gets the SOAP URL plus "/Maps?wsdl" with the name
    // URL-encoded.
    final String displayFolderName = RUtil.nonEmptyString(folder.getFolderName(), "/");
    final RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/catalog.jsp"), "Folder: " + displayFolderName);
    if (displayFolderName.equals("/")) {
      view.addLink(new RLink("SOAP", ClientUrlUtil.getSoapUrl(r) + "?wsdl"));
    } else {
      view.addLink(new RLink("SOAP", ClientUrlUtil.getSoapUrl(r) + "/" + RUtil.encodeUrl(displayFolderName) + "?wsdl"));
    }
    r.forward(view);
  }

  private void getSiteMap(final RRequest r) throws ServletException, IOException {
    // The JSP name is built from the format, so each sitemap format needs its own
    // "catalog-<format>.jsp".
    ClientAppUtil.writeXmlResponseFromJsp(r, ClientAppUtil.clientFilePath("/services/catalog-" + r.getFormat()
                                                    + ".jsp"));
  }

  private void getKmlCatalog(final RRequest r, final ClientFolder clientFolder) throws ServletException, IOException {
    String fname = clientFolder.getFolderName();
    // The download is named after the folder, e.g. "Maps.kmz", falling back to "footprints.kmz"
    // for the root or an empty name.
    if (fname == null || fname.length() <= 0 || fname.equals("/")) {
      fname = "footprints";
    }
    ClientAppUtil.writeKmzResponseFromJsp(r, ClientAppUtil.clientFilePath("/services/footprints.jsp"), fname + ".kmz");
  }

  private void getFeatureCollectionCatalog(final RRequest r) throws ServletException, IOException {
    // The feature-collection JSP is not written directly. Its path is passed through the "jspPage"
    // attribute to the callback JSP, which produces the JSON response.
    r.set("jspPage","/services/footprintsFeatureCollections.jsp");
    ClientAppUtil.writeJsonResponseFromJsp(r, ClientAppUtil.clientFilePath("/includes/callback.jsp"));
  }
}
