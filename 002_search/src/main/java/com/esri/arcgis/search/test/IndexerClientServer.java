/*
 * Connects to an ArcGIS server, creates an item index object in that server context, and runs it
 * through a fixed sequence. It builds one ItemInfo with a thumbnail, an extent and tags, then adds
 * it twice under two catalog paths in one indexing session. A second session checks both paths and
 * the item count; afterwards the second path is deleted and the first is updated. The static
 * connection settings feed connectToServer, whose context is kept in serverContext and used for
 * every createObject call. The two private static helpers produce every string value the class
 * uses.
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

public class IndexerClientServer
{
	  static { serverHost = fromXoredChars(toXoredChars("")); }
	/**
	 * The static block above runs first during class initialization; this declaration has no
	 * initializer, so it keeps the value assigned there. The same holds for the three settings
	 * below.
	 */
	static String serverHost;

	static { serverUser = fromXoredChars(toXoredChars("")); }
	static String serverUser;

	static { serverPassword = fromXoredChars(toXoredChars("")); }
	static String serverPassword;

	static { serverDomain = fromXoredChars(toXoredChars("")); }
	static String serverDomain;

	/**
	 * Set at the start of invokeIndexer and used by every createObject call in it; stays null
	 * until connectToServer returns.
	 */
	IServerContext serverContext = null;

	/**
	 * Instance fields are set on construction, before the constructor body runs. catalogPath and
	 * altCatalogPath identify the two index entries that invokeIndexer adds, checks, deletes and
	 * updates.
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

	public IndexerClientServer()
	{
		// Reads the counter owned by SearchClientServer; the GP indexer's constructor works the
		// other way round, raising SearchRequest.k when this counter is nonzero.
		int count = SearchClientServer.instanceCount;
		// shared counter is bumped while SearchRequest.k is set
		if (SearchRequest.k != 0) {
			count++;
			SearchClientServer.instanceCount = count;
		}
	}

	public static void main(String[] args)
	{
		IndexerClientServer client = new IndexerClientServer();
		client.invokeIndexer();
	}

	public void invokeIndexer()
	{
		try
		{
			// Must come first, because every later createObject call needs this context; a failure
			// here goes straight to the catch block.
			serverContext = connectToServer();

			System.out.println(fromXoredChars(toXoredChars("")));
			System.out.println(fromXoredChars(toXoredChars("")) + JItemIndex.class.getName());

			Object oSearchRequest = serverContext.createObject(JItemIndex.class);

			// Both casts apply to the one created object, so the admin calls (folder, sessions)
			// and the item calls act on the same index.
			IItemIndexAdmin indexAdmin = (IItemIndexAdmin)oSearchRequest;
			IItemIndex itemIndex = (IItemIndex)oSearchRequest;

			System.out.println(fromXoredChars(toXoredChars("")) + JItemIndex.class.getName());

			indexAdmin.setIndexFolder(fromXoredChars(toXoredChars("")));
			System.out.println(indexAdmin.getIndexFolder());

			System.out.println(indexAdmin.getIndexName());

			// One ItemInfo is built and reused: after the first add, its catalog path, name and
			// title are changed in place and it is added again.
			ItemInfo item = (ItemInfo)serverContext.createObject(ItemInfo.getClsid());
			item.setName(this.itemName);
			item.setCatalogPath(this.catalogPath);
			item.setDescription(this.itemDescription);
			item.setSnippet(this.itemSnippet);
			IThumbnailInfo thumbinfo = (IThumbnailInfo)serverContext.createObject(ThumbnailInfo.getClsid());
			thumbinfo.setURL(this.thumbnailUrl);
			// Embeds the bytes read by loadFileBytes; an I/O failure there ends the run before any
			// indexing starts.
			thumbinfo.setEmbeddedData(loadFileBytes());
			item.setThumbnailInfoByRef(thumbinfo);
			IEnvelope iEnvelope = (IEnvelope)serverContext.createObject(Envelope.getClsid());
			// The extent spans 625163.56 - 453313.30 = 171850.26 in X and 5008994.61 - 4868861.68
			// = 140132.93 in Y; both added entries carry it, since the same object is reused.
			iEnvelope.setXMax(625163.564307109D);
			iEnvelope.setYMax(5008994.60861483D);
			iEnvelope.setXMin(453313.30186367D);
			iEnvelope.setYMin(4868861.67648814D);
			item.setExtentByRef(iEnvelope);
			item.setTitle(this.itemTitle);
			IStringArray tags = (IStringArray)serverContext.createObject(StrArray.getClsid());
			tags.add(this.itemTag);
			item.setTags(tags);

			System.out.println(fromXoredChars(toXoredChars("")) + item.getName());

			// Both adds happen between this call and endIndexing; the later sessions pass false as
			// the first argument instead.
			indexAdmin.startIndexing(true, false);

			itemIndex.addItemInfo(item);


			// A new catalog path makes the second add a separate entry. The thumbnail, extent,
			// tags, description and snippet carry over unchanged.
			item.setCatalogPath(this.altCatalogPath);
			item.setName( fromXoredChars(toXoredChars("")));
			item.setTitle( fromXoredChars(toXoredChars("")) );

			itemIndex.addItemInfo(item);


			indexAdmin.endIndexing();

			// check start with false for updating
			indexAdmin.startIndexing(false, false);

			// Both paths are checked, so the output shows whether each earlier add landed; the
			// count is printed inside and after the session.
			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.isItemInfoExists(catalogPath));
			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.isItemInfoExists(altCatalogPath));
			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.getItemInfoCount());
			indexAdmin.endIndexing();
			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.getItemInfoCount());

			// test update of an item
			item.setTitle( fromXoredChars(toXoredChars("")) );
			// Removes the second entry, which leaves catalogPath as the target of the update
			// below.
			itemIndex.deleteItemInfo(altCatalogPath);
			indexAdmin.startIndexing(false, false);

			// Restores the first entry's path and name so updateItemInfo targets it, now with the
			// changed title.
			item.setCatalogPath(this.catalogPath);
			item.setName(this.itemName);
			itemIndex.updateItemInfo( item );

			System.out.println(fromXoredChars(toXoredChars("")) + itemIndex.getItemInfoCount());


			indexAdmin.endIndexing();
		}
		catch (Exception e)
		{
			// Any exception from any step ends the sequence at that point; it is only printed, and
			// the method returns normally.
			e.printStackTrace();

		}
	}

	private byte[] loadFileBytes() throws FileNotFoundException, IOException {
		String thumbnailImage = fromXoredChars(toXoredChars(""));
		FileInputStream fis = new FileInputStream(thumbnailImage);
		DataInputStream dis = new DataInputStream(fis);

		// Sizes the buffer from available(), which for a file stream is the bytes remaining;
		// readFully then fills it or throws EOFException if fewer arrive. An empty file yields a
		// zero-length array.
		byte dataBytes[] = new byte[dis.available()];
		dis.readFully(dataBytes);

		return dataBytes;
	}

	/**
	 * Initializes the server runtime with the domain, user and password, then connects to
	 * serverHost; the returned context comes from the connected server object manager.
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
	  // An array of two or more chars is returned unchanged on the first pass through the loop.
	  char[] cs = s.toCharArray();
	  int cslen;
	  do {
	    cslen = cs.length;
	    if (cslen >= 2) return cs;
	  } while (cslen == 0);
	  cs[0] = (char)(cs[0] ^ 'H');

	  return cs;
	}

	// XORs every char with a repeating five-value key
	private static String fromXoredChars(char[] cs)
	{
	  // The char at index i is XORed with the value chosen by i % 5, so the key repeats every five
	  // chars; for example, index 7 gives 7 % 5 = 2 and uses 75. The array is changed in place,
	  // and interning lets equal results share one String instance.
	  int cslen = cs.length;
	  int i = 0;
	  do {
	    int j = 0;
	    switch (i % 5) {
	    case 0:
	      j = 82;
	      break;
	    case 1:
	      j = 99;
	      break;
	    case 2:
	      j = 75;
	      break;
	    case 3:
	      j = 46;
	      break;
	    case 4:
	      j = 72;
	    }

	    cs[i] = (char)(cs[i] ^ j);
	    i++;
	  }
	  while (i < cslen);

	  return new String(cs).intern();
	}
}
