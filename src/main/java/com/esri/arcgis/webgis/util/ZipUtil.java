/*
 * Builds zip archives from a directory tree and extracts them. zip first collects the relative
 * paths of every file and every empty directory through collectEntries, then writes one entry for
 * each path. unzip streams the entries out and resolves each name through resolveEntry, which
 * keeps it inside the destination folder. readZipFile returns the text of the first file entry
 * whose name matches a regular expression.
 */
package com.esri.arcgis.webgis.util;

import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.arcgis.webgis.WebGISException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	private static final String zipSuffix = "";

	// A utility class should not have a public or default constructor.
	private ZipUtil() {
	}

	/**
	 * Writes nothing and creates no archive when dirPath is not a directory; the check happens
	 * before any output stream is opened.
	 */
	public static void zip(String dirPath, String zipFile) throws WebGISException, IOException {

		Args.checkForNull(dirPath, zipFile);

		File directoryToZip = new File(dirPath);

		List<String> fileList = new ArrayList<String>();

		ZipOutputStream zipOut = null;
		try {

			if (directoryToZip.isDirectory()) {
				collectEntries(dirPath, directoryToZip, fileList);

				FileOutputStream fos = new FileOutputStream(zipFile);
				zipOut = new ZipOutputStream(fos);
				// One 1 KB buffer is reused for every file copied into the archive.
				byte[] buffer = new byte[1024];
				for (String file : fileList) {
					String filePath = dirPath + "" + file;
					if (new File(filePath).isDirectory())
						file += "";

					// Each collected path becomes one entry, so an empty directory still shows up
					// in the archive as an entry of its own.
					zipOut.putNextEntry(new ZipEntry(file));

					if (!new File(filePath).isDirectory()) {
						// Compress files (not directories) only.
						FileInputStream fis = new FileInputStream(filePath);
						int len;
						while ((len = fis.read(buffer)) > 0) {
							zipOut.write(buffer, 0, len);
						}
						fis.close();
					}
				}
			}
		} finally {
			if (zipOut != null)
				zipOut.close();
		}
	}

	/**
	 * Paths are cut after the root path and its separator, with backslashes turned into '/', so
	 * zip entry names stay the same on every platform.
	 */
	private static void collectEntries(final String rootFoldPath, File directoryToZip, List<String> fileList) {
		if (directoryToZip.isFile()) {

			fileList.add(directoryToZip.getAbsolutePath().substring(rootFoldPath.length() + 1, directoryToZip.getAbsolutePath().length())
					.replace('\\', '/'));

		}

		if (directoryToZip.isDirectory()) {
			final String[] directoryList = directoryToZip.list();
			// an empty directory gets an entry of its own
			if (directoryList.length == 0) {
				fileList.add(directoryToZip.getAbsolutePath().substring(rootFoldPath.length() + 1, directoryToZip.getAbsolutePath().length())
						.replace('\\', '/'));
			}

			for (String subDir : directoryList) {
				File f = new File(directoryToZip.getAbsoluteFile() + "" + subDir);
				collectEntries(rootFoldPath, f, fileList);
			}
		}
	}

	/**
	 * Directory entries are created as folders and skipped; for each file entry its parent folders
	 * are created first, then the entry's bytes are copied in 1 KB chunks.
	 */
	public static void unzip(String sourceZipFilePath, String destDirectory) throws Exception {

		Args.checkForNull(sourceZipFilePath, destDirectory);

		FileInputStream fis = new FileInputStream(sourceZipFilePath);
		ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry zEntry = null;
		while ((zEntry = zipIs.getNextEntry()) != null) {
			// handle directory entries
			if (zEntry.isDirectory()) {
				resolveEntry(destDirectory, zEntry.getName()).mkdirs();
				continue;
			}

			File unzipFile = resolveEntry(destDirectory, zEntry.getName());
			File unzipFileDir = unzipFile.getParentFile();
			// ensure existence of directory
			if (!unzipFileDir.exists())
				unzipFileDir.mkdirs();

			FileOutputStream fos = new FileOutputStream(unzipFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			byte data[] = new byte[1024];

			int size;
			while ((size = zipIs.read(data, 0, data.length)) != -1) {
				bos.write(data, 0, size);
			}
			bos.flush();
			bos.close();
			fos.close();
		}
		zipIs.close();
	}

	/**
	 * Compares canonical paths, so names with ".." or links that resolve outside destDirectory
	 * throw an IOException instead of returning a File. For example, "../x" under "/d" resolves to
	 * "/x", which does not start with "/d/". Adding the separator to the prefix keeps a sibling
	 * such as "/d2" from passing as a path inside "/d".
	 */
	private static File resolveEntry(String destDirectory, String entryName) throws IOException {
		String basePath = new File(destDirectory + File.separator).getCanonicalPath();
		File target = new File(destDirectory + File.separator + entryName);
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Returns the archive's path: the backup folder, the platform separator, then backupName
	 * followed by zipSuffix.
	 */
	public static String packageToZip(String webGISBackUpFolder, String tmpZipDirPath, String backupName) throws Exception {
		final String zipFileName = backupName + zipSuffix;
		final String zipFilePath = webGISBackUpFolder + File.separator + zipFileName;

		ZipUtil.zip(tmpZipDirPath, zipFilePath);
		return zipFilePath;
	}

	public static String readZipFile(String zipFilePath, String zipFileEntryName) throws Exception {
		try {
			try (ZipFile zipFile = new ZipFile(zipFilePath);) {
				Predicate<ZipEntry> notDirectory = new Predicate<ZipEntry>() {
					@Override
					public boolean test(ZipEntry t) {
						return !t.isDirectory();
					}
				};

				final Predicate<ZipEntry> nameIs = new Predicate<ZipEntry>() {
					@Override
					public boolean test(ZipEntry entry) {
						// String.matches uses the name as a regular expression that must match the
						// whole entry name, so "config.*" matches "config.json" but not
						// "a/config.json".
						return entry.getName().matches(zipFileEntryName);
					}
				};

				final ZipEntry zipEntry = zipFile.stream().filter(notDirectory.and(nameIs)).findFirst().get();

				return StreamUtil.readStringFromStream(zipFile.getInputStream(zipEntry));
			}
		} catch (IOException | NoSuchElementException e) {
			// A missing match, which makes get() throw NoSuchElementException, and any IO failure
			// both come back as null.
			return null;
		}
	}
}
