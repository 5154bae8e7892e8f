/*
 * Looks up localized text in a resource bundle and formats it with MessageFormat. The bundle name
 * is rebuilt when the class loads by XOR-ing each character with a key that cycles through five
 * values, and getMessage formats whatever getString returns.
 */
package com.esri.arcgis.search.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

  public static int count;
  private static final String bundleName;

	static {
		// The bundle name is stored XOR-encoded with a five-value key
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 7;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 40;
				break;
			case 3:
				key = 86;
				break;
			default:
				key = 117;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		bundleName = new String(chars).intern();
	}
	
	/**
	 * Static initializers run in source order, so bundleName is already set by the block above
	 * when this lookup runs.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(bundleName);
		
	private Messages() {
	}

	/**
	 * A missing key returns the key wrapped in exclamation marks instead of throwing, so gaps show
	 * up in the output.
	 */
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getMessage(String key, String[] data)
			throws MissingResourceException {
		return MessageFormat.format(getString(key), (Object[]) data);
	}
	
	public static String getMessage(String key, String data)
	        throws MissingResourceException {
	    return getMessage(key, new String[]{data});
	}
	
	
}
