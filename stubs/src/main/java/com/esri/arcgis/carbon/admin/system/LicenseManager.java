// Stand-in for the platform's licence manager (the keycode licence system is not in this repo). It ALWAYS refuses:
// no licence is found for any product or version, and no keycode for any feature.
package com.esri.arcgis.carbon.admin.system;

import java.util.List;

public class LicenseManager {
	private static final LicenseManager INSTANCE = new LicenseManager();

	public static LicenseManager getInstance() { return INSTANCE; }

	/** No licence is ever found. */
	public LicenseInfo getLicenseInfo(String productVersion, int licenseVersion, String installDir) { return null; }

	/** No keycode is ever found. */
	public String[] getKeyCodesLicenseStrings(String productVersion, String installDir, List<String> featureNames) { return new String[0]; }
}
