// Stand-in for the platform's jobs-directory scanner (not in this repo). A submitted job is a file
// <priority rank>-<time>-<jobId>.submitted in the JOBS directory (see SystemManager.writeSubmittedJobToDisk); the
// scanner claims one by renaming it to .claimed, so each job runs on one machine only.
package com.esri.arcgis.carbon.admin.execution;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DirJobScanner {
	private final File dir;

	public DirJobScanner(File dir) { this.dir = dir; }

	/** Claims the first submitted job when an executor is free; true when one was queued. */
	public boolean pluckJobsAndPutIntoExecutorQueue(LinkedBlockingQueue<Job> queue, AtomicInteger capacity) throws Exception {
		if (queue.size() >= capacity.get()) return false;
		File[] files = dir.listFiles((d, n) -> n.endsWith(".submitted"));
		if (files == null || files.length == 0) return false;
		Arrays.sort(files);
		for (File f : files) {
			File claimed = new File(dir, f.getName().replace(".submitted", ".claimed"));
			if (!f.renameTo(claimed)) continue;
			String name = claimed.getName();
			String jobId = name.substring(name.indexOf('-', name.indexOf('-') + 1) + 1, name.length() - ".claimed".length());
			queue.put(new Job(jobId, new JSONObject(Files.readString(claimed.toPath()))));
			return true;
		}
		return false;
	}
}
