// Stand-in for the platform's hardware facts of this machine (not in this repo), read from the JVM.
package com.esri.arcgis.carbon.admin.machines;

import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.common.JSONSerializable;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.json.JSONObject;

public class HardwareConfiguration implements JSONSerializable {
	private static final HardwareConfiguration INSTANCE = new HardwareConfiguration();
	private JSONObject facts = new JSONObject();

	public static HardwareConfiguration getInstance() { return INSTANCE; }

	public void update(SiteManager siteManager) {
		com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		facts = new JSONObject().put("cpuCount", os.getAvailableProcessors()).put("systemLoad", os.getSystemLoadAverage())
				.put("totalMemoryMB", os.getTotalMemorySize() / (1 << 20)).put("freeMemoryMB", os.getFreeMemorySize() / (1 << 20))
				.put("freeDiskGB", new File(".").getUsableSpace() / (1L << 30)).put("osName", os.getName());
	}

	public JSONObject toJSON() { return new JSONObject(facts.toString()); }
}
