// Stand-in for the projection engine integer holder (com.esri.sde.sdk.pe.engine.PeInteger, platform code not in this repository).
package com.esri.sde.sdk.pe.engine;



public class PeInteger { public int val; }
