// Stand-in for the projection engine error (com.esri.sde.sdk.pe.engine.PeProjectionException, platform code not in this repository).
package com.esri.sde.sdk.pe.engine;



public class PeProjectionException extends Exception {
    public PeProjectionException(String m) { super(m); }
    public PeProjectionException(String m, Throwable c) { super(m, c); }
}
