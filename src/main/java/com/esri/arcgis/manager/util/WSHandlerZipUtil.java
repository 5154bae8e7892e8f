package com.esri.arcgis.manager.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class WSHandlerZipUtil {
    private static Logger logger = Logger.getLogger(WSHandlerZipUtil.class.getName());
    private static final String logPrefix = decodeToString(decodeToChars(""));

    private static String webXmlSuffix = decodeToString(decodeToChars(""));

    private static String excludedEntrySuffix = decodeToString(decodeToChars(""));

    public static Properties getProperties(URL path, String entry) {
        ZipFile zip = null;
        try {
            URI uri = new URI(path.toExternalForm());
            File localFile = new File(uri);
            zip = new ZipFile(localFile);
            Enumeration e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry elt = (ZipEntry) e.nextElement();
                if (elt.getName().endsWith(entry)) {
                    InputStream input = zip.getInputStream(elt);
                    Properties props = new Properties();
                    props.load(input);
                    return props;
                }
            }
            return null;
        } catch (Exception err) {
            logger.log(Level.SEVERE, logPrefix + err);
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException ex) {
                //Do nothing because it is not important.
            }
        }
        return null;
    }

    /**
     * Retrieves web.xml file from WSHandler war file
     *
     * @param path war file path
     * @return web.xml InputStream
     */
    public static InputStream getWebXml(File path) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(path);
            Enumeration e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry elt = (ZipEntry) e.nextElement();
                if (elt.getName().endsWith(webXmlSuffix)) {
                    return zip.getInputStream(elt);
                }
            }
        } catch (Exception err) {
            try {
                zip.close();
            } catch (Exception ex) {
                //do nothing because it is not important
            }

            logger.log(Level.SEVERE, logPrefix + err);
        }
        return null;
    }

    /**
     * Re-creates war file by updating web.xml and properties file inside the war file,
     * leaving out the excluded entries
     *
     * @param srcZipFile                  existing war file
     * @param propertiesFileContentStream properties file content to be included in the war file
     * @param webXmlStream                web.xml content to be included in the war file
     * @param propFileSuffix              properties file suffix
     * @return byte array stream of the updated war file, or null when it could not be rewritten
     */

    public static synchronized ByteArrayOutputStream updateZipExcludeLoginPage(File srcZipFile,
                                                                               ByteArrayOutputStream propertiesFileContentStream,
                                                                               ByteArrayOutputStream webXmlStream,
                                                                               String propFileSuffix) {
        if (propertiesFileContentStream == null && webXmlStream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipFile zf = null;
        ZipOutputStream zout = null;
        try {
            zout = new ZipOutputStream(out);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] buf = new byte[1024 * 2 + 108];
        int size = 0;
        try {
            zf = new ZipFile(srcZipFile);
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry elt = (ZipEntry) e.nextElement();
                if (elt.getName().endsWith(excludedEntrySuffix)) {
                    continue;
                }
                if (elt.getName().endsWith(propFileSuffix) && propertiesFileContentStream != null) {
                    ZipEntry pro = new ZipEntry(elt.getName());
                    pro.setMethod(ZipEntry.DEFLATED);
                    pro.setSize(propertiesFileContentStream.size());
                    pro.setTime(Calendar.getInstance().getTimeInMillis());
                    CRC32 checksum1 = new CRC32(); // compute the checksum and put on the ZIP entry
                    checksum1.update(propertiesFileContentStream.toByteArray());
                    pro.setCrc(checksum1.getValue());

                    zout.putNextEntry(pro);
                    zout.write(propertiesFileContentStream.toByteArray());
                    zout.closeEntry();
                } else if (elt.getName().endsWith(webXmlSuffix) && webXmlStream != null) {
                    // get a new zip entry
                    ZipEntry pro = new ZipEntry(elt.getName());
                    pro.setMethod(ZipEntry.DEFLATED);
                    pro.setSize(webXmlStream.size());
                    pro.setTime(Calendar.getInstance().getTimeInMillis());
                    CRC32 checksum1 = new CRC32(); // compute the checksum and put on the ZIP entry
                    checksum1.update(webXmlStream.toByteArray());
                    pro.setCrc(checksum1.getValue());

                    zout.putNextEntry(pro);
                    zout.write(webXmlStream.toByteArray());
                    zout.closeEntry();
                } else {
                    InputStream istr = zf.getInputStream(elt);
                    elt.setCompressedSize(-1); // recompressed: the source's compressed size need not match
                    zout.putNextEntry(elt);
                    int availableLen = 0;
                    while ((availableLen = istr.read(buf)) != -1) {
                        zout.write(buf, 0, availableLen);
                    }
                }
            }
            zout.close();

        } catch (Exception err) {
            logger.log(Level.SEVERE, logPrefix + err);
            out = null; // an unfinished archive is not handed back
        } finally {
            try {
                if (zf != null) {
                    zf.close();
                }
            } catch (IOException ex) {
                //Do nothing because this exception is not important.
            }
            zf = null;
            return out;
        }
    }

    /**
     * Re-creates war file by updating web.xml and properties file inside the war file
     *
     * @param srcZipFile                  existing war file
     * @param propertiesFileContentStream properties file content to be included in the war file
     * @param webXmlStream                web.xml content to be included in the war file
     * @param propFileSuffix              properties file suffix
     * @return byte array stream of the updated war file, or null when it could not be rewritten
     */

    public static synchronized ByteArrayOutputStream updateZip(File srcZipFile,
                                                               ByteArrayOutputStream propertiesFileContentStream,
                                                               ByteArrayOutputStream webXmlStream,
                                                               String propFileSuffix) {
        if (propertiesFileContentStream == null && webXmlStream == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipFile zf = null;
        ZipOutputStream zout = null;
        try {
            zout = new ZipOutputStream(out);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] buf = new byte[1024 * 2 + 108];
        int size = 0;
        try {
            zf = new ZipFile(srcZipFile);
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry elt = (ZipEntry) e.nextElement();
                if (elt.getName().endsWith(propFileSuffix) && propertiesFileContentStream != null) {
                    // get a new zip entry
                    ZipEntry pro = new ZipEntry(elt.getName());
                    pro.setMethod(ZipEntry.DEFLATED);
                    pro.setSize(propertiesFileContentStream.size());
                    pro.setTime(Calendar.getInstance().getTimeInMillis());
                    CRC32 checksum1 = new CRC32(); // compute the checksum and put on the ZIP entry
                    checksum1.update(propertiesFileContentStream.toByteArray());
                    pro.setCrc(checksum1.getValue());

                    zout.putNextEntry(pro);
                    zout.write(propertiesFileContentStream.toByteArray());
                    zout.closeEntry();
                } else if (elt.getName().endsWith(webXmlSuffix) && webXmlStream != null) {
                    // get a new zip entry
                    ZipEntry pro = new ZipEntry(elt.getName());
                    pro.setMethod(ZipEntry.DEFLATED);
                    pro.setSize(webXmlStream.size());
                    pro.setTime(Calendar.getInstance().getTimeInMillis());
                    CRC32 checksum1 = new CRC32(); // compute the checksum and put on the ZIP entry
                    checksum1.update(webXmlStream.toByteArray());
                    pro.setCrc(checksum1.getValue());

                    zout.putNextEntry(pro);
                    zout.write(webXmlStream.toByteArray());
                    zout.closeEntry();
                } else {
                    InputStream istr = zf.getInputStream(elt);
                    elt.setCompressedSize(-1); // recompressed: the source's compressed size need not match
                    zout.putNextEntry(elt);
                    int availableLen = 0;
                    while ((availableLen = istr.read(buf)) != -1) {
                        zout.write(buf, 0, availableLen);
                    }
                }
            }
            zout.close();

        } catch (Exception err) {
            logger.log(Level.SEVERE, logPrefix + err);
            out = null; // an unfinished archive is not handed back
        } finally {
            try {
                if (zf != null) {
                    zf.close();
                }
            } catch (IOException ex) {
                //Do nothing because this exception is not important.
            }
            zf = null;
            return out;
        }
    }

    private static char[] decodeToChars(String s) {
        char chars[] = s.toCharArray();
        int j = chars.length;
        if (j < 2) {
            chars[0] = (char) (chars[0] ^ '2');
        }
        return chars;
    }

    private static String decodeToString(char chars[]) {
        for (int i = 0, j = chars.length; i < j; i++) {
            char c = chars[i];
            int n = i % 5;
            switch (n) {
                case 0:
                    c = (char) (c ^ '#');
                    break;
                case 1:
                    c = (char) (c ^ '&');
                    break;
                case 2:
                    c = (char) (c ^ '\\');
                    break;
                case 3:
                    c = (char) (c ^ 'x');
                    break;
                default:
                    c = (char) (c ^ '2');
            }
            chars[i] = c;
        }

        return (new String(chars)).intern();
    }
}
