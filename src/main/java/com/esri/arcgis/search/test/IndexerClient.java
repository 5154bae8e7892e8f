/*
 * Command-line client that connects to an ArcGIS server, creates an item index in a server
 * context, sets its folder and adds one ItemInfo entry. The static block fills the message texts,
 * server name and admin credentials by passing each stored string through xorDecodeChars and then
 * decodeString. main builds an instance and calls invokeIndexer, which calls connectToServer first
 * so that serverContext exists before any object is created.
 */
package com.esri.arcgis.search.test;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.search.IItemIndex;
import com.esri.arcgis.search.IItemIndexAdmin;
import com.esri.arcgis.search.ItemInfo;
import com.esri.arcgis.search.JItemIndex;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.ServerInitializer;

import java.io.IOException;
import java.net.UnknownHostException;

public class IndexerClient {

	static String serverName = null;
	static String adminUrl = null;
	static String adminUser = null;
	static String adminPassword = null;
        static
        {
            String as[] = {
                "", "", "", "", "", "", "", "", "", ""
            };
            as[0] = decodeString(xorDecodeChars(""));
            as[1] = decodeString(xorDecodeChars(""));
            as[2] = decodeString(xorDecodeChars(""));
            as[3] = decodeString(xorDecodeChars(""));
            as[4] = decodeString(xorDecodeChars(""));
            as[5] = decodeString(xorDecodeChars(""));
            as[6] = decodeString(xorDecodeChars(""));
            as[7] = decodeString(xorDecodeChars(""));
            as[8] = decodeString(xorDecodeChars(""));
            as[9] = decodeString(xorDecodeChars(""));
            messages = as;
            serverName = decodeString(xorDecodeChars(""));
            adminUrl = decodeString(xorDecodeChars(""));
            adminUser = decodeString(xorDecodeChars(""));
            adminPassword = decodeString(xorDecodeChars(""));
        }

	public static void main(String[] args) {
		
		IndexerClient ic = new IndexerClient();
		ic.invokeIndexer();

	}
	
	IServerContext serverContext = null;

	/**
	 * The single created object is cast to both the admin and the index interfaces, so the folder
	 * setting and the added item apply to the same instance. Any exception is printed and
	 * swallowed, so main returns normally on failure.
	 */
	public void invokeIndexer() {
		try {

			// Connect to the server
			serverContext = connectToServer();

			// Create a new search index
			System.out.println(messages[8]);
			System.out.println(messages[6] + JItemIndex.class.getName());
			Object obj = serverContext.createObject(JItemIndex.class);
			IItemIndexAdmin itemIndexAdmin = (IItemIndexAdmin) obj;
			IItemIndex itemIndex = (IItemIndex) obj;
			
			// Setup the search index
			System.out.println(messages[2] + JItemIndex.class.getName());
			itemIndexAdmin.setIndexFolder(messages[4]);
			System.out.println(itemIndexAdmin.getIndexFolder());
			System.out.println(itemIndexAdmin.getIndexName());
			System.out.println(itemIndex.getItemInfoCount()); // Create ItemInfo instance
			// The ItemInfo is created through the same server context by class id rather than
			// constructed locally.
			ItemInfo ti = (ItemInfo) serverContext.createObject(ItemInfo.getClsid());
			ti.setName(messages[9]);
			ti.setCatalogPath(messages[3]);
			ti.setDescription(messages[5]);
			System.out.println(messages[7] + ti.getName());
			itemIndex.addItemInfo(ti);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * initializeServer must run before connect, and the returned context is what invokeIndexer
	 * uses to create every remote object.
	 */
	private IServerContext connectToServer() throws IOException,
			UnknownHostException, AutomationException {
		
		IServerContext sc = null;
		
		// Initialize the server
		ServerInitializer si = new ServerInitializer();
		si.initializeServer(adminUrl,
				adminUser, 
				adminPassword);
		
		ServerConnection sconn = new ServerConnection();
		System.out.println(messages[1] + serverName);
		sconn.connect(serverName);
		System.out.println(messages[0] + serverName);
		
		sc = null;
		sc = sconn.getServerObjectManager().createServerContext("", "");
		
		return sc;
	}
	
	private static final String[] messages;
    /**
     * Only strings shorter than two characters are XOR-ed with 0x4b; longer input comes back
     * unchanged for decodeString. For example, a one-character string is flipped, and a
     * ten-character string is returned as is.
     */
    private static char[] xorDecodeChars(String encodedStr){
    	char[] s = encodedStr.toCharArray();
        if(s.length < 2) {
            for(int i = 0; i < s.length; i++)
                s[i] = (char)(s[i] ^ 0x4b);
        }
        return s;
    }

    // Reverses the five-value XOR encoding of the stored strings
    private static String decodeString(char tmpk1[]) {
        // The key is picked by position modulo five, so positions 0 and 5 both use 72 and
        // positions 1 and 6 both use 76. The array is changed in place.
        for (int i = 0; i < tmpk1.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 72; break;
                case 1: key = 76; break;
                case 2: key = 32; break;
                case 3: key = 45; break;
                default: key = 75; break;
            }
            tmpk1[i] = (char) (tmpk1[i] ^ key);
        }
        return (new String(tmpk1)).intern();
    }

}
