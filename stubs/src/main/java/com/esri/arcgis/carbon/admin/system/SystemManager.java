// Stand-in for the platform's system manager (not in this repo): server directories of the config store,
// their stamps, and submitted jobs written to the JOBS directory.
package com.esri.arcgis.carbon.admin.system;

import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.SiteManager;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.util.ServerIPUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

public class SystemManager {
	private static final String STAMP = ".site";
	private ConfigStore configStore;

	public void init(ConfigStore configStore, SiteManager siteManager) { this.configStore = configStore; }

	public ServerDirectory getServerDirectory(String id) {
		ServerDirectory d = configStore.getServerDirByName(id);
		if (d == null) throw new AdminException("Server directory '" + id + "' does not exist.");
		return d;
	}

	public ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType type) { return configStore.getAllServerDirs(type); }

	/** Creates each directory and marks it as belonging to this site. */
	public void stampServerDirectories(ServerDirectory[] dirs) {
		for (ServerDirectory d : dirs) {
			try {
				File f = new File(d.getPath());
				f.mkdirs();
				Files.writeString(new File(f, STAMP).toPath(), com.esri.arcgis.carbon.common.IPUtil.getFQLocalHost());
			} catch (Exception e) {
				throw new AdminException(e);
			}
		}
	}

	public void unstampServerDirectories(ServerDirectory[] dirs) {
		for (ServerDirectory d : dirs) new File(d.getPath(), STAMP).delete();
	}

	/** Writes the job for the DirJobScanner; the rank of the priority orders the waiting jobs. */
	public void writeSubmittedJobToDisk(JSONObject request, String jobId, Priority priority) throws Exception {
		ServerDirectory[] jobs = getServerDirectoriesByType(ServerDirectoryType.JOBS);
		if (jobs.length == 0) throw new AdminException("The site has no JOBS server directory.");
		File dir = new File(jobs[0].getPath());
		dir.mkdirs();
		File tmp = new File(dir, jobId + ".tmp");
		Files.writeString(tmp.toPath(), request.toString());
		if (!tmp.renameTo(new File(dir, priority.ordinal() + "-" + System.currentTimeMillis() + "-" + jobId + ".submitted")))
			throw new AdminException("Could not submit job " + jobId);
	}
}
