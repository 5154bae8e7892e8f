/*
 * Converts between JSF managed-bean XML held in an Apache Commons XMLConfiguration and an
 * in-memory tree of web contexts, GIS services and the servers those services use. parse walks
 * each WebContext bean's "resources" map, looks up the resource beans it names, and turns each one
 * into a service. Each service is attached to a server from a de-duplicated server list, with
 * credentials taken from user beans where the resource refers to one. The update methods go the
 * other way: they first drop the beans of deleted services and any user beans left unreferenced,
 * then create numbered beans for new servers and services and rebuild each web context's resources
 * map. Every lookup is a linear scan over the root's managed-bean children, and new nodes join the
 * configuration as soon as they are built so that nextid sees names already taken.
 */
package com.esri.arcgis.server.core;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

@SuppressWarnings({ "unchecked","rawtypes","deprecation" })
public class ConfigUtil
{
  // Reads the text of the bean's first managed-bean-class child. A bean without that child makes
  // get(0) throw IndexOutOfBoundsException rather than return null.
  static String getBeanClass(ConfigurationNode node)
  {
    return ((ConfigurationNode)node.getChildren("managed-bean-class").get(0)).getValue().toString();
  }

  // Reads the first managed-bean-name child the same way. It serves both for beans read from the
  // file and for nodes built here, for example reading back "agsws1" from a freshly created
  // service node.
  static String getBeanName(ConfigurationNode node)
  {
    return ((ConfigurationNode)node.getChildren("managed-bean-name").get(0)).getValue().toString();
  }

  // Returns the first managed-bean directly under the root whose name equals name exactly, or null
  // when none matches. parse and getResources rely on that null to skip references to beans that
  // do not exist.
  public static ConfigurationNode getBeanByName(XMLConfiguration config, String name)
  {
    ConfigurationNode root = config.getRootNode();
    List list = root.getChildren("managed-bean");
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode node = (ConfigurationNode)list.get(i);
      String beanName = ((ConfigurationNode)node.getChildren("managed-bean-name").get(0)).getValue().toString();
      if (beanName.equals(name)) {
        return node;
      }
    }

