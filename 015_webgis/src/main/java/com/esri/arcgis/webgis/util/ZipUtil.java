/*
 * Creates and extracts ZIP archives on the local file system, and reads one text entry from an
 * archive. zip walks a folder through collectRelativePaths, which gathers slash-separated paths
 * relative to that folder, then writes each path as an entry. packageToZip names the archive from
 * a backup name plus the zipExtension suffix and hands off to zip. unzip streams entries back out
 * and refuses any whose canonical path leaves the output directory, while readZipFile returns the
 * contents of the first matching file entry. All members are static, and the only shared state is
 * the suffix computed once when the class loads.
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Suffix that packageToZip appends to the backup name; assigned once in the static
     * initializer.
     */
    private final static String zipExtension;

    static {
        String decodedValue = "";
        final int i = 98;
        char[] chars= decodedValue.toCharArray();
        int length = chars.length;
        // Each character is XORed with 98 and with a mask chosen by its position modulo 7, so the
        // mask sequence repeats every seven characters; the result is interned.
        for(int index = 0; length > index; index++){
            char encodedChar = chars[index];
            final int key = i;
            int mask;
            switch(index % 7){
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 21;
                    break;
                case 4:
                    mask = 126;
                    break;
                case 5:
                    mask = 40;
                    break;
                default:
                    mask = 15;
                    break;
            }
            chars[index] = (char)(key ^ mask ^ encodedChar);
        }
        zipExtension = new String(chars).intern();
    }

    /**
     * The private constructor keeps the class a holder of static helpers.
     */
    private ZipUtil() {
    }

    /**
     * Writes every collected path under the input folder as an entry of a new archive; when the
     * input is not a directory, no output file is opened and nothing is written.
     */
    public static void zip(String inputFolderAbsolutePath, String outputZipFileAbsolutePath) throws WebGISException, IOException {
        Args.checkForNull(inputFolderAbsolutePath, outputZipFileAbsolutePath);

        byte[] buffer = null;
        File inputFile = new File(inputFolderAbsolutePath);
        ZipOutputStream out = null;

        try {
            if (inputFile.isDirectory()) {
                List<String> fileList = new ArrayList<>();
                collectRelativePaths(inputFolderAbsolutePath, inputFile, fileList);

                // The output file is opened only after the path list is complete, so collection
                // finishes before any bytes are written.
                FileOutputStream fos = new FileOutputStream(outputZipFileAbsolutePath);
                out = new ZipOutputStream(fos);
                buffer = new byte[1024];

                Iterator<String> iterator = fileList.iterator();
                String entryPath;
                while (iterator.hasNext()) {
                    String entryName = iterator.next();
                    entryPath = inputFolderAbsolutePath + "" + entryName;
                    if (new File(entryPath).isDirectory()) {
                        entryName = entryName + "";
                    }

                    // Directories get an entry with no data; only regular files are copied, 1024
                    // bytes at a time.
                    out.putNextEntry(new ZipEntry(entryName));
                    if (!(new File(entryPath)).isDirectory()) {
                        FileInputStream in = new FileInputStream(entryPath);

                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }

                        in.close();
                    }
                }
            }
        } finally {
            // Closing the ZipOutputStream finishes the archive and closes the FileOutputStream
            // beneath it; this runs in finally, so a failed copy still releases the file.
            if (out != null) {
                out.close();
            }

        }

    }

    /**
     * Depth-first walk that adds one relative path for each file and for each empty directory,
     * leaving non-empty directories implicit. The prefix is cut by taking the substring after
     * absolutePath plus one separator character, then backslashes become slashes: for root
     * /data/in and a file at /data/in/a/b.txt, the result is a/b.txt.
     */
    private static void collectRelativePaths(String absolutePath, File rootDirectory, List<String> collectedPaths) {
        if (rootDirectory.isFile()) {
            collectedPaths.add(rootDirectory.getAbsolutePath().substring(absolutePath.length() + 1, rootDirectory.getAbsolutePath().length()).replace('\\', '/'));
        }

        if (rootDirectory.isDirectory()) {
            // list() returns names in no guaranteed order, so entry order follows the file system
            // and is not sorted.
            String[] rootDirItems = rootDirectory.list();
            String[] items = rootDirItems;
            int itemCount = rootDirItems.length;

            // Empty directories are kept as entries of their own
            if (itemCount == 0) {
                collectedPaths.add(rootDirectory.getAbsolutePath().substring(absolutePath.length() + 1, rootDirectory.getAbsolutePath().length()).replace('\\', '/'));
            }

            for (int index = 0; index < itemCount; ++index) {
                String dirItem = items[index];
                collectRelativePaths(absolutePath, new File(rootDirectory.getAbsoluteFile() + "" + dirItem), collectedPaths);
            }
        }

    }


    /**
     * Extracts every entry under outputPath, creating folders as needed and overwriting existing
     * files; on a rejected entry the stream is closed before the IOException is thrown.
     */
    public static void unzip(String zipFilePath, String outputPath) throws Exception {
        Args.checkForNull(zipFilePath, outputPath);
        int BUFFER = 1024;
        FileInputStream fInput = new FileInputStream(zipFilePath);

        ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(fInput));

        ZipEntry entry = null;
        String outputCanonicalPath = new File(outputPath).getCanonicalPath();

        while ((entry = zipInput.getNextEntry()) != null) {

            // Reject entries that would be extracted outside the output directory
            String entryCanonicalPath = new File(outputPath + File.separator + entry.getName()).getCanonicalPath();
            // A separator is appended so that a sibling such as /outside does not pass as inside
            // /out; an entry named ../x under /out resolves to /x and is rejected.
            if (!entryCanonicalPath.startsWith(outputCanonicalPath + File.separator)) {
                zipInput.close();
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            }

            if (entry.isDirectory()) {
                File folderAfterUnzip = new File(outputPath + File.separator + entry.getName());
                folderAfterUnzip.mkdirs();
                continue;
            }

            File file = new File(outputPath + File.separator
                    + entry.getName());
            File parent = file.getParentFile();
            // Parent folders are created here because an archive may list a file before its folder
            // entry, or leave folder entries out.
            if (!parent.exists()) {
                parent.mkdirs();
            }

            File fileAfterUnzip = new File(outputPath + File.separator
                    + entry.getName());
            FileOutputStream foutput = new FileOutputStream(fileAfterUnzip);
            BufferedOutputStream buffer = new BufferedOutputStream(foutput);
            byte[] buf = new byte[BUFFER];
            int len = 0;
            // read returns -1 at the end of the current entry, not the end of the archive, so each
            // pass of this loop copies exactly one entry.
            while ((len = zipInput.read(buf, 0, BUFFER)) != -1) {
                buffer.write(buf, 0, len);
            }
            buffer.flush();
            buffer.close();
            foutput.close();
        }

        /* Close the input stream */
        zipInput.close();

    }

    /**
     * Returns the archive path even when zip wrote nothing because tmpZipDirPath was not a
     * directory.
     */
    public static String packageToZip(String webGISBackUpFolder, String tmpZipDirPath, String backupName) throws Exception {
        String zipFileName = backupName + zipExtension;
        String zipFilePath = webGISBackUpFolder + File.separator + zipFileName;

        zip(tmpZipDirPath, zipFilePath);

        return zipFilePath;
    }

    public static String readZipFile(String zipFileAbsolutePath, String fileNameInZipFileRegex) throws Exception {
        try (ZipFile zipFile = new ZipFile(zipFileAbsolutePath)) {
            // String.matches requires the regex to match the whole entry name, and only the first
            // match in archive order is read.
            ZipEntry fileInsideZipFile = zipFile.stream()
                    .filter(entry -> !entry.isDirectory() && entry.getName().matches(fileNameInZipFileRegex))
                    .findFirst()
                    .get();
            InputStream fileInputStream = zipFile.getInputStream(fileInsideZipFile);
            String fileContents = StreamUtil.readStringFromStream(fileInputStream);
            return fileContents;
        } catch (IOException | NoSuchElementException e) {
            // An unreadable archive, or one with no matching entry, yields null
        }
        // Other exceptions, such as an invalid regex, are not caught and reach the caller.
        return null;
    }
}
