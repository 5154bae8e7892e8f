/*
 * Command-line entry point that registers a server-type component or a portal with a web adaptor.
 * main parses flags, rejects missing or malformed values and checks that both URLs respond. It
 * then hands portal mode to PortalRegisterWA, and other supported modes to RegisterWA. For
 * RegisterWA, getPublicKey must run before register: it reads an RSA exponent and modulus from the
 * adaptor page, and register encrypts each value with them before posting. Most failed checks
 * print a message and end the process with status 1. The static mode field is shared with the
 * static parseErrorMessage, so error text can name the component.
 */
package com.esri.arcgis.server.wa.regwa;

import com.esri.arcgis.discovery.util.RSACrypto;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class RegisterWA {
 /**
  * Registration endpoint. The constructor appends "/server" when the adaptor URL ends in
  * "/webadaptor" or "/webadaptor/".
  */
 private String waUrl = "";
 private String gisUrl = "";
 private String username = "";
 private String password = "";
 private boolean enableAdminAccess= false;
 /**
  * Exponent and modulus text read by getPublicKey. Both stay null if the page has no key marker.
  */
 private String publicKey = null;
 private String modulus = null;
 /**
  * Static, so each constructor call overwrites it for the whole process. The static
  * parseErrorMessage reads it to name the component in its messages.
  */
 private static String mode = null;
 private String component = null;

 /**
  * Created only by getPublicKey. register exits with status 1 while this is still null.
  */
 private RSACrypto rsaCrypto = null;



 public RegisterWA(String waUrl, String gisUrl, String username, String password, boolean enableAdminAccess, String mode)
 {
  this.waUrl = waUrl;
  this.gisUrl = gisUrl;
  if (waUrl.endsWith("/webadaptor") || (waUrl.endsWith("/webadaptor/")))
  {
   this.waUrl = this.waUrl + "/server";
  }
  this.username = username;
  this.password = password;
  this.enableAdminAccess = enableAdminAccess;
  RegisterWA.mode = mode;
 }


 /**
  * Fetches the adaptor page with a GET and takes the text between the first "encryptFormData('"
  * and the next ");\">" after it. With single quotes removed, the text must split on commas into
  * exactly three parts. The first part becomes the exponent, the third the modulus, and the middle
  * part is ignored, so encryptFormData('E','X','M');\"> gives E and M. If the marker is absent or
  * at index 0, nothing is set and no exception is raised, and the problem only shows up in
  * register.
  */
 public void getPublicKey() throws Exception
 {
  try {
   String output = Util.sendGetRequest(waUrl, null);
   int beginIndex = output.indexOf("encryptFormData('");
   int endIndex = output.indexOf(");\">",beginIndex);
   if(beginIndex > 0)
   {
    String key =  output.substring((beginIndex + "encryptFormData('".length()), endIndex);
    //Get public key and modulus
    key = key.replaceAll("'", "");
    String[] sArray = key.split(",");
    if ((sArray == null) || (sArray.length != 3))
    {
     // This message contains no error label, so the rethrow below keeps it unchanged.
     throw new Exception("Unable to get public key from webadaptor URL.");
    }
    this.publicKey = sArray[0];//Exponent
    this.modulus = sArray[2];
    this.rsaCrypto = new RSACrypto(this.publicKey, this.modulus);
   }
  } catch (Exception ex) {
   String msg = parseErrorMessage(ex.getMessage());
   throw new Exception(Util.isEmpty(msg) ? ex.getMessage() : msg, ex);
  }
 }


 /**
  * Returns "" for null or empty input, when there is no label after position 0, or when no "</p>"
  * follows the label. Otherwise the label text itself is never returned. serverversionmismatch, in
  * any case, gives the version message, and any other text, empty included, gives the generic
  * message. Both messages name the component from the static mode through Util.getComponentName.
  */
 public static String parseErrorMessage(String response) {
  String errorStr = "";
  if(Util.isEmpty(response))
  {
   return errorStr;
  }
  int errorIndex = response.indexOf("<p class=\"errorLabel\">");
  if (errorIndex > 0) {
   //Get the message
   try {
    int endErrorIndex = response.indexOf("</p>", errorIndex);
    if ((endErrorIndex > 0) && (endErrorIndex > 0)) {
     errorStr = response.substring((errorIndex + "<p class=\"errorLabel\">".length()), endErrorIndex);
     errorStr = errorStr.trim();
     if ((errorStr != null) && (errorStr.length() > 0) && (errorStr.equalsIgnoreCase("serverversionmismatch"))) {
      errorStr = "Unable to configure the " + Util.getComponentName(mode) + " with the Web Adaptor. Please make sure that the ArcGIS Server and WebAdaptor are of the same version.";
     }
     else
     {
      errorStr = "Unable to register the " + Util.getComponentName(mode) + " with the Web Adaptor. Please make sure that the server machine is running and that the account specified has administrative privileges to the site.";
     }
    }
   } catch (Exception ex) {
    errorStr = "Unable to register the " + Util.getComponentName(mode) + " with the Web Adaptor. Please make sure that the server machine is running and that the account specified has administrative privileges to the site.";
   }
  }
  return errorStr;
 }

 /**
  * Requires that getPublicKey found a key. Each value is encrypted separately and appended as
  * encrypt returns it, without URL encoding. The admin access flag is encrypted as the text "true"
  * or "false", and the mode is sent as the Component parameter.
  */
 public void register() throws Exception {
  try {
   if(rsaCrypto == null) {
    System.out.println("Unable to register the ArcGIS Server with the Web Adaptor. Please make sure that the server machine is running and that the account specified has administrative privileges to the site.");
    System.exit(1);
   }
   //Encrypt user details
   String eUserName = rsaCrypto.encrypt(username);
   String ePassword = rsaCrypto.encrypt(password);
   String egisUrl = rsaCrypto.encrypt(gisUrl);
   String eEnableAdminAccess = rsaCrypto.encrypt(String.valueOf(enableAdminAccess));
   String eMode = rsaCrypto.encrypt(mode);

   StringBuffer sb = new StringBuffer();
   sb.append("&SiteURL=" + egisUrl);
   sb.append("&UserName=" + eUserName);
   sb.append("&Password=" + ePassword);
   sb.append("&enableAdminAccess=" + eEnableAdminAccess);
   sb.append("&encrypted=true");
   sb.append("&RequestType=cmdline");
   sb.append("&Component=" + eMode);

   String response = Util.sendPostRequest(waUrl, sb.toString());
   // If extracting the label text throws, or no "</p>" is found after the label, the generic
   // message is printed and the process exits with status 1, as for an empty label text.
   if (response.indexOf("<p class=\"errorLabel\">") > 0) {
    int errorIndex = response.indexOf("<p class=\"errorLabel\">");
    if (errorIndex > 0) {
     //Get the message
     try {
      int endErrorIndex = response.indexOf("</p>", errorIndex);
      if ((endErrorIndex > 0) && (endErrorIndex > 0)) {
       String errorStr = response.substring((errorIndex + "<p class=\"errorLabel\">".length()), endErrorIndex);
       errorStr = errorStr.trim();
       // Label text matching serverversionmismatch, in any case, prints the version message and
       // exits with status 1.
       if ((errorStr != null) && (errorStr.length() > 0) && (errorStr.equalsIgnoreCase("serverversionmismatch"))) {
        System.out.println("Unable to configure the ArcGIS Server with the Web Adaptor. Please make sure that the ArcGIS Server and WebAdaptor are of the same version.");
        System.exit(1);
       }
       else
       {
        // Label text containing "cannot be configured with" is printed verbatim. Any other text,
        // empty included, is replaced by the generic message, and both paths exit with status 1.
        if(errorStr.contains("cannot be configured with")) {
         System.out.println(errorStr);
        } else {
         System.out.println("Unable to register the ArcGIS Server with the Web Adaptor. Please make sure that the server machine is running and that the account specified has administrative privileges to the site.");
        }
        System.exit(1);
       }
      }
     } catch (Exception ex) {
      //Ignore
     }
     System.out.println("Unable to register the ArcGIS Server with the Web Adaptor. Please make sure that the server machine is running and that the account specified has administrative privileges to the site.");
     System.exit(1);
    }
   } else {
    //Check for the warning message key
    int warningIndex = response.indexOf("id=\"showServerWarningMsg\" value=\"true\"");
    if(warningIndex > 0) {
     System.out.println("Warning : This Web Adaptor has already been configured. Please configure separate Web Adaptors for Server and Portal.");
    }
    System.out.println("Successfully Registered.");
   }
  } catch (Exception ex) {
   String msg = parseErrorMessage(ex.getMessage());
   throw new Exception(Util.isEmpty(msg) ? ex.getMessage() : msg, ex);
  }
 }

 /**
  * Prints the command-line usage and exits.
  */
 private static void printUsage()
 {
  System.out.println("Usage: ConfigureWebAdaptor -m -w -g -u -p -a \n\n" +
    "-m <Mode>(server | portal | notebook | mission ) Enter to configure this web adaptor with a component." +
    " If <mode> is omitted, the default is to configure a GIS, Image, Workflow Manager or GeoAnalytics server."  + " \n\n" +
    "-w <WebAdaptorURL>. Enter the URL to the Web Adaptor application to be configured. This is the same URL that would be used if the Web Adaptor configuration page were opened in a Web browser. For example, https://machine.domain.com/arcgis/webadaptor." + " \n\n" +
    "-g <MachineName | URL>. Enter the fully qualified domain name or URL of the component to configure with this web adaptor. " +
    " If you are configuring the Web Adaptor with ArcGIS Server, the fully qualified domain name or URL will be used to discover all of the machines that are participating in the site. " +
    "\r\nExamples:  \r\nArcGIS Server: <machine.domain.com> OR https://<machine.domain.com>:6443 " +
    "\r\nPortal for ArcGIS: <machine.domain.com> OR https://<machine.domain.com>:7443 " +
    "\r\nNotebook Server: <machine.domain.com> OR https://<machine.domain.com>:11443 " +
    "\r\nMission Server: <machine.domain.com> OR https://<machine.domain.com>:20443 " +
    "\r\n" + " \n\n" +
    "-u <Username>. Enter the username for an account with administrative privileges to the site being configured. For ArcGIS Server," +
    " this account may be the Primary Site Administrator account entered when the site was first created or an account that has been" +
    " assigned the administrative privilege within the site. For Portal for ArcGIS, this account may be the Initial Administrator account" +
    " entered when first configuring your portal or an account that has been assigned the administrative privilege. " +
    "For Notebook Server and Mission server, enter the username for the Primary Site Administrator account entered when the site was first created." +
    " \r\n" + "\n" +
    "-p <Password>. Enter the password for an account with administrative privileges." + " \n\n" +
    "-a <AdminAccessEnabled>  <true | false>  " + " \n" +
    " The option to enable administrative access only applies to ArcGIS Server. Enabling administrative access (true) will allow the ArcGIS Server Manager and Administrator Directory applications to be accessed through the Web Adaptor." +
    " If the administrative access is not allowed (false), these applications can be accessed using a direct URL to one of the servers in the site." +
    " For example, ArcGIS Server Manager can be access using http://machine:6443/arcgis/manager  and the Administrator Directory can be accessed" +
    " using http://machine:6443/arcgis/admin." + " \n When configured with Portal for ArcGIS, Notebook Server and Mission Server, " +
    "administrative access is always required and enabled by default."+"\n\n" +
    "-r <ReindexPortal> <true | false>" + " \n This option will control whether to reindex the built-in content when registering the web adaptor." +
    " If the deployment will include a load balancer or reverse proxy, the web adaptor can be registered without reindexing content." +
    " In this case, some of the information returned by the search will reference incorrect URLs until the web context URL is set or the portal is manually reindexed."+" \n\n" );
  // Ends the process with status 1 in every case, including an explicit -h.
  System.exit(1);
 }

 public static void main(String[] args)
 {
  try {

   // Runs only on a Java 1.6 runtime. A non-empty https.protocols.v1.6 entry in the env.properties
   // resource becomes the https.protocols system property before any request is made. A null
   // stream is skipped silently, and a load failure is printed to standard error before the tool
   // continues.
   if (System.getProperty("java.version").startsWith("1.6"))  //NOI18N
   {
    //set https.protocol
    InputStream inStream = null;
    Properties props = null;
    try {
     inStream = Util.getFileResourceAsStream(Util.class, "env.properties");
     if (inStream != null) {
      props = new Properties();
      props.load(inStream);
      String httpProtocols = props.getProperty("https.protocols.v1.6");
      if(!Util.isEmpty(httpProtocols))
      {
       System.setProperty("https.protocols", httpProtocols);
      }
     }
    } catch (Exception ex) {
     System.err.println("Error: Unable to load env.properties file. " + ex.getMessage());
    } finally {
     if (inStream != null) {
      try {
       inStream.close();
      } catch (Exception ex) {
       //Ignore
      }
     }
    }
   }

   //Check if the args.length == 0, -h
   if ((args.length == 0) || ((args.length == 1) && (args[0].equalsIgnoreCase("-h")))) {
    printUsage();
    return;
   }
   else
   {
    String webAdaptorURL = null;
    String url = null;
    String userName = null;
    String password = null;
    String adminAccessStr = null;
    String mode = null;
    String reindexStr = null;
    boolean adminAccess = false;
    boolean reindex = true;

    //Parse the command-line options
    for (int i=0; i<args.length; i++) {
     try  {
      if (args[i].equalsIgnoreCase("-w")) {
       webAdaptorURL = args[++i]; //Skip the value
      } else if (args[i].equalsIgnoreCase("-g")) {
       url = args[++i]; //Skip the value
      } else if (args[i].equalsIgnoreCase("-u")) {
       userName = args[++i]; //Skip the value
      } else if (args[i].equalsIgnoreCase("-p")) {
       password = args[++i]; //Skip the value
      } else if(args[i].equalsIgnoreCase("-a")) {
       adminAccessStr = args[++i]; //Skip the value
      } else if(args[i].equalsIgnoreCase("-m")) {
       mode = args[++i]; //Skip the value
      } else if(args[i].equalsIgnoreCase("-r")) {
       reindexStr = args[++i]; //Skip the value
      }
     } catch (Exception ex) {
      //Ignore
     }
    }

    if(Util.isEmpty(webAdaptorURL))
    {
     System.err.println("Error: Web Adaptor URL empty or null.");
     System.exit(1);
    }
    //Check if the URL is well formed
    if(Util.getProtocol(webAdaptorURL) == null)
    {
     System.err.println("Error: Web Adaptor URL is not well formed.");
     System.exit(1);
    }

    // modeValue keeps the lowercased -m text and stays "" when -m is omitted. In that case mode
    // defaults to "server"; otherwise it is mapped by Util.getModeToRegister.
    String modeValue = "";
    if(Util.isEmpty(mode)) {
     mode = "server";
    } else {
     modeValue = mode.toLowerCase();
     mode = Util.getModeToRegister(modeValue);
    }

    // An unrecognised mode is only reported here, and execution continues with that value.
    if (mode == null || (mode != null && !mode.equals("server") && !mode.equals("portal") && !mode.equals("missionserver") && !mode.equals("notebookserver") && !mode.equals("workflowmanagerserver") && !mode.equals("geoeventserver"))) {
     System.err.println("Error: Mode " + modeValue + " is invalid.");
    }

    if(Util.isEmpty(url))
    {
     if(!mode.toLowerCase().equals("portal")) {
      System.err.println("Error: " + Util.getComponentName(mode) + " URL is empty or null.");
     } else {
      System.err.println("Error: Portal URL is empty or null.");
     }
     System.exit(1);
    }

    // Input that Util.isValidURL rejects, such as a bare machine.domain.com, is rebuilt by
    // Util.constructUrl for the mode, and its protocol is then checked.
    if (!Util.isValidURL(url)) {
     url = Util.constructUrl(mode, url);
    }

    //Check if the URL is well formed
    if(Util.getProtocol(url) == null)
    {
     System.err.println("Error: Unable to connect to " + Util.getComponentName(mode) + " " + url);
     System.exit(1);
    }

    if(Util.isEmpty(userName))
    {
     System.err.println("Error: username empty or null.");
     System.exit(1);
    }
    if(Util.isEmpty(password))
    {
     System.err.println("Error: Password value is empty or null.");
     System.exit(1);
    }
    if(Util.isEmpty(adminAccessStr) && (mode.toLowerCase().equals("server"))) {
     System.err.println("Error: AdminAccessEnabled value is empty or null.");
     System.exit(1);
    }

    adminAccess = false;
    try {
     // In server mode the value must be true or false in any case. For other modes a null value
     // passes, because Boolean.parseBoolean(null) returns false, and the result is forced to true
     // below.
     if((mode.toLowerCase().equals("server")) &&!adminAccessStr.equalsIgnoreCase("true") && !adminAccessStr.equalsIgnoreCase("false")) {
      System.err.println("Error: AdminAccessEnabled value should be either true or false.");
      System.exit(1);
     }
     adminAccess = Boolean.parseBoolean(adminAccessStr);
    }
    catch(Exception ex) {
     System.err.println("Error: AdminAccessEnabled value should be either true or false.");
     System.exit(1);
    }
    try {
     // -r is checked only in portal mode and only when given. A non-empty value is parsed;
     // otherwise the default true stays.
     if((mode.toLowerCase().equals("portal")) && (reindexStr != null) && (!reindexStr.isEmpty()) && (!reindexStr.equalsIgnoreCase("true") && !reindexStr.equalsIgnoreCase("false"))) {
      System.err.println("Error: Reindex value should be either true or false.");
      System.exit(1);
     }
     if((reindexStr != null) && (!reindexStr.isEmpty())) {
      reindex = Boolean.parseBoolean(reindexStr);
     }
    }
    catch(Exception ex) {
     System.err.println("Error: Reindex value should be either true or false.");
     System.exit(1);
    }

    if(!mode.equals("server")) {
     adminAccess = true; //complete admin access to the server is required for other components.
    }

    if(Util.isURLAlive(webAdaptorURL) == false)
    {
     System.out.println("Unable to connect to WebAdaptor URL : " + webAdaptorURL);
     System.exit(1);
    }
    // new URL can throw MalformedURLException, which the outer catch reports.
    URL waURL= new URL(webAdaptorURL);
    String waPath = waURL.getPath();
    if (!waPath.endsWith("/webadaptor"))
    {
     System.out.println("Web Adaptor URL : " + webAdaptorURL + " is missing path '/webadaptor'. " +
       "Please enter a valid Web Adaptor URL. For example, https://machine.domain.com/arcgis/webadaptor.");
     System.exit(1);
    }

    if(Util.isURLAlive(url) == false)
    {
     if(!mode.toLowerCase().equals("portal")) {
      System.out.println("Unable to connect to " + Util.getComponentName(mode) + " URL : " + url);
     } else {
      System.out.println("Unable to connect to Portal URL : " + url);
     }
     System.exit(1);
    }
    // modeValue is the raw -m text, so an http adaptor URL is accepted only when -m server is
    // given explicitly. With -m omitted, modeValue is "" and an http URL is rejected.
    if((Util.isURLAlive(webAdaptorURL) == true) && (!modeValue.equals("server")) && (Util.getProtocol(webAdaptorURL).equals("http"))) {
     System.out.println("Please check if the webadaptor url is accessed over https.");
     System.exit(1);
    }
    // The key fetch must come first because register reads rsaCrypto. Portal mode goes to
    // PortalRegisterWA instead, which receives the raw -r text.
    if(!mode.toLowerCase().equals("portal") && WASupportedComp.contains(mode))
    {
     RegisterWA waRegister = new RegisterWA(webAdaptorURL, url, userName, password, adminAccess, mode);
     //Get the public key from Web Adaptor URL
     waRegister.getPublicKey();
     //Register
     waRegister.register();
    }
    else if(mode.toLowerCase().equals("portal"))
    {
     PortalRegisterWA waRegister = new PortalRegisterWA(webAdaptorURL, url, userName, password, reindexStr);
     if(!waRegister.validate()) {
      System.exit(1);
     }
     //Register
     waRegister.register();
    }
    else
    {
     // Reached for a mode that is not portal and not in WASupportedComp.
     System.out.println("Error: Mode value should be either server or portal.");
     System.exit(1);
    }
   }
  } catch (Exception e) {
   // Messages from getPublicKey and register arrive here already mapped by parseErrorMessage. The
   // hint line is printed after them, and the exit status is 1.
   if(e.getMessage() != null)
   {
    System.out.println(e.getMessage());
   }
   System.out.println("Error: Please check the input parameters ");
   System.exit(1);
  }
 }
}
