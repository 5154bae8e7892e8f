/*
 * Connects to an ArcGIS server, creates an item index in a server context, and runs one ItemInfo
 * record through add, existence checks, counts, delete and update, printing each result. main
 * builds an instance whose constructor copies paths and labels out of the static strings table.
 * invokeIndexer then calls connectToServer and builds the ItemInfo with a thumbnail from
 * readThumbnailBytes, an envelope and a tag array. It then runs three startIndexing/endIndexing
 * sessions. The strings table and server fields are filled at class load by decodeToChars followed
 * by decodeToString. The constructor also reads SearchClientServer.searchCounter and raises the
 * static SearchRequest.k, which is state shared with the other two classes.
 */
package com.esri.arcgis.search.test;

import com.esri.arcgis.geometry.Envelope;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.search.IItemIndex;
import com.esri.arcgis.search.IItemIndexAdmin;
import com.esri.arcgis.search.IThumbnailInfo;
import com.esri.arcgis.search.ItemInfo;
import com.esri.arcgis.search.JItemIndex;
import com.esri.arcgis.search.SearchRequest;
import com.esri.arcgis.search.ThumbnailInfo;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IStringArray;
import com.esri.arcgis.system.ServerInitializer;
import com.esri.arcgis.system.StrArray;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Sample class that builds an index through JItemIndex and
 * adds, updates and deletes items in it.
 */
public class IndexerClientServer 
{
	/**
	 * Decoded once at class load, before any instance exists; connectToServer passes machineName,
	 * userName and password to initializeServer and then connects to serverName.
	 */
	static String serverName = decodeToString(decodeToChars(""));
	static String machineName = decodeToString(decodeToChars(""));
	static String userName = decodeToString(decodeToChars(""));
	static String password = decodeToString(decodeToChars(""));
	
	/**
	 * Stays null until invokeIndexer stores the result of connectToServer; every server-side
	 * object below is created through it.
	 */
	IServerContext serverContext = null;
	
	/**
	 * Catalog paths serve as the lookup keys for isItemInfoExists and deleteItemInfo, and
	 * updateItemInfo is called with catalogPath restored.
	 */
	String catalogPath;
	String alternateCatalogPath;
	String itemName;
	String title;
	String snippet;
	String tag;
	String description;
	String backupName;
	String thumbnailUrl;
	
	public IndexerClientServer()
	{
		// When the shared counter is nonzero, each construction adds one to SearchRequest.k; for
		// example, counter 2 and k 0 leave k at 1 after one construction.
		int counter = SearchClientServer.searchCounter;
		catalogPath = strings[15];
		alternateCatalogPath = strings[18];
		itemName = strings[11];
		title = strings[13];
		snippet = strings[10];
		tag = strings[12];
		description = strings[17];
		backupName = strings[16];
		thumbnailUrl = strings[14];
		if (counter != 0)
		{
			SearchRequest.k++;
		}
	}
	
	public static void main(String[] args) 
	{
		new IndexerClientServer().invokeIndexer();		
	}
	
