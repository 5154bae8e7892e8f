// Stand-in for the GIS engine SDK's marker annotation of an extension class (engine runtime jar, not served).
// The SOE packager (part 006) reads it by reflection.
package com.esri.arcgis.interop.extn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ArcGISExtension {
}
