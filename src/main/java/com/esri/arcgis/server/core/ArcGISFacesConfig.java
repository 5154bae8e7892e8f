/*
 * Reads and edits the managed-bean declarations of a JSF faces config file through the Eclipse JST
 * FacesConfigArtifactEdit EMF model. parse walks every WebContext bean's "resources" map and turns
 * each resource bean it can classify into a GISService under a GISServer, sharing equal servers
 * through one list. update works in the other direction. It removes the beans of deleted services
 * together with their layer definitions, renderers, symbols and user beans nobody refers to any
 * more, then writes beans for services that have no bean name yet and rebuilds each context's
 * resources map. Every method changes the in-memory model held by the instance, and only
 * saveandclose writes it back; references between beans are EL strings of the form #{name}, and
 * new names come from getNextId as a prefix plus the lowest free number.
 */
package com.esri.arcgis.server.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigType;
import org.eclipse.jst.jsf.facesconfig.emf.KeyType;
import org.eclipse.jst.jsf.facesconfig.emf.ListEntriesType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanClassType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanNameType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanScopeType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedPropertyType;
import org.eclipse.jst.jsf.facesconfig.emf.MapEntriesType;
import org.eclipse.jst.jsf.facesconfig.emf.MapEntryType;
import org.eclipse.jst.jsf.facesconfig.emf.PropertyNameType;
import org.eclipse.jst.jsf.facesconfig.emf.ValueType;
import org.eclipse.jst.jsf.facesconfig.util.FacesConfigArtifactEdit;
import org.eclipse.swt.graphics.RGB;

/**
 * This class provides APIs for Web Developer to deal with all managebeans in faces-config.xml. It hides the details about managed bean xsd schema.
 * It provides usage pattern as following:<BR>
 * 1. Constructor and initiate a class object<BR>
 * 2. Call parse()<BR>
 * 3. Do all kinds of operations <BR>
 * 4. Call update()<BR>
 * 5. Call saveandclose() or close()<BR>
 */
public class ArcGISFacesConfig {
	/**
	 * Handle on the faces config file. It is opened by the constructor and released by close or
	 * saveandclose, after which the instance should not be used.
	 */
	private FacesConfigArtifactEdit edit;
	/**
	 * Root of the model, fetched once. Every lookup and edit in this class reads or changes this
	 * same object, so changes build up until the file is saved.
	 */
	private FacesConfigType config;
	/**
	 * Read only by createFunctionalities, so changing it affects only resource beans created
	 * afterwards; it starts as true.
	 */
	private boolean hasToc=true;

	/**
	 * Opens the project's faces config file under WEB-INF for writing.
	 *
	 * @param project
	 */
	public ArcGISFacesConfig(IProject project) {
		// Delegates to the four-argument constructor, with the path built as WEB-INF/ followed by
		// the file name ArcGISServerUtil reports for the project.
		this(project, "WEB-INF/" + ArcGISServerUtil.getFacesConfigName(project),
				false);
	}
	
	/**
	 * Opens the project's faces config file under WEB-INF.
	 *
	 * @param project
	 * @param readonly
	 */
	public ArcGISFacesConfig(IProject project, boolean readonly) {
		// Same path rule as the one-argument constructor, but the caller chooses read or write
		// access.
		this(project, "WEB-INF/" + ArcGISServerUtil.getFacesConfigName(project),
				readonly);
	}

	/**
	 * Constructor. The operations to faces-config.xml have to be done through
	 * this class object.
	 * 
	 * @param project
	 * @param facesconfigfilename
	 *            - path of the faces config file within the project
	 */
	public ArcGISFacesConfig(IProject project, String facesconfigfilename) {
		// Opens the given project-relative path for writing.
		this(project, facesconfigfilename, false);
	}

	/**
     * Constructor. The operations to faces-config.xml have to be done through
     * this class object.
     * 
     * @param project
     * @param facesconfigfilename
     *            - path of the faces config file within the project
     * @param readonly
     */
    public ArcGISFacesConfig(IProject project, String facesconfigfilename ,boolean readonly) {
        // The only place where the read and write modes differ; every later method changes the
        // model in the same way in either mode.
        if (readonly)
            edit = FacesConfigArtifactEdit.getFacesConfigArtifactEditForRead(
                    project, facesconfigfilename);
        else
            edit = FacesConfigArtifactEdit.getFacesConfigArtifactEditForWrite(
                project, facesconfigfilename);
        // From here on all methods work on this root object rather than on the file.
        config = edit.getFacesConfig();
    }

	/**
	 * Find ManagedBeanType by bean name.
	 * 
	 * @param beanName
	 * @return ManagedBeanType - the bean. null if not exists
	 */
	private ManagedBeanType findBeanByName(String beanName) {
		// Linear scan in declaration order. The first bean whose name text equals beanName
		// exactly, case included, is returned, so a later bean with the same name is never found
		// by name.
		EList beans = config.getManagedBean();
		for (Iterator iterator = beans.iterator(); iterator.hasNext();) {
			ManagedBeanType bean = (ManagedBeanType) iterator.next();
			ManagedBeanNameType name = bean.getManagedBeanName();
			// A name with #{ } around it never matches here; callers strip it with dereference
			// first.
			if (name.getTextContent().equals(beanName))
				return bean;
		}
		return null;
	}

	/**
	 * find all ManagedBeans which of the given class.
	 * 
	 * @param className
	 * @return ArrayList of ManagedBeans -- empty list if not found.
	 */
	private List<ManagedBeanType> findBeansByClass(String className) {
		// Matching is exact string equality on the class text, so a subclass or any other spelling
		// of the class is not matched. The list keeps file order and is empty, never null, when
		// nothing matches.
		ArrayList<ManagedBeanType> list = new ArrayList<ManagedBeanType>();
		EList beans = config.getManagedBean();
		for (Iterator iterator = beans.iterator(); iterator.hasNext();) {
			ManagedBeanType bean = (ManagedBeanType) iterator.next();
			ManagedBeanClassType bClass = bean.getManagedBeanClass();
			// Each matching bean is added, so duplicates of a class all come back.
			if (bClass.getTextContent().equals(className))
				list.add(bean);
		}
		return list;
	}

	/**
	 * Update config xml file - Deleted services will be removed from the config
	 * xml. - Servers associated with these deleted services will also be
	 * removed if there is no other reference to them. - Newly added webcontext
	 * will be merged to config xml. - New services added to existed webcontexts
	 * will update the existed managedbeans if they exist in config xml or create
	 * new ones.
	 * 
	 * @param deletedlist
	 * @param webcontextlist
	 */
	public void update(ArrayList<GISService> deletedlist,
			ArrayList<GISServer> webcontextlist) {
		// First phase: deletions. With a null deletedlist only the second phase runs.
		if (deletedlist != null) {
			// Collects the user bean names referred to by deleted local and internet resources.
			// They are checked against the remaining references only after every deletion has been
			// applied.
			ArrayList<String> serverlist = new ArrayList<String>();
			for (int i = 0; i < deletedlist.size(); i++) {
				GISService service = deletedlist.get(i);
				// The context bean is looked up by the label of the service's parent, so that
				// label has to equal the WebContext bean name.
				ManagedBeanType webcontextnode = findBeanByName(service
						.getParent().getLabel());
				// The service's bean name is both the resource bean's name and, inside #{ }, the
				// value of the context's map entry.
				String servicename = service.getBeanname();
				// 1. remove webcontext reference
				removeMapEntry(webcontextnode, "resources", servicename);

				// 2. remove service if not referenced by other webcontext
				// check if the
				// resource is referenced by other webcontext
				boolean referenced = false;
				// webcontextlist is read here without a null check, so callers that pass deletions
				// must pass the context list too. A bean counts as still in use when any child of
				// any context in the list has the same bean name.
				for (int j = 0; j < webcontextlist.size(); j++) {
					GISServer webcontext = webcontextlist.get(j);
					Object[] children = webcontext.getChildren();
					for (int k = 0; k < children.length; k++) {
						if (((GISService) children[k]).getBeanname() != null
								&& ((GISService) children[k]).getBeanname()
										.equals(servicename)) {
							referenced = true;
							// This break only leaves the child loop; the check that follows leaves
							// the context loop as well.
							break;
						}
					}
					if (referenced)
						break;
				}

				// Beans are deleted only when no context still lists the service; otherwise just
				// the map entry above is gone.
				if (!referenced) {
					// delete the resource
					ManagedBeanType bean = findBeanByName(servicename);
					if (bean != null) {
						// Gathers the resource bean and its dependents so they are removed
						// together at the end. Lookups made before that removal still find them.
						ArrayList<ManagedBeanType> removelist = new ArrayList<ManagedBeanType>();
						removelist.add(bean);

						// delete LayerDefinitions if any
						List<ManagedBeanType> lyrdefs = findBeansByClass("com.esri.adf.web.data.query.LayerDefinition"); //$NON-NLS-1$
						ArrayList<String> layerlist = new ArrayList<String>();
						for (ManagedBeanType lyrdef : lyrdefs) {
							String resId = getPropertyValue(lyrdef, "resourceId"); //$NON-NLS-1$

							// The webappQuery values hold EL strings such as #{layer3}, so
							// membership below is tested on that form.
							ArrayList<String> layernamesinwebappquery = getWebappQueryLayerNames();

							if (resId.equals(servicename)) {
								String layername = lyrdef.getManagedBeanName()
										.getTextContent();
								// Layer definitions that the webappQuery bean does not list are
								// left in the file even when their resource is deleted.
								if (layernamesinwebappquery.contains("#{"
										+ layername + "}")) {
									layerlist.add("#{" + layername + "}");
									removelist.add(lyrdef);

									// delete renderers if any
									ManagedBeanType renderer = findBeanByName(dereference(getPropertyValue(
											lyrdef, "renderer"))); //$NON-NLS-1$
									if (renderer != null) {
										removelist.add(renderer);
										ManagedBeanType symbol = findBeanByName(dereference(getPropertyValue(
												renderer, "symbol"))); //$NON-NLS-1$
										if (symbol != null)
											removelist.add(symbol);
									}
									// Same two-step walk for the highlight renderer and its
									// symbol.
									ManagedBeanType renderer_h = findBeanByName(dereference(getPropertyValue(
											lyrdef, "highlightRenderer"))); //$NON-NLS-1$
									if (renderer_h != null) {
										removelist.add(renderer_h);
										ManagedBeanType symbol_h = findBeanByName(dereference(getPropertyValue(
												renderer_h, "symbol"))); //$NON-NLS-1$
										if (symbol_h != null)
											removelist.add(symbol_h);
									}
								}
							}
						}
						// One bulk removal from the live bean list, after all lookups above are
						// done.
						config.getManagedBean().removeAll(removelist);

						// delete layer list in webappQuery bean
						if (layerlist.size() > 0) {
							// This is the live EList inside the webappQuery bean, so removing from
							// it edits the model.
							EList values = getWebappQueryLayerList();
							if (values != null) {
								ArrayList<ValueType> removevalues = new ArrayList<ValueType>();
								for (Object object2 : values) {
									ValueType value = (ValueType) object2;
									if (layerlist.contains(value
											.getTextContent()))
										removevalues.add(value);
								}
								if (removevalues.size() > 0) {
									values.removeAll(removevalues);
								}
							}
						}

						// Only these two service kinds carry a user property pointing at a user
						// bean.
						if (service instanceof ArcGISLocalService
								|| service instanceof ArcGISInternetService) {
							EList list = bean
									.getManagedProperty();
							for (int k = 0; k < list.size(); k++) {
								ManagedPropertyType prop = (ManagedPropertyType) list
										.get(k);
								// The property name is compared ignoring case, and only the first
								// user property is looked at.
								if (prop.getPropertyName().getTextContent()
										.equalsIgnoreCase("user")) {
									String user = prop.getValue()
											.getTextContent();
									// Stored without the #{ } and only once, so a user shared by
									// several deleted services is checked a single time.
									if (user != null
											&& !serverlist
													.contains(dereference(user)))
										serverlist.add(dereference(user));
									break;
								}
							}
						}
					}
				}
			}

			// getAGSUsers runs after all removals, so it only sees references from resources still
			// reachable from some context. Example: if ags1 and ags2 both use #{agsUser1} and only
			// ags1 was deleted, agsUser1 stays.
			if (serverlist.size() > 0) {
				ArrayList<String> agsusers = getAGSUsers();
				for (int j = 0; j < serverlist.size(); j++) {
					// A user bean is removed only when no remaining resource refers to it.
					if (!agsusers.contains(serverlist.get(j)))
						config.getManagedBean().remove(
								findBeanByName(serverlist.get(j)));
				}
			}

		}
		
		// Second phase: writes beans for new services and rebuilds each context's resources map.
		if (webcontextlist != null){
			for (int i = 0; i < webcontextlist.size(); i++) {
				GISServer webcontext = webcontextlist.get(i);
				Object[] children = webcontext.getChildren();
				for (int j = 0; j < children.length; j++) {
					GISService service = (GISService) children[j];
					
					// only save the service if it has not been created
					if (service.getBeanname() == null){					
						String servername = service.getServer().getBeanname();
						// The server bean has to exist before the service bean, because
						// createServerNode sets the server's bean name and createServiceNode
						// writes it into the user property as #{name}.
						if (servername == null || findBeanByName(servername) == null)
							createServerNode(service.getServer());
						createServiceNode(service);
					}
				}
				// Runs after every child has a bean name, so the rebuilt resources map can list
				// all of them.
				updateWebContext(findBeanByName(webcontext.getLabel()), webcontext);
			}
		}
	}

