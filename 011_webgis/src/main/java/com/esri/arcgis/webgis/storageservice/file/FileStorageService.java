/*
 * Stores files under a local base directory and makes or restores zip backups there. The
 * constructor requires the base directory from the connection JSON and validates it. It also takes
 * an optional backup file name. put and getAsInputStream turn a key into a path through
 * keyToFullPath, which rejects any path whose canonical form leaves the base directory. putBackup
 * writes a config file, passes the base directory, the local backup folder and a timestamp name to
 * ZipUtil.packageToZip, and reports the outcome in a JSON object. getAndCopyBackup unzips the
 * backup found from the base directory and backup name into a local folder, then reports whether
 * anything was extracted.
 */
package com.esri.arcgis.webgis.storageservice.file;

import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISLogger;
import com.esri.arcgis.webgis.storageservice.ProviderType;
import com.esri.arcgis.webgis.storageservice.StorageService;
import com.esri.arcgis.webgis.util.Args;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;
import com.esri.arcgis.webgis.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class FileStorageService implements StorageService {
	private static final String[] lookupStrings;

	static {
		String[] as = new String[26];
		as[0] = decode("");
		as[1] = decode("");
		as[2] = decode("");
		as[3] = decode("");
		as[4] = decode("");
		as[5] = decode("");
		as[6] = decode("");
		as[7] = decode("");
		as[8] = decode("");
		as[9] = decode("");
		as[10] = decode("");
		as[11] = decode("");
		as[12] = decode("");
		as[13] = decode("");
		as[14] = decode("");
		as[15] = decode("");
		as[16] = decode("");
		as[17] = decode("");
		as[18] = decode("");
		as[19] = decode("");
		as[20] = decode("");
		as[21] = decode("");
		as[22] = decode("");
		as[23] = decode("");
		as[24] = decode("");
		as[25] = decode("");
		lookupStrings = as;
	}

	private static final WebGISLogger logger = WebGISLogger.LOGGER;
	/**
	 * Set only after ValidationUtil.validateDirectory accepts it, and every key path is confined
	 * beneath it.
	 */
	private String basedir = null;
	/**
	 * Stays empty when no name is given or when the named file fails validation; getAndCopyBackup
	 * then passes only the base directory plus a separator to getBackupFilePath.
	 */
	private String backupName = "";

	// XORs every character with a repeating five-step key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 122;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 27;
				break;
			default:
				key = 49;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	public FileStorageService(JSONObject connectionDetails) {
		// A missing or empty base directory stops construction at once; a validation failure is
		// logged and rethrown wrapped in WebGISException.
		String str = connectionDetails.optString(lookupStrings[2]);
		if (StringUtils.isEmpty(str))
			throw new WebGISException(lookupStrings[0]);
		try {
			ValidationUtil.validateDirectory(str);
				this.basedir = str;
		} catch (Exception e) {
			logger.severe(e.getLocalizedMessage());
			throw new WebGISException(e.getLocalizedMessage(), e);
		}
		// Unlike the base directory, a bad backup name is only logged, so construction still
		// succeeds and backupName stays empty.
		str = connectionDetails.optString(lookupStrings[1]);
		if (!(StringUtils.isEmpty(str))) {
			 try {
				ValidationUtil.validateFile(this.basedir + File.separator + str);
				this.backupName = str;
				} catch (Exception e) {
					logger.severe(e.getLocalizedMessage());
			}
		}
		logger.info(lookupStrings[3] + this.basedir);
	}

	public String getBasedir() {
		return this.basedir;
	}

	public String getBackupName() {
		return this.backupName;
	}
	
	@Override
	public void put(String key, File localFile) throws WebGISException {
		logger.finest(lookupStrings[24] + key);
		InputStream in = null;
		OutputStream out = null;
		// The path is resolved and checked first, so a key that escapes the base directory fails
		// before any directory or file is created.
		String str1 = keyToFullPath(key);
		try {
			// Parent directories are created so that nested keys such as a/b/c.dat can be stored;
			// FileOutputStream overwrites an existing target.
			createDirs(str1);
			in = new FileInputStream(localFile);
			out = new FileOutputStream(str1);
			IOUtils.copy(in, out);
		} catch (Exception ex) {
			throw new WebGISException(lookupStrings[25] + str1, ex);
		} finally {
			// Both streams are closed even when opening or copying fails, and closeQuietly
			// tolerates a stream that is still null.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	@Override
	public InputStream getAsInputStream(String key) throws WebGISException {
		logger.finest(lookupStrings[14] + key);
		String str = keyToFullPath(key);
		try {
			// The caller owns the returned stream and must close it.
			return new BufferedInputStream(new FileInputStream(str));
		} catch (FileNotFoundException ex) {
			throw new WebGISException(lookupStrings[16] + str, ex);
		} catch (Exception e) {
			throw new WebGISException(lookupStrings[15] + str, e);
		}
	}

	protected String keyToFullPath(String key) throws WebGISException {
		String fullPath;
		boolean inside;
		try {
			// Forward slashes in keys become the platform separator, so the key dir/file resolves
			// to basedir\dir\file on Windows.
			fullPath = (this.basedir + File.separator + key).replace('/',
					File.separatorChar);
			inside = isInsideBasedir(fullPath);
		} catch (Exception e) {
			// A failure while canonicalizing and a path outside the base raise the same message
			// with the key.
			throw new WebGISException(lookupStrings[5] + key, e);
		}
		if (!inside)
			throw new WebGISException(lookupStrings[5] + key);
		return fullPath;
	}

	private boolean isInsideBasedir(String fullPath) throws java.io.IOException {
		String basePath = new File(String.valueOf(this.basedir))
				.getCanonicalPath();
		String targetPath = new File(fullPath).getCanonicalPath();
		// The trailing separator stops a sibling such as /data/base2 from matching base
		// /data/base, and a key that resolves to /data/base itself is rejected because it lacks
		// the separator.
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	protected void createDirs(String fullpath) throws WebGISException {
		try {
			new File(fullpath).getParentFile().mkdirs();
		} catch (Exception e) {
			throw new WebGISException(lookupStrings[4], e);
		}
	}

	@Override
	public JSONObject getAndCopyBackup(String localRestorePath,
			BackupRestoreMode mode) throws Exception {
		long startTime = System.currentTimeMillis();
		JSONObject backupMetainfoJSON = null;

		if ((StringUtils.isEmpty(this.basedir)))
			throw new WebGISException(
					Messages.EMPTY_PARAMETER.getMessage(lookupStrings[8]));

		String backupFile = WebGISUtil.getBackupFilePath(this.basedir
				+ File.separator + this.backupName, lookupStrings[10]);
		logger.log(Level.INFO,
				Messages.UNZIP_BACKUP_FILE.getMessage(backupFile));
		System.out.println(Messages.UNZIP_BACKUP_FILE.getMessage(backupFile));
		System.out.println();
		// The archive is extracted into localRestorePath, and the elapsed time is recorded before
		// success is judged.
		ZipUtil.unzip(backupFile, localRestorePath);
		String restoreTime = WebGISUtil.getExecutionTime(startTime,
				Messages.UNZIP_TIME_TAKEN, "");
		backupMetainfoJSON = new JSONObject();
		backupMetainfoJSON.put(lookupStrings[13], restoreTime);
		// Success means only that the restore folder holds at least one entry after unzipping.
		if (new File(localRestorePath).list().length > 0) {
			backupMetainfoJSON.put(lookupStrings[12], lookupStrings[9]);
			backupMetainfoJSON.put(lookupStrings[6], localRestorePath);
		} else {
			backupMetainfoJSON.put(lookupStrings[11], lookupStrings[7]);
		}
		return backupMetainfoJSON;
	}

	@Override
	public JSONObject putBackup(String localBackupPath, JSONObject json, BackupRestoreMode mode)
			throws Exception {
		Args.checkForNull(mode);
		JSONObject backupStatus = new JSONObject();
		long startTime = System.currentTimeMillis();
		Date backupDate = new Date(startTime);
		// The timestamp is concatenated with mode.name(), so backups made at the same time in
		// different modes get distinct names.
		String formattedDate = WebGISUtil.normalizeDate(backupDate)
				+ mode.name();

		String webGISConfigJSON = WebGISUtil.storeWebGISConfig(localBackupPath, formattedDate, json, startTime);
		// If the config file was not written, an empty status object is returned and no zip is
		// made.
		if (StringUtils.isEmpty(webGISConfigJSON)
				|| !(new File(webGISConfigJSON).exists()))
			return backupStatus;

		logger.log(Level.FINER, Messages.ZIP_BACKUP_FILE.getMessage());
		System.out.println(Messages.ZIP_BACKUP_FILE.getMessage());
		String backupPath = ZipUtil.packageToZip(this.basedir, localBackupPath, formattedDate);

		String backupTime = WebGISUtil.getExecutionTime(startTime, Messages.ZIP_TIME_TAKEN, "");
		backupStatus.put(lookupStrings[18], backupTime);
		// An empty path from packageToZip marks failure; on success the path and the FileSystem
		// provider type value are recorded.
		if (!(StringUtils.isEmpty(backupPath))) {
			backupStatus.put(lookupStrings[17], lookupStrings[20]);
			backupStatus.put(lookupStrings[21], backupPath);
			backupStatus.put(lookupStrings[23], ProviderType.FileSystem.getValue());
			logger.log(Level.INFO,
					Messages.BACKUP_FILE_CREATE_SUCCESS.getMessage(backupPath));
			System.out.println(Messages.BACKUP_FILE_CREATE_SUCCESS
					.getMessage(backupPath));
			System.out.println();
		} else {
			backupStatus.put(lookupStrings[22], lookupStrings[19]);
		}
		return backupStatus;
	}

	@Override
	public boolean canPut() throws WebGISException {
		// Never returns false: a base directory that is unwritable or empty raises an exception
		// naming the directory.
		if (isWritable(this.basedir))
			return true;
		throw new WebGISException(
				Messages.FILESYSTEM_NO_WRITE_PERMISSION
						.getMessage(this.basedir));
	}

	private boolean isWritable(String dir) throws WebGISException {
		if (!(StringUtils.isEmpty(dir))) {
			File file = new File(dir);
			// Writability is checked on the absolute form of the path through FileUtil.canWrite.
			return FileUtil.canWrite(file.getAbsolutePath());
		}
		return false;
	}
}
