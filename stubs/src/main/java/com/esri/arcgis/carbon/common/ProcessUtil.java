// Stand-in for the platform's process helper (not in this repo): runs a command in a directory and collects its output.
package com.esri.arcgis.carbon.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessUtil {
	public static ProcessBuilder generateShellProcessBuilder(String dir, String command, String... args) {
		List<String> cmd = new ArrayList<>();
		cmd.add(command);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		File d = new File(dir);
		if (d.isDirectory()) pb.directory(d);
		return pb;
	}

	/** Starts the process, copies its output (stdout and stderr) and returns its exit code. */
	public static int waitForProcessExec(ProcessBuilder pb, OutputStream out) throws IOException, InterruptedException {
		Process p = pb.start();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		return p.waitFor();
	}
}
