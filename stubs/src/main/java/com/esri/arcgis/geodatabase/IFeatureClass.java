// Stand-in for the GIS engine's COM server API (feature class): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geodatabase;

public interface IFeatureClass {
}
