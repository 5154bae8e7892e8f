package com.esri.arcgis.manager.admin.beans;

import com.esri.arcgis.carto.RasterLayer;
import com.esri.arcgis.datasourcesraster.IRasterProps;
import com.esri.arcgis.datasourcesraster.IRasterPropsProxy;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.manager.util.Util;
import com.esri.arcgis.server.IServerContext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Raster details for the image service publisher of {@link ServerAdmin}. */
public class ImageServiceUtil {

	private ImageServiceUtil() {
	}

	/**
	 * Opens each raster of the map (name to path) in the server context. The result maps each name to its size in
	 * cells ("columns,rows") when checkSize, else to an empty string. JPEG 2000 files are only taken when a JPIP
	 * server is registered (checkJPEG2000).
	 */
	public static Map<String, String> getRasterDataSourceInfo(IServerContext context, Map<String, String> files,
			boolean checkSize, boolean checkJPEG2000) throws IOException {
		Map<String, String> info = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> file : files.entrySet()) {
			String ext = Util.extractFileExt(file.getValue());
			if (!checkJPEG2000 && ext != null && (ext.equalsIgnoreCase("jp2") || ext.equalsIgnoreCase("j2k")))
				continue;
			RasterLayer layer = (RasterLayer) AoUtil.createArcObject(context, RasterLayer.class);
			layer.createFromFilePath(file.getValue());
			IRasterProps props = new IRasterPropsProxy(layer.getRaster());
			info.put(file.getKey(), checkSize ? props.getWidth() + "," + props.getHeight() : "");
		}
		return info;
	}
}
