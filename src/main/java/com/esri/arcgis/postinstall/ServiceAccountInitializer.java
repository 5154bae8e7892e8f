/*
 * Takes a service account, host and root server directory from the command line and writes them
 * into several configuration files found through paths relative to the working directory. main
 * checks that the wshandler and REST property files exist, validates the arguments into static
 * fields (encrypting the password once) and then runs the writers in a fixed order: wshandler
 * properties, REST properties, the mobile content service file, defaultservers.xml,
 * build.properties with tomcat-users.xml, and on Windows a line in manager_config.properties.
 * Every writer reads the static fields, so each works only after main has filled them. Each writer
 * logs the failures it catches, so a failed file does not stop the later steps; only the
 * defaultservers.xml existence check ends the run early. Property files are rewritten through
 * java.util.Properties or by line-by-line text replacement, and XML files through DOM, XPath and a
 * Transformer.
 */
package com.esri.arcgis.postinstall;

import com.esri.arcgis.util.security.Cryptographer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceAccountInitializer {

	// wshandler properties
	private static final String WSHANDLER_DOMAIN_PROPERTY = "arcgis.som.domain";
	private static final String WSHANDLER_USERNAME_PROPERTY = "arcgis.som.username";
	private static final String WSHANDLER_PASSWORD_PROPERTY = "arcgis.som.password";
	private static final String WSHANDLER_PASSWORD_ENCRYPTED_PROPERTY = "arcgis.som.password.encrypted";
	private static final String WSHANDLER_HOSTS_PROPERTY = "arcgis.som.resource.hosts";

	// rest properties
	private static final String REST_DOMAIN_PROPERTY = "com.esri.rest.DOMAIN";
	private static final String REST_USERNAME_PROPERTY = "com.esri.rest.USER_NAME";
	private static final String REST_PASSWORD_PROPERTY = "com.esri.rest.PASSWORD";
	private static final String REST_PASSWORD_ENCRYPTED_PROPERTY = "com.esri.rest.PASSWORD_ENCRYPTED";
	private static final String REST_HOSTS_PROPERTY = "com.esri.rest.HOST";
	private static final String REST_URL_PROPERTY = "com.esri.rest.SOAP_URL";

	// mobile content service properties
	private static final String MCS_PROP_FILE = "../../manager/web_output/mobile/WEB-INF/classes/resources/mcs-config.properties";
	private static final String MCS_CONTENT_DIRECTORY_KEY = "FileSystemStoreImpl.content.dir.loc";
	private static final String MCS_DOMAIN_KEY = "AGSSecurityStoreImpl.security.domain";
	private static final String MCS_HOST_KEY = "AGSSecurityStoreImpl.security.host";
	private static final String MCS_SERVER_DIRECTORY = "arcgismobile";

	// tomcat properties
	private static final String TOMCAT_USERNAME = "tomcat.username";
	private static final String TOMCAT_PASSWORD = "tomcat.password";

	/** XPath object */
	public static final XPath xpath = XPathFactory.newInstance().newXPath();

	/**
	 * Filled by main before any writer runs. Properties.setProperty throws on a null value, so a
	 * writer called before main has set these fails instead of writing.
	 */
	private static String domain = null, username = null, password = null, host = null;

	private static String rootServerDirectory = null;

	private static String restUrl = null;

	/**
	 * Set by main, which falls back to a plain named logger when getLogger returns null. The
	 * static helpers log through it, so they need main to have run first.
	 */
	private static Logger logger = null;

	public static void main(String[] args) {

		String logFile = "postinstall.log";

		logger = getLogger(logFile);
		if (logger == null) {
			logger = Logger.getLogger(ServiceAccountInitializer.class.getName());
		}

		String wshandlerprop_path = "../../manager/web_output/services/WEB-INF/classes/arcgis_wshandler.properties";
		String restprop_path = "../../manager/web_output/rest/WEB-INF/classes/server.properties";

		String defaultServers_file = "../../manager/config/applications/defaultservers.xml";
		String buildprop_path = "../../manager/config/build.properties";
		String tomcat_path = "../../manager/service/managerappserver/conf/tomcat-users.xml";

		String lmconfig_file = "../../manager/service/lib/manager_config.properties";

		// Both property files are checked before the arguments are read, so a missing file ends
		// the run before anything is written.
		if (!(new File(wshandlerprop_path).exists())) {
			logger.log(Level.SEVERE, "WSHandler property file:" + wshandlerprop_path + "doesn't exist");
			return;
		}

		if (!(new File(restprop_path).exists())) {
			logger.log(Level.SEVERE, "REST property file:" + restprop_path + "doesn't exist");
			return;
		}

		// Arguments are positional: 0 domain, 1 account name, 2 plain password, 3 host and 5 root
		// server directory. With fewer than six, nothing is written.
		if (args.length < 6) {
			logger.log(Level.SEVERE, "Invalid input parameters.");
			return;
		} else {
			if (args[0] == null) {
				logger.log(Level.SEVERE, "Domain can't be null");
				return;
			}
			domain = args[0];

			if (args[1] == null) {
				logger.log(Level.SEVERE, "Username can't be null");
				return;
			}
			// Backslashes become slashes, so "DOM\svc" and "DOM/svc" both keep only "svc", the
			// piece after the first slash. For "a/b/c" only "b" is kept.
			String user_name = args[1].replaceAll("\\\\", "/");
			if (user_name.indexOf("/") != -1) {
				username = user_name.split("/")[1];
			} else {
				username = args[1];
			}

			if (args[2] == null) {
				logger.log(Level.SEVERE, "Password can't be null");
				return;
			}

			try {
				// Only the encrypted form is stored in the static field and written to every file.
				// An encryption failure ends the run before any file is touched.
				password = new Cryptographer().encrypt(args[2]);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage());
				return;
			}

			if (args[3] == null) {
				logger.log(Level.SEVERE, "Host can't be null");
				return;
			}
			host = args[3];
			restUrl = "http://" + host + ":8399/arcgis/services";

			if (args[5] == null) {
				logger.log(Level.SEVERE, "Root Server Directory cannot be null, Mobile Content Service need this information.");
				return;
			}

			rootServerDirectory = args[5];

			// On Windows "C:\srv" becomes "C:/srv". The mobile content file receives the value
			// raw, and a properties reader would treat backslashes as escape characters.
			if (rootServerDirectory.indexOf(File.separator) > -1) {
				rootServerDirectory = rootServerDirectory.replace(File.separator, "/");
			}
		}

		// write input to wshandler property file
		initializeWSProperty(wshandlerprop_path);

		// write input to rest property file
		initializeRESTProperty(restprop_path);

		// update mobile content service configuration property file
		intializeMCSProperty();

		// This check comes after the property and mobile files were already written. A missing
		// defaultservers.xml keeps those changes but skips the users file and the compatibility
		// line.
		if (!(new File(defaultServers_file).exists())) {
			logger.log(Level.SEVERE, "defaultserverxml file:" + defaultServers_file + "doesn't exist");
			return;
		}

		// update defaultservers.xml
		initializeDefaultServers(defaultServers_file);

		configureTomcatManager(buildprop_path, tomcat_path);

		try {
			// os.name is lower-cased, so any name containing "win" matches; elsewhere
			// manager_config.properties is left alone. findReplace changes nothing when the exact
			// line is absent, so a rerun after the change does nothing.
			String os = System.getProperty("os.name").toLowerCase();
			if (os.indexOf("win") >= 0) {
				findReplace(new File(lmconfig_file), "ARCGIS_LM_COMPATIBILITY_LEVEL=1", "ARCGIS_LM_COMPATIBILITY_LEVEL=3");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}
	}

	/**
	 * Writes the account into build.properties, then sets the username and password attributes of
	 * the first user element whose roles are "manager". The build file is stored before the XML is
	 * read, so a failure in the XML part leaves build.properties already updated.
	 */
	private static void configureTomcatManager(String buildpropFile, String tomcatFile) {

		Properties prop = new Properties();
		InputStream input = null;
		FileOutputStream output = null;
		NodeList nl = null;
		try {
			input = new FileInputStream(buildpropFile);
			// Properties.store rewrites the whole file from the loaded map. Original comments and
			// key order are not kept, and a timestamp comment line is added.
			prop.load(input);
			prop.setProperty(TOMCAT_USERNAME, username);
			prop.setProperty(TOMCAT_PASSWORD, password);
			output = new FileOutputStream(new File(buildpropFile));
			prop.store(output, null);

			logger.log(Level.INFO, "build.properties file is successfully updated");

			// update tomcat-users.xml
			Document doc = ServiceAccountInitializer.readXmlFile(tomcatFile);

			// The predicate compares the whole attribute, so roles "manager,admin" do not match.
			// With no match, nl.item(0) is null and setAttribute throws, which the catch below
			// logs.
			String expression = "//tomcat-users/user[@roles='manager']";
			XPathExpression xpathExpression = xpath.compile(expression);

			nl = (NodeList) xpathExpression.evaluate(doc, XPathConstants.NODESET);

			Element ele = (Element) nl.item(0);

			ele.setAttribute("username", username);
			ele.setAttribute("password", password);

			writeXmlFile(tomcatFile, doc);

		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
		} finally {
			closeQuietly(input);
			closeQuietly(output);
		}
	}

	/**
	 * Loads the wshandler file, overwrites the account and host keys, and stores the file back in
	 * place; keys it does not set survive. The encrypted flag is "true" because password holds the
	 * encrypted form.
	 */
	private static void initializeWSProperty(String wsproperty_file) {
		Properties prop = new Properties();
		InputStream input = null;
		FileOutputStream output = null;

		try {
			input = new FileInputStream(wsproperty_file);
			// load a properties file
			prop.load(input);
			// set the properties value
			prop.setProperty(WSHANDLER_DOMAIN_PROPERTY, domain);
			prop.setProperty(WSHANDLER_USERNAME_PROPERTY, username);
			prop.setProperty(WSHANDLER_PASSWORD_PROPERTY, password);
			prop.setProperty(WSHANDLER_PASSWORD_ENCRYPTED_PROPERTY, "true");
			prop.setProperty(WSHANDLER_HOSTS_PROPERTY, host);

			// The file is reopened for writing, which clears it, only after load has read it into
			// memory.
			output = new FileOutputStream(new File(wsproperty_file));
			prop.store(output, null);

			logger.log(Level.INFO, "ArcGIS Server account has been set up successfuly in arcgis_wshandler.properties file.");

		} catch (IOException e) {

			e.printStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
		} finally {
			closeQuietly(input);
			closeQuietly(output);
		}
	}

	/**
	 * Runs the same load, overwrite and store cycle as initializeWSProperty on the REST keys, plus
	 * the SOAP URL from main. store writes the URL's colons as "\:", which Properties.load reads
	 * back unchanged.
	 */
	private static void initializeRESTProperty(String restproperty_file) {
		Properties restprop = new Properties();
		InputStream rest_input = null;
		FileOutputStream rest_output = null;

		try {
			rest_input = new FileInputStream(restproperty_file);
			// load a properties file
			restprop.load(rest_input);
			// set the properties value
			restprop.setProperty(REST_DOMAIN_PROPERTY, domain);
			restprop.setProperty(REST_USERNAME_PROPERTY, username);
			restprop.setProperty(REST_PASSWORD_PROPERTY, password);
			restprop.setProperty(REST_PASSWORD_ENCRYPTED_PROPERTY, "true");
			restprop.setProperty(REST_HOSTS_PROPERTY, host);
			restprop.setProperty(REST_URL_PROPERTY, restUrl);

			rest_output = new FileOutputStream(new File(restproperty_file));
			restprop.store(rest_output, null);

			logger.log(Level.INFO, "ArcGIS Server account has been set up successfuly in server.properties file.");

		} catch (IOException e) {
			e.fillInStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
		} finally {
			closeQuietly(rest_input);
			closeQuietly(rest_output);
		}
	}

	/**
	 * Accepts null, so finally blocks can pass streams that were never opened; an IOException from
	 * close is dropped.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Edits mcs-config.properties as plain text rather than through Properties. Lines that no key
	 * matches, comments included, come back unchanged except that line endings become the platform
	 * separator. Keys missing from the file are not added, values are written without properties
	 * escaping, and the file is rewritten only when at least one line changed.
	 */
	public static void intializeMCSProperty() {
		Map<String, String> replaceMap = new LinkedHashMap<String, String>(3);
		replaceMap.put(MCS_CONTENT_DIRECTORY_KEY, rootServerDirectory + "/" + MCS_SERVER_DIRECTORY);
		replaceMap.put(MCS_DOMAIN_KEY, domain);
		replaceMap.put(MCS_HOST_KEY, host);

		try {
			BufferedReader reader = null;
			boolean changed = false;
			File mcsFile = null;
			StringBuilder fileContents = null;
			try {
				mcsFile = new File(MCS_PROP_FILE);
				if (!mcsFile.exists()) {
					logger.log(Level.SEVERE, "Mobile Content Service property file:" + MCS_PROP_FILE
							+ "doesn't exist. Mobile Content Service will not start(http://localhost:8399/arcgis/mobile). ");
					return;
				}

				reader = new BufferedReader(new FileReader(mcsFile));
				String line = null;
				fileContents = new StringBuilder();
				while ((line = reader.readLine()) != null) {

					// replace the whole line of any key that has to be set
					for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
						// Because of startsWith, a commented line such as "#Key=..." is left
						// alone, but a longer key with one of these as its prefix would also be
						// replaced. The LinkedHashMap fixes the order in which keys are tried, and
						// break stops at the first match. Example:
						// "AGSSecurityStoreImpl.security.host=old" becomes that key, "=" and the
						// current host.
						if (line.startsWith(entry.getKey())) {
							line = entry.getKey() + "=" + entry.getValue();
							changed = true;
							break;
						}
					}

					fileContents.append(line);
					fileContents.append(System.getProperty("line.separator"));
				}
			} catch (Exception e) {
			} finally {
				if (reader != null) {
					reader.close();
					reader = null;
				}
			}

			// When no line matched, the file is not reopened for writing at all.
			if (changed && mcsFile != null && fileContents != null) {
				BufferedWriter writer = null;
				try {
					writer = new BufferedWriter(new FileWriter(mcsFile));
					writer.write(fileContents.toString());
					logger.log(Level.INFO, "Post install updated the \"" + mcsFile.getName() + "\" with necessary information.");
				} finally {
					if (writer != null) {
						writer.close();
						writer = null;
					}
				}
			}

		} catch (Exception e) {
			e.fillInStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
		}
	}

	/**
	 * Overwrites the existing text of the first arcgis_local server's server-host, domain,
	 * user-name and password, then saves. Each text() lookup needs the element to already hold
	 * text: an empty element gives null, setNodeValue then throws, and initializeDefaultServers
	 * logs it.
	 */
	private static void appendLocalServernode(String defaultServers_File, Document doc) throws Exception {

		String expression = "//servers/server[@type='arcgis_local']/server-host/text()";
		XPathExpression xpathExpression = xpath.compile(expression);

		Node host_node = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);
		host_node.setNodeValue(host);

		expression = "//servers/server[@type='arcgis_local']/user/domain/text()";
		xpathExpression = xpath.compile(expression);
		Node domain_node = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);
		domain_node.setNodeValue(domain);

		expression = "//servers/server[@type='arcgis_local']/user/user-name/text()";
		xpathExpression = xpath.compile(expression);
		Node username_node = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);
		username_node.setNodeValue(username);

		expression = "//servers/server[@type='arcgis_local']/user/password/text()";
		xpathExpression = xpath.compile(expression);
		Node pwd_node = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);
		pwd_node.setNodeValue(password);

		writeXmlFile(defaultServers_File, doc);
	}

	/**
	 * Builds a server element of type arcgis_local, with server-host and a user block, under the
	 * first servers element. Without a servers element, parent is null, so createElement tries to
	 * add a second document root, which DOM rejects with an exception.
	 */
	private static void createLocalServernode(String defaultServers_File, Document doc) throws Exception {
		Element parent = evaluateElementFromDocument("//servers", doc);

		Element server = createElement(doc, "server", null, parent);
		server.setAttribute("type", "arcgis_local");

		createElement(doc, "server-host", host, server);

		Element e_user = createElement(doc, "user", null, server);
		createElement(doc, "domain", domain, e_user);
		createElement(doc, "user-name", username, e_user);
		createElement(doc, "password", password, e_user);

		writeXmlFile(defaultServers_File, doc);
	}

	private static void appendInternetServernode(String defaultServers_File, Document doc) throws Exception {

		String expression = "//servers/server[@type='arcgis_local']/server-host/text()";
		XPathExpression xpathExpression = xpath.compile(expression);

		Node host_node = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);
		host_node.setNodeValue(host);

		expression = "//servers/server[@type='arcgis_local']/user/domain/text()";
		xpathExpression = xpath.compile(expression);
		Node domain_node = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);
		domain_node.setNodeValue(domain);

		expression = "//servers/server[@type='arcgis_local']/user/user-name/text()";
		xpathExpression = xpath.compile(expression);
		Node username_node = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);
		username_node.setNodeValue(username);

		expression = "//servers/server[@type='arcgis_local']/user/password/text()";
		xpathExpression = xpath.compile(expression);
		Node pwd_node = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);
		pwd_node.setNodeValue(password);

		writeXmlFile(defaultServers_File, doc);
	}

	/**
	 * Appends a server element of type arcgis_internet whose catalog-url is built from host
	 * exactly as restUrl is in main.
	 */
	private static void createInternetServernode(String defaultServers_File, Document doc) throws Exception {

		Element parent = evaluateElementFromDocument("//servers", doc);

		Element server = createElement(doc, "server", null, parent);
		server.setAttribute("type", "arcgis_internet");

		createElement(doc, "catalog-url", "http://" + host + ":8399/arcgis/services", server);

		writeXmlFile(defaultServers_File, doc);
	}

	/**
	 * Reads defaultservers.xml once and passes that one DOM through every step. Each branch saves
	 * the file, so one run can write it twice. The local server entry is updated in place or
	 * created, then the internet entry is matched by its catalog URL.
	 */
	private static void initializeDefaultServers(String defaultServers_file) {

		Document doc = null;

		try {
			doc = readXmlFile(defaultServers_file);
			String expression = "//servers/server[@type='arcgis_local']";

			XPathExpression xpathExpression = xpath.compile(expression);
			Node arcgis_local_node = (Node) xpathExpression.evaluate(doc, XPathConstants.NODE);

			if (arcgis_local_node != null) {
				// if arcgis_local node already exists in defaultservers.xml ,
				// then append to the existing node
				appendLocalServernode(defaultServers_file, doc);
			} else {
				// create arcgis_local node
				createLocalServernode(defaultServers_file, doc);
			}

			expression = "//servers/server[@type='arcgis_internet']/catalog-url/text()";
			xpathExpression = xpath.compile(expression);
			NodeList url_nodes = (NodeList) xpathExpression.evaluate(doc, XPathConstants.NODESET);

			Node text_node = null;
			boolean flag = false;
			// The match ignores case and accepts either the placeholder URL with "hostname" or the
			// URL for the current host, so a rerun with the same host updates the node instead of
			// adding another. A URL left by a different earlier host matches neither, so a new
			// arcgis_internet server is appended beside it.
			for (int index = 0; index < url_nodes.getLength(); index++) {
				text_node = url_nodes.item(index);

				if (text_node.getNodeValue() != null
						&& (text_node.getNodeValue().equalsIgnoreCase("http://hostname:8399/arcgis/services") || text_node
								.getNodeValue().equalsIgnoreCase("http://" + host + ":8399/arcgis/services"))) {
					flag = true;
					break;
				}
			}

			// flag is needed because, after a loop with no match, text_node still holds the last
			// URL node it examined.
			if (flag && text_node != null) {
				// if a matching arcgis_internet catalog url already exists,
				// then update it with the current host
				text_node.setNodeValue("http://" + host + ":8399/arcgis/services");
				writeXmlFile(defaultServers_file, doc);
			} else {
				// create arcgis_internet node
				createInternetServernode(defaultServers_file, doc);
			}

			logger.log(Level.INFO, "ArcGIS Server account has been set up successfuly in " + defaultServers_file + " file.");

		} catch (Exception e) {
			e.fillInStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
		}
	}

	/**
	 * Adds a FileHandler to the class's named logger; append is false, so each run starts a fresh
	 * log. The logger still passes records to its parent handlers. If the handler cannot be
	 * created, null is returned.
	 */
	private static Logger getLogger(String logFile) {
		Handler fh;
		Logger currentLogger = null;
		try {
			fh = new FileHandler(logFile, false);
			fh.setFormatter(new SimpleFormatter());

			currentLogger = Logger.getLogger(ServiceAccountInitializer.class.getName());
			currentLogger.addHandler(fh);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentLogger;
	}

	/**
	 * A null text creates an element with no text child. A null parent makes the element the
	 * document root, and DOM allows only one.
	 */
	private static Element createElement(Document document, String name, String text, Element parent) {
		if (name == null || document == null) {
			throw new IllegalArgumentException("Element name / Document is null.");
		}

		Element element = document.createElement(name);
		if (text != null) {
			element.appendChild(document.createTextNode(text));
		}

		if (parent != null) {
			parent.appendChild(element);
		} else {
			document.appendChild(element);
		}

		return element;
	}

	/**
	 * Returns the first matching node when it is an Element, and null when nothing matches. A
	 * match that is not an element fails the cast; that failure is logged and also gives null.
	 */
	public static Element evaluateElementFromDocument(String expression, Document doc) {
		try {
			return (Element) xpath.evaluate(expression, doc, XPathConstants.NODE);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to evaluate xpath expression: " + expression, e);
			return null;
		}
	}

	/**
	 * Uses the given element as the context node, so relative paths start there. Errors are logged
	 * and return null, as in evaluateElementFromDocument.
	 */
	public static Element evaluateElement(String expression, Element element) {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.newTransformer();
			DocumentBuilderFactory.newInstance();

			return (Element) xpath.evaluate(expression, element, XPathConstants.NODE);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to evaluate xpath expression: " + expression, e);
			return null;
		}
	}

	/**
	 * FileOutputStream replaces the file's contents before the transform runs. INDENT plus the
	 * indent-amount output property ask for three-space indentation from transformers that support
	 * it. Errors reach the caller after the stream is closed.
	 */
	public static void writeXmlFile(String xmlFile, Document document) throws Exception {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(xmlFile);

			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
			tf.transform(new DOMSource(document), new StreamResult(out));
		} catch (Exception e) {
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads an XML file from disk and returns it as a DOM.
	 * 
	 * @param xmlFile
	 *            the name of the file to read the XML from
	 * @return the XML from given file as DOM object
	 * @throws Exception
	 *             if there was some error encountered
	 */
	public static Document readXmlFile(String xmlFile) throws Exception {
		InputStream in = null;

		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.newTransformer();
			// Turning off both external entity features stops the parser from reading external
			// entity content. setFeature throws if the parser lacks a feature, which makes the
			// whole read fail.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();

			in = new FileInputStream(xmlFile);
			return builder.parse(in);
		} catch (Exception e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					logger.log(Level.WARNING, "Unable to close file: " + xmlFile, e);
				}
			}
		}
	}

	/**
	 * Replaces every line equal to oldString with newString and rewrites the
	 * file only if something was replaced.
	 * 
	 * @param mdlFile
	 *            the file to update
	 * @param oldString
	 *            the whole line to look for
	 * @param newString
	 *            the line to put in its place
	 */
	public static void findReplace(File mdlFile, String oldString, String newString) {
		if (!mdlFile.exists()) {
			logger.log(Level.SEVERE, "File does not exists : " + mdlFile.getPath());
			return;
		}

		BufferedReader reader = null;
		FileWriter writer = null;

		try {
			reader = new BufferedReader(new FileReader(mdlFile));
			String line = null;

			// StringBuilder to construct file contents with replacements
			StringBuilder fileContents = new StringBuilder();

			boolean changed = false;
			// Read through file one line at time and replace
			// oldString with newString
			while ((line = reader.readLine()) != null) {
				// Whole-line equality: "ARCGIS_LM_COMPATIBILITY_LEVEL=1 " with a trailing space
				// does not match.
				if (line.equals(oldString)) {
					fileContents.append(newString);
					changed = true;
				} else {
					fileContents.append(line);
				}
				// Every line, the last included, gets the platform separator, so on a rewrite a
				// file with no final newline gains one.
				fileContents.append(System.getProperty("line.separator"));
			}

			reader.close();

			// When nothing matched, the file is left untouched.
			if (changed) {
				// Overwrite the file with the new contents
				writer = new FileWriter(mdlFile);
				writer.write(fileContents.toString());
			}
		} catch (IOException ioe) {
			// I/O failures go to standard output, not to the logger.
			System.out.println("I/O Exception: " + ioe);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
			}
		}
	}

}
