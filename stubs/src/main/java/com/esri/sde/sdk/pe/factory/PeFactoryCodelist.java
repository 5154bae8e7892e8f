// Stand-in for the projection engine code lists: no predefined datum transformations are listed by this stand-in (com.esri.sde.sdk.pe.factory.PeFactoryCodelist, platform code not in this repository).
package com.esri.sde.sdk.pe.factory;



import com.esri.sde.sdk.pe.engine.PeInteger;

public class PeFactoryCodelist {
    public static int[] geogtran(PeInteger count) { count.val = 0; return new int[0]; }
}
