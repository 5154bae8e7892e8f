// Stand-in for the platform's log code interface (not in this repo): a number and a localized message.
package com.esri.arcgis.carbon.logging;

public interface LogCode {
	int value();
	String message();
	LogCode params(Object... params);
}