	public void invokeIndexer()
	{
		try 
		{
			this.serverContext = connectToServer();
			
			// create JItemIndex object
			System.out.println(strings[7]);
			System.out.println(strings[0] + JItemIndex.class.getName());
			// One server object is cast to two interfaces: the admin view drives folder settings
			// and indexing sessions, and the IItemIndex view does the item calls on that same
			// index.
			Object objRef = serverContext.createObject(JItemIndex.class);
			
			IItemIndexAdmin itemIndexAdmin = (IItemIndexAdmin)objRef;
			IItemIndex itemIndex = (IItemIndex)objRef;
			
			System.out.println(strings[5] + JItemIndex.class.getName());
			
			// Set the folder to use when creating this index.
			itemIndexAdmin.setIndexFolder(strings[2]);
			System.out.println(itemIndexAdmin.getIndexFolder());
			
			System.out.println(itemIndexAdmin.getIndexName());
			
			// create ItemInfo object
			ItemInfo itemInfo = (ItemInfo)serverContext.createObject(ItemInfo.getClsid());
			itemInfo.setName(itemName);
			itemInfo.setCatalogPath(catalogPath);
			itemInfo.setDescription(description);
			itemInfo.setSnippet(snippet);
			
			// create ThumbnailInfo object
			IThumbnailInfo thumbnailInfo = (IThumbnailInfo)serverContext.createObject(ThumbnailInfo.getClsid());
			thumbnailInfo.setURL(thumbnailUrl);
			// The thumbnail file is read here, so a missing file throws before any indexing
			// starts, and the catch below ends the run.
			thumbnailInfo.setEmbeddedData(this.readThumbnailBytes());
			itemInfo.setThumbnailInfoByRef(thumbnailInfo);
			
			// create Envelope object
			IEnvelope envelope = (IEnvelope)serverContext.createObject(Envelope.getClsid());
			// The bounds keep XMin below XMax and YMin below YMax, giving a box about 171850 wide
			// (625163.56 - 453313.30) and 140133 high (5008994.61 - 4868861.68).
			envelope.setXMax(625163.564307109);
			envelope.setYMax(5008994.60861483);
			envelope.setXMin(453313.30186367);
			envelope.setYMin(4868861.67648814);
			itemInfo.setExtentByRef(envelope);
			
			itemInfo.setTitle(title);
			
			// create tags array object
			IStringArray tags = (IStringArray)serverContext.createObject(StrArray.getClsid());
			tags.add(tag);
			itemInfo.setTags(tags);
			
			System.out.println(strings[9] + itemInfo.getName());

			// add record to index and modify/delete some index entries
			itemIndexAdmin.startIndexing(true, false);
			itemIndex.addItemInfo(itemInfo);
			itemInfo.setCatalogPath(alternateCatalogPath);
			itemInfo.setName(strings[4]);
			itemInfo.setTitle(strings[1]);
			itemIndex.addItemInfo(itemInfo);
			itemIndexAdmin.endIndexing();
			
			itemIndexAdmin.startIndexing(false, false);
			
			// Both lines share the label in strings[3]; the first reports catalogPath and the
			// second reports alternateCatalogPath.
			System.out.println(strings[3] + itemIndex.isItemInfoExists(catalogPath));
			System.out.println(strings[3] + itemIndex.isItemInfoExists(alternateCatalogPath));
			
			System.out.println(strings[6] + itemIndex.getItemInfoCount());
			itemIndexAdmin.endIndexing();
		
			// The count is printed once inside the session and again after endIndexing, so the two
			// lines show it before and after the session closes.
			System.out.println(strings[6] + itemIndex.getItemInfoCount());

			// retitle the original item and delete the one at the alternate path
			itemInfo.setTitle(strings[8]);
			itemIndex.deleteItemInfo(alternateCatalogPath);
			
			itemIndexAdmin.startIndexing(false, false);
			// Catalog path and name are set back to the first record's values, so the update
			// addresses the record added first and not the deleted alternate one.
			itemInfo.setCatalogPath(catalogPath);
			itemInfo.setName(itemName);
			itemIndex.updateItemInfo(itemInfo);
			
			System.out.println(strings[6] + itemIndex.getItemInfoCount());
			itemIndexAdmin.endIndexing();
		} 
		catch (Exception e) 
		{
			// Any failure, whether connection, I/O or automation, is only printed: the remaining
			// steps are skipped and main returns normally.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads the whole file named by strings[21]: the array is sized from available(), and
	 * readFully fills it exactly or throws EOFException if the stream ends early.
	 */
	private byte[] readThumbnailBytes() throws FileNotFoundException, IOException 
	{
		byte[] thumbnailData = null;
		String thumbnailFilePath = strings[21];
		
		FileInputStream fis = new FileInputStream(thumbnailFilePath);
		DataInputStream dis = new DataInputStream(fis);
		thumbnailData = new byte[dis.available()];
		dis.readFully(thumbnailData);

		return thumbnailData;
	}
	
	/**
	 * Initializes the server with the credential fields, connects to serverName with a printed
	 * line before and after, and returns a new context from the server object manager.
	 */
	private IServerContext connectToServer() throws IOException,UnknownHostException, AutomationException 
	{
		//Initialize server object before getting any other server connection instances 
		ServerInitializer serverInitializer = new ServerInitializer();
		serverInitializer.initializeServer(machineName, userName, password);
		ServerConnection serverConnection = new ServerConnection();
		System.out.println(strings[19] + serverName);
		serverConnection.connect(serverName);
		System.out.println(strings[20] + serverName);

		return serverConnection.getServerObjectManager().createServerContext("", "");
	}
	
	
	/**
	 * Holds 22 entries, indices 0 to 21. They are read by fixed position as printed labels, the
	 * index folder, item values and the thumbnail path, so reordering the block changes every use.
	 */
	private static final String[] strings;
	static 
	{
		String[] str = 
		{
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")),
			decodeToString(decodeToChars(""))
		};
		strings = str;
	}
	
	/**
	 * Only a one-char input is altered here, and decodeToString xors it again. For example, a
	 * single char at position 0 is xored with 0x72 here and then with 106.
	 */
	private static char[] decodeToChars(String inputString) 
	{
		char[] chArray = inputString.toCharArray();
		int len = chArray.length;
		if (len == 1) // a single char gets an extra xor of its own
		{
			chArray[0] ^= 0x72;
		}
		return chArray;
	}

	/**
	 * Xors the caller's array in place with a key chosen by pos % 5. For example, pos 7 gives 7 %
	 * 5 = 2 and key 60, and pos 10 gives 0 and key 106. The result is interned, so equal strings
	 * share one instance.
	 */
	private static String decodeToString(char[] chArray) 
	{
		String ret;
		int pos = 0;
		int maxVal = chArray.length;

		// the first char is always decoded, even for a short array
		if (maxVal <= 1) {
			maxVal = 1;
		}

		// xor each char with a five-char key
		for (; pos < maxVal; ++pos) {
			// The starting value never survives, because the switch assigns a key for every
			// remainder from 0 to 4.
			int val = 118;
			switch (pos % 5) {
			case 1:
				val = 118; // ^ v
				break;
			case 0:
				val = 106; // ^ j
				break;
			case 2:
				val = 60; // ^ <
				break;
			case 3:
				val = 36; // ^ $
				break;
			default: // case 4:
				val = 114; // ^ r
				break;
			}
			chArray[pos] ^= val; // decoding
		}

		ret = new String(chArray).intern();
		return ret;
	}
}
