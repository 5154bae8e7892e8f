/*
 * Renders a preview picture of an ArcGIS Server service and returns the encoded image bytes.
 * getImageMimeData connects to the server with credentials taken from the principal of the
 * caller's security Subject and opens a server context for the named service. It then picks a path
 * by the type string: renderMapImage drives the object as a map server, and getImgSrvrPreview
 * drives it as an image server. Both paths export the service's full extent at the requested pixel
 * size. The finally block releases the context and the connection whichever path ran.
 */
package com.esri.arcgis.manager.admin.beans;

import com.esri.arcgis.carto.GeoImageDescription;
import com.esri.arcgis.carto.IGeoImageDescription;
import com.esri.arcgis.carto.IGeoImageDescriptionProxy;
import com.esri.arcgis.carto.IImageDescription;
import com.esri.arcgis.carto.IImageDescriptionProxy;
import com.esri.arcgis.carto.IImageDisplay;
import com.esri.arcgis.carto.IImageDisplayProxy;
import com.esri.arcgis.carto.IImageResult;
import com.esri.arcgis.carto.IImageServer;
import com.esri.arcgis.carto.IImageServerProxy;
import com.esri.arcgis.carto.IImageType;
import com.esri.arcgis.carto.IImageTypeProxy;
import com.esri.arcgis.carto.IMapDescription;
import com.esri.arcgis.carto.IMapDescriptionProxy;
import com.esri.arcgis.carto.IMapServer;
import com.esri.arcgis.carto.IMapServerInfo;
import com.esri.arcgis.carto.IMapServerProxy;
import com.esri.arcgis.carto.ImageDescription;
import com.esri.arcgis.carto.ImageDisplay;
import com.esri.arcgis.carto.ImageType;
import com.esri.arcgis.carto.MapDescription;
import com.esri.arcgis.carto.MapExtent;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObjectManager;
import com.esri.arcgis.server.ServerConnection;

import java.security.AccessController;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

public class PreviewMap implements PreviewMapMBean
{

  private static Logger logger = Logger.getLogger(PreviewMap.class.getName());

  /**
   * Index 0 prefixes the error log message. Entries 1 and 2 are the type values that select the
   * image-server and map paths; type must equal one of them exactly.
   */
  private static final String[] lookupStrings;
  static {
     String[] s = new String[3];
     s[0] = "".intern();
     s[1] = "".intern();
     s[2] = "".intern();
     lookupStrings = s;
  }
  public PreviewMap() {
  }

/**
 * Returns null when type matches neither lookup entry. Any failure, including a null width or
 * height during unboxing, is logged and rethrown as a ManagerException that carries only the
 * original message.
 */
public byte[] getImageMimeData(String folderName, String serviceName, String type,	Integer width, Integer height) throws ManagerException
  {
    ServerConnection m_ServerConnection = null;
    IServerContext serverContext = null;
  try {
    // Subject.getSubject returns null when no Subject is bound, and toArray()[0] fails on an empty
    // principal set. The cast fails if the first principal is another class; with several
    // principals, set iteration order decides which is first. Each of these lands in the catch
    // below.
    ArcGISServerPrincipal user =
      (com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal)javax.security.auth.Subject.
      getSubject(java.security.AccessController.getContext()).
      getPrincipals().toArray()[0];
    m_ServerConnection = new ServerConnection();
    m_ServerConnection.connect(user.getHostname(), user.getDomain(),
                               user.getUsername(),
                               user.getPassword());
    IServerObjectManager m_ServerObjectManager = m_ServerConnection.
        getServerObjectManager();
    // Only a non-null folderName that passes these checks is joined to serviceName with the
    // literal in between; otherwise the bare serviceName names the context.
    if (folderName != null &&
        (!folderName.equals("") && !folderName.equals("") && !folderName.equals(""))) {
      serverContext = m_ServerObjectManager.createServerContext(folderName + "" +
          serviceName, type);
    } else {
      serverContext = m_ServerObjectManager.createServerContext(serviceName, type);
    }
    // type is dereferenced here, so a null type ends in the catch block rather than in a null
    // return.
    if (type.equals(lookupStrings[2])) {
      return this.renderMapImage(serverContext, width.intValue(), height.intValue());
    } else if (type.equals(lookupStrings[1]))
      return getImgSrvrPreview(serverContext, width.intValue(), height.intValue());
  } catch (Exception exception) {
    logger.log(Level.SEVERE, lookupStrings[0] +  exception);
    throw new ManagerException(exception.getMessage());
  } finally {
    // The context is released before the connection whose server object manager created it.
    // Release errors are swallowed so they never replace the returned bytes or the
    // ManagerException being thrown.
    if (serverContext != null) {
      try {
        serverContext.releaseContext();
      } catch (Exception e) {
      }

    }

    if (m_ServerConnection != null) {
      try {
        m_ServerConnection.release();
      } catch (Exception e) {
      }
    }
  }
  return null;
}

