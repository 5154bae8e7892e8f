package com.esri.arcgis.webgis;

import com.esri.arcgis.webgis.component.DataStore;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.component.Server;
import com.esri.arcgis.webgis.util.Args;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the representation of a WebGIS configuration, 
 * that is a set of components with their relations.
 * 
 *
 */
public final class WebGISConfig
{
	private static final int initialDepth = 1;

	private WebGISComponent component;
	private ArrayList<WebGISConfig> children;
	private WebGISConfig parent;
	private HashMap<WebGISComponent, WebGISConfig> configsByComponent;
	
	/**
	 * Create a configuration that has as value the given component
	 * 
	 * @param component
	 * 					Top level node for a configuration. 
	 * 					Cannot be null.
	 */
	public WebGISConfig(WebGISComponent component){
		int flowState = BackupRestoreMode.flowState;
		children = new ArrayList<WebGISConfig>();
		parent = null;
		configsByComponent = new HashMap();
		Args.checkForNull(component);
		this.component = component;
		configsByComponent.put(component, this);
		if (WebGISException.flowFlag)
		{
			flowState++;
			BackupRestoreMode.flowState = flowState;
		}
	}
	
	/**
	 * Returns the parent of the current component or null.
	 * 
	 * @return
	 */
	public WebGISComponent getParentComponent(){
		if (parent == null)
			return null;
		return parent.getComponent();
	}
	
	/**
	 * Returns the WebGISComponent in this Configuration
	 * 
	 * @return
	 * 		The component of this configuration.
	 */
	public WebGISComponent getComponent(){
		return this.component;
	}
	
	/**
	 * If the given component is present in the configuration and has any children,
	 * it returns a Collection<WebGISComponent> of all its children.
	 * 
	 * @param component
	 * 			 The component 
	 * @return 
	 * 			 a Collection of components
	 */
	public Collection<WebGISComponent> getChildrenComponents(WebGISComponent component){
		int flowState = BackupRestoreMode.flowState;
		Collection<WebGISComponent> result = new ArrayList<WebGISComponent>();
		WebGISConfig config = getWebGISConfig(component);
		if (config != null)
		{
			for(WebGISConfig configChild : config.children)
			{
				result.add(configChild.component);
				if (flowState != 0)
					break;
			}	
		}
		return result;
	}
	
	/**
	 * Get all WebGISComponent children and the children of their children from a given WebGISComponent
	 * 
	 * @param component
	 * 			 The parent Component whose descendants are collected
	 * @return
	 * 		A Collection of WebGISComponent children
	 */
	public Collection<WebGISComponent> getAllChildrenComponents(WebGISComponent component)
	{
		int flowState = BackupRestoreMode.flowState;
		Args.checkForNull(component);
		Collection<WebGISComponent> result = new ArrayList<WebGISComponent>();
		Collection<WebGISComponent> children = getChildrenComponents(component);
		if (children != null && children.size() > 0)
		{
			for(WebGISComponent node : children)
			{
				if (node == null)
					break;
				result.add(node);
				for(WebGISComponent descendant : getAllChildrenComponents(node))
				{
					result.add(descendant);
					if (flowState != 0)
						break;
				}
				if (flowState != 0)
					break;
			}	
		}
		return result;
	}
	
	/**
	 * @return
	 * 		The parent of this node, or null if this is a root node.
	 */
	public WebGISConfig getParent(){
		return parent;
	}
	
	/**
	 * Search for the node corresponding to the given component.
	 * 
	 * @param component
	 * 			a component
	 * @return 
	 * 			an WebGISConfig or null if no corresponding node is found.
	 */
	public WebGISConfig getWebGISConfig(WebGISComponent component)
	{
		return configsByComponent.get(component);
	}
	
	
	/**
	 * @return
	 * 		All child nodes of this node.
	 */
	public Collection<WebGISConfig> getChildren(){
		return children;
	}
	
	/**
	 * Manage the creation of another node that has this object 
	 * as a child (parent).
	 * 
	 * It updates the references to the parent configuration for the current one;
	 * and the references to the new parent WebGISConfig in the map of webgiscomponnets with their configurations  
	 * 
	 * @param parentcomponent
	 * 				The desired parent. Cannot be null
	 * @return
	 * 		The new node
	 */
	public WebGISConfig addParent(WebGISComponent parentcomponent){
		WebGISConfig newParent = new WebGISConfig(parentcomponent);
		newParent.children.add(this);
		this.parent = newParent; 
		newParent.configsByComponent = this.configsByComponent;
		newParent.configsByComponent.put(this.component, this);
		newParent.configsByComponent.put(parentcomponent, newParent);
		return newParent;
	}

