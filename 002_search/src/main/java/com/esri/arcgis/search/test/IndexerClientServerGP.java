/*
 * Connects to an ArcGIS server and drives a GPItemIndex object created in that server context
 * through indexing sessions. It sets the index folder and name, then adds one ItemInfo with a
 * thumbnail URL, an extent and tags. A second session checks two catalog paths and the item count;
 * a delete and a third session follow. Connection settings come from the static fields through
 * connectToServer, and every string value passes through the two private static helpers.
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
	static { serverHost = fromXoredChars(toXoredChars("")); }
	/**
	 * The static block above assigns this field at class initialization; a declaration without an
	 * initializer leaves that value in place. The other settings work the same way.
	 */
	static String serverHost;

	static { serverUser = fromXoredChars(toXoredChars("")); }
	static String serverUser;

	static { serverPassword = fromXoredChars(toXoredChars("")); }
	static String serverPassword;

	static { serverDomain = fromXoredChars(toXoredChars("")); }
	static String serverDomain;

	/**
	 * Assigned once per invokeIndexer run; every object the run creates comes from this context.
	 */
	IServerContext serverContext = null;

	/**
	 * Set at construction. Only catalogPath is ever added; altCatalogPath is used just for the
	 * existence check and the delete.
	 */
	String catalogPath = fromXoredChars(toXoredChars(""));
	String altCatalogPath = fromXoredChars(toXoredChars(""));
	String itemName = fromXoredChars(toXoredChars(""));
	String itemTitle = fromXoredChars(toXoredChars(""));
	String itemSnippet = fromXoredChars(toXoredChars(""));
	String itemTag = fromXoredChars(toXoredChars(""));
	String itemDescription = fromXoredChars(toXoredChars(""));
	String unusedText = fromXoredChars(toXoredChars(""));
	String thumbnailUrl = fromXoredChars(toXoredChars(""));

	public IndexerClientServerGP()
	{
		// Reads SearchClientServer's public counter and, if it is nonzero, raises SearchRequest.k
		// by one; IndexerClientServer does the reverse.
		int count = SearchClientServer.instanceCount;
		// SearchRequest.k is bumped while the shared counter is set
		if (count != 0) {
			int requestCounter = SearchRequest.k;
			requestCounter++;
			SearchRequest.k = requestCounter;
		}
	}

	public static void main(String[] args)
	{
		IndexerClientServerGP client = new IndexerClientServerGP();
		client.invokeIndexer();
	}

	public void invokeIndexer()
	{
		try
		{
			// Every later step needs this context; a connection failure skips straight to the
			// catch block.
			serverContext = connectToServer();

			System.out.println(fromXoredChars(toXoredChars("")));
			System.out.println(fromXoredChars(toXoredChars("")) + GPItemIndex.class.getName());

			// Created by class id and cast to the concrete GPItemIndex, so one reference serves
			// both the admin calls and the item calls.
			Object oIndexerGPObject = serverContext.createObject(GPItemIndex.getClsid());

			GPItemIndex itemIndex = (GPItemIndex)oIndexerGPObject;
			System.out.println(fromXoredChars(toXoredChars("")) + GPItemIndex.class.getName());

			// The folder and name are both set before the first session, and then printed back.
			itemIndex.setIndexFolder(fromXoredChars(toXoredChars("")));

			itemIndex.setIndexName(fromXoredChars(toXoredChars("")));

			System.out.println(itemIndex.getIndexFolder());

			System.out.println(itemIndex.getIndexName());

			// define ItemInfo object to add
			ItemInfo item = (ItemInfo)serverContext.createObject(ItemInfo.getClsid());
			item.setName(itemName);
			item.setCatalogPath(catalogPath);
			item.setDescription(itemDescription);
			item.setSnippet(itemSnippet);
			IThumbnailInfo thumbinfo = (IThumbnailInfo)serverContext.createObject(ThumbnailInfo.getClsid());
			thumbinfo.setURL(thumbnailUrl);
			// The thumbnail here carries only a URL; no embedded image bytes are attached.
			item.setThumbnailInfoByRef(thumbinfo);
			IEnvelope iEnvelope = (IEnvelope)serverContext.createObject(Envelope.getClsid());
			// The extent is 171850.26 wide (625163.56 - 453313.30) and 140132.93 high (5008994.61
			// - 4868861.68).
			iEnvelope.setXMax(625163.564307109D);
			iEnvelope.setYMax(5008994.60861483D);
			iEnvelope.setXMin(453313.30186367D);
			iEnvelope.setYMin(4868861.67648814D);
			item.setExtentByRef(iEnvelope);
			item.setTitle(itemTitle);
			IStringArray tags = (IStringArray)serverContext.createObject(StrArray.getClsid());
			tags.add(itemTag);
			item.setTags(tags);

			System.out.println(fromXoredChars(toXoredChars("")) + item.getName());

			// The count is printed inside this session before the add, so it shows what the index
			// held beforehand.
			itemIndex.startIndexing(true, false);

			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.getItemInfoCount());

			// Only one entry is added, under catalogPath, so the altCatalogPath check below
			// reports on a path this run never added.
			itemIndex.addItemInfo(item);

			itemIndex.endIndexing();

			// check, start with false for updating
			itemIndex.startIndexing(false, false);

			// Existence and count are queried in a session opened with false, then the count is
			// printed again after it ends.
			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.isItemInfoExists(catalogPath));
			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.isItemInfoExists(altCatalogPath));
			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.getItemInfoCount());
			itemIndex.endIndexing();
			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.getItemInfoCount());

			// The title is changed on the local object only; it is never written back to the index
			// in this run.
			item.setTitle( fromXoredChars(toXoredChars("")) );
			// Deletes by catalog path before the next session opens; the count printed inside that
			// session follows the delete.
			itemIndex.deleteItemInfo(altCatalogPath);
			itemIndex.startIndexing(false, false);

			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.getItemInfoCount());
			itemIndex.endIndexing();

		}
		catch (Exception e)
		{
			// Any exception stops the sequence where it occurs; it is printed, and the method
			// returns normally.
			e.printStackTrace();

		}
	}

	private byte[] loadFileBytes() throws FileNotFoundException, IOException {
		String thumbnailImage = fromXoredChars(toXoredChars(""));
		FileInputStream fis = new FileInputStream(thumbnailImage);
		DataInputStream dis = new DataInputStream(fis);

		// available() gives the remaining file size, and readFully either fills the whole buffer
		// or throws EOFException.
		byte dataBytes[] = new byte[dis.available()];
		dis.readFully(dataBytes);

		return dataBytes;
	}

	/**
	 * Initializes the server runtime with the domain and credentials before connecting to
	 * serverHost, and returns a new context from its server object manager.
	 */
	private IServerContext connectToServer() throws IOException, UnknownHostException, AutomationException {
		IServerContext serverContext = null;
		ServerInitializer serverInitializer = new ServerInitializer();
		serverInitializer.initializeServer(serverDomain, serverUser, serverPassword);
		ServerConnection conn = new ServerConnection();
		System.out.println(fromXoredChars(toXoredChars("")) + serverHost);
		conn.connect(serverHost);
		System.out.println(fromXoredChars(toXoredChars("")) + serverHost);
		serverContext = conn.getServerObjectManager().createServerContext("", "");
		return serverContext;
	}

	// masks the first char of single-character literals; longer ones pass through
	private static char[] toXoredChars(String s)
	{
	  // Returns an array of length two or more unchanged on the first loop pass.
	  char[] cs = s.toCharArray();
	  int cslen;
	  do {
	    cslen = cs.length;
	    if (cslen >= 2) return cs;
	  } while (cslen == 0);
	  cs[0] = (char)(cs[0] ^ 0x1f);

	  return cs;
	}

	// XORs every char with a repeating five-value key
	private static String fromXoredChars(char[] cs)
	{
	  // Each char is XORed with the value selected by its index mod 5; for example, index 6 gives
	  // 6 % 5 = 1 and uses 127. The array is changed in place, and the result is interned.
	  int cslen = cs.length;
	  int i = 0;
	  do {
	    int j = 0;
	    switch (i % 5) {
	    case 0:
	      j = 88;
	      break;
	    case 1:
	      j = 127;
	      break;
	    case 2:
	      j = 105;
	      break;
	    case 3:
	      j = 18;
	      break;
	    case 4:
	      j = 31;
	    }

	    cs[i] = (char)(cs[i] ^ j);
	    i++;
	  }
	  while (i < cslen);

	  return new String(cs).intern();
	}

}
