/*
 * Builds a TileDescriptor for a scene tile stored as a blob in a cloud bucket. It reads the blob
 * through an ExplodedTileReader whose file factory is made from the given storage type and
 * connection string. The tile's stream, length, last-modified time and content headers are copied
 * into the descriptor, and any failure yields null instead of an exception.
 */
package com.esri.arcgis.rest.handler.sceneserver;

import com.esri.arcgis.discovery.cache.CacheRandomAccessFile;
import com.esri.arcgis.discovery.cache.CacheRandomAccessFileFactory;
import com.esri.arcgis.discovery.cache.ExplodedTileReader;
import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.discovery.cache.TileReader;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.mapserver.TileDescriptor;

import java.io.File;
import java.util.logging.Level;

public class SceneTileCloudReader
{
    public static TileDescriptor getTileDescriptor(String tileResource, String bucketName,
            CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString)
    {
        // Passes a null etag, so the read is not made conditional on a known version.
        return getTileDescriptor(tileResource, bucketName, cacheRandomAccessFileType, connectionString, null);
    }
    
    public static TileDescriptor getTileDescriptor(String tileResource, String bucketName,
            CacheRandomAccessFile.CacheRandomAccessFileType cacheRandomAccessFileType, String connectionString,
            String etag)
    {
        String resourceKey = null;
        try {
            TileReader ter = new ExplodedTileReader(bucketName);
            ter.setCacheRandomAccessFileFactory(new CacheRandomAccessFileFactory(cacheRandomAccessFileType, connectionString));
            TileDescriptor td = new TileDescriptor();
            // The key joins bucket and resource, and the replace collapses a doubled slash: bucket
            // "b" with resource "/nodes/0" gives "b//nodes/0", then "b/nodes/0".
            resourceKey = bucketName + "/" + tileResource;
            resourceKey = resourceKey.replace("//", "/");
            Tile blobTile = ter.readMapTile(resourceKey, etag);
            td.setInputStream(blobTile);
            String mimeType = blobTile.getContentType();
            String mimeEncoding = blobTile.getContentEncoding();
            String contentDisposition = blobTile.getContentDisposition();
            // The setters chain, so the length and modification time come straight from the blob's
            // metadata rather than from a stream read.
            td.setRecordLength(blobTile.getContentLength()).setTileLastModified(blobTile.getLastModifiedDateTime());
            td.setContentType(mimeType);
            td.setContentEncoding(mimeEncoding);
            td.setContentDisposition(contentDisposition);
            return td;
        }
        catch (Exception e) {
            // resourceKey is still null in this message when the failure happens before the key is
            // built.
            RUtil.logger().log(Level.FINE, "Exception in getting TileDescriptor for resource " + resourceKey, e);
        }
        return null;
    }
}