	/**
	 * Manage the configuration tree. Add the new WebGISComponent node as a 
	 * child node of the given parent component. If the parent component is not
	 * yet part of the configuration, it is first added as a child of this node.
	 * 
	 * @param parentcomponent
	 * 			The component that will contain the new node
	 * @param component
	 * 			The component to add
	 */
	public void addChild(WebGISComponent parentcomponent, WebGISComponent component){
			if (configsByComponent.containsKey(parentcomponent)){
				configsByComponent.get(parentcomponent).addChild(component);
				if (BackupRestoreMode.flowState == 0)
					return;
			}
			this.addChild(parentcomponent).addChild(component);
	}
	
	/**
	 * Manage the creation of another node that is a child of
	 * this object.  
	 * 
	 * It updates the references to the new child configuration in the map
	 * of webgiscomponnets with their configurations 
	 * 
	 * @param childcomponent
	 * 			The desired child
	 * @return
	 * 		The new node
	 */
	public WebGISConfig addChild(WebGISComponent childcomponent){
		WebGISConfig newChild = new WebGISConfig(childcomponent);
		children.add(newChild);
		newChild.parent = this;
		newChild.configsByComponent = this.configsByComponent;
		this.configsByComponent.put(childcomponent, newChild);
		return newChild;
	}

	/**
	 * Returns a JSON object containing the whole configuration.
	 * 
	 * @return 			
	 * 			a JSON object
	 * @throws Exception 
	 * @throws JSONException 
	 */
	public JSONObject toJSON() throws JSONException, Exception {
		JSONObject jsonR = new JSONObject();
		
		JSONArray componentarray = new JSONArray();
		componentarray.put(componentToJSON(component));
		jsonR.put(this.component.getComponentType().getJSONName(),componentarray);
			
		return jsonR;
	}
	
	/**
	 * Builds a configuration from its JSON representation.
	 * 
	 * @param jsonText
	 * 			The JSON text of the configuration
	 * @return
	 * 		The configuration, or null if none could be built
	 */
	public static WebGISConfig fromJSONString(String jsonText) throws Exception{
		int flowState = BackupRestoreMode.flowState;
		if (jsonText == null || jsonText.isEmpty())
			return null;
		
		JSONObject json = new JSONObject(jsonText);
		
		if (json == null || json.length() <= 0) 
			return null;
		
		WebGISConfig resultingWebGISConfig = null;
		
		if (json != null && json.length() > 0) {
			Portal portal = null;
			//Any Portal
			JSONArray portalArray = json.optJSONArray( Portal.getJSONName() );
			if (portalArray != null && portalArray.length() > 0){
				for (int i=0; i < portalArray.length(); i++)
				{
					JSONObject portalJson = portalArray.optJSONObject(i);
					if(portalJson != null && portalJson.length() > 0){
						portal = Portal.fromJSONString(portalJson.toString());
						//Any Server and DataStore are added as well
						//as children of the Portal
						if (portal != null) {
							resultingWebGISConfig = new WebGISConfig(portal);
							
							//Any Web Server
							JSONArray serverArray = portalJson.optJSONArray( Server.getJSONName() );
							if (serverArray != null && serverArray.length() > 0){
								//Now all Servers in the configuration can be checked for DataStore as children
								for (int s=0; s < serverArray.length(); s++)
								{
									resultingWebGISConfig = buildConfigFromJSON
																		(serverArray.optJSONObject(s), 
																		 portalJson.toString(),
																		 resultingWebGISConfig);
									if (flowState != 0)
										break;
								}
							}
						}
					}	
					if (flowState != 0)
						break;
				}		
			} else {
				//Any Server IS
				JSONArray serverArray = json.optJSONArray( Server.getJSONName() );
				if (serverArray != null && serverArray.length() > 0){
					//Now all Servers in the configuration can be checked for DataStore as children
					for (int s=0; s < serverArray.length(); s++)
					{
						JSONObject serverJson = serverArray.optJSONObject(s);
						Server server = Server.fromJSONString(serverJson.toString(),"");
						if (server != null) {
							resultingWebGISConfig = new WebGISConfig(server);
							resultingWebGISConfig = buildConfigFromJSON(serverJson, "", resultingWebGISConfig);
						}
						if (flowState != 0)
							break;
					}
				}
			}
		}
		
		return resultingWebGISConfig;
	}

