// Stand-in for the node agent's file helpers (the node-agent host program is not in this repo).
package com.esri.arcgis.nodeagent.impl;

import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.logging.Logger;
import com.esri.arcgis.carbon.admin.util.PathFinder;

import java.io.File;
import java.nio.file.Files;

public class NodeAgent {

	public static void removeFileAt(String path, Logger logger) {
		File f = new File(path);
		if (f.isDirectory()) FileUtil.deleteDir(path); else if (f.exists() && !f.delete()) logger.debug("Could not delete " + path);
	}

	/** Deletes every path listed, one a line, in the named file under the install directory, then the file. */
	public static void deleteContentListedInFile(String fileName, Logger logger) {
		File list = new File(PathFinder.getArcGISHomeDir(), fileName);
		if (!list.exists()) return;
		try {
			for (String line : Files.readAllLines(list.toPath())) {
				if (!line.isBlank()) removeFileAt(new File(PathFinder.getArcGISHomeDir(), line.trim()).getPath(), logger);
			}
			removeFileAt(list.getPath(), logger);
		} catch (Exception e) {
			logger.debug(e);
		}
	}
}