	/**
	 * Get all layer names which are in the "webappQuery" bean.
	 * 
	 * @return the names of the layers in the "webappQuery" bean.
	 */
	ArrayList<String> getWebappQueryLayerNames() {
		// Returns the raw value texts, which are EL references such as #{layer1} rather than bare
		// bean names. The list is empty when there is no webappQuery bean or no layerDefinitions
		// property.
		ArrayList<String> list = new ArrayList<String>();
		EList values = getWebappQueryLayerList();
		if (values != null) {
			for (Object object : values) {
				list.add(((ValueType) object).getTextContent());
			}
		}
		return list;
	}

	/**
	 * Get the list node of the "webappQuery" bean.
	 * 
	 * @return EList that contains the names of all layers of the 'webappQuery'
	 *         bean.
	 */
	EList getWebappQueryLayerList() {
		// Only a WebQuery bean named exactly webappQuery is used, and only the first one found.
		String clazz = "com.esri.adf.web.data.query.WebQuery";
		List<ManagedBeanType> webQueries = findBeansByClass(clazz);
		ManagedBeanType webQuery = null;
		for (ManagedBeanType query : webQueries) {
			if (query.getManagedBeanName().getTextContent()
					.equals("webappQuery")) {
				webQuery = query;
				break;
			}
		}

		// Returns the live list of value elements, so callers can edit the bean through it; null
		// when the bean or its layerDefinitions property is absent.
		if (webQuery != null) {
			EList props = webQuery.getManagedProperty();
			for (Object object : props) {
				ManagedPropertyType prop = (ManagedPropertyType) object;
				if (prop.getPropertyName().getTextContent()
						.equals("layerDefinitions")) {
					// The first property named layerDefinitions wins.
					return prop.getListEntries().getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Parse managedbeans in faces-config.xml to generate all webcontext with
	 * services
	 * 
	 * @param webcontextlist
	 *            - This is output parameter
	 * @param serverlist
	 *            - This is output parameter
	 */
	void parse(ArrayList<GISServer> webcontextlist,
			ArrayList<GISServer> serverlist) {
		// ServiceFilterAll is the default filter; the overload below does the work.
		parse(webcontextlist, serverlist, new ServiceFilterAll());
	}

	/**
	 * Parse managedbeans in faces-config.xml to generate all webcontext with
	 * services.
	 * 
	 * @param webcontextlist
	 *            - This is output parameter
	 * @param serverlist
	 *            - This is output parameter
	 * @param filter
	 *            - service filter
	 */
	void parse(ArrayList<GISServer> webcontextlist,
			ArrayList<GISServer> serverlist, ServiceFilter filter) {
		// server is reused across beans, but each case assigns it before use.
		GISService service = null;
		GISServer server = null;

		// beanname is read for every accepted bean and attached to the service after the switch.
		String beanname = "";
		String clazz = "com.esri.adf.web.data.WebContext";
		// Each WebContext bean becomes one GISServer node named after the bean and is added to the
		// output even when it has no resources.
		List<ManagedBeanType> contexts = findBeansByClass(clazz);
		for (Iterator<ManagedBeanType> iterator = contexts.iterator(); iterator
				.hasNext();) {
			ManagedBeanType context = iterator.next();
			GISServer webcontext = new GISServer(context.getManagedBeanName()
					.getTextContent());
			webcontextlist.add(webcontext);
			// Resource beans come in the order of the context's resources map; entries whose bean
			// cannot be found are already skipped.
			List<ManagedBeanType> list = getAllResources(context);
			for (Iterator<ManagedBeanType> iterator2 = list.iterator(); iterator2
					.hasNext();) {
				ManagedBeanType bean = iterator2.next();
				// Reset for every bean so that a class the switch does not recognise leaves it
				// null, and no bean name gets attached to a service from an earlier loop.
				service = null;
				// A filtered bean is skipped completely: no service, no server and no bean name.
				if (!filter.accept(bean))
					continue;

				clazz = bean.getManagedBeanClass().getTextContent();
				beanname = bean.getManagedBeanName().getTextContent();
				// ServerType.getServerType maps the class name to a case; unrecognised classes
				// fall through with no service created.
				switch (ServerType.getServerType(clazz)) {
				case ServerType.ARCGISLOCAL: // ArcGIS Server local
					// The user property is an EL reference to a user bean; the host is the first
					// entry of the hosts list, as createServiceNode writes it.
					String user = getPropertyValue(bean, "user");
					String serverObjectName = getPropertyValue(bean,
							"serverObjectName");
					String host = getPropertyListValue(bean, "hosts", 0);
					service = new ArcGISLocalService(serverObjectName,
							ServerType.getServerObjectType(clazz));
					webcontext.add(service);
					// createArcGISLocalServer returns null when no user bean matches, and
					// addServer passes null through without touching the list. Otherwise addServer
					// returns the equal server already in the list, so services on one server
					// share a single object.
					server = addServer(serverlist, createArcGISLocalServer(
							dereference(user), host));
					service.setServer(server);
					break;
				case ServerType.ARCGISINTERNET: // ArcGIS Server internet
					// The server URL is derived from the endpoint by ConfigUtil.getServerURL, so
					// several endpoints on one host can share a server.
					String endpointurl = getPropertyValue(bean, "endPointURL");
					String user2 = getPropertyValue(bean, "user");
					service = new ArcGISInternetService(endpointurl,
							ServerType.getServerObjectType(clazz));
					webcontext.add(service);
					// No user property means a server with null credentials and the last flag
					// false; otherwise the credentials come from the user bean named in the
					// reference.
					if (user2 == null)
						server = new ArcGISInternetServer(ConfigUtil
								.getServerURL(endpointurl), null, null, false);
					else
						server = createArcGISInternetServer(ConfigUtil
								.getServerURL(endpointurl), user2);

					server = addServer(serverlist, server);
					service.setServer(server);
					break;
				case ServerType.ARCIMSLOCAL: // ArcIMS local
					String serviceName = getPropertyValue(bean, "serviceName");
					String host1 = getPropertyValue(bean, "hostName");
					boolean geocode = false;
					// The type depends only on whether the functionalities map has a geocode key:
					// GeocodeServer if it does, ImageServer otherwise. Only the first
					// functionalities property is checked.
					EList properties = bean.getManagedProperty();
					for (int i = 0; i < properties.size(); i++) {
						ManagedPropertyType prop = (ManagedPropertyType) properties
								.get(i);
						if (prop.getPropertyName().getTextContent()
								.equals("functionalities")) {
							EList map = prop.getMapEntries().getMapEntry();
							for (int j = 0; j < map.size(); j++) {
								MapEntryType entry = (MapEntryType) map.get(j);
								if (entry.getKey().getTextContent()
										.equals("geocode")) {
									geocode = true;
									break;
								}
							}
							break;
						}
					}

					String type = geocode ? "GeocodeServer" : "ImageServer";
					service = new ArcIMSLocalService(serviceName, type);
					webcontext.add(service);

					// Hosts starting with "http", and local hosts written with their port, are built
					// from host and port. Other hosts use the userName and password properties.
					if (host1.startsWith("http") || getPropertyValue(bean, "port") != null) {
						// The port text goes through Integer.parseInt, so a value that is not a
						// number throws NumberFormatException and stops the parse.
						if (getPropertyValue(bean, "port") != null) {
							int port = Integer.parseInt(getPropertyValue(bean,
									"port"));
							server = addServer(serverlist, new ArcIMSLocal(
									host1, port, false));
						} else {
							server = addServer(serverlist, new ArcIMSLocal(
									host1, false));
						}
					} else {
						String userName = getPropertyValue(bean, "userName");
						String password = getPropertyValue(bean, "password");
						String enc = getPropertyValue(bean, "passwordEncrypted");
						// A missing passwordEncrypted property, as createServiceNode writes it,
						// counts as not encrypted.
						boolean encrypted = "true".equalsIgnoreCase(enc) ? true
								: false;

						// Both userName and password have to be present for the credential
						// constructor; if either is absent the else below, which belongs to this
						// outer if, builds a host-only server.
						if (userName != null && password != null)
							if (encrypted) {
								server = addServer(serverlist, new ArcIMSLocal(
										host1, userName, ArcGISServerUtil
												.decryptPassword(password),
										false));
							}else {
								server = addServer(serverlist, new ArcIMSLocal(
										host1, userName, password,
										false));								
							}
						else
							server = addServer(serverlist, new ArcIMSLocal(
									host1, false));
					}

					service.setServer(server);
					break;
				case ServerType.WMS: // WMS
					// The same URL names both the service and the server, so two resources with
					// one URL share a server.
					String url = getPropertyValue(bean, "wmsURL");
					service = new WMSService(url, ServerType
							.getServerObjectType(clazz));
					webcontext.add(service);
					server = addServer(serverlist, new WMSServer(url, true));
					service.setServer(server);
					break;
				case ServerType.ARCWEB: // ArcWeb Services
					String user_aws = getPropertyValue(bean, "userName");
					String password_aws = getPropertyValue(bean, "password");
					
					// The flag is compared ignoring case, and only the text true means encrypted.
					String enc_aws = getPropertyValue(bean, "passwordEncrypted");
					boolean encrypted_aws =  enc_aws.equalsIgnoreCase("true") ? true :
						false;
					if (encrypted_aws)
						password_aws = ArcGISServerUtil
								.decryptPassword(password_aws);

					String dataSource = null;
					String serverObjectType = null;

					// Map and query resources keep their data source on the bean itself; geocode
					// resources keep it on a separate options bean.
					if (clazz.endsWith("AWSMapResource")) {
						dataSource = getPropertyValue(bean, "dataSource");
						serverObjectType = ServerType.getServerObjectType(clazz);
					} else if (clazz.endsWith("AWSQueryResource")) {
						dataSource = getPropertyValue(bean, "dataSource");
						serverObjectType = ServerType.getServerObjectType(clazz);
					} else if (clazz.endsWith("AWSGeocodeResource")) {
						String geocodeType = getPropertyValue(bean,
								"geocodeType");
						// Any other geocodeType leaves serverObjectType null.
						if (geocodeType.equalsIgnoreCase("Address"))
							serverObjectType = "AddressFinder";
						else if (geocodeType.equalsIgnoreCase("Place"))
							serverObjectType = "PlaceFinder";

						// The property name is the type with a lowercase first letter plus
						// Options. Example: AddressFinder gives addressFinderOptions, whose value
						// might be #{addressFinderOptions1}.
						String propertyValue = getPropertyValue(
								bean,
								ConfigUtil
										.lowerLeadingCharCase(serverObjectType)
										+ "Options");

						// substring(2, length - 1) cuts off the leading #{ and the trailing }, so
						// #{addressFinderOptions1} becomes addressFinderOptions1.
						ManagedBeanType optionNode = findBeanByName(propertyValue
								.substring(2, propertyValue.length()
										- 1));
						dataSource = getPropertyValue(optionNode, "dataSource");
					}

					service = new ArcWebService(dataSource, serverObjectType);
					webcontext.add(service);
					// Equal servers are merged by addServer, so resources with the same
					// credentials and type share one server.
					server = addServer(serverlist, new ArcWebServer(user_aws,
							password_aws, serverObjectType, false));
					service.setServer(server);

					break;
				}

				// set the bean name for the service
				if (service != null)
					service.setBeanname(beanname);
			}
		}
	}

	/**
	 * get all resources under webcontext beans.
	 * 
	 * @param context
	 * @return ArrayList of all the resources under given webcontext.
	 */
	List<ManagedBeanType> getAllResources(ManagedBeanType context) {
		// Each entry value is an EL reference; empty values are skipped and references to beans
		// that do not exist are dropped. Returns an empty list when the context has no resources
		// property.
		ArrayList<ManagedBeanType> list = new ArrayList<ManagedBeanType>();
		EList properties = context.getManagedProperty();
		for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
			ManagedPropertyType prop = (ManagedPropertyType) iterator.next();
			if (prop.getPropertyName().getTextContent().equals("resources")) {
				MapEntriesType map = prop.getMapEntries();
				EList entries = map.getMapEntry();
				for (Iterator iterator2 = entries.iterator(); iterator2
						.hasNext();) {
					MapEntryType entry = (MapEntryType) iterator2.next();
					String resourceId = entry.getValue().getTextContent();
					if (resourceId != null && resourceId.length() > 0) {
						// Lookup uses the value with #{ } stripped, not the map key.
						ManagedBeanType bean = findBeanByName(dereference(resourceId));
						if (bean != null)
							list.add(bean);
					}
				}
				// Only the first property named resources is read.
				return list;
			}
		}
		return list;
	}

	/**
	 * Add a new attribute to webcontext. Note that: This API assumes that the
	 * bean named as "key" has been created
	 * 
	 * @param key
	 *            is bean name of the new attribute
	 */
	void addNewAttribute2Context(String key) {
		// Example: key myTask gives the entry myTask -> #{myTask}.
		String value = "#{" + key + "}";
		addNewEntry2Context("attributes", key, value);
	}

	/**
	 * Same as above with the value written as given.
	 */
	void addNewAttribute2Context(String key, String value) {
		addNewEntry2Context("attributes", key, value);
	}

	/**
	 * Add a new resource to current webcontext. Note that: This API assumes
	 * that the bean named as "key" has been created
	 * 
	 * @param key
	 *            is bean name of the new resource
	 */
	void addNewResource2Context(String key) {
		// The value is the #{key} form, matching what updateWebContext writes for resources.
		String value = "#{" + key + "}";
		addNewEntry2Context("resources", key, value);
	}

	/**
	 * Writes the value as given, which need not be an EL reference.
	 */
	void addNewResource2Context(String key, String value) {
		addNewEntry2Context("resources", key, value);
	}

	/**
	 * 
	 * @param propname
	 *            resource or attribute
	 * @param key
	 * @param value
	 */
	void addNewEntry2Context(String propname, String key, String value) {
		// Only the first WebContext bean in file order receives the entry; with none, the call
		// does nothing.
		String clazz = "com.esri.adf.web.data.WebContext";
		List<ManagedBeanType> list = findBeansByClass(clazz);
		if (list.size() < 1)
			return;

		ManagedBeanType context = list.get(0);
		addNewEntry2Bean(context, propname, key, value);
	}

	/**
	 * 
	 * @param bean
	 * @param propname
	 *            resource or attribute
	 * @param key
	 * @param value
	 */
	private void addNewEntry2Bean(ManagedBeanType bean, String propname,
			String key, String value) {
		// Appends to the first property named propname without checking for an existing entry with
		// the same key.
		EList properties = bean.getManagedProperty();
		for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
			ManagedPropertyType prop = (ManagedPropertyType) iterator.next();
			if (prop.getPropertyName().getTextContent().equals(propname)) {
				MapEntriesType map = prop.getMapEntries();
				EList entries = map.getMapEntry();
				entries.add(createMapEntry(key, value));
				// Returns after the first matching property so the entry is added once.
				return;
			}
		}

		// if the property does not exist in current bean, add the entry to a new functionalities property
		ManagedPropertyType funcs = createBeanProperty("functionalities", null);
		// The map entries object is attached to the property before the entry goes in, so it is
		// the live list that gets filled.
		MapEntriesType map = FacesConfigFactory.eINSTANCE
				.createMapEntriesType();
		EList entries = map.getMapEntry();
		funcs.setMapEntries(map);
		entries.add(createMapEntry(key, value));
		bean.getManagedProperty().add(funcs);
	}

	/**
	 * Create a webcontext in the faces-config.xml.
	 * 
	 * @param name
	 *            the name of the context.
	 */
	void createWebContext(String name) {
		// Builds a request-scoped WebContext bean whose attributes point at beans such as #{map}
		// and #{webappQuery} by name; this method does not create those beans.
		EList beans = config.getManagedBean();
		ManagedBeanType bean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		bean.setManagedBeanName(createBeanName(name));
		String clazz = "com.esri.adf.web.data.WebContext";
		bean.setManagedBeanClass(createBeanClass(clazz));
		bean.setManagedBeanScope(createBeanScope("request"));
		ManagedPropertyType attributes = createBeanProperty("attributes", null);
		MapEntriesType map = FacesConfigFactory.eINSTANCE
				.createMapEntriesType();
		EList entries = map.getMapEntry();
		entries.add(createMapEntry("map", "#{map}"));
		entries.add(createMapEntry("overview", "#{overview}"));
		entries.add(createMapEntry("toc", "#{toc}"));
		entries.add(createMapEntry("graphics", "#{graphics}"));
		entries.add(createMapEntry("query", "#{webappQuery}"));
		entries.add(createMapEntry("history", "#{extentHistory}"));
		entries.add(createMapEntry("geocode", "#{geocode}"));
		entries.add(createMapEntry("results", "#{results}"));
		entries.add(createMapEntry("webappResults", "#{webappResults}"));
		entries.add(createMapEntry("webappMapToolsTask", "#{webappMapToolsTask}"));
		entries.add(createMapEntry("identifyResult", "#{identifyResult}"));
		// Both map properties are fully built before they are added to the bean.
		attributes.setMapEntries(map);

		ManagedPropertyType resources = createBeanProperty("resources", null);
		map = FacesConfigFactory.eINSTANCE.createMapEntriesType();
		entries = map.getMapEntry();
		// The resources map starts with only the default graphics entry; updateWebContext keeps it
		// because its key is left alone when no bean has that name.
		entries.add(createMapEntry("defaultGraphicsResource","#{defaultGraphicsResource}"));
		resources.setMapEntries(map);

		EList properties = bean.getManagedProperty();
		properties.add(attributes);
		properties.add(resources);
		// Appended without checking for an existing bean of the same name; with duplicates,
		// findBeanByName returns only the first.
		beans.add(bean);
	}

	/**
	 * Get quick layers of given resource.
	 * 
	 * @param beanname
	 *            resource name
	 * @return HashMap<resourcename, layername>
	 */
	private HashMap<String, String> getLayers(String beanname) {
		HashMap<String, String> map = new HashMap<String, String>();
		List<ManagedBeanType> beans = findBeansByClass("com.esri.adf.web.data.query.LayerDefinition");
		for (int i = 0; i < beans.size(); i++) {
			if (getPropertyValue(beans.get(i), "resourceId").equals(beanname)) {
				String resourceId = getPropertyValue(beans.get(i), "resourceId");
				String layerId = getPropertyValue(beans.get(i), "layerId");
				map.put(resourceId, layerId);
			}
		}
		return map;
	}

	/**
	 * update webcontext resources. Remove non-existed resources and add new
	 * resources of the webcontext.
	 * 
	 * @param node
	 *            - webcontext node
	 * @param webcontext
	 *            - GIS object
	 */
	private void updateWebContext(ManagedBeanType node, GISServer webcontext) {
		// Only the first resources property is rebuilt; a context without one is left unchanged.
		EList properties = node.getManagedProperty();
		for (int i = 0; i < properties.size(); i++) {
			ManagedPropertyType prop = (ManagedPropertyType) properties.get(i);
			if (prop.getPropertyName().getTextContent()
					.equals("resources")) {
				MapEntriesType mapEntries = prop.getMapEntries();

				// Entries whose key names an existing bean are removed, then one entry per child
				// that has a bean name is added, so the map ends up matching the children. Entries
				// whose key names no bean are kept.
				EList map = mapEntries.getMapEntry();
				ArrayList<MapEntryType> removelist = new ArrayList<MapEntryType>();
				for (int j = 0; j < map.size(); j++) {
					MapEntryType entry = (MapEntryType) map.get(j);
					if (findBeanByName(entry.getKey().getTextContent()) != null){
						removelist.add(entry);
					}
				}
				// Collected first and removed in one call, so the index loop above does not skip
				// entries while the list shrinks.
				map.removeAll(removelist);

				Object[] children = webcontext.getChildren();
				// Example: map {ags1 -> #{ags1}, defaultGraphicsResource ->
				// #{defaultGraphicsResource}}, bean ags1 present, children ags1 and wms1. If no
				// bean is named defaultGraphicsResource that entry stays, and ags1 and wms1 are
				// added after it in child order.
				for (int j = 0; j < children.length; j++) {
					GISService service = (GISService) children[j];
					
					// only add resources that have a bean name
					String beanname = service.getBeanname();
					if (beanname != null && beanname.length() != 0) {
						// Key and value use the same bean name, the value in #{ } form.
						map.add(createMapEntry(beanname, "#{" + beanname + "}"));
					}
				}
				
				return;
			}
		}
	}

	/**
	 * update webcontext resources. Remove non-existed resources and add new
	 * resources of the webcontext.
	 * 
	 * @param node
	 *            - webcontext node
	 * @param webcontext
	 *            - GIS object
	 */
	private void updateWebContext_old(ManagedBeanType node, GISServer webcontext) {
		EList properties = node.getManagedProperty();
		for (int i = 0; i < properties.size(); i++) {
			ManagedPropertyType prop = (ManagedPropertyType) properties.get(i);
			if (prop.getPropertyName().getTextContent()
					.equals("resources")) {
				EList map = prop.getMapEntries().getMapEntry();
				MapEntriesType newmapentries = FacesConfigFactory.eINSTANCE
						.createMapEntriesType();
				EList newmap = newmapentries.getMapEntry();

				for (int j = 0; j < map.size(); j++) {
					MapEntryType entry = (MapEntryType) map.get(j);
					if (findBeanByName(entry.getKey().getTextContent()) == null)
						newmap.add(entry);
				}

				Object[] children = webcontext.getChildren();
				for (int j = 0; j < children.length; j++) {
					GISService service = (GISService) children[j];
					
					// only add resources that have a bean name
					String beanname = service.getBeanname();
					if (beanname != null && beanname.length() != 0) {
						newmap.add(createMapEntry(beanname, "#{" + beanname + "}"));
					}

				}
				prop.setMapEntries(newmapentries);
				map = null;
				return;
			}
		}
	}

	/**
	 * Create the AGSUser bean for a secure server.
	 */
	private void createServerNode(GISServer server) {
		// Only SecureServer instances get a user bean, and an ArcGISInternetServer that reports
		// not secure is skipped.
		if (server instanceof SecureServer) {
			if (server instanceof ArcGISInternetServer && !((ArcGISInternetServer)server).isSecure())
				return;
			
			ManagedBeanType bean = FacesConfigFactory.eINSTANCE
					.createManagedBeanType();
			
			SecureServer secureServer = (SecureServer) server;
			// The name has the form agsUserN. It is set on the server before the service bean is
			// created, because createServiceNode copies it into the user reference.
			String beanname = getNextId("agsUser");
			server.setBeanname(beanname);
			bean.setManagedBeanName(createBeanName(beanname));

			bean.setManagedBeanClass(createBeanClass("com.esri.adf.web.ags.data.AGSUser"));
			bean.setManagedBeanScope(createBeanScope("none"));
			EList list = bean.getManagedProperty();
			// The password is written encrypted with passwordEncrypted true, which is how parse
			// decides to decrypt it again.
			list.add(createBeanProperty("passwordEncrypted", "true"));
			// Only local servers carry a domain; createArcGISLocalServer uses the host when it is
			// empty or *.
			if (server instanceof ArcGISLocalServer)
				list.add(createBeanProperty("domain", ((ArcGISLocalServer) server).getDomain()));			
			list.add(createBeanProperty("userName", secureServer.getUser()));
			list.add(createBeanProperty("password", ArcGISServerUtil
					.encryptPassword(secureServer.getPassword())));

			config.getManagedBean().add(bean);
		}
	}

	/**
	 * Each branch names the bean with its own prefix and lowest free number, takes the class from
	 * ConfigUtil.getResourceClass, uses scope none and adds functionalities last.
	 */
	private void createServiceNode(GISService service) {
		ManagedBeanType bean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();

		if (service instanceof ArcGISInternetService) {
			// Names have the form agswsN.
			bean.setManagedBeanName(createBeanName(getNextId("agsws")));
			bean.setManagedBeanClass(createBeanClass(ConfigUtil
					.getResourceClass(service).toString()));
			bean.setManagedBeanScope(createBeanScope("none"));

			EList properties = bean.getManagedProperty();
			properties.add(createBeanProperty("endPointURL",
					((ArcGISInternetService) service).getURL()));
			properties.add(createBeanProperty("alias", ((ArcGISInternetService) service)
					.getLabel()));
			// The server is cast to ArcGISInternetServer. A user reference is written only for a
			// secure server, which is the only case where createServerNode makes a user bean.
			if (((ArcGISInternetServer) service.getServer()).isSecure())
				properties
						.add(createBeanProperty("user", "#{"
								+ service.getServer().getBeanname() + "}"));
			properties.add(createFunctionalities(service));
			config.getManagedBean().add(bean);
		} else if (service instanceof ArcGISLocalService) {
			// Names have the form agsN.
			bean.setManagedBeanName(createBeanName(getNextId("ags")));
			bean.setManagedBeanClass(createBeanClass(ConfigUtil
					.getResourceClass(service).toString()));
			bean.setManagedBeanScope(createBeanScope("none"));

			EList properties = bean.getManagedProperty();
			// Local resources always reference the server's user bean.
			properties.add(createBeanProperty("user",
					"#{" + service.getServer().getBeanname() + "}"));
			properties.add(createBeanProperty("alias", service.getLabel()));
			// The label is written both as alias and as serverObjectName; parse reads
			// serverObjectName back as the service name.
			properties.add(createBeanProperty("serverObjectName", service
					.getLabel()));
			// A one-item list holding the host; parse reads it back through getPropertyListValue
			// with index 0.
			ManagedPropertyType hosts = createBeanProperty("hosts", null);
			ListEntriesType listEntries = FacesConfigFactory.eINSTANCE
					.createListEntriesType();
			ValueType value = FacesConfigFactory.eINSTANCE.createValueType();
			value
					.setTextContent(((ArcGISLocalServer) service.getServer())
							.getHost());
			listEntries.getValue().add(value);
			hosts.setListEntries(listEntries);
			properties.add(hosts);
			properties.add(createFunctionalities(service));
			config.getManagedBean().add(bean);
		} else if (service instanceof WMSService) {
			bean.setManagedBeanName(createBeanName(getNextId("wms")));
			bean.setManagedBeanClass(createBeanClass(ConfigUtil
					.getResourceClass(service).toString()));
			bean.setManagedBeanScope(createBeanScope("none"));

			EList properties = bean.getManagedProperty();
			properties.add(createBeanProperty("wmsURL", ((WMSService) service).getLabel()));
			properties.add(createBeanProperty("alias", ((WMSService) service).getLabel()));
			properties.add(createFunctionalities(service));
			config.getManagedBean().add(bean);
		} else if (service instanceof ArcIMSLocalService) {
			// Names have the form aimsN.
			bean.setManagedBeanName(createBeanName(getNextId("aims")));
			bean.setManagedBeanClass(createBeanClass(ConfigUtil
					.getResourceClass(service).toString()));
			bean.setManagedBeanScope(createBeanScope("none"));

			EList properties = bean.getManagedProperty();
			properties.add(createBeanProperty("serviceName", ((ArcIMSLocalService) service)
					.getLabel()));
			properties.add(createBeanProperty("hostName", ((ArcIMSLocal) service.getServer())
					.getHost()));
			// A port property is written only when the server's type text is "ArcIMS Server
			// Local"; parse then uses the presence of port to choose the host-and-port
			// constructor.
			if (service.getServer().getType().equals("ArcIMS Server Local"))
				properties.add(createBeanProperty("port", String
						.valueOf(((ArcIMSLocal) service.getServer()).getPort())));
			// Only the image-service form gets an alias.
			if (service.getType().equals("ImageServer"))
				properties.add(createBeanProperty("alias", ((ArcIMSLocalService) service)
						.getLabel()));
			properties.add(createFunctionalities(service));
			config.getManagedBean().add(bean);
		} else if (service instanceof ArcWebService) {
			ManagedBeanType optionbean = null;

			// Names have the form awsN.
			bean.setManagedBeanName(createBeanName(getNextId("aws")));
			bean.setManagedBeanClass(createBeanClass(ConfigUtil
					.getResourceClass(service).toString()));
			bean.setManagedBeanScope(createBeanScope("none"));

			EList properties = bean.getManagedProperty();
			// Credentials are written on the resource bean itself, with the password encrypted.
			properties.add(createBeanProperty("passwordEncrypted", "true"));
			properties.add(createBeanProperty("userName", ((ArcWebServer) service.getServer())
					.getUser()));
			properties.add(createBeanProperty("password", ArcGISServerUtil
					.encryptPassword(((ArcWebServer) service.getServer()).getPassword())));

			String serviceType = ((ArcWebService) service).getType();
			// Map and query types are compared ignoring case, the finder types exactly.
			if (serviceType.equalsIgnoreCase("MapImage")) {
				properties.add(createBeanProperty("alias", ((ArcWebService) service)
						.getLabel()));
				properties.add(createBeanProperty("dataSource", ((ArcWebService) service)
						.getLabel()));
			} else if (serviceType.equalsIgnoreCase("SpatialQuery")) {
				properties.add(createBeanProperty("dataSource", ((ArcWebService) service)
						.getLabel()));
			} else if (serviceType.equals("AddressFinder")
					|| serviceType.equals("PlaceFinder")) {
				// Any type containing Place gives Place, otherwise Address, which is the value
				// parse maps back to PlaceFinder or AddressFinder.
				properties.add(createBeanProperty("geocodeType", serviceType
						.indexOf("Place") > -1 ? "Place" : "Address"));
				// Example: AddressFinder yields the property addressFinderOptions with value
				// #{addressFinderOptions1} and a separate bean addressFinderOptions1 holding the
				// data source, the same chain parse follows.
				String nextid = getNextId(ConfigUtil
						.lowerLeadingCharCase(serviceType)
						+ "Options");
				properties.add(createBeanProperty(ConfigUtil
						.lowerLeadingCharCase(serviceType)
						+ "Options", "#{" + nextid + "}"));
				optionbean = FacesConfigFactory.eINSTANCE
						.createManagedBeanType();
				optionbean.setManagedBeanName(createBeanName(nextid));
				optionbean.setManagedBeanClass(createBeanClass("com.esri.aws."
						+ serviceType + "Options"));
				optionbean.setManagedBeanScope(createBeanScope("none"));
				EList opProperties = optionbean.getManagedProperty();
				opProperties.add(createBeanProperty("dataSource", ((ArcWebService) service)
						.getLabel()));
				// Place finders also get the searchType property set to exactMatch.
				if (serviceType.equals("PlaceFinder"))
					opProperties.add(createBeanProperty("searchType", "exactMatch"));
			}
			properties.add(createFunctionalities(service));
			config.getManagedBean().add(bean);
			// The options bean, when one was made, is added right after its resource bean.
			if (optionbean != null)
				config.getManagedBean().add(optionbean);
		}
		
		// The name is recorded on the service so later update runs skip it and updateWebContext
		// lists it. It has to be set before layer definitions are built, since they read it
		// through layer.getParent().
		service.setBeanname(bean.getManagedBeanName().getTextContent());
		// ServiceFilter.isQueriable inspects the new bean and decides whether layer definitions
		// are created.
		if (ServiceFilter.isQueriable(bean))
			createLayerDefinition(service);
	}

	/**
	 * Create all layer definitions bean if the service is AGS service.
	 * 
	 * @param service
	 */
	void createLayerDefinition(GISService service) {
		// service.getLayers may return null, which the overload below treats as nothing to do.
		Layer[] layers = service.getLayers();
		createLayerDefinition(layers);
	}

	/**
	 * Create all definition beans for layers in layers.
	 * 
	 * @param layers
	 */
	void createLayerDefinition(Layer[] layers) {
		// Null means no layers and adds nothing.
		if (layers == null)
			return;

		for (Layer layer : layers) {
			// Composite layers are flattened by recursion, so only leaf layers get definition
			// beans.
			if (layer.isComposite())
				createLayerDefinition(layer.getSublayers());
			else
				createLayerDefinition(layer);
		}
	}

	String createLayerDefinition(Layer layer) {
		// The short form always adds the new definition to webappQuery.
		return createLayerDefinition(layer, true);
	}

	/**
	 * Create layer definition bean node for layer. The bean node includes
	 * resourceId such as agsws6; layer id such as:0 An id is generated for
	 * this new bean such as "layer2" The new bean will be added to
	 * webappQuery.layerDefinitions if updatewebappquery is true. Return the new id
	 * of the layer.
	 * 
	 * @param layer ArcGISLayer
	 * @param updatewebappquery If add the layer to webappQuery
	 */
	String createLayerDefinition(Layer layer, boolean updatewebappquery) {
		// Names have the form layerN; it is the bean name, the returned id and, inside #{ }, the
		// webappQuery value.
		String layerId = getNextId("layer");
		ManagedBeanType bean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		bean.setManagedBeanName(createBeanName(layerId));
		bean.setManagedBeanClass(createBeanClass("com.esri.adf.web.data.query.LayerDefinition"));
		bean.setManagedBeanScope(createBeanScope("none"));

		EList properties = bean.getManagedProperty();
		// resourceId is the parent service's bean name, which createServiceNode sets before
		// calling here; update's deletion step matches definitions to resources through it.
		properties.add(createBeanProperty("resourceId", layer.getParent().getBeanname()));
		properties.add(createBeanProperty("layerId", String.valueOf(layer.getId())));

		// Used for both templates unless the layer has a custom format.
		String template = "default";
		
		// Null parts become empty text before being put into the fixed pattern. Example: header H,
		// content C, no footer gives <header>H</header><body>C</body><footer></footer>.
		if (layer.isCustomFormat()){
			String header = layer.getHeader();
			if (header == null)
				header = "";
			String content = layer.getContent();
			if (content == null)
				content = "";
			String footer = layer.getFooter();
			if (footer == null)
				footer = "";
			template = "<header>TOKEN1</header><body>TOKEN2</body><footer>TOKEN3</footer>"
					.replace("TOKEN1", header).replace("TOKEN2", content)
					.replace("TOKEN3", footer);
		}
		// The callout and result templates always carry the same text.
		properties.add(createBeanProperty("calloutTemplate", template));
		properties.add(createBeanProperty("resultTemplate", template));

		String displayFieldName = layer.getDisplayFieldName();
		// Written only when the name is non-empty.
		if (displayFieldName != null && displayFieldName.length() > 0)
			properties.add(createBeanProperty("displayFieldName", displayFieldName));

		HashMap<String, String> map2 = new HashMap<String, String>();
		ArrayList<String> fieldnames = layer.getDisplayFieldNames();
		// Written only for a non-empty list; createListEntriesType trims each name.
		if (fieldnames != null && fieldnames.size() > 0) {
			ManagedPropertyType propRetFld = createBeanProperty("returnFields",
					null);
			propRetFld.setListEntries(createListEntriesType(fieldnames));
			properties.add(propRetFld);
		}

		if (layer.getAlias() != null) {
			ManagedPropertyType propAlias = createBeanProperty("fieldAliases",
					null);
			// reversed false keeps the layer's alias map as it is: its keys become entry keys and
			// its values entry values.
			propAlias.setMapEntries(createMapEntriesType(layer.getAlias(), false));
			properties.add(propAlias);
		}

		String symbol = "";
		String highlightsymbol = "";
		// Each create call adds a symbol bean and a renderer bean and returns the renderer name,
		// which is then wrapped as #{name} below.
		switch (layer.getType()) {
		case Layer.POINT: // marker
			symbol = createMarkerRendererBean(layer.getMarkername());
			highlightsymbol = createMarkerHighlightRendererBean(layer.getMarker_highname());
			break;
		case Layer.LINE: // line
			symbol = createLineRendererBean(layer.getLinecolor(),
					layer.getLinewidth(), layer.getLinetransparency());
			highlightsymbol = createLineHighlightRendererBean(
					layer.getLinecolor_high(), layer.getLinewidth_high(),
					layer.getLinetransparency_high());
			break;
		case Layer.POLYGON: // polygon
			symbol = createPolygonRendererBean(layer.getLinecolor(), layer
					.getLinewidth(), layer.getLinetransparency(), layer
					.getFillcolor(), layer.getFilltransparency());
			highlightsymbol = createPolygonHighlightRendererBean(
					layer.getLinecolor_high(), layer.getLinewidth_high(),
					layer.getLinetransparency_high(), layer
							.getFillcolor_high(), layer
							.getFilltransparency_high());
			break;
		}
		// These references are the ones update follows to delete renderers and symbols together
		// with the definition.
		properties.add(createBeanProperty("renderer", "#{" + symbol + "}"));
		properties.add(createBeanProperty("highlightRenderer", 
				"#{" + highlightsymbol + "}"));
		// The definition bean is added before webappQuery is updated, and webappQuery is created
		// on demand when it does not exist yet.
		addBean(bean);
		if (updatewebappquery)
			updatewebappQuery(layerId);
		
		return layerId;
	}

	public void addProperty(String beanname, String propname, String value) {
		// Does nothing when no bean has that name.
		ManagedBeanType bean = findBeanByName(beanname);
		if (bean == null)
			return;

		// Appends without checking for an existing property of that name, so getPropertyValue
		// would still return the first one.
		bean.getManagedProperty().add(createBeanProperty(propname, value));
	}

	public void addProperty(String beanname, String propname, ArrayList list) {
		// Does nothing when no bean has that name; otherwise a list-valued property is appended.
		ManagedBeanType bean = findBeanByName(beanname);
		if (bean == null)
			return;

		ManagedPropertyType prop = createBeanProperty(propname, null);
		// Items are trimmed by createListEntriesType.
		prop.setListEntries(createListEntriesType(list));
		bean.getManagedProperty().add(prop);
	}

	/**
	 * Add the layer to WebappQuery
	 * 
	 * @param layerId
	 */
	private void updatewebappQuery(String layerId) {
		// Only a WebQuery bean named webappQuery receives the layer; other WebQuery beans are
		// ignored.
		List<ManagedBeanType> list = findBeansByClass("com.esri.adf.web.data.query.WebQuery");
		for (ManagedBeanType bean : list) {
			if (bean.getManagedBeanName().getTextContent().equals("webappQuery")) {
				addLayer2webappQuery(layerId, bean);
				return;
			}
		}

		// if there is no webappQuery bean, create it
		// w/ layer
		addLayer2webappQuery(layerId,createWebappQueryBean());
	}

	/**
	 * create WebappQuery bean node w/o layers
	 * 
	 * @return the new webappQuery bean
	 */
	private ManagedBeanType createWebappQueryBean() {
		// The layerDefinitions property starts with an empty list so addLayer2webappQuery has a
		// list to append to.
		ManagedBeanType bean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		bean.setManagedBeanName(createBeanName("webappQuery"));
		bean.setManagedBeanClass(createBeanClass("com.esri.adf.web.data.query.WebQuery"));
		bean.setManagedBeanScope(createBeanScope("none"));

		EList properties = bean.getManagedProperty();
		ManagedPropertyType prop = createBeanProperty("layerDefinitions", null);
		ListEntriesType listentries = FacesConfigFactory.eINSTANCE.createListEntriesType();
		prop.setListEntries(listentries);
		properties.add(prop);
		// The bean is added before the context is updated.
		addBean(bean);

		// update attributes.webappQuery
		List<ManagedBeanType> list = findBeansByClass("com.esri.adf.web.data.WebContext");
		// Only the first WebContext's attributes property is looked at; if it has no query entry,
		// none is added.
		if (list.size() > 0) {
			ManagedBeanType bean2 = list.get(0);
			EList props = bean2.getManagedProperty();
			for (int i = 0; i < props.size(); i++) {
				ManagedPropertyType prop2 = (ManagedPropertyType) props.get(i);
				if (prop2.getPropertyName().getTextContent().equals("attributes")) {
					MapEntriesType entries = prop2.getMapEntries();
					EList map = entries.getMapEntry();
					for (int j = 0; j < map.size(); j++) {
						MapEntryType entry = (MapEntryType) map.get(j);
						if (entry.getKey().getTextContent().equals("query")) {
							// Points an existing query entry at #{webappQuery}, whatever its old
							// value.
							entry.getValue().setTextContent("#{webappQuery}");
							return bean;
						}
					}
					return bean;
				}
			}
		}
		return bean;
	}

	/**
	 * Add new layer definition to webappQuery bean.
	 * 
	 * @param layerId
	 * @param bean
	 */
	private void addLayer2webappQuery(String layerId, ManagedBeanType bean) {
		// Appends #{layerId} to the first layerDefinitions property only, without checking for
		// duplicates.
		EList props = bean.getManagedProperty();
		for (Object object : props) {
			ManagedPropertyType prop = (ManagedPropertyType) object;
			if (prop.getPropertyName().getTextContent().equals("layerDefinitions")) {
				ValueType value = FacesConfigFactory.eINSTANCE.createValueType();
				value.setTextContent("#{" + layerId + "}");
				prop.getListEntries().getValue().add(value);
				break;
			}
		}
	}

	/**
	 * Picks entries by service class and type; any other combination gets an empty functionalities
	 * map.
	 */
	private ManagedPropertyType createFunctionalities(GISService service) {
		ManagedPropertyType attributes = createBeanProperty("functionalities", null);
		MapEntriesType mapEntries = FacesConfigFactory.eINSTANCE.createMapEntriesType();
		EList map = mapEntries.getMapEntry();

		String type = service.getType();
		if (service instanceof ArcGISLocalService
				|| service instanceof ArcGISInternetService) {
			if (type.equals("MapServer")) {
				map.add(createMapEntry("map", "#{agsMap}"));
				map.add(createMapEntry("query", "#{agsQuery}"));
				map.add(createMapEntry("tile", "#{agsTile}"));
				map.add(createMapEntry("overview", "#{agsOverview}"));
				// hasToc decides the toc entry only here and for image services in the
				// ArcIMSLocalService branch; WMS and MapImage resources always get one.
				if (hasToc)
					map.add(createMapEntry("toc", "#{agsToc}"));
			} else if (type.equals("GeocodeServer"))
				map.add(createMapEntry("geocode", "#{agsGeocode}"));
		} else if (service instanceof WMSService) {
			map.add(createMapEntry("map", "#{wmsMap}"));
			map.add(createMapEntry("overview", "#{wmsOverview}"));
			map.add(createMapEntry("toc", "#{wmsToc}"));
			map.add(createMapEntry("query", "#{wmsQuery}"));
		} else if (service instanceof ArcIMSLocalService) {
			if (type.equals("ImageServer")) {
				map.add(createMapEntry("map", "#{aimsMap}"));
				map.add(createMapEntry("query", "#{aimsQuery}"));
				map.add(createMapEntry("overview", "#{aimsOverview}"));
				if (hasToc)
					map.add(createMapEntry("toc", "#{aimsToc}"));
			} else if (type.equals("GeocodeServer"))
				map.add(createMapEntry("geocode", "#{aimsGeocode}"));
		} else if (service instanceof ArcWebService) {
			if (type.equals("MapImage")) {
				map.add(createMapEntry("map", "#{awsMap}"));
				map.add(createMapEntry("overview", "#{awsOverview}"));
				map.add(createMapEntry("toc", "#{awsToc}"));
			} else if (type.equals("SpatialQuery"))
				map.add(createMapEntry("query", "#{awsQuery}"));
			else if (type.equals("AddressFinder")
					|| type.equals("PlaceFinder"))
				map.add(createMapEntry("geocode", "#{awsGeocode}"));
		}
		attributes.setMapEntries(mapEntries);

		return attributes;
	}

	/**
	 * If and only if serverlist has server, return it;<BR>
	 * else add server to list, and return it
	 * 
	 * @param serverlist
	 * @param server
	 * @return the server instance held in the list
	 */
	private GISServer addServer(ArrayList<GISServer> serverlist, GISServer server) {
		// Relies on GISServer.equals. When an equal server is listed, that instance is returned
		// instead of the argument, so callers must use the return value. Null returns null and
		// leaves the list unchanged.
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

	/**
	 * Writes a user bean under the given id without checking whether the name is taken. The
	 * password is stored encrypted with the flag true, and the property order differs from
	 * createServerNode, which parse does not depend on.
	 */
	void addUser(String id, String domain, String user, String passwd) {
		EList beans = config.getManagedBean();
		ManagedBeanType bean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		bean.setManagedBeanName(createBeanName(id));
		bean.setManagedBeanClass(createBeanClass("com.esri.adf.web.ags.data.AGSUser"));
		bean.setManagedBeanScope(createBeanScope("none"));
		EList properties = bean.getManagedProperty();
		properties.add(createBeanProperty("domain", domain));
		properties.add(createBeanProperty("userName", user));
		properties.add(createBeanProperty("passwordEncrypted", "true"));
		properties.add(createBeanProperty("password", ArcGISServerUtil
				.encryptPassword(passwd)));
		beans.add(bean);
	}

	/**
	 * Generate next available bean id with giving prefix.
	 * 
	 * @param prefix
	 * @return the next id
	 */
	String getNextId(String prefix) {
		// Returns the lowest prefixN not yet used as a bean name. Example with agsws1 and agsws2
		// present: agsws1 hits and leaves agsws1 with id 2, agsws1 hits again and gives agsws2
		// with id 3, agsws2 hits and gives agsws3, which is free and is returned.
		EList beans = config.getManagedBean();
		boolean exists = true;
		int id = 1;
		String nextid = prefix + id;
		
		while (exists) {
			exists = false;
			for (Iterator iterator = beans.iterator(); iterator.hasNext();) {
				ManagedBeanType bean = (ManagedBeanType) iterator.next();
				// Each hit restarts the scan over all beans with the next candidate, so the cost
				// grows with beans times used numbers.
				if (bean.getManagedBeanName().getTextContent().equals(nextid)) {
					nextid = prefix + id;
					id++;
					exists = true;
					break;
				}
			}
		}
		return nextid;
	}

	/**
	 * Property name and key are both compared ignoring case. If a matching property lacks the key,
	 * the search goes on to later properties of that name; null when none has it.
	 */
	private String getPropertyMapValue(ManagedBeanType bean, String name, String key) {
		EList list = bean.getManagedProperty();
		for (int i = 0; i < list.size(); i++) {
			ManagedPropertyType prop = (ManagedPropertyType) list.get(i);
			if (prop.getPropertyName().getTextContent().equalsIgnoreCase(name)) {
				EList map = prop.getMapEntries().getMapEntry();
				for (int j = 0; j < map.size(); j++) {
					MapEntryType entry = (MapEntryType) map.get(j);
					if (entry.getKey().getTextContent().equalsIgnoreCase(key))
						return entry.getValue().getTextContent();
				}
			}
		}
		return null;
	}

	/**
	 * The first property matching key, ignoring case, returns its list item at index; an index
	 * past the list end makes the EList throw IndexOutOfBoundsException.
	 */
	private String getPropertyListValue(ManagedBeanType bean,
			String key, int index) {
		EList list = bean.getManagedProperty();
		for (int i = 0; i < list.size(); i++) {
			ManagedPropertyType prop = (ManagedPropertyType) list.get(i);
			if (prop.getPropertyName().getTextContent().equalsIgnoreCase(key)) {
				return ((ValueType) prop.getListEntries().getValue().get(index))
						.getTextContent();
			}
		}
		return null;
	}

	/**
	 * First property whose name matches ignoring case; null when the bean has none.
	 */
	private String getPropertyValue(ManagedBeanType bean, String key) {
		EList list = bean.getManagedProperty();
		for (int i = 0; i < list.size(); i++) {
			ManagedPropertyType prop = (ManagedPropertyType) list.get(i);
			if (prop.getPropertyName().getTextContent().equalsIgnoreCase(key)) {
				return prop.getValue().getTextContent();
			}
		}
		return null;
	}

	void setPropertyValue(String name, String key, String value) {
		// Does nothing when no bean has that name.
		ManagedBeanType bean = findBeanByName(name);
		if (bean == null)
			return;

		EList list = bean.getManagedProperty();
		for (int i = 0; i < list.size(); i++) {
			ManagedPropertyType prop = (ManagedPropertyType) list.get(i);
			// Only the first matching property is changed; when none matches nothing is created.
			if (prop.getPropertyName().getTextContent().equalsIgnoreCase(key)) {
				prop.getValue().setTextContent(value);
				break;
			}
		}
	}

	void deleteProperty(String name, String key) {
		// Does nothing when the bean is absent; otherwise only the first property matching key,
		// ignoring case, is removed.
		ManagedBeanType bean = findBeanByName(name);
		if (bean == null)
			return;

		EList list = bean.getManagedProperty();
		for (int i = 0; i < list.size(); i++) {
			ManagedPropertyType prop = (ManagedPropertyType) list.get(i);
			if (prop.getPropertyName().getTextContent().equalsIgnoreCase(key)) {
				list.remove(prop);
				break;
			}
		}
	}

	/**
	 * Get all AGS users.
	 * 
	 * @return all AGS users.
	 */
	private ArrayList<String> getAGSUsers() {
		// Bean names with #{ } stripped, each listed once; only the first user property of each
		// resource counts.
		ArrayList<String> agsusers = new ArrayList<String>();
		ArrayList<ManagedBeanType> resources = getAGSResources();
		for (int i = 0; i < resources.size(); i++) {
			EList properties = resources.get(i)
					.getManagedProperty();
			for (int j = 0; j < properties.size(); j++) {
				ManagedPropertyType prop = (ManagedPropertyType) properties
						.get(j);
				String propname = prop.getPropertyName().getTextContent();
				if (propname.equalsIgnoreCase("user")) {
					String user = dereference(prop.getValue().getTextContent());
					if (user != null && !agsusers.contains(user))
						agsusers.add(user);
					break;
				}
			}
		}
		return agsusers;
	}

	/**
	 * Get all AGS resources.
	 * 
	 * @return all AGS resources.
	 */
	private ArrayList<ManagedBeanType> getAGSResources() {
		// Local and internet AGS resources (map, geocode, GP) are counted, as each may refer to a
		// user bean, but only those reachable from a WebContext "resources" map.
		ArrayList<ManagedBeanType> agsresources = new ArrayList<ManagedBeanType>();
		// Resources are only counted when some WebContext lists them, so a user bean referenced
		// only by unlisted resources is treated as unused by update.
		List<ManagedBeanType> allcontexts = findBeansByClass("com.esri.adf.web.data.WebContext");
		for (int i = 0; i < allcontexts.size(); i++) {
			List<ManagedBeanType> resources = getAllResources(allcontexts.get(i));
			for (int j = 0; j < resources.size(); j++) {
				ManagedBeanType resource = resources.get(j);
				if (resource.getManagedBeanClass().getTextContent()
						.startsWith("com.esri.adf.web.ags.data."))
					agsresources.add(resource);
			}
		}
		return agsresources;
	}

	/**
	 * remove map entry from map list according to given value.
	 * 
	 * @param bean
	 * @param map
	 * @param value
	 */
	private void removeMapEntry(ManagedBeanType bean, String map, String value) {
		// Matches on the entry value #{value}, not on the key, and the property name must match
		// exactly, case included.
		EList list = bean.getManagedProperty();
		for (int i = 0; i < list.size(); i++) {
			ManagedPropertyType prop = (ManagedPropertyType) list.get(i);
			String propname = prop.getPropertyName().getTextContent();
			if (propname.equals(map)) {
				EList list2 = prop.getMapEntries().getMapEntry();
				for (int j = 0; j < list2.size(); j++) {
					MapEntryType entry = (MapEntryType) list2.get(j);
					String val = entry.getValue().getTextContent();
					if (val.equals("#{" + value + "}"))
						list2.remove(entry);
				}
			}
		}
	}

	/**
	 * Create ArcGISLocalServer object.
	 * 
	 * @param user
	 * @param host
	 * @return returns the created ArcGISLocalServer.
	 */
	private ArcGISLocalServer createArcGISLocalServer(String user,
			String host) {
		// user here is a bare bean name, stripped by the caller, unlike
		// createArcGISInternetServer, which compares the #{ } form.
		String clazz = "com.esri.adf.web.ags.data.AGSUser";
		List<ManagedBeanType> list = findBeansByClass(clazz);
		String domain = "";
		String username = "";
		String password = "";
		boolean encrypted = true;
		String enc="";
		for (int i = 0; i < list.size(); i++) {
			ManagedBeanType bean = list.get(i);
			String beanname = bean.getManagedBeanName().getTextContent();
			if (user.equals(beanname)) {				
				EList properties = bean.getManagedProperty();
				for (Iterator iterator = properties.iterator(); iterator
						.hasNext();) {
					ManagedPropertyType prop = (ManagedPropertyType) iterator
							.next();
					String propname = prop.getPropertyName().getTextContent();

					domain = getPropertyValue(bean, "domain");
					// An empty, null or * domain is replaced by the host.
					if (domain == null || domain.equals("") || domain.equals("*"))
						domain = host;

					username = getPropertyValue(bean, "userName");
					password = getPropertyValue(bean, "password");
					enc = getPropertyValue(bean, "passwordEncrypted");
					// Only the text true, ignoring case, marks the password as encrypted.
					encrypted = enc.equalsIgnoreCase("true") ? true : false;
					if (encrypted)
						  password = ArcGISServerUtil.decryptPassword(password);
					ArcGISLocalServer server = new ArcGISLocalServer(host, username, password, domain, false);
					// The server carries its user bean's name so update does not write a second
					// user bean for it.
					server.setBeanname(beanname);
					return server;
				}
			}
		}
		return null;
	}

	/**
	 * Create ArcGISInternetServer object.
	 * 
	 * @param url
	 * @param user
	 * @return returns the created ArcGISInternetServer.
	 */
	private ArcGISInternetServer createArcGISInternetServer(String url, String user) {
		String clazz = "com.esri.adf.web.ags.data.AGSUser";
		List<ManagedBeanType> list = findBeansByClass(clazz);
		String username = "";
		String password = "";
		boolean encrypted = true;
		for (int i = 0; i < list.size(); i++) {
			ManagedBeanType bean = list.get(i);
			String beanname = bean.getManagedBeanName().getTextContent();
			// user is compared in its raw #{name} form, so it must be written exactly as
			// #{beanname}.
			if (user.equals("#{" + beanname + "}")) {
				username = getPropertyValue(bean, "userName");
				password = getPropertyValue(bean, "password");
				// Only the text true, ignoring case, means the stored password is decrypted.
				encrypted = getPropertyValue(bean,"passwordEncrypted").equalsIgnoreCase("true") ? true
						: false;
				if (encrypted)
					password = ArcGISServerUtil
							.decryptPassword(password);

				ArcGISInternetServer server = new ArcGISInternetServer(url, username, 
						password, false);
				// Keeps the user bean name so update recognises the server as already written.
				server.setBeanname(beanname);
				return server;
			}
		}
		return null;
	}

	/**
	 * Builds a detached entry; it only enters the model once a caller adds it to a map.
	 */
	MapEntryType createMapEntry(String key, String value) {
		MapEntryType entry = FacesConfigFactory.eINSTANCE.createMapEntryType();
		KeyType keytype = FacesConfigFactory.eINSTANCE.createKeyType();
		keytype.setTextContent(key);
		ValueType valuetype = FacesConfigFactory.eINSTANCE.createValueType();
		valuetype.setTextContent(value);
		entry.setKey(keytype);
		entry.setValue(valuetype);
		return entry;
	}

	/**
	 * Get the bean name without #{, }
	 * 
	 * @param text
	 *            bean name
	 * @return clean bean name
	 */
	private String dereference(String text) {
		// Example: #{agsUser1} becomes agsUser1; text without both markers comes back unchanged.
		if (text.startsWith("#{") && text.endsWith("}"))
			return text.substring(2, text.length() - 1);
		return text;
	}

	ManagedBeanNameType createBeanName(String text) {
		ManagedBeanNameType name = FacesConfigFactory.eINSTANCE
				.createManagedBeanNameType();
		name.setTextContent(text);
		return name;
	}

	ManagedBeanClassType createBeanClass(String className) {
		ManagedBeanClassType beanclass = FacesConfigFactory.eINSTANCE
				.createManagedBeanClassType();
		beanclass.setTextContent(className);
		return beanclass;
	}

	ManagedBeanScopeType createBeanScope(String scopeName) {
		ManagedBeanScopeType scope = FacesConfigFactory.eINSTANCE
				.createManagedBeanScopeType();
		scope.setTextContent(scopeName);
		return scope;
	}

	ManagedPropertyType createBeanProperty(String name, String value) {
		ManagedPropertyType prop = FacesConfigFactory.eINSTANCE
				.createManagedPropertyType();
		PropertyNameType propname = FacesConfigFactory.eINSTANCE
				.createPropertyNameType();
		propname.setTextContent(name);
		prop.setPropertyName(propname);

		// A null value leaves out the value element, so the caller can attach list or map entries
		// instead.
		if (value != null) {
			ValueType propvalue = FacesConfigFactory.eINSTANCE
					.createValueType();
			propvalue.setTextContent(value);
			prop.setValue(propvalue);
		}
		return prop;
	}

	public void close() {
		// Releases the edit without saving, so any changes to the model are dropped from the file.
		edit.dispose();
	}

	public void saveandclose() {
		// Writes the model with no progress monitor and then releases the edit; the instance
		// should not be used afterwards.
		edit.save(null);
		edit.dispose();
	}

	/**
	 * Returns the live root, so changes made through it are saved by saveandclose.
	 */
	FacesConfigType getConfig() {
		return config;
	}

	void addBean(ManagedBeanType newbean) {
		config.getManagedBean().add(newbean);
	}

	MapEntriesType createMapEntriesType(HashMap<String, String> map) {
		// The default reverses the map: values become entry keys and keys become entry values.
		// Example: {k=v} gives v -> k.
		return createMapEntriesType(map, true);
	}

	MapEntriesType createMapEntriesType(HashMap<String, String> map,
			boolean reversed) {
		MapEntriesType mapentries = FacesConfigFactory.eINSTANCE
				.createMapEntriesType();
		EList mapentry = mapentries.getMapEntry();

		// Entries follow the HashMap's iteration order, which is not the insertion order.
		Set keys = map.keySet();
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			if (reversed)
				mapentry.add(createMapEntry(map.get(key), (String) key));
			else
				mapentry.add(createMapEntry((String) key, map.get(key)));
		}
		return mapentries;
	}

	ListEntriesType createListEntriesType(ArrayList<String> list) {
		ListEntriesType listentries = FacesConfigFactory.eINSTANCE
				.createListEntriesType();
		EList values = listentries.getValue();

		// Each item is trimmed before it is written.
		for (String item : list) {
			ValueType value = FacesConfigFactory.eINSTANCE.createValueType();
			value.setTextContent(item.trim());
			values.add(value);
		}
		return listentries;
	}

	int getQuickLayerCount(GISService service) {
		int count = 0;
		// Counts layer definitions whose resourceId equals the service's bean name; zero when
		// there are none.
		String name = service.getBeanname();
		List<ManagedBeanType> beans = findBeansByClass("com.esri.adf.web.data.query.LayerDefinition");
		for (Iterator iterator = beans.iterator(); iterator.hasNext();) {
			ManagedBeanType bean = (ManagedBeanType) iterator.next();
			if (name.equals(getPropertyValue(bean, "resourceId")))
				count++;
		}
		return count;
	}

	/**
	 * Get all application context, and then get all 'Place' services
	 * 
	 * @return names and data sources of all PlaceFinder services.
	 */
	HashMap<String, String> getFindPlaceResource() {
		// Only the first WebContext's resources are searched.
		HashMap<String, String> map = new HashMap<String, String>();
		List<ManagedBeanType> list = findBeansByClass("com.esri.adf.web.data.WebContext");
		if (list.size() > 0) {
			ManagedBeanType context = list.get(0);
			List<ManagedBeanType> resources = getAllResources(context);
			for (int i = 0; i < resources.size(); i++) {
				ManagedBeanType resource = resources.get(i);
				String geocodeType = getPropertyValue(resource, "geocodeType");
				// Only resources whose geocodeType is Place are taken; the data source comes from
				// the options bean named in placeFinderOptions.
				if (geocodeType != null && geocodeType.equalsIgnoreCase("Place")) {
					String name = resource.getManagedBeanName().getTextContent();
					String options = getPropertyValue(resource, "placeFinderOptions");
					ManagedBeanType bean = findBeanByName(dereference(options));
					String value = getPropertyValue(bean, "dataSource");
					// Keyed by resource bean name; the value is the options bean's data source.
					map.put(name, value);
				}
			}
			return map;
		}
		return map;
	}

	/**
	 * Get almost all geocode resources of the webcontext
	 * 
	 * @return names and data sources of all geocode resources
	 */
	HashMap<String, String> getGeocodeResource() {
		// Scans four resource classes directly, whether or not a context lists them; the same name
		// found twice keeps the later value.
		HashMap<String, String> map = new HashMap<String, String>();
		
		List<ManagedBeanType> resources = findBeansByClass("com.esri.adf.web.ags.data.AGSLocalGeocodeResource");
		for (int i = 0; i < resources.size(); i++) {
			ManagedBeanType resource = resources.get(i);
			String name = resource.getManagedBeanName().getTextContent();
			String serverobject = getPropertyValue(resource, "serverObjectName");
			map.put(name, serverobject);
		}
		
		resources = findBeansByClass("com.esri.adf.web.aims.data.AIMSMapResource");
		for (int i = 0; i < resources.size(); i++) {
			ManagedBeanType resource = resources.get(i);			
			// ArcIMS map resources count only when their functionalities map has a geocode key.
			if (getPropertyMapValue(resource,"functionalities","geocode") != null){
				String name = resource.getManagedBeanName().getTextContent();
				String serverobject = getPropertyValue(resource, "serviceName");
				map.put(name, serverobject);			
			}
		}

		resources = findBeansByClass("com.esri.adf.web.ags.data.AGSGeocodeResource");
		for (int i = 0; i < resources.size(); i++) {
			ManagedBeanType resource = resources.get(i);
			String name = resource.getManagedBeanName().getTextContent();
			String serverobject = getPropertyValue(resource, "endPointURL");
			map.put(name, serverobject);
		}
		
		resources = findBeansByClass("com.esri.adf.web.aws.data.AWSGeocodeResource");
		for (int i = 0; i < resources.size(); i++) {
			ManagedBeanType resource = resources.get(i);
			String geocodeType = getPropertyValue(resource, "geocodeType");
			// Only Address geocoders are taken here; Place ones are read by getFindPlaceResource.
			if (geocodeType != null && geocodeType.equalsIgnoreCase("Address")) {
				String name = resource.getManagedBeanName().getTextContent();
				String options = getPropertyValue(resource, "addressFinderOptions");
				ManagedBeanType bean = findBeanByName(dereference(options));
				String value = getPropertyValue(bean, "dataSource");
				map.put(name, value);
			}
		}
		
		return map;
	}

	public String createPolygonRendererBean() {
		// Uses the default colours, width and transparencies from LayerDefinitionControl.
		return createPolygonRendererBean(LayerDefinitionControl.DEFAULT_LINE_COLOR,
				LayerDefinitionControl.DEFAULT_LINE_WIDTH, LayerDefinitionControl.DEFAULT_LINE_TRANSPARENCY,
				LayerDefinitionControl.DEFAULT_FILL_COLOR, LayerDefinitionControl.DEFAULT_FILL_TRANSPARENCY);
	}

	public String createPolygonHighlightRendererBean() {
		// Same bean layout as a normal polygon renderer, only with the highlight defaults.
		return createPolygonRendererBean(LayerDefinitionControl.DEFAULT_LINE_COLOR_HIGH,
				LayerDefinitionControl.DEFAULT_LINE_WIDTH_HIGH, LayerDefinitionControl.DEFAULT_LINE_TRANSPARENCY_HIGH,
				LayerDefinitionControl.DEFAULT_FILL_COLOR_HIGH, LayerDefinitionControl.DEFAULT_FILL_TRANSPARENCY_HIGH);
	}

	public String createPolygonHighlightRendererBean(RGB color, int width,
			int transparency, RGB color2, int transparency2) {
		return createPolygonRendererBean(color, width, transparency, color2,
					transparency2);
	}

	/**
	 * Creates a symbol bean renderer_symbolN and a renderer bean rendererN pointing at it, and
	 * returns the renderer name.
	 */
	public String createPolygonRendererBean(RGB color, int width,
			int transparency, RGB color2, int transparency2) {
		EList beans = config.getManagedBean();

		ManagedBeanType symbol = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		String renderer_symbol = getNextId("renderer_symbol");
		symbol.setManagedBeanName(createBeanName(renderer_symbol));
		String clazz = "com.esri.adf.web.data.symbol.WebSimplePolygonSymbol";
		symbol.setManagedBeanClass(createBeanClass(clazz));
		symbol.setManagedBeanScope(createBeanScope("none"));
		EList properties = symbol.getManagedProperty();
		// Colours are written as red,green,blue; for example RGB(255,0,0) becomes 255,0,0.
		properties.add(createBeanProperty("color", toRGBString(color)));
		// the transparency has to be in [0, 1]
		properties.add(createBeanProperty("transparency", String.valueOf(transparency/100.0)));
		properties.add(createBeanProperty("width", String.valueOf(width)));
		properties.add(createBeanProperty("fillColor", toRGBString(color2)));
		// the transparency has to be in [0, 1]
		properties.add(createBeanProperty("fillTransparency", String.valueOf(transparency2/100.0)));
		// The symbol is added before the renderer's name is picked; the two use different
		// prefixes, so the names cannot clash.
		beans.add(symbol);

		ManagedBeanType renderer = createSimpleRendererBean(renderer_symbol);
		beans.add(renderer);

		return renderer.getManagedBeanName().getTextContent();
	}

	public String createLineRendererBean() {
		// Line defaults come from LayerDefinitionControl.
		return createLineRendererBean(LayerDefinitionControl.DEFAULT_LINE_COLOR,
				LayerDefinitionControl.DEFAULT_LINE_WIDTH, LayerDefinitionControl.DEFAULT_LINE_TRANSPARENCY);
	}

	public String createLineHighlightRendererBean() {
		return createLineRendererBean(LayerDefinitionControl.DEFAULT_LINE_COLOR_HIGH,
				LayerDefinitionControl.DEFAULT_LINE_WIDTH_HIGH, LayerDefinitionControl.DEFAULT_LINE_TRANSPARENCY_HIGH);
	}

	/**
	 * Identical output to createLineRendererBean for the same arguments.
	 */
	public String createLineHighlightRendererBean(RGB color, int width, int transparency) {
		return createLineRendererBean(color, width, transparency);
	}

	/**
	 * Same pattern as the polygon case without the fill properties.
	 */
	public String createLineRendererBean(RGB color, int width, int transparency) {
		EList beans = config.getManagedBean();

		ManagedBeanType symbol = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		String renderer_symbol = getNextId("renderer_symbol");
		symbol.setManagedBeanName(createBeanName(renderer_symbol));
		String clazz = "com.esri.adf.web.data.symbol.WebSimpleLineSymbol";
		symbol.setManagedBeanClass(createBeanClass(clazz));
		symbol.setManagedBeanScope(createBeanScope("none"));
		EList properties = symbol.getManagedProperty();
		properties.add(createBeanProperty("color", toRGBString(color)));
		// the transparency has to be in [0, 1]
		properties.add(createBeanProperty("transparency", String.valueOf(transparency/100.0)));
		properties.add(createBeanProperty("width", String.valueOf(width)));
		beans.add(symbol);

		ManagedBeanType renderer = createSimpleRendererBean(renderer_symbol);
		beans.add(renderer);

		return renderer.getManagedBeanName().getTextContent();
	}

	/**
	 * Format the color as "red,green,blue".
	 */
	private String toRGBString(RGB color) {
		// Plain integer components joined with commas and no spaces.
		return color.red + "," + color.green + "," + color.blue ;
	}

	public String createMarkerRendererBean() {
		// The default marker image; the path prefix is added in createMarkerRendererBean.
		return createMarkerRendererBean("pin-bl-green-20x20.png");
	}

	public String createMarkerHighlightRendererBean() {
		return createMarkerRendererBean("pin-bl-red-20x20.png");
	}

	public String createMarkerHighlightRendererBean(String filename) {
		return createMarkerRendererBean(filename);
	}

	/**
	 * The file name is written under images/maptips/, so pin-bl-red-20x20.png becomes
	 * images/maptips/pin-bl-red-20x20.png.
	 */
	public String createMarkerRendererBean(String filename) {
		EList beans = config.getManagedBean();

		ManagedBeanType symbol = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		String renderer_symbol = getNextId("renderer_symbol");
		symbol.setManagedBeanName(createBeanName(renderer_symbol));
		String clazz = "com.esri.adf.web.data.symbol.WebPictureMarkerSymbol";
		symbol.setManagedBeanClass(createBeanClass(clazz));
		symbol.setManagedBeanScope(createBeanScope("none"));
		ManagedPropertyType prop = createBeanProperty("fileName", 
				"images/maptips/" + filename);
		EList properties = symbol.getManagedProperty();
		properties.add(prop);
		beans.add(symbol);

		ManagedBeanType renderer = createSimpleRendererBean(renderer_symbol);
		beans.add(renderer);

		return renderer.getManagedBeanName().getTextContent();
	}
	
	/**
	 * create new renderer bean.
	 * 
	 * @param symbol
	 * @return the newly created renderer bean
	 */
	ManagedBeanType createSimpleRendererBean(String symbol) {
		// Returns the bean without adding it to the model; every caller adds it after its symbol.
		ManagedBeanType bean = FacesConfigFactory.eINSTANCE.createManagedBeanType();
		String renderer = getNextId("renderer");
		bean.setManagedBeanName(createBeanName(renderer));
		String clazz = "com.esri.adf.web.data.renderer.WebSimpleRenderer";
		bean.setManagedBeanClass(createBeanClass(clazz));
		bean.setManagedBeanScope(createBeanScope("none"));
		// References the symbol as #{symbol}, the link update follows when deleting.
		ManagedPropertyType prop = createBeanProperty("symbol","#{" + symbol + "}");
		EList properties = bean.getManagedProperty();
		properties.add(prop);
		return bean;
	}

	/**
	 * Add a task to the functionalities of the matching GP resource bean.
	 * 
	 * @param service
	 * @param taskid
	 */
	public void addNewTask2Func(GISService service, String taskid) {
		// For local services the target is the GP resource whose serverObjectName equals the label
		// and whose user bean's domain equals the server's domain, ignoring case; the first such
		// bean gets the entry.
		if (service instanceof ArcGISLocalService) {
			List<ManagedBeanType> list = findBeansByClass("com.esri.adf.web.ags.data.gp.AGSLocalGPResource");
			for (ManagedBeanType bean : list) {
				if (service.getLabel().equals(getPropertyValue(bean, "serverObjectName"))){
					String user = dereference(getPropertyValue(bean, "user"));
					ManagedBeanType userBean = findBeanByName(user);
					String domain = getPropertyValue(userBean, "domain");
					// The service's server is cast to ArcGISLocalServer.
					ArcGISLocalServer server = (ArcGISLocalServer)service.getServer();
					if (server.getDomain().equalsIgnoreCase(domain)){
						addNewEntry2Bean(bean, "functionalities", taskid, "#{" + taskid + "}");
						return;
					}
				}
			}
		}else{
			// Any non-local service is cast to ArcGISInternetService; the target must match both
			// alias and endpoint URL.
			List<ManagedBeanType> list = findBeansByClass("com.esri.adf.web.ags.data.gp.AGSGPResource");
			for (ManagedBeanType bean : list) {
				String url = getPropertyValue(bean, "endPointURL");
				String alias = getPropertyValue(bean, "alias");
				if (service.getLabel().equals(alias) && ((ArcGISInternetService)service).getURL().equals(url)){
					// Adds taskid -> #{taskid} to functionalities, creating that property if the
					// bean has none; with no match nothing is added.
					addNewEntry2Bean(bean, "functionalities", taskid, "#{" + taskid + "}");
					break;					
				}
			}
		}	
	}

	/**
	 * Whether toc functionalities are added to new ArcGIS and ArcIMS resources.
	 * 
	 * @return true if toc functionalities are added
	 */
	public boolean isHasToc() {
		// Reports the flag createFunctionalities reads.
		return hasToc;
	}

	public void setHasToc(boolean hasToc) {
		// Takes effect only for resource beans created after this call.
		this.hasToc = hasToc;
	}

	/**
	 * Create a task bean and add it as an attribute of the webcontext.
	 * 
	 * @param managedbeanName
	 * @param classname
	 */
	public void createTaskBean(String managedbeanName, String classname) {
		// Adds the bean without checking whether the name is taken, then registers it in the first
		// WebContext's attributes as name -> #{name}.
		ManagedBeanType newbean = FacesConfigFactory.eINSTANCE.createManagedBeanType();
		newbean.setManagedBeanName(createBeanName(managedbeanName));
		newbean.setManagedBeanClass(createBeanClass(classname));
		newbean.setManagedBeanScope(createBeanScope("none"));	
		addBean(newbean);
		addNewAttribute2Context(managedbeanName);
	}
}