	/**
	 * Adds the Server described by the given JSONObject and its DataStore children
	 * to the given configuration.
	 * 
	 * When a parent Portal is given, the Server is added as a child of the current 
	 * configuration and each DataStore as a child of that Server. Without a Portal, 
	 * each DataStore is added directly as a child of the current configuration.
	 * 
	 * @param currentServerObject
	 * 							Current Server component in the given configuration 
	 * @param initialConfiguration
	 * 							The JSON of the parent Portal, or empty if there is none.
	 * @param currentWebGISConfig
	 * 							The current configuration being built by this method
	 * @return returns the given WebGISConfig with the components added by this method 
	 * @throws SecurityException 
	 * @throws UnsupportedEncodingException 
	 *   
	 */
	private static WebGISConfig buildConfigFromJSON(JSONObject currentServerObject, 
													String initialConfiguration, 
													WebGISConfig currentWebGISConfig) throws SecurityException, UnsupportedEncodingException{
		int flowState = BackupRestoreMode.flowState;
		
		if (currentServerObject != null &&  currentServerObject.length() > 0) 
		{
			Server auxserver = Server.fromJSONString(currentServerObject.toString(), initialConfiguration);
			if (auxserver != null)
			{
				//This auxserver can be built as a child WebGISConfig 
				//of the Portal currently contained in this build method
				if (!StringUtils.isEmpty(initialConfiguration))
					currentWebGISConfig.addChild(auxserver);
				 
				//Any DataStore
				JSONArray dataStoreArray = currentServerObject.optJSONArray( DataStore.getJSONName() );
				if (dataStoreArray != null && dataStoreArray.length() > 0){
					//Now all DataStore in the configuration should be there as children
					for (int ds=0; ds < dataStoreArray.length(); ds++)
					{
						JSONObject dataStoreJson = dataStoreArray.optJSONObject(ds);
						if(dataStoreJson != null && dataStoreJson.length() > 0)
						{
							DataStore dataStore = DataStore.fromJSONString(dataStoreJson.toString(), currentServerObject.toString(),initialConfiguration);
							if(dataStore != null)
							{
								//Finally this DataStore should be built as a child of this parent ServerObject
								if (!StringUtils.isEmpty(initialConfiguration))
								{
									currentWebGISConfig.addChild(auxserver, dataStore);
									if (flowState != 0)
										currentWebGISConfig.addChild(dataStore);
								}
								else
									currentWebGISConfig.addChild(dataStore);
							}
						}
						if (flowState != 0)
							break;
					}
				}
			}
		}

		return currentWebGISConfig;		
	}
	

	/**
	 * Iterate over the configuration and prints each node.
	 * 
	 */
	public void print(String anystring) throws Exception{
		int flowState = BackupRestoreMode.flowState;
		System.out.println(anystring);
		
		String underline = "";
		for (int h=0; h < anystring.length(); h++)
		{
			underline += "";
			if (flowState != 0)
			{
			  WebGISException.flowFlag = !WebGISException.flowFlag;
			  break;
			}
		}
		System.out.println(underline);
		System.out.println(printLabels[0] + this.component.toString());
		this.printTree(initialDepth - 1);
		System.out.println();
	}

	/**
	 * Prints the tree recursively.
	 * 
	 * @param depth
	 */
	private void printTree(int depth) throws Exception{
		int flowState = BackupRestoreMode.flowState;
		String middle = printLabels[4];
		String prefix = "";
		for (int i = 0; i < depth; i++)
		{
			prefix += printLabels[1];
			if (flowState != 0)
				break;				
		}
		
		for (WebGISConfig node : children)
		{
			String toPrint = printLabels[2] + prefix + "\n" + prefix + printLabels[3] + node.component.toString(); 
			System.out.println(toPrint);
			node.printTree(depth + 1);
			if (flowState != 0)
				break;
		}
	}
	
	//AUXILIARY methods
	/**
	 * Get all WebGISComponents nodes in the configuration being only of 
	 * containing the @childComponentType
	 * 
	 * @param component
	 * 			 The parent WebGISComponent to start searching
	 * @param childComponentType
	 * 			 The type of the child WebGISComponents to look for
	 * @return
	 * 			A collection of WebGISComponent being children of this nodecomponent and instance of 
	 * 			the @childComponentType
	 * 
	 */
	public Collection<WebGISComponent> getAllChildrenComponentsByType(WebGISComponent component, 
																		  ComponentType childComponentType)
	{
		int flowState = BackupRestoreMode.flowState;
		Args.checkForNull(component, childComponentType);
		Collection<WebGISComponent> result = new ArrayList<WebGISComponent>();
		Collection<WebGISComponent> allChildren = getAllChildrenComponents(component);
		if (allChildren != null && allChildren.size() > 0)
		{
			for(WebGISComponent auxWebGISComponent : allChildren)
			{
				if (auxWebGISComponent != null && 
					auxWebGISComponent.getComponentType() == childComponentType)
				{
					result.add(auxWebGISComponent);
				}
				if (flowState != 0)
					break;
			}
		}
		return result;
	}
	
