package com.esri.arcgis.turing.admin.util;

import com.esri.arcgis.carbon.common.OSUtil;
import com.esri.arcgis.turing.admin.TuringAdminProperties;
import com.esri.arcgis.turing.admin.TuringSiteManager;

import java.io.File;

/**
 * Paths of the notebook server's install layout, on top of the platform's: the factory runtimes and samples
 * under etc, the default notebook, the Python runtime with nbconvert and the web server.
 */
public class PathFinder extends com.esri.arcgis.carbon.admin.util.PathFinder {

	public static String getFactoryRuntimesDir() {
		return TuringSiteManager.getFactoryRuntimesDir();
	}

	public static String getFactorySamplesDir() {
		return TuringSiteManager.getFactoryDir() + File.separator + "samples";
	}

	public static String getDefaultNotebookFilePath() {
		return getEtcDir() + File.separator + "ipynb_defaults" + File.separator
				+ TuringAdminProperties.get("DEFAULT_JUPYTER_NEW_NOTEBOOK");
	}

	public static String getRuntimeDir() {
		return getArcGISHomeDir() + File.separator + "framework" + File.separator + "runtime";
	}

	public static String getPythonRuntimePath() {
		return getRuntimeDir() + File.separator + "python";
	}

	public static String getNBConvertPath() {
		return getPythonRuntimePath() + File.separator + (OSUtil.isWindows() ? "Scripts" + File.separator + "jupyter-nbconvert.exe"
				: "bin" + File.separator + "jupyter-nbconvert");
	}

	public static String getWebServerHomeDir() {
		return getRuntimeDir() + File.separator + "tomcat";
	}

	public static String getWebServerConfDir() {
		return getWebServerHomeDir() + File.separator + "conf";
	}
}
