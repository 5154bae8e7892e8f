package com.esri.arcgisws.runtime.resource;

import java.text.MessageFormat;

/** Message texts by key; the key itself is the text where no text is known. */
public final class Messages {

	public static int flowCounter;

	private Messages() {
	}

	public static String getString(String key) {
		return key;
	}

	public static String getMessage(String key, String[] args) {
		return MessageFormat.format(getString(key), (Object[]) args);
	}
}
