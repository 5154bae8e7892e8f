/*
 * Connection to an ArcGIS Server catalog reached through a SOAP stub, holding the catalog URL and
 * an optional user and password. connect queries the catalog under a busy cursor and adds one
 * ArcGISInternetService per listed service, skipping four OGC-style types. When credentials are
 * given and the catalog requires tokens, connect first fetches a token by a form POST through
 * sendRequest and stores the URL with the token appended in changedUrl. update reloads the URL,
 * secure flag, user and decrypted password from the plugin's dialog settings. Each service reads
 * user and password back through the getters when it opens its own stubs.
 */
package com.esri.arcgis.server.core;

import com.esri.arcgisws.ServiceCatalogBindingStub;
import com.esri.arcgisws.ServiceDescription;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;
import org.eclipse.swt.widgets.Display;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * GIS server object which represents the settings for ArcGIS server internet connection.
 *
 */

class ArcGISInternetServer extends HTTPServer implements SecureServer {

    private String url;
    private String user;
    private String password;
    /**
     * True only when the constructor received both a non-empty user and a non-empty password;
     * update and setSecure set it independently of them.
     */
    private boolean secure;
    /**
     * Catalog URL with the token query parameter added; connect sets it only when a token was
     * obtained, otherwise it keeps its earlier value.
     */
    private String changedUrl;

    public ArcGISInternetServer(String url, String user, String password, boolean connect) {
        this.url = url;
        this.user = user;
        this.password = password;
        // Example: user "admin" with an empty password gives secure false.
        if(user == null || user.length() == 0 || password == null || password.length() == 0) {
            secure = false;
        }
        else {
            secure = true;
        }
        // label is the inherited display text; update rebuilds it the same way from the new URL.
        label = "ArcGIS Server Internet (" + url + ")";
        if(connect) {
            connect();
        }
    }

    String getType() {
        return "ArcGIS Server Internet";
    }

    /**
     * Two ArcGIS Server Internet objects are equal if the URLs, user names, passwords
     * and secure flags are equal.
     */
    public boolean equals(Object obj) {
        // Each of the four properties adds one to count when both sides are null or equal, so true
        // needs all four to agree; any object of another class is never equal.
        if(obj instanceof ArcGISInternetServer) {
            ArcGISInternetServer other = (ArcGISInternetServer)obj;
            int count = 0;
            if(url == null && other.url == null) {
                count++;
            }
            else if(url != null && other.url != null && url.equals(other.url)) {
                count++;
            }
            if(user == null && other.user == null) {
                count++;
            }
            else if(user != null && other.user != null && user.equals(other.user)) {
                count++;
            }
            if(password == null && other.password == null) {
                count++;
            }
            else if(password != null && other.password != null && password.equals(other.password)) {
                count++;
            }
            if(secure == other.secure) {
                count++;
            }
            if(count == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create ArcGISInternetService instances for each ArcGIS Server
     * service found.
     *
     */
    boolean connect() {
        // Reset first so a failed attempt reports false even after an earlier successful connect.
        connect_status_ok = false;
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    URL url2 = new URL(url);
                    // Without credentials this stub is used as created, with no token step.
                    ServiceCatalogBindingStub scbs = new ServiceCatalogBindingStub(url2, null);
                    if(user != null && user.length() > 0 && password != null && password.length() > 0) {
                        scbs.setUsername(user);
                        scbs.setPassword(password);
                        boolean requireToken = false;
                        try
                        {
                            // Any failure of the token check counts as no token requirement, so
                            // the catalog is still queried directly.
                            requireToken = scbs.requiresTokens();
                        }
                        catch (Exception ex)
                        {
                            // treated as no token requirement
                        }
                        if(requireToken)
                        {
                        	// A null token service URL skips the token request and leaves the stub
                        	// on the original URL.
                        	String tokenServiceURL = scbs.getTokenServiceURL();
                        	if(tokenServiceURL != null)
                        	{
	                            // User and password are URL-encoded so characters such as "&" or
	                            // "=" cannot split the form data.
	                            String token = sendRequest(tokenServiceURL, "request=gettoken&username=" + encodeParameter(user) + "&password=" + encodeParameter(password));
	                            // After a failed token request the user is warned and the original
	                            // stub is still used for the catalog query.
	                            if(token == null)
	                            {
		                            MessageDialog.openWarning(
		                                    Display.getDefault().getActiveShell(),
		                                    "",
		                                    "Unable to get token for user: " + user);
	                            }
	                            if(token != null)
	                            {
	                            	changedUrl = null;
		                            if(url.endsWith("&") || url.endsWith("?"))
		                            {
		                                changedUrl =  url + "token=" + token;
		                            }
		                            else if(url.indexOf("?") > 0)
		                            {
		                                changedUrl =  url + "&token=" + token;
		                            }
		                            else
		                            {
		                                changedUrl =  url + "?token=" + token;
		                            }
		                            // A new stub on the token URL replaces the first one, so the
		                            // catalog query below carries the token; credentials are set
		                            // on it again.
		                            scbs = new ServiceCatalogBindingStub(new URL(changedUrl), null);
		                            scbs.setUsername(user);
		                            scbs.setPassword(password);
	                            }
                        	}
                        }
                    }
                    ServiceDescription[] sd = scbs.getServiceDescriptions();
                    for (int i=0;i<sd.length;i++) {
                        String type = sd[i].getType();
                        //don't handle internet OGC services
                        if(type.equalsIgnoreCase("WMSServer") || type.equalsIgnoreCase("KmlServer") || type.equalsIgnoreCase("WFSServer") || type.equalsIgnoreCase("WCSServer")) {
                            continue;
                        }
                        else {
                        	ArcGISInternetService arcGISInternetService = new ArcGISInternetService(sd[i].getUrl(),sd[i].getName(),type);
                            // The back reference lets each service reach this server's user and
                            // password when it opens its own stubs.
                            arcGISInternetService.setServer(ArcGISInternetServer.this);
                            add(arcGISInternetService);
                        }
                    }
                    // Set only after every description has been processed; after an exception the
                    // flag stays false, as reset at the start of connect().
                    connect_status_ok = true;
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Each failure is printed and shown in a warning whose title is the exception
                    // class name, and connect_status_ok stays false.
                    MessageDialog.openWarning(
                            Display.getDefault().getActiveShell(),
                            e.getClass().getName(),
                            e.toString());
                }
                catch (AxisFault e) {
                    e.printStackTrace();
                    MessageDialog.openWarning(
                            Display.getDefault().getActiveShell(),
                            e.getClass().getName(),
                            e.toString());
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    MessageDialog.openWarning(
                            Display.getDefault().getActiveShell(),
                            e.getClass().getName(),
                            e.toString());
                }
            }
        };
        // showWhile runs the runnable on the calling thread and returns when it ends, so
        // connect_status_ok holds its outcome when read here.
        BusyIndicator.showWhile(Display.getDefault(), runnable);
        return connect_status_ok;
    }

