package com.esri.arcgis.manager.admin.beans;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.ArcGISGPServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGeoDataServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGeocodeServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISGlobeServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISImageServerPublishInfo;
import com.esri.arcgis.manager.admin.ArcGISServerServiceInfo;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.Util;
import com.esri.arcgis.server.IEnumServerObjectConfiguration;
import com.esri.arcgis.server.IEnumServerObjectConfigurationProxy;
import com.esri.arcgis.server.IServerConnection;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerObjectConfiguration;
import com.esri.arcgis.server.IServerObjectConfiguration2;
import com.esri.arcgis.server.IServerObjectConfiguration2Proxy;
import com.esri.arcgis.server.IServerObjectConfigurationStatus;
import com.esri.arcgis.server.IServerStatus;
import com.esri.arcgis.server.IServerStatusProxy;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IPropertySet;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every public method opens its own server connection with the credentials of the first principal
 * of the calling Subject and releases it in a finally block, so no connection outlives a call.
 */
public class ArcGISServerAdminImpl {

  private static Logger logger;
  private static String cachedName;
  private TileCache tileCache;
  private static final String[] stringTable;

  /**
   * Copies geoprocessing settings from the configuration into gpServerInfo and returns that same
   * instance. Each property is optional: a missing value or a failed read leaves the field as it
   * was. A null property set returns the info unchanged.
   */
  private ArcGISGPServerPublishInfo populateGPServerInfo(ArcGISGPServerPublishInfo gpServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    if (sevConfigProps == null) {
      return gpServerInfo;
    }

    //resource
    try {
      // The resource comes from the stringTable[27] property. stringTable[25] is tried when the
      // first value is null or its read throws. The resource type records which property supplied
      // it, and if neither yields a value both fields stay unset.
      Object tmpObject = sevConfigProps.getProperty(stringTable[27]);
      if (tmpObject != null) {
        gpServerInfo.setResource(tmpObject.toString());
        gpServerInfo.setResourceType(stringTable[63]);
      } else {
        //fall back to the alternative resource property
        Object tmpObject2 = sevConfigProps.getProperty(stringTable[25]);
        if (tmpObject2 != null) {
          gpServerInfo.setResource(tmpObject2.toString());
          gpServerInfo.setResourceType(stringTable[49]);
        }
      }
    } catch (Exception exception) {
      //fall back to the alternative resource property
      try {
        Object tmpObject = sevConfigProps.getProperty(stringTable[25]);
        if (tmpObject != null) {
          gpServerInfo.setResource(tmpObject.toString());
          gpServerInfo.setResourceType(stringTable[49]);
        }
      } catch (Exception exception2) {
      }
    }

    //max records
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[33]);
      if (tmpObject != null) {
        // A non-numeric value throws NumberFormatException, which the catch swallows, so maximum
        // records is left unset instead of failing the whole populate.
        gpServerInfo.setMaximumRecords(new Integer(tmpObject.toString()));
      }
    } catch (Exception exception) {
    }

    //data frame
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[31]);
      if (tmpObject != null) {
        gpServerInfo.setDataFrame(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //mapserver
    try {
      Object tmpObject = sevConfigProps.getProperty("MapServer");
      if (tmpObject != null) {
        gpServerInfo.setMapServer(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //jobs dir
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[38]);
      if (tmpObject != null) {
        gpServerInfo.setJobsDirectory(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //virtual output dir
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[66]);
      if (tmpObject != null) {
        gpServerInfo.setVirtualOutputDir(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //output dir
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[60]);
      if (tmpObject != null) {
        gpServerInfo.setOutputDir(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //jobs virtual dir
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[34]);
      if (tmpObject != null) {
        gpServerInfo.setJobsVirtualDirectory(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //get execution type
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[53]);
      if (tmpObject != null) {
        gpServerInfo.setExecutionType(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //get web capabilities
    try {
      // Web capabilities live in the Info property set, not in getProperties(), and are reached
      // through the IServerObjectConfiguration2 view of the same configuration.
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      Object tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        gpServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //get log messages
    try {
      Object tmpObject = sevConfigProps.getProperty(stringTable[39]);
      if (tmpObject != null) {
        // Show messages is true only when the value's text equals stringTable[43] exactly. Any
        // other text, including a different case, gives false.
        gpServerInfo.setShowMessages(tmpObject.toString().equals(stringTable[43]));
      }
    } catch (Exception exception) {
    }

    return gpServerInfo;
  }

  /**
   * Fills globeServerInfo from the configuration and returns that same instance. The file path and
   * the maximum image width and height are read outside any try, so a failed read of those throws
   * out of the method. The other properties are optional.
   */
  private ArcGISGlobeServerPublishInfo populateGlobeServerInfo(ArcGISGlobeServerPublishInfo globeServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    if (sevConfigProps == null) {
      return globeServerInfo;
    }

    //get file path
    Object tmpObject = sevConfigProps.getProperty(stringTable[58]);
    if (tmpObject != null) {
      globeServerInfo.setFilePath(tmpObject.toString());
    }

    //cache dir
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[35]);
      if (tmpObject != null) {
        globeServerInfo.setCacheDir(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //cache web path
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[85]);
      if (tmpObject != null) {
        globeServerInfo.setVirtualCacheDir(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //max records
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[29]);
      if (tmpObject != null) {
        globeServerInfo.setMaxRecordCount(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //buffer count
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[46]);
      if (tmpObject != null) {
        globeServerInfo.setMaxBufferCount(tmpObject.toString());
      }
    } catch (Exception exception) {
    }
    //max image width
    tmpObject = sevConfigProps.getProperty(stringTable[54]);
    if (tmpObject != null) {
      globeServerInfo.setMaxImageWidth(tmpObject.toString());
    }

    //max image height
    tmpObject = sevConfigProps.getProperty(stringTable[62]);
    if (tmpObject != null) {
      globeServerInfo.setMaxImageHeight(tmpObject.toString());
    }

    //get web capabilities
    try {
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        globeServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    return globeServerInfo;
  }

  /**
   * Fills geocodeServerInfo and returns that same instance. Whether the locator counts as file or
   * SDE depends only on the workspace path property.
   */
  private ArcGISGeocodeServerPublishInfo populateGeocodeServerInfo(ArcGISGeocodeServerPublishInfo geocodeServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the locator properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    if (sevConfigProps == null) {
      return geocodeServerInfo;
    }

    Object tmpObject;

    //Set the locator name
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[36]);
      if (tmpObject != null) {
        geocodeServerInfo.setLocator(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //Now determine if we've got a file or sde locator by attempting to load the workspace path
    try {

      // A read that throws counts the same as an absent workspace path and sends the locator down
      // the SDE branch.
      tmpObject = sevConfigProps.getProperty(stringTable[51]);
    } catch (Exception exception) {
      tmpObject = null;
    }
    if (tmpObject != null) {
      //we've got a file locator
      geocodeServerInfo.setLocatorWorkspacePath(tmpObject.toString());
      geocodeServerInfo.setSdeLocator(false);
    } else {
      // This read is not guarded, so a failure here throws out of the method. The SDE flag is set
      // even when no connection string is found.
      tmpObject = sevConfigProps.getProperty(stringTable[45]);
      //we've got an sde locator
      geocodeServerInfo.setSdeLocator(true);
      if (tmpObject != null) {
        geocodeServerInfo.setLocatorConnectionString(tmpObject.toString());
      }

    }

    //Now set the suggested batch size
    try {
      tmpObject = sevConfigProps.getProperty(stringTable[52]);

      if (tmpObject != null) {
        geocodeServerInfo.setSuggestedBatchSize(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    //Now set the max batch size
    try {
      tmpObject = sevConfigProps.getProperty(stringTable[26]);
      if (tmpObject != null) {
        geocodeServerInfo.setMaxBatchSize(tmpObject.toString());
      }
    } catch (Exception exception) //this is an optional parameter
    {
    }

    //Now set the max result size
    try {

      tmpObject = sevConfigProps.getProperty(stringTable[67]);
      if (tmpObject != null) {
        geocodeServerInfo.setMaxResultSize(tmpObject.toString());
      }
    } catch (Exception exception) //this is an optional parameter
    {
    }

    //get web capabilities
    try {
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        geocodeServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    return geocodeServerInfo;
  }

  /**
   * Fills geoDataServerInfo and returns that same instance. The connection settings come from the
   * first of a chain of lookups that succeeds. The output directories and web capabilities are
   * read independently afterwards.
   */
  private ArcGISGeoDataServerPublishInfo populateGeoDataServerInfo(IServerConnection serverConnection, ArcGISGeoDataServerPublishInfo geoDataServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    if (sevConfigProps == null) {
      return geoDataServerInfo;
    }

    Object tmpObject;

    //Try to set for a file system connection
    try {
      // A null file path leaves the connection type unset and does not try SDE. The SDE lookup
      // runs only when this read throws.
      tmpObject = sevConfigProps.getProperty(stringTable[27]);

      if (tmpObject != null) {
        geoDataServerInfo.setConnectionType(stringTable[61]);
        geoDataServerInfo.setFilePath(tmpObject.toString());
      }

      //Set the specified data frame if one is found
      try {
        // The data frame is read only on the file-path route, because it sits inside the outer
        // try.
        tmpObject = sevConfigProps.getProperty(stringTable[31]);
        if (tmpObject != null) {
          geoDataServerInfo.setDataFrame(tmpObject.toString());
        }
      } catch (Exception exception) {
      }
    } catch (Exception exception) //Try to set for an SDE connection
    {
      try {
        tmpObject = sevConfigProps.getProperty(stringTable[64]);
        if (tmpObject != null) {
          geoDataServerInfo.setConnectionType(stringTable[83]);
          geoDataServerInfo.setSdeConnection(true);
          geoDataServerInfo.connectionString = tmpObject.toString();
        }
      } catch (Exception exception2) {
        //try to get the file connection one more time
        try {
          // Reached only when both earlier reads threw.
          geoDataServerInfo.setConnectionType(stringTable[83]);
          tmpObject = sevConfigProps.getProperty(stringTable[58]);
          if (tmpObject != null) {
            geoDataServerInfo.setFilePath(tmpObject.toString());
            geoDataServerInfo.setSdeConnection(false);
          }

        } catch (Exception exception3) {
        }
      }
    }

    //Get the output dir and virtual output dir
    try {
      // Both output directories share one try, so if the virtual directory read throws, the output
      // directory is not read.
      tmpObject = sevConfigProps.getProperty(stringTable[66]);
      if (tmpObject != null) {
        geoDataServerInfo.setVirtualOutputDir(tmpObject.toString());
      }

      //get web path
      tmpObject = sevConfigProps.getProperty(stringTable[60]);
      if (tmpObject != null) {
        geoDataServerInfo.setOutputDir(tmpObject.toString());
      }


    } catch (Exception e) {
    }

    //get web capabilities
    try {
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        geoDataServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    return geoDataServerInfo;
  }

  /**
   * Fills imageServerInfo and returns that same instance. An SDE raster is looked up first, then
   * two file-path properties in turn.
   */
  private ArcGISImageServerPublishInfo populateImageServerInfo(IServerConnection serverConnection, ArcGISImageServerPublishInfo imageServerInfo, IServerObjectConfiguration serverObjectConfiguration) throws Exception {

    //Now retrieve the properties from the server object configuration
    IPropertySet sevConfigProps = serverObjectConfiguration.getProperties();

    if (sevConfigProps == null) {
      return imageServerInfo;
    }

    Object tmpObject;

    //Try to set for an SDE raster first
    try {
      // A null SDE value sets neither the SDE nor the file fields. The file-path lookups run only
      // when this read throws.
      tmpObject = sevConfigProps.getProperty(stringTable[64]);
      if (tmpObject != null) {
        if (tmpObject != null) {
          imageServerInfo.setSdeRaster(true);
          imageServerInfo.setConnectionString(tmpObject.toString());
          try {
            tmpObject = sevConfigProps.getProperty(stringTable[47]);
            // If the raster property is null, toString throws and the inner catch leaves the
            // raster unset, with the SDE flag still true.
            imageServerInfo.setRaster(tmpObject.toString());
          } catch (Exception exception2) {
          }
        } else {
          throw new Exception(stringTable[93]);
        }
      }
    } catch (Exception exception) //otherwise look for a raster file path
    {
      try {
        // The flag is cleared before the file reads, so the info is marked non-SDE even if neither
        // file property yields a path.
        imageServerInfo.setSdeRaster(false);
        tmpObject = sevConfigProps.getProperty(stringTable[55]);
        // An empty string counts as missing, and the throw moves on to the stringTable[68]
        // property.
        if ((tmpObject != null) && (!tmpObject.equals(""))) {
          imageServerInfo.setFilePath(tmpObject.toString());
        } else {
          throw new Exception(stringTable[97]);
        }
      } catch (Exception exception2) {
        //try to get the file path one more time
        try {
          tmpObject = sevConfigProps.getProperty(stringTable[68]);
          if ((tmpObject != null) && (!tmpObject.equals(""))) {
            imageServerInfo.setFilePath(tmpObject.toString());
          }

        } catch (Exception exception3) {
        }
      }
    }

    //get the output and virtual output
    try {
      //get virtual web path
      tmpObject = sevConfigProps.getProperty(stringTable[66]);
      if (tmpObject != null) {
        imageServerInfo.setVirtualOutputDir(tmpObject.toString());
      }

      //get web path
      tmpObject = sevConfigProps.getProperty(stringTable[60]);
      if (tmpObject != null) {
        imageServerInfo.setOutputDir(tmpObject.toString());
      }

    } catch (Exception e) {
    }

    //get web capabilities
    try {
      IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
      tmpObject = serverObjectConfiguration2.getInfo().getProperty(stringTable[6]);
      if (tmpObject != null) {
        imageServerInfo.setWebCapabilities(tmpObject.toString());
      }
    } catch (Exception exception) {
    }

    return imageServerInfo;
  }

  /**
   * Returns the described status of one named configuration of the given type. Any failure,
   * including an empty principal set or a missing Subject, is logged and rethrown as
   * ManagerException.
   */
  public String getConfigurationStatus(String theConfigurationName, String theConfigurationType) throws Exception {
    ServerConnection serverConnection = null;

    try {
      Subject subject = Subject.getSubject(AccessController.getContext());
      // The first principal must be an ArcGISServerPrincipal. An empty set throws
      // ArrayIndexOutOfBoundsException and a null Subject throws NullPointerException. Both end in
      // the catch below.
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();

      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
      IServerObjectConfigurationStatus status = serverObjectAdmin.getConfigurationStatus(theConfigurationName, theConfigurationType);
      return describeStatus(status);
    } catch (Exception ex) {
      logger.log(Level.SEVERE, stringTable[14], ex);
      // A null exception message becomes an empty suffix, so the text never ends in "null".
      throw new ManagerException(stringTable[14] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  }

  /**
   * Builds one XML document holding every configuration on the server, each wrapped in an element
   * carrying its name and type. With no configurations the result is just the empty top-level
   * element.
   */
  public String serializeConfiguration() throws Exception {

    ServerConnection serverConnection = null;
    try {
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();

      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
      IEnumServerObjectConfiguration enumServerObjectConfiguration = new IEnumServerObjectConfigurationProxy(serverObjectAdmin.getConfigurations());

      //add to xml dom
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      docFactory.setValidating(false);

      Document doc = builder.newDocument();

      //top level element
      Element topLevelElement = doc.createElement(stringTable[245]);

      // Each pass calls next() once, so the loop visits every configuration exactly once in
      // enumeration order.
      for (int j = 0; j < enumServerObjectConfiguration.getCount(); j++) {

        IServerObjectConfiguration tmpServerObjectConfig = enumServerObjectConfiguration.next();
        IServerObjectConfiguration2 tmpServerObjectConfig2 = new IServerObjectConfiguration2Proxy(tmpServerObjectConfig);
        String tmpXml = tmpServerObjectConfig2.serialize();

        //append to xml factory
        Element serviceRootElement = doc.createElement(stringTable[75]);
        serviceRootElement.setAttribute(stringTable[77], tmpServerObjectConfig2.getName());
        serviceRootElement.setAttribute(stringTable[74], tmpServerObjectConfig2.getTypeName());
        topLevelElement.appendChild(serviceRootElement);

        // The serialized text is encoded with the charset named at stringTable[82].
        // deSerializeConfiguration and updateConfiguration decode with the same name, so the two
        // ends stay in step.
        Document tmpDoc = builder.parse(new ByteArrayInputStream(tmpXml.getBytes(stringTable[82])));
        Element tmpRoot = tmpDoc.getDocumentElement();

        //add to doc
        Node node = doc.importNode(tmpRoot, true);
        serviceRootElement.appendChild(node);

      }

      // The top-level element is attached only after all children are built. A failure partway
      // returns no partial XML.
      doc.appendChild(topLevelElement);

      String xml = Util.transform(doc);

      return xml;

    } catch (Exception ex) {
      // A null message is logged as the text "null" here, but the thrown message uses an empty
      // suffix.
      logger.log(Level.SEVERE, stringTable[244] + ex.getMessage());
      throw new ManagerException(stringTable[244] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  }

  /**
   * Same output shape as the no-argument version, but holding only the configuration with the
   * given name and type. An unknown pair fails inside the try and surfaces as ManagerException.
   */
  public String serializeConfiguration(String theName, String theType) throws Exception {

    ServerConnection serverConnection = null;
    try {
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();
      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();

      //add to xml dom
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      docFactory.setValidating(false);

      Document doc = builder.newDocument();

      //top level element
      Element topLevelElement = doc.createElement(stringTable[245]);

      IServerObjectConfiguration serverObjectConfig = serverObjectAdmin.getConfiguration(theName, theType);
      IServerObjectConfiguration2 serverObjectConfig2 = new IServerObjectConfiguration2Proxy(serverObjectConfig);
      String tmpXml = serverObjectConfig2.serialize();

      //append to xml factory
      Element serviceRootElement = doc.createElement(stringTable[75]);
      serviceRootElement.setAttribute(stringTable[77], serverObjectConfig2.getName());
      serviceRootElement.setAttribute(stringTable[74], serverObjectConfig2.getTypeName());
      topLevelElement.appendChild(serviceRootElement);

      Document tmpDoc = builder.parse(new ByteArrayInputStream(tmpXml.getBytes(stringTable[82])));
      Element tmpRoot = tmpDoc.getDocumentElement();

      //add to doc
      Node node = doc.importNode(tmpRoot, true);
      serviceRootElement.appendChild(node);
      doc.appendChild(topLevelElement);

      String xml = Util.transform(doc);

      return xml;

    } catch (Exception ex) {
      logger.log(Level.SEVERE, stringTable[244] + ex.getMessage());
      throw new ManagerException(stringTable[244] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  }

  /**
   * Adds a new configuration for each service element in the XML and returns one status entry per
   * element, in document order. A failure on one entry is recorded in its status and the loop goes
   * on. A parse or connection failure aborts the whole call.
   */
  public List deSerializeConfiguration(String xml) throws Exception {
    ServerConnection serverConnection = null;

    try

    {
      List statusInfoList = new ArrayList();

      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();

      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();

      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      //the xml comes from the caller, so external entities are not resolved
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      docFactory.setValidating(false);

      Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(stringTable[82])));
      Element rootEle = doc.getDocumentElement();

      //first get an enumerator of service configurations associated with this service type
      NodeList nodeList = rootEle.getElementsByTagName(stringTable[75]);

      ArcGISServerServiceInfo configurationStatusInfo = null;

      if (nodeList != null) {
        for (int i = 0; i < nodeList.getLength(); i++) {

          Element configurationEle = (Element) nodeList.item(i);

          if (configurationEle != null) {
            configurationStatusInfo = new ArcGISServerServiceInfo();

            String name = configurationEle.getAttribute(stringTable[77]);
            configurationStatusInfo.setName(name);

            String typeName = configurationEle.getAttribute(stringTable[74]);

            NodeList urlNodelist2 = configurationEle.getElementsByTagName(stringTable[80]);

            // Only the first matching child element of each service is used as the configuration
            // body.
            String configInfoStr = Util.transform(urlNodelist2.item(0));

            try {
              // A fresh configuration is created, named and typed before the body is deserialized
              // into it and added to the server.
              IServerObjectConfiguration2Proxy serverObjectConfigurationProxy2 = new IServerObjectConfiguration2Proxy(serverObjectAdmin.createConfiguration());
              serverObjectConfigurationProxy2.setName(name);
              serverObjectConfigurationProxy2.setTypeName(typeName);
              serverObjectConfigurationProxy2.deserialize(configInfoStr);
              serverObjectAdmin.addConfiguration(serverObjectConfigurationProxy2);
              configurationStatusInfo.setStatus(stringTable[217]);
            } catch (Exception ex) {
              // Both the log and the per-entry status keep the entry's name, so one failed
              // configuration can be told apart from the others.
              logger.log(Level.SEVERE, stringTable[219] + name + stringTable[78] + ex);
              configurationStatusInfo.setStatus(stringTable[220] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
            }
          }

          statusInfoList.add(configurationStatusInfo);
        }
      }

      return statusInfoList;
    } catch (Exception ex) {
      throw new ManagerException(stringTable[218] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  } //end method

  /**
   * Overwrites existing configurations from the XML, with the same input shape and per-entry
   * status list as deSerializeConfiguration. Each configuration must already exist under the given
   * name and type. If one does not, only that entry's status records the failure.
   */
  public List updateConfiguration(String xml) throws Exception {
    ServerConnection serverConnection = null;

    try {
      List statusInfoList = new ArrayList();
      ArcGISServerServiceInfo configurationStatusInfo = new ArcGISServerServiceInfo();

      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();

      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();

      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      //the xml comes from the caller, so external entities are not resolved
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      docFactory.setValidating(false);

      Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(stringTable[82])));
      Element rootEle = doc.getDocumentElement();

      //first get an enumerator of service configurations associated with this service type
      NodeList nodeList = rootEle.getElementsByTagName(stringTable[75]);

      if (nodeList != null) {
        for (int i = 0; i < nodeList.getLength(); i++) {

          Element configurationEle = (Element) nodeList.item(i);

          if (configurationEle != null) {
            configurationStatusInfo = new ArcGISServerServiceInfo();

            String name = configurationEle.getAttribute(stringTable[77]);
            configurationStatusInfo.setName(name);

            String typeName = configurationEle.getAttribute(stringTable[74]);

            NodeList urlNodelist2 = configurationEle.getElementsByTagName(stringTable[80]);

            String configInfoStr = Util.transform(urlNodelist2.item(0));
            try {

              // The current server copy is fetched and modified in place, then passed back to
              // updateConfiguration. The name and type are set again before the body is
              // deserialized.
              IServerObjectConfiguration serverObjectConfiguration = serverObjectAdmin.getConfiguration(name, typeName);
              IServerObjectConfiguration2 serverObjectConfiguration2 = new IServerObjectConfiguration2Proxy(serverObjectConfiguration);
              serverObjectConfiguration2.setName(name);
              serverObjectConfiguration2.setTypeName(typeName);

              serverObjectConfiguration2.deserialize(configInfoStr);
              serverObjectAdmin.updateConfiguration(serverObjectConfiguration);
              configurationStatusInfo.setStatus(stringTable[79]);
            } catch (Exception ex) {
              logger.log(Level.SEVERE, stringTable[76] + name + stringTable[78] + ex);
              configurationStatusInfo.setStatus(stringTable[76] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
            }
          }

          statusInfoList.add(configurationStatusInfo);
        }
      }

      return statusInfoList;
    } catch (Exception ex) {
      throw new ManagerException(stringTable[81] + ((ex.getMessage() == null) ? "" : ex.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }
  } //end method

  /**
   * Returns whether the server reports itself enabled. It never returns false on error, because
   * failures are rethrown as ManagerException.
   */
  public boolean isEnabled() throws Exception {
    String errorMessage = "";
    boolean status = false;

    ServerConnection serverConnection = null;


    try {
      //Now get the status
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();
      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
      // The status interface is requested from the same server object admin instance through its
      // proxy. No further connection is opened.
      IServerStatus serverStatus = new IServerStatusProxy(serverObjectAdmin);
      status = serverStatus.isEnabled();

    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[162] + errorMessage + " " + e.getMessage());
      throw new ManagerException(stringTable[162] + ((e.getMessage() == null) ? "" : e.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }

    return status;
  }

  public boolean isStarted() throws Exception {
    String errorMessage = "";
    boolean status = false;

    ServerConnection serverConnection = null;

    try {
      //Now get the status
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      serverConnection = new ServerConnection();
      serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin stateManager = serverConnection.getServerObjectAdmin();
      IServerStatus serverStatus = new IServerStatusProxy(stateManager);
      status = (serverStatus.isEnabled());

    } catch (Exception e) {
      logger.log(Level.SEVERE, stringTable[175] + errorMessage + " " + e.getMessage());
      throw new ManagerException(stringTable[175] + ((e.getMessage() == null) ? "" : e.getMessage()));
    } finally {
      if (serverConnection != null) {
        serverConnection.release();
      }
    }

    return status;
  }
} //end class