    return null;
  }

  // Returns the first managed-property of node whose property-name equals name case-sensitively,
  // or null. Unlike getPropertyValue, it returns the property node itself.
  public static ConfigurationNode getPropertyByName(ConfigurationNode node, String name)
  {
    List list = node.getChildren("managed-property");
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode prop = (ConfigurationNode)list.get(i);
      String propName = ((ConfigurationNode)prop.getChildren("property-name").get(0)).getValue().toString();
      if (propName.equals(name)) {
        return prop;
      }
    }

    return null;
  }

  // Collects every managed-bean whose class text equals name, in document order. The result is a
  // new list, empty when nothing matches, so parse can add its default WebContext node to it and
  // hand the list to addNodes.
  public static ArrayList<ConfigurationNode> getBeanByClass(XMLConfiguration config, String name)
  {
    ArrayList outlist = new ArrayList();
    ConfigurationNode root = config.getRootNode();
    List list = root.getChildren("managed-bean");
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode node = (ConfigurationNode)list.get(i);
      String beanClass = ((ConfigurationNode)node.getChildren("managed-bean-class").get(0)).getValue().toString();
      if (beanClass.equals(name)) {
        outlist.add((ConfigurationNode)list.get(i));
      }
    }
    return outlist;
  }

  // Builds a map from key text to value text out of the map-entries of every managed-property with
  // this name. If several such properties exist, their entries merge: a repeated key keeps its
  // first iteration position but takes the later value. A missing property yields an empty map,
  // while a matching property without a map-entries child throws.
  public static LinkedHashMap<String, String> getPropertyMap(ConfigurationNode node, String name)
  {
    LinkedHashMap map = new LinkedHashMap();
    List list = node.getChildren("managed-property");
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode prop = (ConfigurationNode)list.get(i);
      ConfigurationNode propname = (ConfigurationNode)prop.getChildren("property-name").get(0);
      if (propname.getValue().toString().equals(name)) {
        ConfigurationNode entries = (ConfigurationNode)prop.getChildren("map-entries").get(0);
        List list2 = entries.getChildren("map-entry");
        for (int j = 0; j < list2.size(); j++) {
          ConfigurationNode entry = (ConfigurationNode)list2.get(j);
          String key = ((ConfigurationNode)entry.getChildren("key").get(0)).getValue().toString();
          String value = ((ConfigurationNode)entry.getChildren("value").get(0)).getValue().toString();
          map.put(key, value);
        }
      }
    }
    return map;
  }

  // Collects, in order, the value texts under list-entries of every matching managed-property. It
  // returns an empty list when the property is absent; parse uses only the first element as the
  // host.
  static ArrayList<String> getPropertyList(ConfigurationNode node, String name) {
    ArrayList outlist = new ArrayList();
    List list = node.getChildren("managed-property");
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode prop = (ConfigurationNode)list.get(i);
      ConfigurationNode propname = (ConfigurationNode)prop.getChildren("property-name").get(0);
      if (propname.getValue().toString().equals(name)) {
        ConfigurationNode entries = (ConfigurationNode)prop.getChildren("list-entries").get(0);
        List list2 = entries.getChildren("value");
        for (int j = 0; j < list2.size(); j++) {
          outlist.add(((ConfigurationNode)list2.get(j)).getValue().toString());
        }
      }
    }
    return outlist;
  }

  // Strips the "#{" and "}" around a bean reference expression
  static String dereference(String name) {
    return name.substring(2, name.length() - 1);
  }

  // Unlike the other lookups, the property name is matched with equalsIgnoreCase, so a property
  // written as "UserName" is found for "userName". The method returns the text of the first
  // match's "value" child, or null when the property is absent. Callers read that null as "not
  // configured", for example no port or an anonymous internet user.
  static String getPropertyValue(ConfigurationNode node, String name) {
    List list = node.getChildren("managed-property");
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode prop = (ConfigurationNode)list.get(i);
      ConfigurationNode propname = (ConfigurationNode)prop.getChildren("property-name").get(0);
      if (propname.getValue().toString().equalsIgnoreCase(name))
        return ((ConfigurationNode)prop.getChildren("value").get(0)).getValue().toString();
    }

    return null;
  }

  // Derives the server root from a service endpoint by dropping the service name and type, plus
  // one more segment for the nested types. For example "x/services/World/MapServer" becomes
  // "x/services", and "x/services/World/MapServer/KmlServer" also becomes "x/services".
  static String getServerURL(String endpointurl) {
    String type = endpointurl.split("/")[(endpointurl.split("/").length - 1)];
    String url = endpointurl.substring(0, endpointurl.lastIndexOf('/'));
    if ((type.equals("KmlServer")) || (type.equals("MobileServer")) || (type.equals("NAServer")))
      url = url.substring(0, url.lastIndexOf('/'));
    // The index comes from url, but url is always a prefix of endpointurl, so the same position
    // cuts endpointurl.
    url = endpointurl.substring(0, url.lastIndexOf('/'));
    return url;
  }

  // Keeps one instance per equal server. If serverlist already holds a server equal to the
  // argument, that stored instance is returned and the argument is discarded, so services from
  // different resources share one server object. A null server is neither added nor replaced and
  // comes back as null.
  private static com.esri.arcgis.server.core.GISServer addServer(ArrayList<com.esri.arcgis.server.core.GISServer> serverlist, com.esri.arcgis.server.core.GISServer server) {
    if (server != null) {
      boolean exists = false;
      for (int k = 0; k < serverlist.size(); k++) {
        if (serverlist.get(k).equals(server)) {
          exists = true;
          server = serverlist.get(k);
          break;
        }

      }

      if (!exists)
        serverlist.add(server);
    }
    return server;
  }

  // Looks among the AGSUser beans for the one whose "#{name}" form equals the resource's user
  // reference; for example, user "#{agsUser1}" matches the bean agsUser1. A missing, empty or "*"
  // domain falls back to the host. When passwordEncrypted is "true" in any letter case, the
  // password goes through ArcGISServerUtil.decryptPassword. The method returns null when no user
  // bean matches.
  private static ArcGISLocalServer createArcGISLocalServer(XMLConfiguration config, String user, String host)
  {
    ArrayList list = getBeanByClass(config, "com.esri.adf.web.ags.data.AGSUser");
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode node = (ConfigurationNode)list.get(i);
      String beanname = getBeanName(node);
      if (user.equals("#{" + beanname + "}")) {
        String domain = getPropertyValue(node, "domain");
        if ((domain == null) || (domain.equals("")) || (domain.equals("*"))) {
          domain = host;
        }
        String username = getPropertyValue(node, "userName");
        String password = getPropertyValue(node, "password");
        boolean encrypted = getPropertyValue(node, "passwordEncrypted").equalsIgnoreCase("true");
        if (encrypted) password = ArcGISServerUtil.decryptPassword(password);
        ArcGISLocalServer server = new ArcGISLocalServer(host, username, password, domain, false);
        server.setBeanname(beanname);
        return server;
      }
    }

    return null;
  }

  // Matches the user bean the same way as for local servers, but with no domain. Here url is the
  // server root already computed by getServerURL.
  private static ArcGISInternetServer createArcGISInternetServer(XMLConfiguration config, String url, String user)
  {
    ArrayList list = getBeanByClass(config, "com.esri.adf.web.ags.data.AGSUser");
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode node = (ConfigurationNode)list.get(i);
      String beanname = getBeanName(node);
      if (user.equals("#{" + beanname + "}")) {
        String username = getPropertyValue(node, "userName");
        String password = getPropertyValue(node, "password");
        boolean encrypted = getPropertyValue(node, "passwordEncrypted").equalsIgnoreCase("true");
        if (encrypted) password = ArcGISServerUtil.decryptPassword(password);
        ArcGISInternetServer server = new ArcGISInternetServer(url, username, password, false);
        server.setBeanname(beanname);
        return server;
      }
    }

    return null;
  }

  // For every WebContext bean, strips "#{" and "}" from each value of its "resources" map, for
  // example "#{ags1}" to "ags1". It then collects the named beans once each, in first-seen order,
  // and skips references to beans that are not present.
  public static ArrayList<ConfigurationNode> getResources(XMLConfiguration config) {
    ArrayList<ConfigurationNode> list = getBeanByClass(config, "com.esri.adf.web.data.WebContext");
    ArrayList results = new ArrayList();
    for (int i = 0; i < list.size(); i++) {
      HashMap map = getPropertyMap(list.get(i), "resources");
      Iterator keys = map.keySet().iterator();
      while (keys.hasNext()) {
        String resourceName = dereference((String)map.get(keys.next()));
        ConfigurationNode resourceNode = getBeanByName(config, resourceName);
        if ((resourceNode != null) && (!results.contains(resourceNode)))
          results.add(resourceNode);
      }
    }
    return results;
  }

  // Narrows getResources to the resource classes that may hold a user property, so that
  // getAGSUsers inspects only those.
  static ArrayList<ConfigurationNode> getAGSResources(XMLConfiguration config)
  {
    ArrayList resources = getResources(config);
    ArrayList agsresources = new ArrayList();
    for (int i = 0; i < resources.size(); i++) {
      ConfigurationNode node = (ConfigurationNode)resources.get(i);
      // Matches by package prefix: local and internet map, geocode and GP resources all count,
      // as each of them may refer to a user bean.
      if (getBeanClass(node).startsWith("com.esri.adf.web.ags.data."))
        agsresources.add(node);
    }
    return agsresources;
  }

  // Gathers the distinct "user" values of those resources exactly as stored, still in "#{name}"
  // form. update compares against this form when it decides whether a user bean is still
  // referenced.
  static ArrayList<String> getAGSUsers(XMLConfiguration config) {
    ArrayList agsusers = new ArrayList();
    ArrayList resources = getAGSResources(config);
    for (int i = 0; i < resources.size(); i++) {
      String user = getPropertyValue((ConfigurationNode)resources.get(i), "user");
      if ((user != null) && (!agsusers.contains(user)))
        agsusers.add(user);
    }
    return agsusers;
  }

  // Appends to webcontextlist one GISServer per WebContext bean, built from the bean name and
  // holding that bean's services. It also appends the distinct servers those services use to
  // serverlist. Neither list is cleared first.
  public static void parse(XMLConfiguration config, ArrayList<com.esri.arcgis.server.core.GISServer> webcontextlist, ArrayList<com.esri.arcgis.server.core.GISServer> serverlist)
  {
    ArrayList list = getBeanByClass(config, "com.esri.adf.web.data.WebContext");

    GISService service = null;
    com.esri.arcgis.server.core.GISServer server = null;

    // When no WebContext bean exists, a default one from createWebContext is added to the
    // configuration itself, so a later save includes it. It is recorded as an empty context and
    // nothing else is parsed.
    if (list.size() == 0) {
      HierarchicalConfiguration.Node context = createWebContext();
      list.add(context);
      config.addNodes(null, list);
      com.esri.arcgis.server.core.GISServer webcontext = new com.esri.arcgis.server.core.GISServer(getBeanName(context));
      webcontextlist.add(webcontext);
      return;
    }
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode node = (ConfigurationNode)list.get(i);
      com.esri.arcgis.server.core.GISServer webcontext = new com.esri.arcgis.server.core.GISServer(getBeanName(node));
      webcontextlist.add(webcontext);
      // Only the map's values, such as "#{ags1}", identify resource beans; the keys are ignored
      // and insertion order is kept.
      LinkedHashMap map = getPropertyMap(node, "resources");
      Iterator keys = map.keySet().iterator();
      while (keys.hasNext()) {
        String resourceName = dereference((String)map.get(keys.next()));
        ConfigurationNode resourceNode = getBeanByName(config, resourceName);
        if (resourceNode == null) {
          continue;
        }
        String beanclass = getBeanClass(resourceNode);
        // service is reset for each resource, so a bean class the switch does not handle leaves it
        // null and no bean name is recorded.
        service = null;
        switch (ServerType.getServerType(beanclass))
        {
        case ServerType.ARCGISLOCAL:
          String serverObjectName = getPropertyValue(resourceNode, "serverObjectName");
          String user = getPropertyValue(resourceNode, "user");
          // Only the first entry of the hosts list is used, and an empty list throws.
          String host = getPropertyList(resourceNode, "hosts").get(0);
          service = new ArcGISLocalService(serverObjectName, ServerType.getServerObjectType(beanclass));
          webcontext.add(service);
          // If no user bean matches, createArcGISLocalServer returns null, addServer passes that
          // null through, and the service ends up with a null server.
          server = addServer(serverlist, createArcGISLocalServer(config, user, host));
          service.setServer(server);
          break;
        case ServerType.ARCGISINTERNET:
          String endpointurl = getPropertyValue(resourceNode, "endPointURL");
          user = getPropertyValue(resourceNode, "user");
          service = new ArcGISInternetService(endpointurl, ServerType.getServerObjectType(beanclass));
          webcontext.add(service);
          // A resource without a user reference gets an anonymous server with null credentials. In
          // both branches the server is then merged by addServer with any equal one already
          // listed.
          if (user == null)
            server = new ArcGISInternetServer(getServerURL(endpointurl), null, null, false);
          else
            server = createArcGISInternetServer(config, getServerURL(endpointurl), user);
          server = addServer(serverlist, server);
          service.setServer(server);
          break;
        case ServerType.ARCIMSLOCAL:
          String serviceName = getPropertyValue(resourceNode, "serviceName");
          host = getPropertyValue(resourceNode, "hostName");
          LinkedHashMap functionalities = getPropertyMap(resourceNode, "functionalities");
          // The keys of the functionalities map decide the type: a "geocode" key gives
          // GeocodeServer, and anything else gives ImageServer.
          String type = functionalities.containsKey("geocode") ? "GeocodeServer" : "ImageServer";
          service = new ArcIMSLocalService(serviceName, type);
          webcontext.add(service);
          // A port property selects the host-and-port constructor, and a non-numeric port makes
          // Integer.parseInt throw NumberFormatException. createServiceNode writes port only for
          // the server type "ArcIMS Server Local", which ties this branch to that type.
          if (getPropertyValue(resourceNode, "port") != null) {
            int port = Integer.parseInt(getPropertyValue(resourceNode, "port"));
            server = addServer(serverlist, new ArcIMSLocal(host, port, false));
          }
          else {
            String userName = getPropertyValue(resourceNode, "userName");
            String password = getPropertyValue(resourceNode, "password");
            // With the constant on the left, a missing passwordEncrypted property reads as false
            // instead of failing. Credentials are used only when both userName and password are
            // present; otherwise the host-only constructor is used.
            boolean encrypted = "true".equalsIgnoreCase(getPropertyValue(resourceNode, "passwordEncrypted"));
            if ((userName == null) || (password == null)) {
              server = addServer(serverlist, new ArcIMSLocal(host, false));
            }
            else {
              if (encrypted) password = ArcGISServerUtil.decryptPassword(password);
              server = addServer(serverlist, new ArcIMSLocal(host, userName, password, false)); }
          }
          service.setServer(server);
          break;
        case ServerType.WMS:
          String url = getPropertyValue(resourceNode, "wmsURL");
          service = new WMSService(url, ServerType.getServerObjectType(beanclass));
          webcontext.add(service);
          // The WMS URL serves both as the service identifier and as the server address.
          server = addServer(serverlist, new WMSServer(url, true));
          service.setServer(server);
          break;
        case ServerType.ARCWEB:
          user = getPropertyValue(resourceNode, "userName");
          String password = getPropertyValue(resourceNode, "password");
          boolean encrypted = getPropertyValue(resourceNode, "passwordEncrypted").equalsIgnoreCase("true");
          if (encrypted) password = ArcGISServerUtil.decryptPassword(password);
          String dataSource = null;
          String serverObjectType = null;
          String propertyValue;
          // Map and query resources carry dataSource themselves, while geocode resources keep it
          // in a separate options bean.
          if (beanclass.endsWith("AWSMapResource")) {
            dataSource = getPropertyValue(resourceNode, "dataSource");
            serverObjectType = ServerType.getServerObjectType(beanclass);
          }
          else if (beanclass.endsWith("AWSQueryResource")) {
            dataSource = getPropertyValue(resourceNode, "dataSource");
            serverObjectType = ServerType.getServerObjectType(beanclass);
          }
          else if (beanclass.endsWith("AWSGeocodeResource")) {
            // A geocodeType of "Address" maps to AddressFinder and "Place" maps to PlaceFinder,
            // ignoring letter case.
            String geocodeType = getPropertyValue(resourceNode, "geocodeType");
            if (geocodeType.equalsIgnoreCase("Address"))
              serverObjectType = "AddressFinder";
            else if (geocodeType.equalsIgnoreCase("Place"))
              serverObjectType = "PlaceFinder";
            // The option property name is derived from the type; for example, AddressFinder gives
            // "addressFinderOptions". Its value, such as "#{AddressFinderOptions1}", is stripped
            // to "AddressFinderOptions1", and that bean's dataSource is used. This matches what
            // createServiceNode writes.
            propertyValue = getPropertyValue(resourceNode, lowerLeadingCharCase(serverObjectType) + "Options");
            ConfigurationNode optionNode = getBeanByName(config, propertyValue.substring(2, propertyValue.length() - 1));
            dataSource = getPropertyValue(optionNode, "dataSource");
          }

          service = new ArcWebService(dataSource, serverObjectType);
          webcontext.add(service);
          server = addServer(serverlist, new ArcWebServer(user, password, serverObjectType, false));
          service.setServer(server);
        }

        // Records the resource's bean name on the service. update treats a service with a null
        // bean name as one not yet stored in the configuration.
        if (service != null)
          service.setBeanname(resourceName);
      }
    }
  }

  // Builds a request-scoped WebContext bean named "mapContext" with a fixed attributes map and an
  // empty resources map, without adding it anywhere. Its resources property is the one that parse,
  // getResources and updateWebContext read and rewrite.
  public static HierarchicalConfiguration.Node createWebContext() {
    HierarchicalConfiguration.Node context = new HierarchicalConfiguration.Node("managed-bean");
    context.addChild(new HierarchicalConfiguration.Node("managed-bean-name", "mapContext"));
    context.addChild(new HierarchicalConfiguration.Node("managed-bean-class", "com.esri.adf.web.data.WebContext"));
    context.addChild(new HierarchicalConfiguration.Node("managed-bean-scope", "request"));
    HierarchicalConfiguration.Node attributes = new HierarchicalConfiguration.Node("managed-property");
    attributes.addChild(new HierarchicalConfiguration.Node("property-name", "attributes"));
    HierarchicalConfiguration.Node entries = new HierarchicalConfiguration.Node("map-entries");
    entries.addChild(createMapEntry("map", "#{map}"));
    entries.addChild(createMapEntry("overview", "#{overview}"));
    entries.addChild(createMapEntry("toc", "#{toc}"));
    entries.addChild(createMapEntry("graphics", "#{graphics}"));
    entries.addChild(createMapEntry("query", "#{query}"));
    entries.addChild(createMapEntry("history", "#{extentHistory}"));
    entries.addChild(createMapEntry("geocode", "#{geocode}"));
    entries.addChild(createMapEntry("results", "#{results}"));
    entries.addChild(createMapEntry("resultsToc", "#{resultsToc}"));
    entries.addChild(createMapEntry("mapViewer", "#{mapViewer}"));
    entries.addChild(createMapEntry("mapToolsTask", "#{mapToolsTask}"));
    attributes.addChild(entries);
    context.addChild(attributes);
    HierarchicalConfiguration.Node resources = new HierarchicalConfiguration.Node("managed-property");
    resources.addChild(new HierarchicalConfiguration.Node("property-name", "resources"));
    resources.addChild(new HierarchicalConfiguration.Node("map-entries"));
    context.addChild(resources);
    return context;
  }

  // Rewrites the "resources" map of a WebContext bean from the in-memory context. Every entry is
  // removed except one whose first child, the key, is "defaultGraphicsResource". Then one entry,
  // name to "#{name}", is appended per service with a non-empty bean name. Only the first
  // "resources" property is changed, and a bean without one is left as it is.
  private static void updateWebContext(ConfigurationNode node, com.esri.arcgis.server.core.GISServer webcontext)
  {
    List properties = node.getChildren("managed-property");
    for (int i = 0; i < properties.size(); i++) {
      ConfigurationNode prop = (ConfigurationNode)properties.get(i);
      if (((ConfigurationNode)prop.getChildren("property-name").get(0)).getValue().equals("resources")) {
        ConfigurationNode map = (ConfigurationNode)prop.getChildren("map-entries").get(0);
        for (int j = 0; j < map.getChildrenCount(); j++) {
          ConfigurationNode entry = map.getChild(j);
          if (!entry.getChild(0).getValue().toString().equals("defaultGraphicsResource")) {
            // j steps back after a removal because the following children shift down one index;
            // without that step, every other entry would survive.
            if (map.removeChild(entry))
              j--;
          }
        }
        Object[] children = webcontext.getChildren();
        for (int j = 0; j < children.length; j++) {
          GISService service = (GISService)children[j];
          String beanname = service.getBeanname();
          if ((beanname != null) && (beanname.length() != 0)) {
            map.addChild(createMapEntry(beanname, "#{" + beanname + "}"));
          }
        }
        return;
      }
    }
  }

  // Builds an AGSUser bean for a server that carries credentials and names the server agsUserN
  // with the next free number. That name lets the service bean built afterwards refer to
  // "#{agsUserN}". For servers that are not SecureServer, and for an ArcGISInternetServer that is
  // not secure, it returns null and leaves the server unnamed.
  private static ConfigurationNode createServerNode(XMLConfiguration config, com.esri.arcgis.server.core.GISServer server)
  {
    HierarchicalConfiguration.Node node = new HierarchicalConfiguration.Node("managed-bean");
    if ((server instanceof SecureServer)) {
      if (((server instanceof ArcGISInternetServer)) && (!((ArcGISInternetServer)server).isSecure())) return null;
      SecureServer secureServer = (SecureServer)server;
      int id = nextid(config, "agsUser");
      server.setBeanname("agsUser" + id);
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-name", "agsUser" + id));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-class", "com.esri.adf.web.ags.data.AGSUser"));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-scope", "none"));
      // The password is stored through ArcGISServerUtil.encryptPassword together with
      // passwordEncrypted "true", which is the pair parse reads back to decrypt. Only local
      // servers also get a domain property.
      node.addChild(createProperty("passwordEncrypted", "true"));
      if ((server instanceof ArcGISLocalServer))
        node.addChild(createProperty("domain", ((ArcGISLocalServer)server).getDomain()));
      node.addChild(createProperty("userName", secureServer.getUser()));
      node.addChild(createProperty("password", ArcGISServerUtil.encryptPassword(secureServer.getPassword())));
      return node;
    }

    return null;
  }

  // Builds the managed-bean for a new service. Its name is a type prefix plus the next free number
  // (agsws, ags, wms, aims or aws), its class comes from getResourceClass, and its functionalities
  // map comes from addFunctionalities. It returns one node, or two for ArcWeb address and place
  // finders, where the second is the options bean. For any other service type the array holds a
  // single null, which update checks for.
  private static ConfigurationNode[] createServiceNode(XMLConfiguration config, GISService service)
  {
    HierarchicalConfiguration.Node node = null;
    HierarchicalConfiguration.Node optionNode = null;
    if ((service instanceof ArcGISInternetService)) {
      int id = nextid(config, "agsws");
      node = new HierarchicalConfiguration.Node("managed-bean");
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-name", "agsws" + id));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-class", getResourceClass(service)));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-scope", "none"));
      node.addChild(createProperty("endPointURL", ((ArcGISInternetService)service).getURL()));
      node.addChild(createProperty("alias", ((ArcGISInternetService)service).getLabel()));
      // The user reference is written only for secure servers, because createServerNode creates a
      // user bean only for those.
      if (((ArcGISInternetServer)service.getServer()).isSecure())
        node.addChild(createProperty("user", "#{" + service.getServer().getBeanname() + "}"));
      HierarchicalConfiguration.Node propnode = new HierarchicalConfiguration.Node("managed-property");
      propnode.addChild(new HierarchicalConfiguration.Node("property-name", "functionalities"));
      HierarchicalConfiguration.Node map = new HierarchicalConfiguration.Node("map-entries");
      addFunctionalities(map, service);
      propnode.addChild(map);
      node.addChild(propnode);
    }
    else if ((service instanceof ArcGISLocalService)) {
      int id = nextid(config, "ags");
      node = new HierarchicalConfiguration.Node("managed-bean");
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-name", "ags" + id));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-class", getResourceClass(service)));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-scope", "none"));
      // Local services always refer to their server's bean name, so the server must be named
      // first; update therefore calls createServerNode before this method.
      node.addChild(createProperty("user", "#{" + service.getServer().getBeanname() + "}"));
      node.addChild(createProperty("alias", service.getLabel()));
      // Both the alias and serverObjectName come from the service label, and parse reads
      // serverObjectName back as the service name.
      node.addChild(createProperty("serverObjectName", service.getLabel()));
      HierarchicalConfiguration.Node propnode = new HierarchicalConfiguration.Node("managed-property");
      propnode.addChild(new HierarchicalConfiguration.Node("property-name", "hosts"));
      HierarchicalConfiguration.Node list = new HierarchicalConfiguration.Node("list-entries");
      // The host is written as a single list entry, which parse reads back as the first element of
      // hosts.
      list.addChild(new HierarchicalConfiguration.Node("value", ((ArcGISLocalServer)service.getServer()).getHost()));
      propnode.addChild(list);
      node.addChild(propnode);
      propnode = new HierarchicalConfiguration.Node("managed-property");
      propnode.addChild(new HierarchicalConfiguration.Node("property-name", "functionalities"));
      HierarchicalConfiguration.Node map = new HierarchicalConfiguration.Node("map-entries");
      addFunctionalities(map, service);
      propnode.addChild(map);
      node.addChild(propnode);
    }
    else if ((service instanceof WMSService)) {
      int id = nextid(config, "wms");
      node = new HierarchicalConfiguration.Node("managed-bean");
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-name", "wms" + id));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-class", getResourceClass(service)));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-scope", "none"));
      node.addChild(createProperty("wmsURL", ((WMSService)service).getLabel()));
      node.addChild(createProperty("alias", ((WMSService)service).getLabel()));
      HierarchicalConfiguration.Node propnode = new HierarchicalConfiguration.Node("managed-property");
      propnode.addChild(new HierarchicalConfiguration.Node("property-name", "functionalities"));
      HierarchicalConfiguration.Node map = new HierarchicalConfiguration.Node("map-entries");
      addFunctionalities(map, service);
      propnode.addChild(map);
      node.addChild(propnode);
    }
    else if ((service instanceof ArcIMSLocalService)) {
      int id = nextid(config, "aims");
      node = new HierarchicalConfiguration.Node("managed-bean");
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-name", "aims" + id));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-class", getResourceClass(service)));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-scope", "none"));
      node.addChild(createProperty("serviceName", ((ArcIMSLocalService)service).getLabel()));
      node.addChild(createProperty("hostName", ((ArcIMSLocal)service.getServer()).getHost()));
      // The port is written only for this server type, and parse uses the presence of port to pick
      // the ArcIMSLocal constructor.
      if (service.getServer().getType().equals("ArcIMS Server Local"))
        node.addChild(createProperty("port", String.valueOf(((ArcIMSLocal)service.getServer()).getPort())));
      node.addChild(createProperty("alias", ((ArcIMSLocalService)service).getLabel()));
      HierarchicalConfiguration.Node propnode = new HierarchicalConfiguration.Node("managed-property");
      propnode.addChild(new HierarchicalConfiguration.Node("property-name", "functionalities"));
      HierarchicalConfiguration.Node map = new HierarchicalConfiguration.Node("map-entries");
      addFunctionalities(map, service);
      propnode.addChild(map);
      node.addChild(propnode);
    }
    else if ((service instanceof ArcWebService)) {
      int id = nextid(config, "aws");
      node = new HierarchicalConfiguration.Node("managed-bean");
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-name", "aws" + id));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-class", getResourceClass(service)));
      node.addChild(new HierarchicalConfiguration.Node("managed-bean-scope", "none"));
      node.addChild(createProperty("passwordEncrypted", "true"));
      node.addChild(createProperty("userName", ((ArcWebServer)service.getServer()).getUser()));
      node.addChild(createProperty("password", ArcGISServerUtil.encryptPassword(((ArcWebServer)service.getServer()).getPassword())));
      String serviceType = ((ArcWebService)service).getType();
      if (serviceType.equalsIgnoreCase("MapImage")) {
        node.addChild(createProperty("alias", ((ArcWebService)service).getLabel()));
        node.addChild(createProperty("dataSource", ((ArcWebService)service).getLabel()));
      } else if (serviceType.equalsIgnoreCase("SpatialQuery")) {
        node.addChild(createProperty("dataSource", ((ArcWebService)service).getLabel()));
      } else if ((serviceType.equals("AddressFinder")) || (serviceType.equals("PlaceFinder"))) {
        // For example, a "PlaceFinder" with no existing PlaceFinderOptions beans gets geocodeType
        // "Place" and the property "placeFinderOptions" = "#{PlaceFinderOptions1}". It also gets
        // an options bean PlaceFinderOptions1 of class com.esri.aws.PlaceFinderOptions whose
        // dataSource is the label. Option ids are numbered separately from the aws ids.
        node.addChild(createProperty("geocodeType", serviceType.indexOf("Place") > -1 ? "Place" : "Address"));
        int optionid = nextid(config, serviceType + "Options");
        node.addChild(createProperty(lowerLeadingCharCase(serviceType) + "Options", 
          "#{" + serviceType + "Options" + optionid + "}"));
        optionNode = new HierarchicalConfiguration.Node("managed-bean");
        optionNode.addChild(new HierarchicalConfiguration.Node("managed-bean-name", serviceType + "Options" + optionid));
        optionNode.addChild(new HierarchicalConfiguration.Node("managed-bean-class", "com.esri.aws." + serviceType + "Options"));
        optionNode.addChild(new HierarchicalConfiguration.Node("managed-bean-scope", "none"));
        optionNode.addChild(createProperty("dataSource", ((ArcWebService)service).getLabel()));
        if (serviceType.equals("PlaceFinder")) {
          optionNode.addChild(createProperty("searchType", "exactMatch"));
        }
      }
      HierarchicalConfiguration.Node propnode = new HierarchicalConfiguration.Node("managed-property");
      propnode.addChild(new HierarchicalConfiguration.Node("property-name", "functionalities"));
      HierarchicalConfiguration.Node map = new HierarchicalConfiguration.Node("map-entries");
      addFunctionalities(map, service);
      propnode.addChild(map);
      node.addChild(propnode);
    }
    if (optionNode == null) {
      return new HierarchicalConfiguration.Node[] { node };
    }
    return new HierarchicalConfiguration.Node[] { node, optionNode };
  }

  // Lowercases only the first character, so "AddressFinder" becomes "addressFinder"; an empty
  // string makes substring throw.
  static String lowerLeadingCharCase(String serviceType)
  {
    return serviceType.substring(0, 1).toLowerCase() + serviceType.substring(1, serviceType.length());
  }

  // Maps a service to the resource class name written into its bean. The first branch is chosen by
  // the class of the server, the others by the class of the service. Any ArcIMSLocalService maps
  // to AIMSMapResource, and unmatched types, such as an unknown ArcGIS type, return null.
  static Object getResourceClass(GISService service)
  {
    String type = service.getType();
    if ((service.getServer() instanceof ArcGISLocalServer)) {
      if (type.equals("MapServer"))
        return "com.esri.adf.web.ags.data.AGSLocalMapResource";
      if (type.equals("GeocodeServer"))
        return "com.esri.adf.web.ags.data.AGSLocalGeocodeResource";
      if (type.equals("GPServer"))
        return "com.esri.adf.web.ags.data.gp.AGSLocalGPResource"; 
    }
    else if ((service instanceof ArcGISInternetService)) {
      if (type.equals("MapServer"))
        return "com.esri.adf.web.ags.data.AGSMapResource";
      if (type.equals("GeocodeServer"))
        return "com.esri.adf.web.ags.data.AGSGeocodeResource";
      if (type.equals("GPServer"))
        return "com.esri.adf.web.ags.data.gp.AGSGPResource";  }
    else if ((service instanceof WMSService)) {
      if (type.equals("MapServer"))
        return "com.esri.adf.web.wms.data.WMSMapResource";  } else {
      if ((service instanceof ArcIMSLocalService))
        return "com.esri.adf.web.aims.data.AIMSMapResource";
      if ((service instanceof ArcWebService)) {
        if (type.equals("MapImage"))
          return "com.esri.adf.web.aws.data.AWSMapResource";
        if (type.equals("SpatialQuery"))
          return "com.esri.adf.web.aws.data.query.AWSQueryResource";
        if ((type.equals("AddressFinder")) || (type.equals("PlaceFinder"))) {
          return "com.esri.adf.web.aws.data.AWSGeocodeResource";
        }
      }
    }
    return null;
  }

  // Fills the functionalities map with fixed entries per kind of service. An ArcGIS MapServer gets
  // five entries, a GeocodeServer gets one, and any other ArcGIS type gets none. ArcIMS services
  // always get four entries whatever their type.
  private static void addFunctionalities(HierarchicalConfiguration.Node map, GISService service) {
    String type = service.getType();
    if (((service instanceof ArcGISLocalService)) || ((service instanceof ArcGISInternetService))) {
      if (type.equals("MapServer")) {
        map.addChild(createMapEntry("map", "#{agsMap}"));
        map.addChild(createMapEntry("query", "#{agsQuery}"));
        map.addChild(createMapEntry("tile", "#{agsTile}"));
        map.addChild(createMapEntry("overview", "#{agsOverview}"));
        map.addChild(createMapEntry("toc", "#{agsToc}"));
      } else if (type.equals("GeocodeServer")) {
        map.addChild(createMapEntry("geocode", "#{agsGeocode}"));
      }
    } else if ((service instanceof WMSService)) {
      map.addChild(createMapEntry("map", "#{wmsMap}"));
      map.addChild(createMapEntry("overview", "#{wmsOverview}"));
      map.addChild(createMapEntry("toc", "#{wmsToc}"));
    } else if ((service instanceof ArcIMSLocalService)) {
      map.addChild(createMapEntry("map", "#{aimsMap}"));
      map.addChild(createMapEntry("query", "#{aimsQuery}"));
      map.addChild(createMapEntry("overview", "#{aimsOverview}"));
      map.addChild(createMapEntry("toc", "#{aimsToc}"));
    } else if ((service instanceof ArcWebService)) {
      if (type.equals("MapImage")) {
        map.addChild(createMapEntry("map", "#{awsMap}"));
        map.addChild(createMapEntry("overview", "#{awsOverview}"));
        map.addChild(createMapEntry("toc", "#{awsToc}"));
      } else if (type.equals("SpatialQuery")) {
        map.addChild(createMapEntry("query", "#{awsQuery}"));
      } else if ((type.equals("AddressFinder")) || (type.equals("PlaceFinder")))
        map.addChild(createMapEntry("geocode", "#{awsGeocode}"));
    }
    
  }

  // Builds a managed-property holding a single value, the shape that getPropertyValue reads.
  private static HierarchicalConfiguration.Node createProperty(String name, String value)
  {
    HierarchicalConfiguration.Node entry = new HierarchicalConfiguration.Node("managed-property");
    entry.addChild(new HierarchicalConfiguration.Node("property-name", name));
    entry.addChild(new HierarchicalConfiguration.Node("value", value));
    return entry;
  }

  // Builds a key and value map-entry, the shape that getPropertyMap and updateWebContext read.
  public static HierarchicalConfiguration.Node createMapEntry(String key, String value)
  {
    HierarchicalConfiguration.Node entry = new HierarchicalConfiguration.Node("map-entry");
    entry.addChild(new HierarchicalConfiguration.Node("key", key));
    entry.addChild(new HierarchicalConfiguration.Node("value", value));
    return entry;
  }

  // Returns the smallest positive n for which no bean named prefix+n exists. For example, with
  // ags1, ags2 and ags4 present, it returns 3. It only sees beans already added to the
  // configuration, which is why update adds each new node before the next call.
  private static int nextid(XMLConfiguration config, String prefix) {
    ConfigurationNode root = config.getRootNode();
    List list = root.getChildren("managed-bean");
    boolean exists = true;
    int id = 0;
    while (exists) {
      exists = false;
      id++;
      for (int i = 0; i < list.size(); i++) {
        ConfigurationNode node = (ConfigurationNode)list.get(i);
        String beanName = ((ConfigurationNode)node.getChildren("managed-bean-name").get(0)).getValue().toString();
        if (beanName.equals(prefix+id)) {
          exists = true;
          break;
        }
      }
    }
    return id;
  }

  // Removes, from every map property named map, each entry whose value is "#{value}", ignoring
  // keys. For example, value "ags1" removes the entry holding "#{ags1}". A null node throws.
  static void removeMapEntry(ConfigurationNode node, String map, String value) {
    List list = node.getChildren("managed-property");
    for (int i = 0; i < list.size(); i++) {
      ConfigurationNode prop = (ConfigurationNode)list.get(i);
      ConfigurationNode propname = (ConfigurationNode)prop.getChildren("property-name").get(0);
      if (propname.getValue().toString().equals(map)) {
        ConfigurationNode entries = (ConfigurationNode)prop.getChildren("map-entries").get(0);
        List list2 = entries.getChildren("map-entry");
        for (int j = 0; j < list2.size(); j++) {
          ConfigurationNode entry = (ConfigurationNode)list2.get(j);
          String val = ((ConfigurationNode)entry.getChildren("value").get(0)).getValue().toString();
          if (val.equals("#{" + value + "}"))
            entries.removeChild(entry);
        }
      }
    }
  }

  // Parses content as XML and saves it to the location of the file that
  // ArcGISServerUtil.getFacesConfigFile returns for the project.
  public static void update(IProject project, String content) throws ConfigurationException
  {
    try {
      IFile file = ArcGISServerUtil.getFacesConfigFile(project);
      XMLConfiguration config = new XMLConfiguration();
      // A parse or save failure is printed and thrown to the caller; after a parse failure nothing
      // is written to the file.
      config.load(new StringReader(content));
      config.save(file.getLocation().toOSString());
    } catch (ConfigurationException e) {
      e.printStackTrace();
      throw e;
    }
  }

  // Loads the named file, applies the deletions and additions, and returns the resulting XML as a
  // string. It returns null if loading or saving throws ConfigurationException, which is printed.
  public static String update(String file, ArrayList<GISService> deletedlist, ArrayList<com.esri.arcgis.server.core.GISServer> webcontextlist)
  {
    XMLConfiguration config = new XMLConfiguration();
    try {
      config.load(file);
      config = update(config, deletedlist, webcontextlist);
      StringWriter writer = new StringWriter();
      config.save(writer);
      return writer.toString();
    } catch (ConfigurationException e) {
      e.printStackTrace();
    }

    return null;
  }

  // Applies all deletions first and then all additions to config, and returns the same object
  // after changing it in place. Either list may be null to skip its phase.
  public static XMLConfiguration update(XMLConfiguration config, ArrayList<GISService> deletedlist, ArrayList<com.esri.arcgis.server.core.GISServer> webcontextlist)
  {
    if (deletedlist != null) {
      ArrayList serverlist = new ArrayList();
      for (int i = 0; i < deletedlist.size(); i++) {
        GISService service = deletedlist.get(i);
        // The parent context's label is taken as its WebContext bean name.
        ConfigurationNode webcontextnode = getBeanByName(config, service.getParent().getLabel());
        removeMapEntry(webcontextnode, "resources", service.getBeanname());
        // A bean may be shared by several contexts. It is kept, together with its user bean, while
        // any context in webcontextlist still holds a service with the same bean name.
        boolean referenced = false;
        for (int j = 0; j < webcontextlist.size(); j++) {
          com.esri.arcgis.server.core.GISServer webcontext = webcontextlist.get(j);
          Object[] children = webcontext.getChildren();
          for (int k = 0; k < children.length; k++) {
            if ((((GISService)children[k]).getBeanname() == null) || (!((GISService)children[k]).getBeanname().equals(service.getBeanname())))
              continue;
            referenced = true;
            break;
          }
          if (referenced) break;
        }
        if (referenced) continue;
        ConfigurationNode node = getBeanByName(config, service.getBeanname());
        if (node != null) {
          config.getRootNode().removeChild(node);
          // Only ArcGIS services carry a "user" reference. It is stored as "#{name}", so dereference
          // yields the user bean name, and each name is collected once.
          if ((service instanceof ArcGISLocalService) || ((service instanceof ArcGISInternetService)))
          {
            String user = getPropertyValue(node, "user");
            if (user != null) {
              String servername = dereference(user);
              if (!serverlist.contains(servername))
                serverlist.add(servername);
            }
          }
        }
      }
      // A collected user bean is removed only when no remaining resource refers to it.
      if (serverlist.size() > 0) {
        ArrayList agsusers = getAGSUsers(config);
        for (int i = 0; i < serverlist.size(); i++) {
          // users are held as "#{name}" references, the server list as bare bean names
          if (!agsusers.contains("#{" + serverlist.get(i) + "}")) {
            config.getRootNode().removeChild(getBeanByName(config, (String)serverlist.get(i)));
          }
        }
      }
    }
    // Services with a null bean name are new. For each of them a bean is created, after a user
    // bean for its server if that server has no name yet.
    if (webcontextlist != null) {
      ArrayList newservicelist = new ArrayList();
      ArrayList newserverlist = new ArrayList();
      for (int i = 0; i < webcontextlist.size(); i++) {
        com.esri.arcgis.server.core.GISServer webcontext = webcontextlist.get(i);
        Object[] children = webcontext.getChildren();
        for (int j = 0; j < children.length; j++) {
          GISService service = (GISService)children[j];
          if (service.getBeanname() == null) {
            // A server shared by several new services is named by the first one, and the later
            // ones reuse its bean name.
            if (service.getServer().getBeanname() == null) {
              ConfigurationNode serverNode = createServerNode(config, service.getServer());

              if (serverNode != null) {
                newserverlist.add(serverNode);
                // Each node joins the configuration at once so that the following nextid calls see
                // its name.
                config.addNodes(null, newserverlist);
                newserverlist.clear();
              }
            }
            ConfigurationNode[] serviceNodes = createServiceNode(config, service);
            // For an unsupported service type the array is [null], so nothing is added and the
            // service's bean name stays null.
            ConfigurationNode serviceNode = serviceNodes.length > 0 ? serviceNodes[0] : null;
            ConfigurationNode optionNode = serviceNodes.length > 1 ? serviceNodes[1] : null;
            if (serviceNode != null) {
              // Storing the bean name marks the service as stored and lets updateWebContext list
              // it.
              service.setBeanname(getBeanName(serviceNode));
              newservicelist.add(serviceNode);
              if (optionNode != null) {
                newservicelist.add(optionNode);
              }
              config.addNodes(null, newservicelist);
              newservicelist.clear();
            }
          }
          // Runs after each service and rebuilds the whole resources map from the services named
          // so far, so the last call for a context covers all of them. A context without services
          // never reaches this call, and its map stays unchanged.
          updateWebContext(getBeanByName(config, webcontext.getLabel()), webcontext);
        }
      }
    }
    return config;
  }
}