    /**
     * URL-encodes a query parameter value.
     */
    private static String encodeParameter(String value)
    {
        try
        {
            // If UTF-8 were unavailable, the raw value would be sent unencoded.
            return URLEncoder.encode(value, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            return value;
        }
    }
    
    /**
     * Sends a POST with an empty body, because the two-argument version writes no bytes for null
     * data.
     */
    public static String sendRequest(String urlString)
    {
        return sendRequest(urlString, null);
    }

    /**
     * Sends a POST whose body is the given form data, or an empty body when it is null. Returns
     * the response text, or null on a non-200 status or on any exception.
     */
    private static String sendRequest(String urlString, String postData)
    {
        // "UTF8" is a Java alias for the UTF-8 charset, used for both the request body and the
        // response.
        String UTF8Encoding = "UTF8";
        String theResponse = null;
        
        try
        {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // setDoOutput(true) makes HttpURLConnection send a POST. The write below sends postData,
            // or an empty body when it is null.
            conn.setDoOutput(true);
            if(postData != null)
            {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

            // Send POST output.
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
            // For null data a one-byte buffer is allocated but the length is 0, so nothing is
            // written; the output stream is still opened and closed, so the request remains a
            // POST.
            byte[] postBuf = postData == null ? new byte[1] : postData.getBytes(UTF8Encoding);
            int postBufferLength = postData == null ? 0 : postBuf.length;

            dos.write(postBuf, 0, postBufferLength);
            dos.flush();
            dos.close();

            // Any status other than 200 returns null without reading the body; the catch blocks
            // below also return null, since theResponse is only assigned after a successful read.
            int statusCode = conn.getResponseCode();
            if(statusCode != HttpURLConnection.HTTP_OK)
            {
                return theResponse;
            }

            // Read input stream and construct response document.
            theResponse = readFullStringFromInputStream(conn.getInputStream(), UTF8Encoding);
            return theResponse;
        }
        catch(MalformedURLException mue)
        {
            return theResponse;
        }
        catch(IOException e)
        {
            return theResponse;
        }
        catch(Exception e)
        {
            return theResponse;
        }
    }
    
    /**
     * Reads line by line and joins the lines with no separator, so line breaks are dropped; a null
     * enc uses the platform default charset, and a read error returns null.
     */
    private static String readFullStringFromInputStream(InputStream is, String enc)
    {
        try
        {
            InputStreamReader isr;
            if(enc == null)
            {
                isr = new InputStreamReader(is);
            }
            else
            {
                isr = new InputStreamReader(is, enc);
            }
            StringBuffer sb = new StringBuffer("");
            BufferedReader br = new BufferedReader(isr);
            String str = br.readLine();
            while(str != null)
            {
                sb.append(str);
                str = br.readLine();
            }
            return sb.toString();
        }
        catch(IOException e)
        {
            return null;
        }
    }
    /**
     * Rereads the connection properties from the dialog settings.
     */
    void update() {
        // Reads the agsInternet* settings keys; the stored password goes through
        // ArcGISServerUtil.decryptPassword before use, and the user and password are not checked
        // against secure here.
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        url = settings.get("agsInternetUrl");
        secure = settings.getBoolean("agsInternetSecure");
        user = settings.get("agsInternetUser");
        password = ArcGISServerUtil.decryptPassword(settings.get("agsInternetPassword"));
        label = "ArcGIS Server Internet (" +  url + ")";
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password The password to set.
     */
    void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return Returns the url.
     */
    String getUrl() {
        return url;
    }

    /**
     * @param url The url to set.
     */
    void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return Returns the user.
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user The user to set.
     */
    void setUser(String user) {
        this.user = user;
    }

    /**
     * @return Returns the secure.
     */
    boolean isSecure() {
        return secure;
    }

    /**
     * @param secure The secure to set.
     */
    void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * @return Returns the changedUrl.
     */
    public String getChangedUrl() {
        // Set by connect when a token is obtained, or by setChangedUrl.
        return changedUrl;
    }

	/**
	 * @param changedUrl The changedUrl to set.
	 */
	public void setChangedUrl(String changedUrl) {
		this.changedUrl = changedUrl;
	}
    
}
