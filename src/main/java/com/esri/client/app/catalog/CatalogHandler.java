/*
 * Serves one catalog folder in one of several formats. The single entry point loads the folder for
 * the caller's roles, refuses encrypted folders over plain connections, and stops early on an ETag
 * match when security is off. It then either writes the folder's JSON directly, or stores the
 * folder and its sub-folders on the request and hands off to a JSP for sitemap, KMZ,
 * feature-collection or HTML output.
 */
package com.esri.client.app.catalog;

import com.esri.client.UserRoles;
import com.esri.client.app.ClientTokens;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.catalog.ClientFolder;
import com.esri.client.catalog.FolderInfo;
import com.esri.client.catalog.License;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RLink;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class CatalogHandler implements RHandler {

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        catalog(rreq);
    }

    private void catalog(RRequest rreq) throws IOException, ServletException {
        RUtil.logger().finest("In catalog");
        rreq.throwInvalidFormatHE(RFormat.HTML, new RFormat[]{RFormat.JSON, RFormat.KMZ, RFormat.SITEMAP, RFormat.GEOSITEMAP});
        String folderName = rreq.getNamedToken(ClientTokens.FOLDER_NAME);
        UserRoles userRoles = (UserRoles)rreq.get("userRoles");
        ClientFolder folder = ClientFolder.getFolder(folderName, userRoles, rreq.isSecurityEnabled());
        
        boolean featureCollReq = false;
        // featureCollReq becomes true only when the option parameter equals footprints, ignoring
        // case. An absent or empty option leaves it false.
        String option = rreq.param( ClientTokens.OPTION );
        if( !RUtil.isEmptyString( option ) && option.equalsIgnoreCase( ClientTokens.FOOTPRINTS ) ){
            featureCollReq = true;
        }
        
        // An encrypted folder requested over a non-secure connection fails with 403 and error code
        // 4, before any ETag or content work.
        if( folder.isWebEncrypted() && ! rreq.getRequest().isSecure() )
            throw new HttpException( HttpServletResponse.SC_FORBIDDEN, 4, "SSL Required" );
        
        // The ETag shortcut is tried only when security is off, because with security on the
        // folder is built from the caller's roles. On a match, nothing more is done here.
        if (!rreq.isSecurityEnabled() && rreq.etagMatch(folder.getFolderETag())) {
            return;
        }
        boolean isLicenseBasicLevel = License.isLicenseBasicLevel();
        rreq.set("isLicenseBasicLevel", isLicenseBasicLevel);
        // Plain JSON is written straight from the folder. A JSON request with option=footprints
        // falls through to the feature-collection branch instead.
        if (rreq.isFormatIn(RFormat.JSON) && !featureCollReq ) {
            rreq.jsonObjectResponse(folder.toJson(isLicenseBasicLevel));
        } else {
            rreq.set("folder", folder);
            // JSON reaches this branch only together with the footprints option, so sub-folders
            // are also gathered for feature collections.
            if (rreq.isFormatIn(RFormat.KMZ, new RFormat[]{RFormat.SITEMAP, RFormat.GEOSITEMAP, RFormat.JSON})) {
                Collection<FolderInfo> sfnames = folder.getFolders();
                if (sfnames != null && !sfnames.isEmpty()) {
                    Collection<ClientFolder> sfolders = new ArrayList<ClientFolder>();
                    for (FolderInfo sfname : sfnames) {
                        // Each sub-folder is resolved again with the same roles and security flag
                        // as the parent.
                        ClientFolder fdr = ClientFolder.getFolder(sfname.getFolderName(), userRoles, rreq.isSecurityEnabled() );
                        sfolders.add(fdr);
                    }
                    rreq.set("subFolders", sfolders);
                }
                // Sitemap formats take priority over the footprints option. Otherwise footprints
                // gives a feature collection, and the remaining case, KMZ without the option,
                // gives a KML catalog.
                if (rreq.isFormatIn(RFormat.SITEMAP, new RFormat[]{RFormat.GEOSITEMAP})) {
                    getSiteMap(rreq);
                } else if( featureCollReq ){
                    getFeatureCollectionCatalog( rreq );
                } else {
                    getKmlCatalog(rreq, folder);
                }
            } else {
                // Any other format, in practice HTML, renders the catalog page with a link to the
                // SOAP WSDL.
                rreq.set("isBaseURL", RUtil.isBaseURL(rreq));
                String displayFolderName = RUtil.nonEmptyString(folder.getFolderName(), "/");
                RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/catalog.jsp"), "Folder: " + displayFolderName);
                view.addLink(new RLink("SOAP", ClientUrlUtil.getSoapUrl(rreq) + "?wsdl"));
                rreq.forward(view);
            }
        }
    }

    private void getSiteMap(RRequest rreq) throws ServletException, IOException {
        ClientAppUtil.writeXmlResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/services/catalog-" + rreq.getFormat() + ".jsp"));
    }

    private void getKmlCatalog(RRequest rreq, ClientFolder clientFolder) throws ServletException, IOException {
        String fname = clientFolder.getFolderName();
        // A null, empty or root folder name gives the file name footprints.kmz; a folder named
        // parks gives parks.kmz.
        if ((fname == null) || (fname.length() <= 0) || fname.equals("/")) {
            fname = "footprints";
        }
        ClientAppUtil.writeKmzResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/services/footprints.jsp"), fname+".kmz" );
    }
    
    private void getFeatureCollectionCatalog(RRequest rreq) throws ServletException, IOException {
        // The target page is stored as a request attribute, and a shared callback page writes it
        // out as JSON.
        rreq.set("jspPage", "/services/footprintsFeatureCollections.jsp");
        ClientAppUtil.writeJsonResponseFromJsp(rreq, ClientAppUtil.clientFilePath("/includes/callback.jsp"));
    }
}
