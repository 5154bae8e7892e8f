/*
 * Declares the server administration operations as a standard JMX MBean interface. Under that
 * naming pattern, no-argument getX methods and isStarted are read as attributes, and one-argument
 * setX methods are read as writable attributes. Every other method, including the overloads, is an
 * operation told apart by its signature. Services are passed as ServiceInfo lists and
 * configurations as PublishInfo lists.
 */
package com.esri.arcgis.manager.admin.beans;

import com.esri.arcgis.manager.admin.DirectoryInfo;
import com.esri.arcgis.manager.admin.ExtensionInfo;
import com.esri.arcgis.manager.admin.FolderInfo;
import com.esri.arcgis.manager.admin.LayerInfo;
import com.esri.arcgis.manager.admin.LogProperties;
import com.esri.arcgis.manager.admin.LogQuery;
import com.esri.arcgis.manager.admin.PublishInfo;
import com.esri.arcgis.manager.admin.ServerMachineInfo;
import com.esri.arcgis.manager.admin.ServiceInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract interface ServerAdminMBean
{
   public abstract String getSOM();

   /**
    * Takes the same four values that PreviewMap.getImageMimeData passes to
    * ServerConnection.connect from the caller's principal.
    */
   public abstract boolean checkConnection(String host, String domain, String username, String password);

   public abstract List<ServiceInfo> getTypes();

   public abstract String getWSHandlerURL();

   /**
    * Takes one or more PublishInfo entries together with a flag, and reports the outcome only as a
    * boolean.
    */
   public abstract boolean createConfiguration(List<PublishInfo> publishInfos, boolean startService);

   /**
    * The delete, restart, pause, start and stop methods share one shape: a list of ServiceInfo
    * goes in and a list of ServiceInfo comes out.
    */
   public abstract List<ServiceInfo> deleteConfigurations(List<ServiceInfo> services);

   public abstract List<ServiceInfo> restartConfigurations(List<ServiceInfo> services);

   public abstract List<ServiceInfo> pauseConfigurations(List<ServiceInfo> services);

   public abstract List<ServiceInfo> getConfigurations();

   /**
    * Selects by folder and type, the same pair of selectors PreviewMap uses to open a service
    * context.
    */
   public abstract List<ServiceInfo> filterConfigurations(String folderName, String type);

   public abstract LayerInfo getKmlLayers(String serviceName, String type);

   public abstract List<ServiceInfo> startConfigurations(List<ServiceInfo> services);

   public abstract List<ServiceInfo> stopConfigurations(List<ServiceInfo> services);

   /**
    * Overloaded by updateConfiguration(String), which takes serialized text and returns
    * ServiceInfo entries instead of a boolean.
    */
   public abstract boolean updateConfiguration(List<PublishInfo> publishInfos);

   /**
    * capacity is a boxed Integer, so callers can pass null through this signature.
    */
   public abstract boolean addMachine(String machineName, String description, Integer capacity);

   public abstract ServerMachineInfo getMachine(String machineName);

   public abstract boolean deleteMachine(String machineName);

   /**
    * getLogProperties and setLogProperties pair up as one read-write attribute; setSOTimeout and
    * setFolderInfo have no matching no-argument getter, so they stand alone as write-only
    * attributes.
    */
   public abstract boolean updateMachine(ServerMachineInfo machineInfo);

   public abstract List<ServerMachineInfo> getMachines();

   public abstract List<String> listDataFrames(String mapDocument);

   /**
    * Unlike the String type parameters elsewhere in this interface, the directory type here is an
    * Integer.
    */
   public abstract List<DirectoryInfo> getServerDirectories(Integer type);

   public abstract void addServerDirectory(DirectoryInfo directoryInfo);

   public abstract DirectoryInfo getServerDirectory(String path);

   public abstract void deleteServerDirectory(String path);

   public abstract void updateServerDirectory(DirectoryInfo directoryInfo);

   /**
    * getSdeLocators and getSdeRasters take the same seven connection strings in the same order,
    * while their path-based counterparts take a single path.
    */
   public abstract List<String> getSdeLocators(String server, String instance, String database, String user, String password, String version, String authenticationMode);

   public abstract List<String> getLocators(String path);

   public abstract List<String> getSdeRasters(String server, String instance, String database, String user, String password, String version, String authenticationMode);

   public abstract List<String> getRasters(String path);

   public abstract PublishInfo getConfiguration(String serviceName, String type);

   public abstract String getConfigurationStatus(String serviceName, String type);

   /**
    * The no-argument form is an operation, not an attribute, because its name does not start with
    * get; the overload narrows it to one service.
    */
   public abstract String serializeConfiguration();

   public abstract String serializeConfiguration(String serviceName, String type);

   /**
    * Takes the text form produced by serializeConfiguration and yields ServiceInfo entries.
    */
   public abstract List<ServiceInfo> deSerializeConfiguration(String configuration);

   public abstract List<ServiceInfo> updateConfiguration(String configuration);

   public abstract Date getStartTime();

   public abstract String getLogRecords(LogQuery query, String format);

   public abstract void setSOTimeout(Integer timeout);

   public abstract void setLogProperties(LogProperties logProperties);

   public abstract LogProperties getLogProperties();

   public abstract String getOSName();

   public abstract List<String> getDrives();

   public abstract List<String> getFileSystemDirectories(String path);

   public abstract List<String> getFiles(String path, String extension);

   public abstract void createFolder(String folderName);

   public abstract void deleteFolder(String folderName);

   public abstract List<FolderInfo> getFolders(String parentFolder);

   public abstract FolderInfo getFolderInfo(String folderName);

   public abstract void setFolderInfo(FolderInfo folderInfo);

   public abstract List<ServiceInfo> getServices(String folderName);

   public abstract List<String> getCapabilities(String type);

   public abstract void registerImageServer(String host, Integer port);

   public abstract void registerJPIPServer(String host, Integer port, String inputPath, String outputPath);

   public abstract void unRegisterImageServer();

   public abstract void unRegisterJPIPServer();

   public abstract Map<String, String> listImageServerRegInfo();

   public abstract List<ExtensionInfo> getExtensions(String type);

   public abstract Properties getCentroid(String serviceName, String type);

   public abstract boolean isStarted();

   public abstract String encrypt(String text);

   public abstract void saveManagerProperties(Properties properties);

   /**
    * The default and current property lookups both take a list of keys and return the matching
    * entries as Properties.
    */
   public abstract Properties getManagerProperties(List<String> keys);

   public abstract Properties getManagerDefaultProperties(List<String> keys);

   public abstract Properties getVECredentials(boolean encrypted);

   /**
    * Takes its inputs as a string map and a flag for the detailed form, and returns a string map.
    */
   public abstract Map<String, String> getRasterDetails(Map<String, String> parameters, boolean detailed);
}
