/*
 * Packages a jar of server object extensions into a .soe archive. main checks four arguments and
 * parses the property string into a sorted map. processSoes then finds the ArcGIS runtime jar
 * through environment variables and loads it, plus any lib jars, through callBootstrapper. It
 * moves a resources folder out of the SOE jar and scans the jar's classes for annotated
 * extensions, collecting them in a SoeJarInfo. It can generate SOAP stubs, writes Config.xml from
 * the map and annotation values, and zips Install, Resources, Config.xml and lib jars. The class
 * loaders, the derived paths and libjars are shared instance state, so these steps must run in
 * this order.
 */
package com.esri.arcgis.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance serves one packaging run: the constructor fixes every working path, and the loaders
 * and libjars are filled as processSoes proceeds.
 */
public class SOEPackager {

    /**
     * Names of the elements and attributes written into Config.xml, and the fixed values some of
     * them take.
     */
    public final static String ESRI_CONFIGURATION = "ESRI.Configuration";
    public final static String ADDINS_NAMESPACE = "http://schemas.esri.com/Desktop/AddIns";
    public final static String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema-instance";

    public final static String TARGET = "Target";
    public final static String TARGETS = "Targets";
    public final static String CONFIG_XML_FILENAME = "Config.xml";
    public final static String ADDIN = "AddIn";
    public final static String ADDIN_LANGUAGE = "language";
    public final static String ADDIN_LANGUAGE_JAVA = "Java";
    public final static String SERVER_OBJECT_TYPE = "ServerObjectType";
    public final static String SERVER_OBJECT_TYPE_MAPSERVER = "MapServer";
    public final static String SERVER_OBJECT_TYPE_IMAGESERVER = "ImageServer";
    public final static String NAME = "Name";
    public final static String EXTENSION_TYPES = "ExtensionTypes";
    public final static String EXTENSION_TYPE = "ExtensionType";
    public final static String ID = "id";
    public final static String CLASS = "class";
    public final static String LIBRARY = "library";
    public final static String DESCRIPTION = "Description";
    public final static String DISPLAYNAME = "DisplayName";
    public final static String PROPERTIES = "Properties";
    public final static String PROPERTY = "Property";
    public final static String CUSTOM_PROPERTY = "hasManagerPropertiesConfigurationPane";
    public final static String VALUE = "Value";
    public final static String INFO = "Info";
    public final static String DEFAULT_WEB_CAPABLITIES = "DefaultWebCapabilities";
    public final static String ALL_WEB_CAPABILITIES = "AllWebCapabilities";
    public final static String SUPPORTS_REST = "SupportsREST";
    public final static String SUPPORTS_SOAP = "SupportsSOAP";
    public final static String SUPPORTS_INTERCEPTOR = "SupportsInterceptor";
    public final static String RESOURCES = "Resources";
    public final static String WSDL = "WSDL";
    /**
     * Names of environment variables that processSoes and generateStubs read to locate the runtime
     * and tool jars.
     */
    public final static String AGSDEVKITJAVA = "AGSDEVKITJAVA";
    public final static String AGSSERVER = "AGSSERVER";
    public final static String AGSDESKTOPJAVA = "AGSDESKTOPJAVA";
    public final static String AGSENGINEJAVA = "AGSENGINEJAVA";
    public final static String INSTALL = "Install";
    /**
     * File extension of the archive that createZip writes, as outputDir/<jar name without
     * extension>.soe.
     */
    public static final String ZIP_EXTENSION = "soe";

    /**
     * Decides which ServerObjectType group an extension goes under in Config.xml; getServiceType
     * returns ImageService only for a matching annotation value, otherwise MapService.
     */
    private enum SERVICE_TYPES {
        MapService, ImageService
    }

    /**
     * Folder names, relative to the output directory, that createZip adds under the same entry
     * name.
     */
    public static final String[] zipFolders = {INSTALL};
    /**
     * File names, relative to the output directory, that createZip adds at the archive root.
     */
    public static final String[] zipFiles = {CONFIG_XML_FILENAME};

    /**
     * Caller's map, changed in place: the constructor adds AddInID, and generateXml writes each
     * key except Targets and libjars as an element, in the map's own iteration order.
     */
    public Map<String, String> configProp;
    public String outputDirpath; //Output Directory
    public String resourcesDirpath;
    public String jdkPath;
    /**
     * outputDir/Install, the folder holding the SOE jar to be zipped; createZip deletes it when
     * done.
     */
    String installpath;
    public String soeJarFilepath;

    
    /**
     * Rebuilt by every callBootstrapper call with one more URL; used to load Bootstrapper,
     * ServerObjectExtProperties and StubGen.
     */
    URLClassLoader runtimeClassLoader;

    /**
     * Loader returned by Bootstrapper for the SOE jar; processSoes loads every class of the jar
     * through it.
     */
    ClassLoader soeJarClassLoader;

    /**
     * Set from the space-separated libjars property in processSoes and generateStubs; createZip
     * reads it to put the same jars under Install.
     */
    String[] libjars = null;

    /**
     * Scratch folder outputDir/soeContents that holds the unzipped jar, ResourcesTemp and
     * Resources; processSoes deletes it in its finally block.
     */
    String soeContentsPath;
    

