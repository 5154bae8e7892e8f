/*
 * Connects to the server, builds a SearchRequest from a parameter map and an index folder path,
 * runs it through SearchHandler.search and prints the returned string. main creates an instance
 * and calls invokeSearch, which calls connectToServer first. The strings table and server fields
 * are decoded at class load with the same per-position xor scheme as the indexer classes. The
 * public static searchCounter is not written here; IndexerClientServer reads it, and
 * IndexerClientServerGP reads and raises it.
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
	
	static String serverName = decodeToString(decodeToChars(""));
	static String machineName = decodeToString(decodeToChars(""));
	static String userName = decodeToString(decodeToChars(""));
	
	/**
	 * Starts at 0 and changes only when IndexerClientServerGP raises it; IndexerClientServer reads
	 * it to decide whether to raise SearchRequest.k.
	 */
	public static int searchCounter;
	
	static String password = decodeToString(decodeToChars(""));
	IServerContext serverContext = null;
	
	public static void main(String[] args) 
	{
		new SearchClientServer().invokeSearch();
	}

	public void invokeSearch()
	{
		try 
		{
			serverContext = connectToServer();
			System.out.println(strings[10]);
			System.out.println(strings[8] + SearchRequest.class.getName());
			
			// create SearchRequest object
			SearchRequest searchRequest = (SearchRequest)serverContext.createObject(SearchRequest.class);
			System.out.println(strings[5] + SearchRequest.class.getName());
			
			// create a new search with parameter fields
			Map searchParameters = new HashMap();
			searchParameters.put("", strings[4]);
			searchParameters.put("", strings[7]);
			searchParameters.put(strings[6], "");
			searchRequest = SearchRequest.createSearchRequest(searchParameters);
			// The folder is joined from three table entries with the platform separator; for
			// example, parts a, b and c give a/b/c on Unix and a\b\c on Windows.
			searchRequest.setIndexFolder(strings[3] + File.separator + strings[2] +
					File.separator + strings[9]);
			
			// create SearchHandler object
			SearchHandler searchHandler = (SearchHandler)serverContext.createObject(SearchHandler.class);
			System.out.println(strings[5] + SearchHandler.class.getName());
			
			// search query
			String searchResult = SearchHandler.search(searchRequest);
			System.out.println(searchResult);	
		} 
		catch (Exception e) 
		{
			// Any failure is printed with its stack trace, and main returns normally.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Initializes the server with the credential fields, connects to serverName with a printed
	 * line before and after, and returns a new context from the server object manager.
	 */
	private IServerContext connectToServer() throws IOException,UnknownHostException, AutomationException {
		//Initialize server object before getting any other server connection instances
		ServerInitializer serverInitializer = new ServerInitializer();
		serverInitializer.initializeServer(machineName, userName, password);
		ServerConnection serverConnection = new ServerConnection();
		System.out.println(strings[1] + serverName);
		serverConnection.connect(serverName);
		System.out.println(strings[0] + serverName);
		
		return serverConnection.getServerObjectManager().createServerContext("", "");
	}
	
	
	/**
	 * Holds 11 entries, indices 0 to 10, read by fixed position for labels, parameter values and
	 * index folder parts.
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
		};
		strings = str;
	}
	
	/**
	 * Only a one-char input is altered, with an extra xor by 0x2d before decodeToString applies
	 * its position key.
	 */
	private static char[] decodeToChars(String inputString) 
	{
		char[] chArray = inputString.toCharArray();
		int len = chArray.length;
		if (len == 1) // a single char gets an extra xor of its own
		{
			chArray[0] ^= 0x2d;
		}

		return chArray;
	} 
	
	/**
	 * Xors the caller's array in place with keys 40, 64, 81, 69 and 45 for pos % 5 = 0 to 4. For
	 * example, pos 8 gives 3 and key 69. The result is interned.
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
			int val = 0x45;
			switch (pos % 5) 
			{
			case 1:
				val = 64; // ^ @
				break;
			case 0:
				val = 40; // ^ (
				break;
			case 2:
				val = 81; // ^ Q
				break;
			case 3:
				val = 69; // ^ E
				break;
			default: // case 4:
				val = 45; // ^ -
			}
			chArray[pos] ^= val; // decoding
		}

		ret = new String(chArray).intern();
		return ret;
	}
}
