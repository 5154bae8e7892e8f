// Stand-in for the platform's file helpers (com.esri.arcgis.carbon.common, not in this repo).
package com.esri.arcgis.carbon.common;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtil {

	/** The file's text, or null when there is no such file. */
	public static String readFileAsString(String path) throws IOException {
		Path p = Path.of(path);
		if (!Files.exists(p)) return null;
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException {
		Path p = Path.of(path);
		if (p.getParent() != null) Files.createDirectories(p.getParent());
		if (!overwrite && Files.exists(p)) return;
		Files.write(p, content.getBytes(StandardCharsets.UTF_8));
	}

	public static void appendStringToFile(String path, String content) throws IOException {
		Path p = Path.of(path);
		if (p.getParent() != null) Files.createDirectories(p.getParent());
		Files.write(p, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	public static void copyFile(String from, String to, boolean overwrite) throws IOException {
		Path t = Path.of(to);
		if (t.getParent() != null) Files.createDirectories(t.getParent());
		if (overwrite) Files.copy(Path.of(from), t, StandardCopyOption.REPLACE_EXISTING);
		else if (!Files.exists(t)) Files.copy(Path.of(from), t);
	}

	public static void createDirIfNotExist(String dir) { new File(dir).mkdirs(); }

	public static boolean deleteDir(String dir) {
		Path p = Path.of(dir);
		if (!Files.exists(p)) return true;
		try (Stream<Path> s = Files.walk(p)) {
			for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.deleteIfExists(x);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean deleteDirWithRetries(String dir, int retries, long sleepMs) {
		for (int i = 0; i < retries; i++) {
			if (deleteDir(dir)) return true;
			try { Thread.sleep(sleepMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
		}
		return false;
	}

	public static boolean deleteFileWithRetries(File f, int retries, int sleepMs) {
		for (int i = 0; i < retries; i++) {
			if (!f.exists() || f.delete()) return true;
			try { Thread.sleep(sleepMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
		}
		return false;
	}

	public static void deleteFiles(String[] paths) {
		for (String p : paths) new File(p).delete();
	}

	/** Every path under the directory, the directory itself left out. */
	public static List<Path> findAllPaths(File dir) throws IOException {
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			return s.filter(p -> !p.equals(dir.toPath())).collect(Collectors.toCollection(ArrayList::new));
		}
	}

	/** Files the filter accepts, searched through all sub-directories. */
	public static List<File> findFiles(File dir, FileFilter filter) {
		List<File> found = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files == null) return found;
		for (File f : files) {
			if (f.isDirectory()) found.addAll(findFiles(f, filter));
			else if (filter.accept(f)) found.add(f);
		}
		return found;
	}

	/** A UNC path (\\host\share) is shared. */
	public static boolean isPathShared(String path) {
		return path != null && (path.startsWith("\\\\") || path.startsWith("//"));
	}

	public static InputStream getFileResourceAsStream(Class<?> cls, String name) {
		InputStream in = cls.getResourceAsStream(name);
		return in != null ? in : cls.getClassLoader().getResourceAsStream(name);
	}
}
