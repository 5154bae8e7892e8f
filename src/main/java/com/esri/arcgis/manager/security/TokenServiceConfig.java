package com.esri.arcgis.manager.security;

import java.io.Serializable;
import java.util.Properties;

/**
 * Token service configuration.
 */
public class TokenServiceConfig implements Serializable
{
	/** Token service type constant. */
	public static String	TOKEN_SERVICE_NONE	= decodeString("".toCharArray());
	/** Token service type constant. */
	public static String	TOKEN_SERVICE_LOCAL	= decodeString("".toCharArray());
	/** Token service type constant. */
	public static String	TOKEN_SERVICE_REMOTE	= decodeString("".toCharArray());
	private static final long	serialVersionUID	= 1L;
	/** The token service web application name. */
	private String tokenServiceWebAppName;
	/** The Token Service URL. */
	private String tokenServiceURL;
	/** The Token Service Type to use. */
	private String tokenServiceType;
	/** an (optional) default URL used for Token Service authentication. */
	private String tokenServiceDefaultUrl;
	/** The server key. */
	private String serverKey;
	/** the short token expiration interval. */
	private String shortExpiration;
	/** the long token expiration interval. */
	private String longExpiration;
	/** the optional store properties.*/
	 private Properties storeProperties;

	 /** Default constructor. */
	 public TokenServiceConfig(){
		 super();
		 tokenServiceType = TOKEN_SERVICE_LOCAL;
	 }

	 /** sets the server key. */
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	/** Sets the short token expiration interval. */
	public void setShortExpiration(String shortExpiration)
	{
		this.shortExpiration = shortExpiration;
	}

	/** Sets the long token expiration interval. */
	public void setLongExpiration(String longExpiration)
	{
		this.longExpiration = longExpiration;
	}

	/**
	 * OPTIONAL. A collection of store properties.
	 */
	public void setStoreProperties(Properties storeProperties)
	{
		this.storeProperties = storeProperties;
	}

	/** @see TokenServiceConfig#getTokenServiceWebAppName*/
	public void setTokenServiceWebAppName(String tokenServiceWebAppName)
	{
		this.tokenServiceWebAppName = tokenServiceWebAppName;
	}

	/** @see TokenServiceConfig#getTokenServiceURL*/
	public void setTokenServiceURL(String tokenServiceURL)
	{
		this.tokenServiceURL = tokenServiceURL;
	}

	/** Sets the token Service Type to use.
	 * @see TokenServiceConfig#getTokenServiceType */
	public void setTokenServiceType(String tokenServiceType){
		this.tokenServiceType = tokenServiceType;
	}

	/** Sets the default token service URL. */
	public void setTokenServiceDefaultUrl(String tokenServiceDefaultUrl)
	{
		this.tokenServiceDefaultUrl = tokenServiceDefaultUrl;
	}

	 /** Gets serverKey*/
	public String getServerKey()
	{
		return this.serverKey;
	}

	/** Gets shortExpiration*/
	public String getShortExpiration()
	{
		return this.shortExpiration;
	}

	/** gets longExpiration*/
	public String getLongExpiration()
	{
		return this.longExpiration;
	}

	/** gets store properties*/
	public Properties getStoreProperties()
	{
		return this.storeProperties;
	}

	/** Gets tokenServiceWebAppName*/
	public String getTokenServiceWebAppName()
	{
		return this.tokenServiceWebAppName;
	}


	 /** Get tokenServiceURL*/
	 public String getTokenServiceURL()
	 {
		 return this.tokenServiceURL;
	}
	/** Gets tokenServiceType*/
	public String getTokenServiceType(){
		return tokenServiceType;
	}
	/** Get token service default URL*/
	public String getTokenServiceDefaultUrl()
	{
		return tokenServiceDefaultUrl;
	}
	
	private static String decodeString(char[] strChars) {
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 39;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 102;
					break;
			}
			strChars[i] = (char) (strChars[i] ^ key);
			i++;
		} while (i < strChars.length);
		return (new String(strChars)).intern();
	}
}
