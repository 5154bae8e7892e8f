/*
 * Declares a JMX standard-MBean contract for building web sites. It covers the web application
 * lifecycle (save, rename, deploy, export, delete), registering and refreshing GIS servers, and
 * listing their services, tasks and themes. It also covers map previews, KML links, and the data
 * frames and layers of a service.
 */
package com.esri.arcgis.manager.applications.mbeans;

import com.esri.arcgis.manager.applications.ArcGisInternetServer;
import com.esri.arcgis.manager.applications.GisResource;
import com.esri.arcgis.manager.applications.GisServer;
import com.esri.arcgis.manager.applications.GisServerType;
import com.esri.arcgis.manager.applications.GisService;
import com.esri.arcgis.manager.applications.GisServiceType;
import com.esri.arcgis.manager.applications.KMLInfo;
import com.esri.arcgis.manager.applications.LayerFilter;
import com.esri.arcgis.manager.applications.SiteBuilderException;
import com.esri.arcgis.manager.applications.Task;
import com.esri.arcgis.manager.applications.Theme;
import com.esri.arcgis.manager.applications.WebApp;
import com.esri.arcgis.manager.applications.WebSite;
import com.esri.arcgis.manager.applications.preview.PreviewOutput;

import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public interface SiteBuilderMBean {
  /**
   * JMX ObjectName text, with the domain before the colon and a single type key property after it.
   */
  public static final String OBJECT_NAME = "ArcGIS:type=SiteBuilder";

  public List<WebSite> getWebSites();

  public boolean webAppExists(String name);

  public WebApp getWebApp(String webAppName);

  public void saveWebApp(WebApp webApp);

  public void deleteWebApp(String webAppName);

  public void renameWebApp(String webAppName, String newWebAppName);

  public void deployWebApp(String webAppName);

  public String exportWebApp(WebApp webApp);

  public Map<GisServer, List<GisService>> getAvailableGisServices();

  /**
   * The server types are varargs, so callers may list any number of them, including none. The
   * result groups services per server, with each key mapping to that server's list.
   */
  public Map<GisServer, List<GisService>> getAvailableGisServices(boolean flag, GisServiceType... serviceTypes);

  public void addGisServer(GisServer gisServer);

  public void removeGisServer(String gisServerName);

  public void refreshGisServer(String gisServerName);

  public void refreshGisServers(String[] gisServerNames);

  public void refreshAllGisServers();

  public boolean isServerExists(GisServer gisServer);

  public List<Task> getAvailableTasks();

  public List<Theme> getAvailableThemes();

  /**
   * These three overloads differ only in how the previewed content is named: a service with a data
   * frame, a service alone, or a list of resources. Each also takes a width and a height.
   */
  public PreviewOutput getPreviewData(String serviceName, String serviceDataFrame, int width, int height);

  public PreviewOutput getPreviewData(String serviceName, int width, int height);

  public PreviewOutput getPreviewData(List<GisResource> resources, int width, int height);

  public List<KMLInfo> getKMLLinks();

  /**
   * This is the only KML method that declares a checked Exception, so callers must catch or
   * rethrow it.
   */
  public void saveKMLLink(KMLInfo KML)
    throws Exception;

  public boolean kmlLinkExists(String KMLLinkName);

  public void deleteKMLLink(KMLInfo KML);

  /**
   * Among these methods, only this one and saveKMLLink declare a throws clause.
   */
  public List<String> getServiceDataFrames(String gisServerHost, String gisServiceType, String gisServiceName)
    throws SiteBuilderException;

  /**
   * Layer information comes back as Swing tree nodes, so callers of this contract depend on
   * javax.swing.
   */
  public List<DefaultMutableTreeNode> getLayersInfo(String gisServerHost, String gisServiceType, LayerFilter filterOptions);

  public GisService refreshGisService(GisResource resource);

  public GisServer getServerById(String serverId);

  public boolean isTokenSrvcWarningMessageRequired(ArcGisInternetServer arcGisInternetServer);

  public List<GisServer> getAvailableGisServers(boolean flag, GisServerType... serverTypes);

  public boolean containsServerType(String serviceDataFrame, GisServerType gisServerType);
}