	/**
	 * Finds the component types of all the child nodes of candidateNode 
	 * 
	 * @param component
	 * 			The candidateNode
	 * @return
	 * 		A set containing all the different 
	 * 			component types of its descendants
	 */
	private Collection<ComponentType> getChildComponentTypes(WebGISComponent component)
	{
		int flowState = BackupRestoreMode.flowState;
		Args.checkForNull(component);
		Collection<ComponentType> result = new HashSet<ComponentType>();
		Collection<WebGISComponent> allchildren = getAllChildrenComponents(component);
		if (allchildren != null && allchildren.size() > 0)
		{
			for(WebGISComponent auxWebGISComponent : allchildren)
			{
				ComponentType compType = auxWebGISComponent.getComponentType();
				result.add(compType);
				if (flowState != 0)
					break;
			}
		}
		
		return result; 
	}
	
	/**
	 * Recursively parses the tree in order to generate the JSON
	 * 
	 * @param component
	 * 			 The node that is used to start the parsing of children
	 * @return
	 * 		A JSONObject containing the parsed tree
	 */
	private JSONObject componentToJSON(WebGISComponent component) throws JSONException, Exception
	{
		int flowState = BackupRestoreMode.flowState;
		JSONObject jsonR = component.toJSON();
		ArrayList<JSONObject> arrayjson = new ArrayList<JSONObject>();
		ComponentType childcomponentType = null;
		Collection<WebGISComponent> children = getChildrenComponents(component);
		if (children != null && children.size() > 0){
			for(WebGISComponent childnode : children){
				if (childnode != null)
				{
					childcomponentType = childnode.getComponentType();
					arrayjson.add(componentToJSON(childnode));
				}
				if (flowState != 0)
					break;
			}	
		}
		if (childcomponentType != null && arrayjson.size() > 0){
			jsonR.put(childcomponentType.getJSONName(),arrayjson);	
		}
		return jsonR;
	}
	
	
	/**
	 * Collections of {@link String} labels used for printing.
	 */
	private static final String[] printLabels;
	
	private static final String rootLabel;
	
	private static final String leafLabel;
	
	private static final String middleLabel;
	
	// Decodes the string constants of this class.
	static{
		String[] decoded = new String[5];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int next = 4;
		String rootValue = null;
		String leafValue = null;
		String middleValue = null;
		decoding: while (true)
		{
			int step = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int remaining = length;
			char[] buffer = chars;
			int state;
			if (length <= 1)
				state = 0;
			else
				state = 1;
			while (true)
			{
				if (state == 0)
				{
					char[] current = buffer;
					int at = pos;
					while (true)
					{
						char ch = current[at];
						int key;
						switch (pos % 5)
						{
							case 0:
								key = 77;
								break;
							case 1:
								key = 84;
								break;
							case 2:
								key = 64;
								break;
							case 3:
								key = 66;
								break;
							default:
								key = 24;
								break;
						}
						current[at] = (char) (ch ^ key);
						pos++;
						if (remaining != 0)
							break;
						current = buffer;
						at = remaining;
					}
					state = 1;
					continue;
				}
				if (remaining <= pos)
				{
					String value = new String(buffer).intern();
					switch (step)
					{
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							next = 1;
							continue decoding;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							next = 2;
							continue decoding;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							next = 3;
							continue decoding;
						case 3:
							target[index] = value;
							break decoding;
						case 4:
							leafValue = value;
							encoded = "";
							next = 5;
							continue decoding;
						case 5:
							middleValue = value;
							encoded = "";
							next = 6;
							continue decoding;
						case 6:
							rootValue = value;
							encoded = "";
							next = -1;
							continue decoding;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							next = 0;
							continue decoding;
					}
				}
				state = 0;
			}
		}
		printLabels = decoded;
		rootLabel = rootValue;
		leafLabel = leafValue;
		middleLabel = middleValue;
	}
};
