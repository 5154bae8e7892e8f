/*
 * Connects to the server, creates a GPItemIndex in a server context, names its folder and index,
 * and runs one ItemInfo record through add, existence checks, counts and a delete, printing each
 * step. The constructor copies values from the static strings table into fields. When
 * SearchRequest.k is nonzero, it also raises SearchClientServer.searchCounter by one, so its
 * effect depends on which sibling classes were constructed earlier. invokeIndexer calls
 * connectToServer first and then runs three startIndexing/endIndexing sessions on the one index
 * object. The strings table and server fields are decoded at class load with the same per-position
 * xor scheme as IndexerClientServer, but with different keys.
 */
package com.esri.arcgis.search.test;

import com.esri.arcgis.geometry.Envelope;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.search.GPItemIndex;
import com.esri.arcgis.search.IThumbnailInfo;
import com.esri.arcgis.search.ItemInfo;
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

public class IndexerClientServerGP 
{
	/**
	 * Decoded at class load and used only by connectToServer for initialization and connection.
	 */
	static String serverName = decodeToString(decodeToChars(""));
	static String machineName = decodeToString(decodeToChars(""));
	static String userName = decodeToString(decodeToChars(""));
	static String password = decodeToString(decodeToChars(""));
	IServerContext serverContext = null;
	
	String catalogPath;
	String alternateCatalogPath;
	String itemName;
	String title;
	String snippet;
	String tag;
	String description;
	String backupName;
	String thumbnailUrl;
	
	public IndexerClientServerGP()
	{
		// The copy is written back only when SearchRequest.k is nonzero. For example,
		// searchCounter 2 with k 1 becomes 3, while k 0 leaves it unchanged.
		int counter = SearchClientServer.searchCounter;
		catalogPath = strings[16];
		alternateCatalogPath = strings[19];
		itemName = strings[15];
		title = strings[14];
		snippet = strings[18];
		tag = strings[12];
		description = strings[13];
		backupName = strings[17];
		thumbnailUrl = strings[11];
		if (SearchRequest.k != 0)
		{
			counter++;
			SearchClientServer.searchCounter = counter;
		}
	}
		
	
	public static void main(String[] args) 
	{
		new IndexerClientServerGP().invokeIndexer();
	}
	
