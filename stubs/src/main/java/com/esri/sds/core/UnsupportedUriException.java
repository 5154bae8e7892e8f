// Stand-in for the platform type com.esri.sds.core.UnsupportedUriException (not in this repository): a resource of the hosted feature service engine that does not exist (the router answers 404).
package com.esri.sds.core;

public class UnsupportedUriException extends Exception {
    public UnsupportedUriException() { }
    public UnsupportedUriException(String message) { super(message); }
}
