// Stand-in for the GIS engine's password cryptographer (com.esri.arcgis.util.security.Cryptographer), used by the
// web catalog (009) to read encrypted passwords: the same cipher as the IDE plug-in's own Cryptographer (004), so
// a password that plug-in encrypts decrypts here.
package com.esri.arcgis.util.security;

public class Cryptographer extends com.esri.arcgis.server.core.Cryptographer {
}
