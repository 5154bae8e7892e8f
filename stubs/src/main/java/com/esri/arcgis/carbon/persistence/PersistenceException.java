// Stand-in for the platform's persistence exception (not in this repo).
package com.esri.arcgis.carbon.persistence;

public class PersistenceException extends RuntimeException {
	public PersistenceException(String message) { super(message); }
	public PersistenceException(Throwable cause) { super(cause); }
}