    /**
     * Same as the four-argument constructor with no JDK path.
     */
    public SOEPackager(String outputDir, String soeJarFilepath, Map<String, String> configProp) {
        //Constructor without param of jdkPath
        this(outputDir, soeJarFilepath, configProp,null);
    }
    /**
     * Derives all working paths from outputDir, e.g. "/out" gives /out/Install, /out/soeContents
     * and /out/soeContents/Resources, then checks the JDK version.
     */
    public SOEPackager(String outputDir, String soeJarFilepath, Map<String, String> configProp,String jdkPath) {
        this.outputDirpath = outputDir;
        this.soeJarFilepath = soeJarFilepath;
        this.configProp = configProp;
        if (this.configProp != null) {
            // A fresh random UUID in braces replaces any AddInID the caller passed, so each run
            // gets a new id.
            this.configProp.put("AddInID", "{" + UUID.randomUUID().toString() + "}");
        }
        this.installpath = outputDirpath + File.separator + INSTALL;
        this.soeContentsPath = outputDirpath + File.separator + "soeContents";
        this.resourcesDirpath = soeContentsPath + File.separator + RESOURCES;
        System.out.println("jdk path SOEPackager Constructor:"+jdkPath);
        //If jdkPath is provided, then check for JDK version
        this.jdkPath = jdkPath; 
        // checkJDKVersion runs in both branches; an empty path is passed on as null.
        if(jdkPath != null && jdkPath.length()>0)
            SOEPackagerUtil.checkJDKVersion(jdkPath); 
        else{
            SOEPackagerUtil.checkJDKVersion(null);
        }
    }

    /**
     * Every call adds jarPath to the jars of a rebuilt class loader (runtimeClassLoader). Every call, including those for
     * lib jars, builds soeJarClassLoader again from soeJarFilepath and replaces the loader set by
     * the call before.
     */
    public void callBootstrapper(String jarPath) throws Exception {
        File f = new File(jarPath);
        if (runtimeClassLoader == null) {
            // The system class loader is no URLClassLoader on Java 9 and later, so the runtime jar
            // goes into a loader of its own whose parent is the system class loader.
            runtimeClassLoader = new URLClassLoader(new URL[]{f.toURI().toURL()}, ClassLoader.getSystemClassLoader());
        } else {
            // Copies the current URLs and appends the new jar, e.g. after the runtime jar and one
            // lib jar the new loader lists both.
            URL[] urls = Arrays.copyOf(runtimeClassLoader.getURLs(), runtimeClassLoader.getURLs().length + 1);
            urls[urls.length - 1] = f.toURI().toURL();
            runtimeClassLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
        }

        Class<?> cls = runtimeClassLoader.loadClass("com.esri.arcgis.interop.extn.Bootstrapper");
        Class<?> types[] = new Class<?>[]{String.class};
        Method method = cls.getMethod("loadExtensionJarInCustomClassLoader", types);
        System.getenv(AGSDEVKITJAVA);
        Object[] objects = new Object[]{soeJarFilepath};
        // The loader returned here replaces the one from any earlier call, so after processSoes
        // loads its lib jars the last call's loader is the one used.
        this.soeJarClassLoader = (ClassLoader) method.invoke(cls, objects);
    }

    /**
     * All callers read an annotation member with no arguments, so argTypes and args are null and
     * the cast passes no arguments. The method is looked up on ServerObjectExtProperties as loaded
     * by runtimeClassLoader. If o's class comes from a different loader, invoke throws
     * IllegalArgumentException.
     */
    public Object invokeMethods(Object o, String methodname, Class<?> argTypes, String[] args) throws Exception {
        Method m = null;
        // The annotation type is loaded through runtimeClassLoader, so calls only work after
        // callBootstrapper has run.
        Class<?> c = runtimeClassLoader.loadClass("com.esri.arcgis.interop.extn.ServerObjectExtProperties");
        if (argTypes == null) {
            m = c.getDeclaredMethod(methodname);
        } else {
            m = c.getDeclaredMethod(methodname, argTypes);
        }
        // Casting null to Object[] makes invoke pass no arguments rather than one null argument.
        return m.invoke(o, (Object[]) args);
    }

    /**
     * Returns the annotation itself when its type is ServerObjectExtProperties, otherwise null.
     * Comparing by type name, case-insensitively, lets a match succeed whichever loader defined
     * the annotation type.
     */
    private static Object getSOEPropertiesFromAnnotation(Annotation annotation) throws Exception {
        if (annotation.annotationType().getName().equalsIgnoreCase("com.esri.arcgis.interop.extn.ServerObjectExtProperties")) {
            return annotation;
        }
        return null;
    }

