// Stand-in for the platform's zip helper (not in this repo).
package com.esri.arcgis.carbon.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	public static void unzip(String zipFile, String targetDir) throws IOException {
		File target = new File(targetDir).getCanonicalFile();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
				File out = new File(target, e.getName()).getCanonicalFile();
				if (!out.toPath().startsWith(target.toPath())) throw new IOException("Bad zip entry " + e.getName());
				if (e.isDirectory()) { out.mkdirs(); continue; }
				out.getParentFile().mkdirs();
				Files.copy(zis, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
