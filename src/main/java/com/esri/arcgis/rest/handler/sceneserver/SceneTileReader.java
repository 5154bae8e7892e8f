/*
 * Describes a scene tile held on local disk as the whole file under the scene folder. The
 * descriptor gets start 0, the file's full length, a content type guessed from the resource name
 * and the file's modification time.
 */
package com.esri.arcgis.rest.handler.sceneserver;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.mapserver.TileDescriptor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SceneTileReader {

    public static TileDescriptor getTileDescriptor(String tileResource, String sceneResourcePath)
    {
        File sceneFile = null;
        String path = sceneResourcePath + "/" + tileResource;        
        // Rejects resources that resolve outside the scene folder: "../x" under "/data/scene"
        // normalizes to "/data/x" and gets a 404.
        if (!isWithinFolder(sceneResourcePath, path))
            throw new HttpException(404, "Tile not found");
        TileDescriptor td = new TileDescriptor();
        sceneFile = new File(path);
        String mimeType = RUtil.guessContentTypeFromName(tileResource);
        td.setTilePath(path).setTileStart(0L).setRecordLength(sceneFile.length()).setContentType(mimeType).setTileLastModified(sceneFile.lastModified());
        return td;
    }

    private static boolean isWithinFolder(String folder, String path)
    {
        try {
            Path base = Paths.get(String.valueOf(folder)).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so "/data/scene2" is not treated as
            // lying inside "/data/scene".
            return target.startsWith(base);
        }
        catch (RuntimeException e) {
            // A path string that cannot be parsed counts as outside the folder.
            return false;
        }
    }
}
