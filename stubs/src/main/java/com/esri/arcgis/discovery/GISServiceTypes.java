// Stand-in for the platform list of service types (com.esri.arcgis.discovery.GISServiceTypes, platform code not in this repository).
package com.esri.arcgis.discovery;



public enum GISServiceTypes {
    MapServer, FeatureServer, ImageServer, GPServer, GeocodeServer, GeometryServer, GeoDataServer, GlobeServer, NAServer,
    MobileServer, SceneServer, VectorTileServer, StreamServer, KnowledgeGraphServer, RelationalCatalogServer, SymbolServer;
}
