/*
 * Connects to an ArcGIS server and runs one search. It builds a field-to-value map, turns it into
 * a SearchRequest through createSearchRequest, points that request at an index folder made of
 * three path parts, and prints the text returned by SearchHandler.search. Its public static
 * instanceCount is read and written by the constructors of the two indexer classes. All string
 * values come from the two private static helpers.
 */
package com.esri.arcgis.search.test;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.search.SearchHandler;
import com.esri.arcgis.search.SearchRequest;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.ServerInitializer;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class SearchClientServer {
	static { serverHost = fromXoredChars(toXoredChars(""));}
	/**
	 * Assigned by the static block above during class initialization; the declaration has no
	 * initializer, so it keeps that value.
	 */
	static String serverHost;
	static { serverUser = fromXoredChars(toXoredChars(""));}
	static String serverUser; // server user name
	static { serverPassword = fromXoredChars(toXoredChars(""));}
	static String serverPassword; // server password
	static { serverDomain = fromXoredChars(toXoredChars(""));}
	static String serverDomain; // user domain

	IServerContext serverContext = null;

	/**
	 * Public and static, so both indexer constructors read it: IndexerClientServer increments it,
	 * and IndexerClientServerGP tests whether it is nonzero.
	 */
	public static int instanceCount = 0;

	public static void main(String[] args) {
		SearchClientServer client = new SearchClientServer();
		client.invokeSearch();
	}

	public void invokeSearch() {
		try {
			// Opens the server context first; each createObject call below depends on it.
			serverContext = connectToServer();
			
			System.out.println(fromXoredChars(toXoredChars("")));
			System.out.println(fromXoredChars(toXoredChars("")) + SearchRequest.class.getName());
			SearchRequest searchRequestObject = (SearchRequest)serverContext.createObject(SearchRequest.class);
			System.out.println(fromXoredChars(toXoredChars("")) + SearchRequest.class.getName());
			// The map's entries are handed to createSearchRequest, which builds the request
			// actually searched.
			Map<String, String> fieldsToSearch = new HashMap<String, String>();
			fieldsToSearch.put("", fromXoredChars(toXoredChars("")));
			fieldsToSearch.put( "",  fromXoredChars(toXoredChars("")));
			fieldsToSearch.put(fromXoredChars(toXoredChars("")), "");


			SearchRequest search = SearchRequest.createSearchRequest(fieldsToSearch);

			// The three parts are joined with the platform separator, so parts a, b and c give
			// a/b/c on Unix and a\b\c on Windows.
			search.setIndexFolder(fromXoredChars(toXoredChars(""))
					+ File.separator + fromXoredChars(toXoredChars(""))
					+ File.separator + fromXoredChars(toXoredChars("")));

			SearchHandler searchHandler = (SearchHandler)serverContext.createObject(SearchHandler.class);
			System.out.println(fromXoredChars(toXoredChars("")) + SearchHandler.class.getName());

			// search is called on the class with the request built from the map; the returned text
			// is printed unchanged.
			String jsonText = SearchHandler.search(search);
			System.out.println(jsonText);

		}
		catch (Exception e) {
			// Every failure, from connecting to searching, ends here and is only printed.
			e.printStackTrace();
		}
	}

	/**
	 * Initializes the server runtime with domain, user and password, connects to serverHost, and
	 * returns a new context from the server object manager.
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
	  // An array of length two or more is returned unchanged on the first loop pass.
	  char[] cs = s.toCharArray();
	  int cslen;
	  do {
	    cslen = cs.length;
	    if (cslen >= 2) return cs;
	  } while (cslen == 0);
	  cs[0] = (char)(cs[0] ^ 0x14);

	  return cs;
	}

	// XORs every char with a repeating five-value key
	private static String fromXoredChars(char[] cs)
	{
	  // The key repeats every five chars through i % 5; for example, index 9 gives 9 % 5 = 4 and
	  // uses 20. The array is changed in place, and the result is interned.
	  int cslen = cs.length;
	  int i = 0;
	  do {
	    int j = 0;
	    switch (i % 5) {
	    case 0:
	      j = 126;
	      break;
	    case 1:
	      j = 18;
	      break;
	    case 2:
	      j = 100;
	      break;
	    case 3:
	      j = 117;
	      break;
	    case 4:
	      j = 20;
	    }

	    cs[i] = (char)(cs[i] ^ j);
	    i++;
	  }
	  while (i < cslen);

	  return new String(cs).intern();
	}

}