	public void invokeIndexer()
	{
		try 
		{
			serverContext = connectToServer();

			System.out.println(strings[8]);
			System.out.println(strings[5] + GPItemIndex.class.getName());
			
			// create GPItemIndex object
			GPItemIndex gpItemIndex = (GPItemIndex)serverContext.createObject(GPItemIndex.getClsid());
			System.out.println(strings[7] + GPItemIndex.class.getName());
			
			// set index params (folder and name)
			gpItemIndex.setIndexFolder(strings[3]);
			gpItemIndex.setIndexName(strings[1]);
			
			System.out.println(gpItemIndex.getIndexFolder());
			System.out.println(gpItemIndex.getIndexName());
			
			//create ItemInfo object
			ItemInfo itemInfo = (ItemInfo)serverContext.createObject(ItemInfo.getClsid());
			itemInfo.setName(itemName);
			itemInfo.setCatalogPath(catalogPath);
			itemInfo.setDescription(description);
			itemInfo.setSnippet(snippet);
			
			//create ThumbnailInfo object
			IThumbnailInfo thumbnailInfo = (IThumbnailInfo)serverContext.createObject(ThumbnailInfo.getClsid());
			// Here the thumbnail carries only a URL; no embedded data is set on it.
			thumbnailInfo.setURL(thumbnailUrl );
			itemInfo.setThumbnailInfoByRef(thumbnailInfo);
			
			//create Envelope object
			IEnvelope envelope = (IEnvelope)serverContext.createObject(Envelope.getClsid());
		
			envelope.setXMax(625163.564307109);
			envelope.setYMax(5008994.60861483);
			envelope.setXMin(453313.30186367);
			envelope.setYMin(4868861.67648814);
			
			itemInfo.setExtentByRef(envelope);
			itemInfo.setTitle(title);
			
			//create tags object
			IStringArray tags = (IStringArray)serverContext.createObject(StrArray.getClsid());
			tags.add(tag);
			itemInfo.setTags(tags);
			System.out.println(strings[2] + itemInfo.getName());
			
			//start adding records and delete index entries
			gpItemIndex.startIndexing(true, false);
			System.out.println(strings[4] + gpItemIndex.getItemInfoCount());
			
			gpItemIndex.addItemInfo(itemInfo);
			gpItemIndex.endIndexing();
			
			gpItemIndex.startIndexing(false, false);
			System.out.println(strings[0] + gpItemIndex.isItemInfoExists(catalogPath));
			// Only catalogPath is added in this class, so the alternate-path line reports whether
			// the index already held that record.
			System.out.println(strings[0] + gpItemIndex.isItemInfoExists(alternateCatalogPath));
			
			System.out.println(strings[4] + gpItemIndex.getItemInfoCount());
			gpItemIndex.endIndexing();

			// Printed after endIndexing, so the count can be compared with the one taken inside
			// the session.
			System.out.println(strings[4] + gpItemIndex.getItemInfoCount());
			
			// retitle itemInfo and delete the record at the alternate path
			itemInfo.setTitle(strings[6]);
			// The delete runs between sessions, after endIndexing and before the next
			// startIndexing.
			gpItemIndex.deleteItemInfo(alternateCatalogPath);
			
			// reopen the index and report the item count
			gpItemIndex.startIndexing(false, false);
			System.out.println(strings[4] + gpItemIndex.getItemInfoCount());
			gpItemIndex.endIndexing();
			
		} 
		catch (Exception e) 
		{
			// Any failure is printed with its stack trace; the later steps are skipped and main
			// returns normally.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads the whole file named by strings[20] into an array sized from available(); readFully
	 * throws EOFException if fewer bytes arrive.
	 */
	private byte[] readThumbnailBytes() throws FileNotFoundException, IOException 
	{
		byte[] thumbnailData = null;
		String thumbnailFilePath = strings[20];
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
		System.out.println(strings[10] + serverName);
		serverConnection.connect(serverName);
		System.out.println(strings[9] + serverName);

		return serverConnection.getServerObjectManager().createServerContext("", "");
	}

	
	/**
	 * Holds 21 entries, indices 0 to 20, read by fixed position in the constructor, invokeIndexer,
	 * readThumbnailBytes and connectToServer.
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
			decodeToString(decodeToChars(""))
		};
		strings = str;
	}
	
	/**
	 * Only a one-char input is altered, with an extra xor by 0x59 before decodeToString applies
	 * its position key.
	 */
	private static char[] decodeToChars(String inputString) 
	{
		char[] chArray = inputString.toCharArray();
		int len = chArray.length;
		if (len == 1) // a single char gets an extra xor of its own
		{
			chArray[0] ^= 0x59;
		}

		return chArray;
	}
	
	/**
	 * Xors the caller's array in place with keys 50, 86, 74, 77 and 89 for pos % 5 = 0 to 4. For
	 * example, pos 6 gives 1 and key 86. The result is interned.
	 */
	private static String decodeToString(char[] chArray) 
	{
		String ret;
		int pos = 0;
		int maxVal = chArray.length;
		
		// the first char is always decoded, even for a short array
		if (maxVal <= 1) 
		{
			maxVal = 1;
		}
		
		// xor each char with a five-char key
		for (; pos < maxVal; ++pos) 
		{
			// The starting value is always replaced, because the switch covers every remainder
			// from 0 to 4.
			int val = 0x59;
			switch (pos % 5) 
			{
			case 1:
				val = 86; // ^ V
				break;
			case 0:
				val = 50; // ^ 2
				break;
			case 2:
				val = 74; // ^ J
				break;
			case 3:
				val = 77; // ^ M
				break;
			default: // case 4:
				val = 89; // ^ Y
			}
			chArray[pos] ^= val; // decoding
		}

		ret = new String(chArray).intern();
		return ret;
	}
}