    /**
     * The jar is unzipped to soeContents/jar. If it holds a resources folder, the jar is rebuilt
     * into Install without that folder. Otherwise the original jar is copied to Install. Rebuild
     * errors are passed to the caller, and the unzipped folder is always removed.
     */
    public void extractCustomProperties(String soeJarFileName, SoeJarInfo soeJarInfo) throws Exception {
        String soeJarContentsPath = soeContentsPath + File.separator + "jar";
        // Unzips into soeContents/jar, the folder that hasCustomPropertiesDir inspects next.
        SOEPackagerUtil.unzip(soeJarFilepath, soeJarContentsPath);
        try {
            //Copy original SOE jar file to install directory.
            File installDir = new File(this.installpath);
            if (!installDir.exists()) {
                installDir.mkdirs();
            }
            String customPropDir = this.hasCustomPropertiesDir();
            if (customPropDir!=null && customPropDir.length()>0) {
                File soeJarContentDir = new File(soeJarContentsPath);
                // The parent of soeContents/jar is soeContents, so the resources go to
                // soeContents/ResourcesTemp, where updateCustomProperties later looks for them.
                SOEPackagerUtil.copyDir(customPropDir, soeJarContentDir.getParent() + File.separator + "ResourcesTemp");
                // Deleting the folder from the unzipped tree before rebuilding keeps the resources
                // out of the jar placed in Install.
                SOEPackagerUtil.deleteDir(customPropDir);
                try{
                    if(soeJarContentDir.exists()){
                            // On Windows the jar tool path and the target path are wrapped in
                            // quotes; on other systems they are passed bare.
                            String jarCmd = "\"" + SOEPackagerUtil.jar + "\"";
                            String installDirCmd = "\"" + installDir + File.separator + soeJarFileName + "\"";
                            if (!SOEPackagerUtil.isWindows()) {
                                jarCmd = SOEPackagerUtil.jar;
                                installDirCmd = installDir + File.separator + soeJarFileName;
                            }
                            // jar -cvfm creates the named jar verbosely, reusing the unzipped
                            // META-INF/MANIFEST.MF; -C with "." adds everything left in the
                            // unzipped folder.
                            String[] cmd = {jarCmd, "-cvfm",installDirCmd, soeJarContentsPath + File.separator + "META-INF" + File.separator + "MANIFEST.MF", "-C", soeJarContentsPath, "."};
                             SOEPackagerUtil.invokeCommand("jar", cmd);
                    }
                }catch(Exception e){
                    throw e;
                }
            } else {
                if (!this.soeJarFilepath.equalsIgnoreCase(installpath)) {
                    SOEPackagerUtil.copyFile(this.soeJarFilepath, installpath, true);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Only the unzipped jar is removed here; ResourcesTemp stays for
            // updateCustomProperties.
            SOEPackagerUtil.deleteDir(soeJarContentsPath);
        }
    }

    /**
     * Copies each found extension's resource folder from ResourcesTemp into Resources, so it must
     * run after the scan fills the class list. For example, com.acme.MySoe maps to
     * soeContents/ResourcesTemp/com/acme/MySoe, which is copied to
     * soeContents/Resources/com/acme/MySoe.
     */
    public void updateCustomProperties(String soeJarFileName, SoeJarInfo soeJarInfo) throws Exception {
        String soeContentsTempResPath = soeContentsPath + File.separator + "ResourcesTemp";
        File soeContentsTempRes = new File(soeContentsTempResPath);
        try {
            if (soeContentsTempRes.exists()) {
                List<Class<?>> clazz = soeJarInfo.getSoeClassesList();
                for (Class<?> claz : clazz) {
                    String path = claz.getName().replace(".", "/");
                    File soePropDir = new File(soeContentsTempRes + File.separator + path);
                    if (soePropDir.exists()) {
                        File resourcesDirSoepath = new File(resourcesDirpath + File.separator + path);
                        resourcesDirSoepath.mkdirs();
                        SOEPackagerUtil.copyDir(soePropDir.getPath(), resourcesDirSoepath.getPath());
                    }

                }
            }
        } catch (Exception e) {
            // Failures are only printed; packaging carries on without the custom property pages.
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole build in order: load the runtime and lib jars, extract resources, scan
     * classes, copy resource pages, generate stubs if needed, write Config.xml, zip, then remove
     * the temporary outputs.
     */
    public void processSoes() throws Exception {
        //Output Config.xml for SOE Properties
        SoeJarInfo soeJarInfo = new SoeJarInfo();
        JarFile jarFile = null;
        try {
            //Create Output directories
            File resourcesDir = new File(resourcesDirpath);
            // Creating soeContents/Resources up front means generateXml can copy WSDL files into
            // it and createZip finds it.
            if (!resourcesDir.exists()) {
                resourcesDir.mkdirs();
            }
            File outputDir = new File(outputDirpath);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            //load core arcobjects jar
            String jarPath = "";
            Map<String, String> envProps = System.getenv();
            // The checks run in a fixed order: AGSSERVER first, then AGSDESKTOPJAVA, AGSENGINEJAVA
            // and ENTDEVKITJAVA. Each value is joined with no separator, so it must end with one,
            // e.g. AGSSERVER=/opt/arcgis/server/ gives
            // /opt/arcgis/server/framework/lib/arcobjects.jar.
            if (envProps.containsKey(AGSSERVER)) {
                jarPath = envProps.get(AGSSERVER) + "framework" + File.separator + "lib" + File.separator + "arcobjects.jar";
            } else if (envProps.containsKey(AGSDESKTOPJAVA)) {
                jarPath = envProps.get(AGSDESKTOPJAVA) + "java" + File.separator + "lib" + File.separator + "arcobjects.jar";
            } else if (envProps.containsKey(AGSENGINEJAVA)) {
                jarPath = envProps.get(AGSENGINEJAVA) + "java" + File.separator + "lib" + File.separator + "arcobjects.jar";

            } else if (envProps.containsKey("ENTDEVKITJAVA")) {
                jarPath = envProps.get("ENTDEVKITJAVA") + "java" + File.separator + "tools" + File.separator + "arcgis-enterprise-sdk.jar";
            }

            if (!jarPath.isEmpty() && new File(jarPath).exists()) {
                callBootstrapper(jarPath);
            } else {
                System.err.println("No ArcGIS runtime found on this computer.");
                // System.exit does not return, so the finally cleanup below does not run on this
                // path.
                System.exit(-1);
            }

            //Evaluate libjars and include to the classloader
            if (this.configProp.containsKey("libjars") && configProp.get("libjars").length() > 0) {
                libjars = configProp.get("libjars").split(" ");
                for (String zipFile : libjars) {
                    if (zipFile.length() > 0) {
                        File zfile = new File(zipFile);
                        if (zfile.exists()) {
                            callBootstrapper(zfile.getAbsolutePath());
                        }
                    }
                }
            }
            File soeJarFile = new File(soeJarFilepath);
            if (!soeJarFile.exists()) {
                throw new FileNotFoundException(soeJarFile.getPath());
            }
            // Resources are extracted before the jar is opened for scanning; the scan reads the
            // original jar at soeJarFilepath, not the rebuilt copy in Install.
            extractCustomProperties(soeJarFile.getName(), soeJarInfo);
            jarFile = new JarFile(soeJarFilepath);
            soeJarInfo.setName(soeJarFile.getName());
            //get soe info from the entries of the jar file
            Enumeration<JarEntry> jarContents = jarFile.entries();
            while (jarContents.hasMoreElements()) {
                ZipEntry zipEntry = jarContents.nextElement();
                // Any entry name ending in .wsdl sets the flag once; later entries do not reset
                // it.
                if (soeJarInfo.isContainsWSDL() == false && zipEntry.getName().endsWith(".wsdl")) {
                    soeJarInfo.setContainsWSDL(true);
                }
                if (!zipEntry.isDirectory()) {
                    String fileName = zipEntry.getName();
                    //Check for .class files
                    if (fileName.endsWith(".class")) {
                        // Turns the entry path into a class name, e.g. com/acme/MySoe.class
                        // becomes com.acme.MySoe. Nested classes such as Outer$Inner.class are
                        // loaded too.
                        String soeFullyQualifiedName = fileName.replace('/', '.').substring(0, fileName.length() - ".class".length());
                        // Every class in the jar is loaded, so one that cannot be found fails the
                        // whole run through the ClassNotFoundException handler below.
                        Class<?> classDef = soeJarClassLoader.loadClass(soeFullyQualifiedName);
                        Class<?> arcgisextn = soeJarClassLoader.loadClass("com.esri.arcgis.interop.extn.ArcGISExtension");
                        // Interfaces are skipped even when they carry the ArcGISExtension
                        // annotation.
                        if (!classDef.isInterface() && classDef.isAnnotationPresent((Class<? extends Annotation>) arcgisextn)) {
                            System.out.println("Found SOE with Class Name :" + classDef.getPackage().getName() + "." + classDef.getSimpleName());

                            Annotation[] annotations = classDef.getAnnotations();
                            Object soeProperties = null;
                            // Only the first ServerObjectExtProperties annotation on the class is
                            // kept.
                            for (Annotation annotation : annotations) {
                                soeProperties = getSOEPropertiesFromAnnotation(annotation);
                                if (soeProperties != null) {
                                    break;
                                }
                            }
                            // A class with ArcGISExtension but without ServerObjectExtProperties
                            // is left out of the package.
                            if (soeProperties != null) {
                                //Found SOE class
                                soeJarInfo.getSoeClassesList().add(classDef);
                                soeJarInfo.getSoeExtnProperties().put(classDef, soeProperties);

                                // An interceptor must list all five interfaces, by simple name,
                                // among the interfaces it declares directly. Order does not matter
                                // and extra interfaces are allowed, but interfaces inherited from
                                // a superclass do not count.
                                if (isInterceptorEnabled(classDef)) {
                                    List<String> itfNames = new ArrayList<String>();
                                    for (Class anInterface : classDef.getInterfaces()) {
                                        itfNames.add(anInterface.getSimpleName());
                                    }
                                    List<String> reqItfs = Arrays.asList(new String[]{"IServerObjectExtension", "IRESTRequestHandler", "IWebRequestHandler", "IRequestHandler2", "IRequestHandler"});
                                    if (!itfNames.containsAll(reqItfs)) {
                                        throw new RuntimeException("An interceptor SOE must implement the following interfaces " + reqItfs);
                                    }
                                }
                                // One SOAP-enabled class is enough to trigger stub generation for
                                // the whole jar.
                                if (!soeJarInfo.isHasSoapEnabledSoeClass() && isSOAPEnabled(classDef)) {
                                    soeJarInfo.setHasSoapEnabledSoeClass(true);
                                }
                            }
                        }
                    }
                }
            }

            soeJarInfo.getSoeClassesList().trimToSize();
            // A jar with no qualifying extension stops the run here, before Config.xml or the
            // archive is written.
            if (soeJarInfo.getSoeClassesList().size() <= 0) {
                throw new Exception("\nError: No .class files containing SOE found in " + soeJarFilepath);
            }

            //Copy SOE Custom property pages.
            updateCustomProperties(soeJarFile.getName(), soeJarInfo);
            if (soeJarInfo.isHasSoapEnabledSoeClass()) {
                 generateStubs(soeJarInfo);
            }
            //Extract properties for each SOE Class
            File xmlFile = new File(outputDirpath + File.separator + CONFIG_XML_FILENAME);
            generateXml(soeJarInfo, resourcesDir, xmlFile);

            // After zipping, Resources and Config.xml are removed from the output directory,
            // leaving the .soe file and any stub output.
            createZip(outputDirpath, soeJarInfo);
            if(resourcesDir.exists()){
                deleteDir(resourcesDir);
            }
            if(xmlFile.exists()){
                xmlFile.delete();
            }


        } catch (IOException e) {
            // I/O and class-loading failures are rewrapped with their class name and message;
            // other exceptions propagate unchanged.
            throw new Exception("\n" + e.getClass().getName() + " occured : " + e.getMessage());
        } catch (ClassNotFoundException e) {
            throw new Exception("\n" + e.getClass().getName() + " occured : " + e.getMessage());
        } finally {

            // Removes soeContents, including ResourcesTemp and Resources, on both success and
            // failure, and closes the scanned jar.
            File soeContentsDir = new File(soeContentsPath);
            if (soeContentsDir.exists()) {
                SOEPackagerUtil.deleteDir(soeContentsPath);
            }
            if (jarFile != null) {
                jarFile.close();
            }
        }

    }

    /**
     * Builds the Config.xml DOM from configProp and from the annotation values of each extension,
     * then writes it to xmlFile.
     */
    private void generateXml(SoeJarInfo soeJarInfo, File resourcesDir, File xmlFile) throws Exception {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setNamespaceAware(true);
            Document document = dbf.newDocumentBuilder().getDOMImplementation().createDocument(ADDINS_NAMESPACE, ESRI_CONFIGURATION, null);
            Element rootElement = document.getDocumentElement();
            rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XML_SCHEMA);
            for (String key : configProp.keySet()) {
                String val = configProp.get(key);
                if (key != null) {
                    // The Targets value is split on commas and yields one Target per item, each
                    // with name="server" and version="10.6"; e.g. "a,b" gives two identical Target
                    // elements.
                    if (key.equalsIgnoreCase(TARGETS)) {
                        //Create Target nodes
                        String[] array = val.split(",");
                        Element targets = XMLUtil.createChildElement(rootElement, TARGETS, null);
                        for (String str : array) {
                            Element target = XMLUtil.createChildElement(targets, TARGET, null);
                            target.setAttribute("name", "server");
                            target.setAttribute("version", "10.6");
                        }
                    } else if (key.equalsIgnoreCase("libjars")) {
                        //Do nothing
                    } else {
                        // Every other key becomes a child of the root with its value as text, e.g.
                        // Name=MySoe gives a Name element containing MySoe.
                        XMLUtil.createChildElement(rootElement, key, val);
                    }
                }
            }
            Element addinElem = XMLUtil.createChildElement(rootElement, ADDIN, null);
            addinElem.setAttribute(ADDIN_LANGUAGE, ADDIN_LANGUAGE_JAVA);
            boolean usedMapServerExtType = false;
            boolean usedImageServerExtType = false;

            Element addinServerObjMapServerElem = XMLUtil.createElement(document, SERVER_OBJECT_TYPE, null);
            Element name = XMLUtil.createChildElement(addinServerObjMapServerElem, NAME, SERVER_OBJECT_TYPE_MAPSERVER);
            Element extensionTypesMapServer = XMLUtil.createChildElement(addinServerObjMapServerElem, EXTENSION_TYPES, null);
            
            Element addinServerObjImageServerElem = XMLUtil.createElement(document, SERVER_OBJECT_TYPE, null);
            name = XMLUtil.createChildElement(addinServerObjImageServerElem, NAME, SERVER_OBJECT_TYPE_IMAGESERVER);
            Element extensionTypesImageServer = XMLUtil.createChildElement(addinServerObjImageServerElem, EXTENSION_TYPES, null);

            List<Class<?>> clazz = soeJarInfo.getSoeClassesList();
            for (Class<?> claz : clazz) {
                try {
                    //for REST/WEB Request Exts
                    Element extensionType = null;
                    if(SERVICE_TYPES.MapService== getServiceType(claz)){
                        extensionType = XMLUtil.createChildElement(extensionTypesMapServer, EXTENSION_TYPE, null);
                        usedMapServerExtType = true;
                    }
                    else{
                        extensionType = XMLUtil.createChildElement(extensionTypesImageServer, EXTENSION_TYPE, null);
                        usedImageServerExtType = true;
                    }
                    // id and class both hold the fully qualified class name, and library holds the
                    // jar's file name.
                    extensionType.setAttribute(ID, claz.getName());
                    extensionType.setAttribute(CLASS, claz.getName());
                    extensionType.setAttribute(LIBRARY, soeJarInfo.getName());
                    //Retrieve property info from SOE Annotations
                    Object soep = soeJarInfo.getSoeExtnProperties().get(claz);
                    String str = "";
                    String[] strs;
                    String jarName = soeJarInfo.getName();
                    if (jarName.lastIndexOf(".") > 0) {
                        jarName = jarName.substring(0, jarName.lastIndexOf("."));
                    }
                    //Template  description
                    Element name2 = XMLUtil.createChildElement(extensionType, NAME, claz.getSimpleName());
                    // Annotation members are read through invokeMethods because the annotation
                    // type belongs to another loader and cannot be cast here.
                    str = invokeMethods(soep, "displayName", null, null).toString();
                    Element displayname = XMLUtil.createChildElement(extensionType, DISPLAYNAME, str); //equivalent of displayName

                    str = invokeMethods(soep, "description", null, null).toString();
                    Element description = XMLUtil.createChildElement(extensionType, DESCRIPTION, str);
                    //template  Properties
                    Element properties = XMLUtil.createChildElement(extensionType, PROPERTIES, null);
                    strs = (String[]) invokeMethods(soep, "properties", null, null);
                    String[] array;
                    if (strs != null && strs.length > 0) {
                        for (String str1 : strs) {
                            // Each property entry of the form key=value becomes an element named
                            // key, e.g. "maxCount=10" gives maxCount with text 10. "flag" gives an
                            // empty flag element, "a=b=c" keeps only "b", and "=x" is skipped for
                            // its empty key.
                            array = str1.split("=");
                            if (array != null && array.length > 0 && array[0] != null && array[0].length() > 0) {
                                Element property = XMLUtil.createChildElement(properties, array[0], (array.length > 1) ? array[1] : "");
                            }
                        }
                    }
                    //template  Web capabilities
                    Element info = XMLUtil.createChildElement(extensionType, INFO, null);
                    // The capability arrays are joined by formatString with a comma separator into
                    // the element text.
                    strs = (String[]) invokeMethods(soep, "defaultSOAPCapabilities", null, null);
                    Element defaultWebCapabilities = XMLUtil.createChildElement(info, DEFAULT_WEB_CAPABLITIES, SOEPackagerUtil.formatString(strs, ","));

                    strs = (String[]) invokeMethods(soep, "allSOAPCapabilities", null, null);
                    Element allWebCapabilities = XMLUtil.createChildElement(info, ALL_WEB_CAPABILITIES, SOEPackagerUtil.formatString(strs, ","));
                    
                    //Interceptor check: can not have new soaphandler in an interceptor SOE
                    boolean soapEnabled = isSOAPEnabled(claz);
                    Element resources = XMLUtil.createChildElement(extensionType, RESOURCES, null);
                    if (soapEnabled) {
                        Element supportsSOAP = XMLUtil.createChildElement(info, SUPPORTS_SOAP, "true");
                        // Looks for outputDir/<SimpleName>/<SimpleName>.wsdl; when found, it is
                        // copied into soeContents/Resources under that file name so createZip
                        // includes it.
                        String[] wsdlInfos = getWsdlInfo(claz, outputDirpath);

                        Element wsdl = XMLUtil.createChildElement(resources, WSDL, wsdlInfos[0]);
                        if (wsdlInfos[1] != null) {
                            SOEPackagerUtil.copyFile(wsdlInfos[1], resourcesDir.getPath() + File.separator + wsdlInfos[0], true);
                        }
                    } else {
                            Element supportsSOAP = XMLUtil.createChildElement(info, SUPPORTS_SOAP, "false");
                        Element wsdl = XMLUtil.createChildElement(resources, WSDL, null);
                    }
                    boolean supportsREST = isRESTSupported(claz);
                    if (supportsREST) {
                        Element supportsREST1 = XMLUtil.createChildElement(info, SUPPORTS_REST, "true");
                    } else {
                        Element supportsREST1 = XMLUtil.createChildElement(info, SUPPORTS_REST, "false");
                    }
                    // Concatenating with "" turns the boolean into the text "true" or "false".
                    Element supportsInterceptor1 =XMLUtil.createChildElement(info, SUPPORTS_INTERCEPTOR, (isInterceptorEnabled(claz) + ""));
                    // The flag is true exactly when updateCustomProperties copied a resource
                    // folder for this class into Resources.
                    File customPropDir = new File(resourcesDirpath+File.separator+claz.getName().replace(".", "/"));
                    if(customPropDir.exists()){
                        Element hasCustomProp= XMLUtil.createChildElement(info, CUSTOM_PROPERTY, "true");
                    }
                    else{
                        //Custom Property Pages for SOE
                        Element hasCustomProp= XMLUtil.createChildElement(info, CUSTOM_PROPERTY, "false");
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            if(usedMapServerExtType){
                addinElem.appendChild(addinServerObjMapServerElem);
            }
            if(usedImageServerExtType){
                addinElem.appendChild(addinServerObjImageServerElem);
            }

            //Write Config.xml with the structured information above
            File outputDir = new File(outputDirpath);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            
            XMLUtil.writeXMLDocument(document, xmlFile.getPath());
        } catch (Exception e) {
            // Every failure, including one from writing the file, comes out as a wrapping
            // Exception.
            throw new Exception(e);
        }
    }

    /**
     * Returns {file name, full path} of the class's WSDL, or two nulls when it is missing. For
     * com.acme.MySoe the simple name is MySoe and the file is outputDir/MySoe/MySoe.wsdl. A name
     * without a dot gives lastIndexOf -1, and the substring starts at 0.
     */
    private static String[] getWsdlInfo(Class<?> c, String outputDirpath) {
        String[] strs = new String[2];
        String cname = c.getName();
        int idx = cname.lastIndexOf(".");
        cname = cname.substring((idx > 0) ? (idx + 1) : 0);
        File f = new File(outputDirpath + File.separator + cname + File.separator + cname + "." + WSDL.toLowerCase());
        if (f.exists()) {
            strs[0] = cname + "." + WSDL.toLowerCase();
            strs[1] = f.getPath();
        }
        return strs;
    }

    /**
     * Registers the stub generator jar, the Xerces jar and the lib jars through
     * Bootstrapper.loadExtensionJar, then runs StubGen.main against the SOE jar with the output
     * directory as target.
     */
    private void generateStubs(SoeJarInfo soeJarInfo) throws Exception {
        try {
            Class<?> cls = runtimeClassLoader.loadClass("com.esri.arcgis.interop.extn.Bootstrapper");
            Class<?> types[] = new Class<?>[]{String.class};
            Method method = cls.getMethod("loadExtensionJar", types);
            String devkithome = System.getenv(AGSDEVKITJAVA);
            //Fall back to ENTDEVKITJAVA when AGSDEVKITJAVA is not set
            if (devkithome == null) {
               devkithome = System.getenv("ENTDEVKITJAVA");            
            }
            // The kit home, from AGSDEVKITJAVA or else ENTDEVKITJAVA, is joined with no separator,
            // so it must end with one.
            String toolsDir = devkithome + "java" + File.separator + "tools" + File.separator;
            String stubGenFile = toolsDir + "soestubgen" + File.separator + "bin" + File.separator + "soestubgen.jar";
            Object[] objects = new Object[]{stubGenFile};
            method.invoke(cls, objects);

            String xercesFile = toolsDir + "soestubgen" + File.separator + "lib" + File.separator + "xercesImpl.jar";
            objects = new Object[]{stubGenFile}; // jar path
            method.invoke(cls, xercesFile);
            //libjars including here
            if (configProp.containsKey("libjars") && configProp.get("libjars").length() > 0) {
                libjars = configProp.get("libjars").split(" ");
                for (String zipFile : libjars) {
                    if (zipFile.length() > 0) {
                        File zfile = new File(zipFile);
                        if (zfile.exists()) {
                            method.invoke(cls, zfile.getAbsolutePath());
                        }
                    }
                }
            }
            cls = runtimeClassLoader.loadClass("com.esri.arcgis.server.StubGen");
            types = new Class<?>[]{String[].class};
            method = cls.getMethod("main", types);
            String[] args = null;
            // Without a JDK path the arguments are {"-jar", jar, "-o", outDir}; with one,
            // "-jdkpath" and the path fill slots 4 and 5.
            if(jdkPath != null && jdkPath.length() != 0){
                args= new String[6];
                args[4] = "-jdkpath";
                args[5] = jdkPath;
            }
            else{
                args=new String[4];
            }
            args[0]="-jar";
            args[1]= soeJarFilepath;
            args[2]= "-o";
            args[3]=outputDirpath;
            // Wrapping the String[] in an Object[] passes it to main as its single argument
            // instead of spreading its elements as separate arguments.
            objects = new Object[]{args};
            
            try {
                method.invoke(cls, objects); 
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }
/**
     * Zips the Install folder, Resources folder, Config.xml and lib jars into the .soe file
     *
     * @param outputDir
     * @param soeJarInfo
     */
    private void createZip(String outputDir, SoeJarInfo soeJarInfo) {
        ZipOutputStream zos =null;
        File f = null;
        try {
            //Ensure install directory exists before attempting to copy
            f = new File(installpath);
            if (!f.exists()) {
                f.mkdirs();
            }

            // Removes the last extension, e.g. my-soe.jar becomes my-soe and the archive is
            // outputDir/my-soe.soe. A name whose only dot is at index 0 is kept whole.
            String jarName = soeJarInfo.getName();
            if (jarName.lastIndexOf(".") > 0) {
                jarName = jarName.substring(0, jarName.lastIndexOf("."));
            }
            String zipfilepath = outputDir + File.separator + jarName + "." + ZIP_EXTENSION;
            FileOutputStream fos = new FileOutputStream(zipfilepath);
            CheckedOutputStream checksum = new CheckedOutputStream(fos, new CRC32());
            zos = new ZipOutputStream(new BufferedOutputStream(checksum));

            try {
                //Add Install folder
                for (String zipFolder : zipFolders) {
                    // outputDir/Install is stored under the entry prefix Install.
                    SOEPackagerUtil.zipDir(outputDir + File.separator + zipFolder, zipFolder, zos);
                }

                //Add Resources folder
                File soePropPagesDir = new File(soeContentsPath+File.separator+RESOURCES);
                if (soePropPagesDir.exists()) {
                    SOEPackagerUtil.zipDir(soePropPagesDir.getPath(), RESOURCES, zos);
                }
                //Add Config.xml
                for (String zipFile : zipFiles) {
                    // Config.xml is stored at the archive root.
                    SOEPackagerUtil.zipFile(outputDir + File.separator + zipFile, zos);
                }
                if (libjars != null && libjars.length > 0) {
                    for (String zipFile : libjars) {
                        if (zipFile.length() > 0) {
                            File zfile = new File(zipFile);
                            if (zfile.exists()) {
                                // Each existing lib jar is added under Install next to the SOE
                                // jar.
                                SOEPackagerUtil.zipFile(zipFile, INSTALL, zos);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors while adding entries are only printed, so a partial archive can result;
                // the stream is closed in every case.
                e.printStackTrace();
            } finally {
                zos.close();
            }

        } catch (Exception e) {
            // Failures creating the output stream surface as a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            if (f != null) {
                // The Install folder is deleted whether or not zipping succeeded.
                deleteDir(f);
            }

        }
    }


    /**
     * Deletes the direct entries of f and then f itself; File.delete returns false rather than
     * throwing when a folder is not empty.
     */
    private static void deleteDir(File f) {
        File[] files = f.listFiles();
        for (File fl : files) {
            fl.delete();
        }
        f.delete();
    }

    /**
     * True when IRequestHandler is among the interfaces declared directly by the class or by its
     * immediate superclass. Interceptors always return false.
     */
    private boolean isSOAPEnabled(Class<?> classDef) throws Exception {
        boolean soapEnabled = false;
        Class<?>[] implementedInterfaces = classDef.getInterfaces();

        for (Class<?> implementedInterface : implementedInterfaces) {
            if (implementedInterface.getName().equals("com.esri.arcgis.system.IRequestHandler")) {
                soapEnabled = true;
                break;
            }
        }
        if (!soapEnabled) {
            Class<?>[] parentsImplementedInterfaces = classDef.getSuperclass().getInterfaces();
            for (Class<?> implementedInterface : parentsImplementedInterfaces) {
                if (implementedInterface.getName().equals("com.esri.arcgis.system.IRequestHandler")) {
                    soapEnabled = true;
                    break;
                }
            }
        }
        if (isInterceptorEnabled(classDef)) {
            soapEnabled = false;
        }

        return soapEnabled;
    }

    /**
     * Returns the interceptor() value of the first ServerObjectExtProperties annotation. Returns
     * false when there is no such annotation or when reflection fails, in which case the stack
     * trace is printed.
     */
    private boolean isInterceptorEnabled(Class<?> classDef) {
        try {
            for (Annotation annotation : classDef.getAnnotations()) {
                Object theSoeAnnotation = getSOEPropertiesFromAnnotation(annotation);
                if (theSoeAnnotation != null) {
                    return (Boolean) invokeMethods(theSoeAnnotation, "interceptor", null, null);
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Compares servicetype() with "ImageService" case-insensitively. Any other value, a missing
     * annotation or a reflection error all give MapService.
     */
    private SERVICE_TYPES getServiceType(Class<?> classDef) {
        try {
            for (Annotation annotation : classDef.getAnnotations()) {
                Object theSoeAnnotation = getSOEPropertiesFromAnnotation(annotation);
                if (theSoeAnnotation != null) {
                    String serviceTypeStr = (String) invokeMethods(theSoeAnnotation, "servicetype", null, null);
                    if (serviceTypeStr.equalsIgnoreCase(SERVICE_TYPES.ImageService.toString())) {
                        return SERVICE_TYPES.ImageService;
                    }
                    else{
                        return SERVICE_TYPES.MapService;
                    }
                }
            }
            
        } catch (Exception e) {         
        }
        //default is MapService Type
        return SERVICE_TYPES.MapService;
    }

    
   
    /**
     * Parses "k=v,k2=v2" into a TreeMap, so generateXml sees the keys sorted, e.g.
     * "Name=X,Description=Y" gives {Description=Y, Name=X}. A later duplicate key wins and "k"
     * maps to "". "a=1,,b=2" throws for its empty item. "=" splits to an empty array and throws as
     * badly formatted, and "," splits to nothing and throws at the end.
     */
    private static Map<String, String> formatConfigProperties(String configprop) throws Exception {
        Map<String, String> map = new TreeMap<String, String>();
        String[] values = configprop.split(",");
        if (values != null && values.length != 0) {
            for (String val : values) {
                if (val == null || val.length() == 0) {
                    throw new Exception("Error: Configuration Property value is empty or null.");
                }
                String array[] = val.split("=");
                if (array != null && array.length >= 1) {
                    //atleast something must be present as Key
                    map.put(array[0], (array.length == 1) ? "" : array[1]);
                } else {
                    throw new Exception("Error: Configuration Property value is not properly formatted.");
                }
            }
            return map;
        }
        throw new Exception("Error: Configuration Property value is empty or null.");
    }

    /**
     * Only interfaces declared directly by the class count here, unlike isSOAPEnabled, which also
     * checks the superclass. Interceptors always return false.
     */
    private boolean isRESTSupported(Class<?> classDef) {
        boolean supportsREST = false;
        Class<?>[] implementedInterfaces = classDef.getInterfaces();
        for (Class<?> implementedInterface : implementedInterfaces) {
            if (implementedInterface.getName().equals("com.esri.arcgis.system.IRESTRequestHandler")) {
                supportsREST = true;
            }
        }
        //Interceptor classes cant have REST Enabled
        if (isInterceptorEnabled(classDef)) {
            supportsREST = false;
        }
        return supportsREST;
    }

    /**
     * Exits with status 1 after printing, so callers never continue past this call.
     */
    private static void printUsage() {
        System.out.println("Usage: SOEManager [soejarfilepath] [outdir] [jdkPath] [configprop] "+
               "\n\n[soejarfilepath] - SOE jar file path "
               +"\n[outdir] - Output Directory"
               +"\n[jdkPath] - Absolute path to JDK version 6 update 39 and above."
               +"\n[configprop] - Configuration Properties as comma separated key value pairs. "
               +"ex:myproperty=myvalue,myproperty1=value1");              
        System.exit(1);
    }
    
    /**
     * Returns the path of a resources or, failing that, a Resources folder at the top of the
     * unzipped jar, or null when neither exists or the jar is not unzipped.
     */
    public String hasCustomPropertiesDir(){
        File f = new File(soeContentsPath + File.separator + "jar");
        if (f.exists()) {
            //Do the extracted jar contents have a resources dir?
            String resDirpath = f.getPath() + File.separator + "resources";
            File resDir = new File(resDirpath);
            if (resDir.exists()) {
                return resDirpath;
            }
            if (!resDir.exists()) {
                //Otherwise look for a Resources dir
                resDirpath = f.getPath() + File.separator + "Resources";
                resDir = new File(resDirpath);
                if(resDir.exists()){
                    return resDirpath;
                }
            }
        }
        return null;
    }

    /**
     * Results of scanning one jar. The extension classes in jar-entry order, each class's
     * properties annotation, the SOAP and WSDL flags, and the jar's file name. It is an inner
     * class, so each instance belongs to a SOEPackager.
     */
    public class SoeJarInfo {

        private ArrayList<Class<?>> soeClassesList = new ArrayList<Class<?>>();
        private boolean hasSoapEnabledSoeClass;
        private boolean containsWSDL;
        private Map<String, String> generalProperties;
        //Map for SOE specific properties i.e key="Class of SOE" value = "SOE properties annotation"
        //Note: An SOE Jar file can contain multiple SOEs
        private Map<Class<?>, Object> soeExtnProperties = new HashMap<Class<?>, Object>();
        private Map<Class<?>, Object> customProperties = new HashMap<Class<?>, Object>();
        private String name;

        public Map<Class<?>, Object> getCustomProperties() {
            return customProperties;
        }

        public void setCustomProperties(Map<Class<?>, Object> customProperties) {
            this.customProperties = customProperties;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<Class<?>> getSoeClassesList() {
            return soeClassesList;
        }

        public void setSoeClassesList(ArrayList<Class<?>> soeClassesList) {
            this.soeClassesList = soeClassesList;
        }

        public boolean isHasSoapEnabledSoeClass() {
            return hasSoapEnabledSoeClass;
        }

        public void setHasSoapEnabledSoeClass(boolean hasSoapEnabledSoeClass) {
            this.hasSoapEnabledSoeClass = hasSoapEnabledSoeClass;
        }

        public boolean isContainsWSDL() {
            return containsWSDL;
        }

        public void setContainsWSDL(boolean containsWSDL) {
            this.containsWSDL = containsWSDL;
        }

        public Map<String, String> getGeneralProperties() {
            return generalProperties;
        }

        public void setGeneralProperties(Map<String, String> generalProperties) {
            this.generalProperties = generalProperties;
        }

        public Map<Class<?>, Object> getSoeExtnProperties() {
            return soeExtnProperties;
        }

        public void setSoeExtnProperties(Map<Class<?>, Object> soeExtnProperties) {
            this.soeExtnProperties = soeExtnProperties;
        }

        public SoeJarInfo() {
        }
    }
   
    public static void main(String[] args) {
        try {
            // Exactly four arguments are required; bad arguments exit with -1, while usage errors
            // and any failure during packaging exit with 1.
            if (args.length != 4) {
                System.out.println("Wrong Usage. For correct usage, see following: \n");
                printUsage();
                System.exit(1);
            }
            String soeJarFilepath = args[0];
            if (soeJarFilepath == null || soeJarFilepath.length() == 0) {
                System.err.println("Error: SOE jar file path is empty or null.");
                System.exit(-1);
            }
            String outputDir = args[1];
            if (outputDir == null || outputDir.length() == 0) {
                System.err.println("Error: Output Directory is empty or null.");
                System.exit(-1);
            } 
            String jdkPath= args[2];
            if (jdkPath == null || jdkPath.isEmpty()) {
                System.err.println("Error: JDK Path is empty or null.");
                System.exit(-1);
            } 
            else{
                System.out.println("\nJDKPath in main: "+jdkPath+"\n");
            }
            String configProp = args[3];
            if (configProp == null || configProp.length() == 0) {
                System.err.println("Error: Configuration Property value is empty or null.");
                System.exit(-1);
            }
           
            // Trimming removes outer spaces only; spaces around commas or '=' stay in keys and
            // values.
            configProp = configProp.trim();
            Map<String, String> configVals = formatConfigProperties(configProp);
            //now create soemanager instance and call process soes.
            SOEPackager soeManager = new SOEPackager(outputDir, soeJarFilepath, configVals,jdkPath);
            soeManager.processSoes();
        } catch (Exception e) {
            // Any exception, including the wrapped ones from processSoes, is printed and ends the
            // JVM with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
