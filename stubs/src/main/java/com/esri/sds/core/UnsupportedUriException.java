// Stand-in for the platform type com.esri.sds.core.UnsupportedUriException (not in this repository): members as its callers in 001_rest use them.
package com.esri.sds.core;

public class UnsupportedUriException extends Exception {
}