  /**
   * Reads the default map's server info twice, once for its full extent and once for its default
   * map description. It sets that extent as the description's map area and exports it through an
   * image description built from a display and a type.
   */
  private byte[] renderMapImage(IServerContext serverContext, int width,
                                int height) throws
      Exception {
    IMapServer m_MapServer = null;
    IMapDescription mapDesc = null;
    IMapDescription defMapDesc = null;
    IImageType imageType = null;
    IImageDescription imageDesc = null;
    IImageDisplay imageDisplay = null;
    IImageResult pImageResult = null;
    MapExtent mapExtent = null;
    m_MapServer = new IMapServerProxy(serverContext.getServerObject());
    mapDesc = new IMapDescriptionProxy(serverContext.createObject(MapDescription.getClsid()));
    IMapServerInfo ServerInfo = m_MapServer.getServerInfo(m_MapServer.getDefaultMapName());
    IEnvelope env = (IEnvelope) ServerInfo.getExtent();
    // The envelope is wrapped in a MapExtent created inside the server context, and that object is
    // what setMapArea receives.
    mapExtent = (MapExtent) serverContext.createObject(MapExtent.getClsid());
    mapExtent.setExtent(env);
    defMapDesc = m_MapServer.getServerInfo(m_MapServer.getDefaultMapName()).
          getDefaultMapDescription();
    defMapDesc.setMapArea(mapExtent);
    imageType = new IImageTypeProxy(serverContext.createObject(ImageType.getClsid()));
    // These format and return-type codes match those in getImgSrvrPreview, so both paths ask for
    // the same kind of result.
    imageType.setFormat(4);
    imageType.setReturnType(1);
    imageDisplay = new IImageDisplayProxy(serverContext.createObject(ImageDisplay.getClsid()));
    // Pixel width and height come straight from the caller; the resolution stays fixed at 96.
    imageDisplay.setDeviceResolution(96.00);
    imageDisplay.setWidth(width);
    imageDisplay.setHeight(height);
    imageDesc = new IImageDescriptionProxy(serverContext.createObject(ImageDescription.getClsid()));
    imageDesc.setDisplay( imageDisplay );
    imageDesc.setType( imageType );

    pImageResult = m_MapServer.exportMapImage(defMapDesc, imageDesc);
    return pImageResult.getMimeData();
  }

  /**
   * Works on a context the caller already opened and leaves its release to the caller, as
   * getImageMimeData does in its finally block. The geo image description takes the requested
   * pixel size and the service's full extent.
   */
  public byte[] getImgSrvrPreview(IServerContext serverContext, int width, int height) throws Exception
  {
    IImageServer imgServer = null;
    IEnvelope servInfoEnv = null;
    IImageType imageType = null;
    IImageResult pImageResult = null;
    
    imgServer = new IImageServerProxy(serverContext.getServerObject());

    //setting up
  	servInfoEnv = (IEnvelope) imgServer.getServiceInfo().getExtent();

  	IGeoImageDescription pGeoImageDescription = new IGeoImageDescriptionProxy(serverContext.createObject(GeoImageDescription.getClsid()));
  	pGeoImageDescription.setHeight(height);
  	pGeoImageDescription.setWidth(width);
    pGeoImageDescription.setExtentByRef(servInfoEnv);

    imageType = new IImageTypeProxy(serverContext.createObject(ImageType.getClsid()));
    imageType.setFormat(4);
    imageType.setReturnType(1);

	//export and return mime data
	pImageResult = imgServer.exportImage(pGeoImageDescription, imageType);
	return pImageResult.getMimeData();
  }
}
