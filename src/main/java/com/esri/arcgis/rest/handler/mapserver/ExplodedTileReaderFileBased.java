/*
 * Describes a tile stored as its own file in an exploded cache, locating it with TileUtils and
 * guessing its MIME type from the extension.
 */
package com.esri.arcgis.rest.handler.mapserver;

class ExplodedTileReaderFileBased
{
    public static TileDescriptor getTileDescriptor(int level, long row, long col, String tileImageExtension, String basePath)
    {
        String path = TileUtils.getExplodedPath(basePath, level, row, col, tileImageExtension);
        // The whole extension is matched case-insensitively: png gives image/png, lerc gives
        // octet-stream, any other gives image/jpeg, and null gives null.
        String contentType = tileImageExtension  != null ?  (tileImageExtension.matches("(?i)png") ? "image/png" : tileImageExtension.matches("(?i)lerc") ? "application/octet-stream" : "image/jpeg"): null;
        
        TileDescriptor descriptor = new TileDescriptor();
        descriptor.setTilePath(path).setTileStart(0).setRecordLength(-1).setContentType(contentType);
        
        return descriptor;
    }
}
