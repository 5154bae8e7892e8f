package com.esri.arcgis.manager.admin.beans;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.ArcGISServerDirectoryInfo;
import com.esri.arcgis.manager.admin.ArcGISServerMachineInfo;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.server.IEnumServerDirectory;
import com.esri.arcgis.server.IEnumServerDirectoryProxy;
import com.esri.arcgis.server.IEnumServerMachine;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerDirectory;
import com.esri.arcgis.server.IServerDirectory2;
import com.esri.arcgis.server.IServerDirectory2Proxy;
import com.esri.arcgis.server.IServerMachine;
import com.esri.arcgis.server.IServerMachine2;
import com.esri.arcgis.server.IServerMachine2Proxy;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerStatus;
import com.esri.arcgis.server.IServerStatusProxy;
import com.esri.arcgis.server.ServerConnection;
import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.modelmbean.ModelMBean;
import javax.security.auth.Subject;

/**
 * Every public method opens its own ServerConnection with the credentials of the principal
 * attached to the caller's Subject, and releases it in finally. Failures are logged and rethrown
 * as ManagerException, and the methods that change the site also send a ModelMBean notification on
 * both success and failure.
 */
public class ArcGISServerAdminImpl {

  private static Logger logger;
  ModelMBean modelMBean = null;
  private static String cachedName;
  private TileCache tileCache;
  /**
   * Messages and notification types are taken by index, and several methods share the same
   * entries. For example, index 1 ends both the machine and the directory update messages, so
   * changing one entry changes the text of several operations.
   */
  private static final String[] stringTable;

  /**
   * method to add a machine given the name, description and capacity
   * @param   machine  Name of the machine.
   * @param   description  Description of the machine.
   * @param   capacity  Capacity  of the machine.
   * @throws  Exception
   */
  public boolean addMachine(String machine, String description, Integer capacity) throws Exception {

    ServerConnection connection =null;
    try {
      // Precondition: the call must run under a Subject whose first principal is an
      // ArcGISServerPrincipal. With no Subject, getSubject returns null; an empty principal set or
      // another principal type throws here. Each of these surfaces as a ManagerException.
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      // Add a new server machine
      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();

      IServerMachine newMachine = objAdmin.createMachine();
      newMachine.setName(machine);
      // A null description leaves the machine's default unchanged.
      if(description != null)
        newMachine.setDescription(description);

      // Capacity is set through the IServerMachine2 view of the machine before addMachine
      // registers it. Setting it after the add would not reach the registered machine.
      IServerMachine2 j2Machine = (IServerMachine2)(new IServerMachine2Proxy(newMachine));
      j2Machine.setCapacity(capacity);
      objAdmin.addMachine(newMachine);


      // All notifications use sequence number -1. Success and failure share the same notification
      // type and differ only in the message.
      Notification n = new Notification(stringTable[133], modelMBean, -1, machine + stringTable[137]);
      modelMBean.sendNotification(n);

      return true;

    }
    catch(Exception e) {
      // The failure notification goes out before logging and rethrowing. modelMBean must therefore
      // be assigned before any call, or the notification attempt replaces the original error.
      Notification n = new Notification(stringTable[133], modelMBean, -1, stringTable[136] + machine);
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[134] + machine, e);
      // Only the cause's message is kept, with a null message becoming an empty string. The
      // exception itself is kept only in the log entry above.
      ManagerException me = new ManagerException(stringTable[135] + (e.getMessage() == null ? "" : e.getMessage()));    // CHECKSTYLE:OFF
      throw me;
    }
    finally {
      // connection is null if the principal lookup or the constructor failed, so release is called
      // only on a created connection.
      if(connection != null)
        connection.release();
    }

  }

  /**
   * Returns ArcGISServerMachineInfo of the given machine object.
   * @param   machine  Name of the machine.
   * @throws  Exception
   */
  public ArcGISServerMachineInfo getMachine(String machine) throws Exception {

    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      IServerMachine objMachine = objAdmin.getMachine(machine);
      IServerMachine2 newMachine = (IServerMachine2)(new IServerMachine2Proxy(objMachine));
      ArcGISServerMachineInfo machineInfo = new ArcGISServerMachineInfo();
      machineInfo.setName(objMachine.getName());
      machineInfo.setDescription(objMachine.getDescription());
      machineInfo.setCapacity(newMachine.getCapacity());
      return machineInfo;

    }
    catch(Exception e) {
      // A failed read still sends a notification, using the same message for the notification, the
      // log and the exception.
      Notification n = new Notification(stringTable[160], modelMBean, -1, stringTable[161] + machine);
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[161] + machine, e);
      ManagerException me = new ManagerException(stringTable[161] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * Deletes the specified machine from ArcGIS Server.
   * @param   machine  Name of the machine.
   * @throws  Exception
   */
  public boolean deleteMachine(String machine) throws Exception {

    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      objAdmin.deleteMachine(machine);
      Notification n = new Notification(stringTable[116], modelMBean, -1, machine + stringTable[112]);
      modelMBean.sendNotification(n);
      return true;
    }
    catch(Exception e) {
      Notification n = new Notification(stringTable[116], modelMBean, -1, stringTable[115] + machine);
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[117] + machine, e);
      ManagerException me = new ManagerException(stringTable[117] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * Update the machine settings to new values held by the specified object.
   * @param   machineInfo  ArcGISServerMachineInfo object for the machine whose settings you want to update
   * @throws  Exception
   */
  public boolean updateMachine(ArcGISServerMachineInfo machineInfo) throws Exception {

    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      IServerMachine objMachine = null;
      // The machine is looked up by name, so the name selects which machine is updated and is not
      // itself changed.
      objMachine = objAdmin.getMachine(machineInfo.getName());
      objMachine.setDescription(machineInfo.getDescription());
      IServerMachine2 j2Machine = new IServerMachine2Proxy(objMachine);
      j2Machine.setCapacity(machineInfo.getCapacity());
      // Description and capacity are written to the fetched machine first and then committed by
      // updateMachine.
      objAdmin.updateMachine(objMachine);

      Notification n = new Notification(stringTable[4], modelMBean, -1, machineInfo.getName() + stringTable[1]);
      modelMBean.sendNotification(n);

      return true;

    }
    catch(Exception e) {
      Notification n = new Notification(stringTable[4], modelMBean, -1, stringTable[2] + machineInfo.getName());
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[0] + machineInfo.getName(), e);
      ManagerException me = new ManagerException(stringTable[3] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }

  }

  /**
   * Returns the list of machines in this server site.
   * @throws  Exception
   */
  public List getMachines() throws Exception {

    ServerConnection connHelper =null;
    try {
      List machineList =null;
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connHelper = new ServerConnection();
      connHelper.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connHelper.getServerObjectAdmin();
      IEnumServerMachine enumServerMachine = objAdmin.getMachines();
      if(enumServerMachine != null)
        machineList = new java.util.ArrayList();

      IServerMachine objServerMachine = null;
      // getCount is read on each pass, and next advances the enumeration, so the list keeps the
      // server's order.
      for(int i = 0; i < enumServerMachine.getCount(); i++) {
        objServerMachine = enumServerMachine.next();
        IServerMachine2 j2Machine = (IServerMachine2)(new IServerMachine2Proxy(objServerMachine));
        String name = objServerMachine.getName();
        ArcGISServerMachineInfo tilesetinfoObj = new ArcGISServerMachineInfo(name, objServerMachine.getDescription(), j2Machine.getCapacity());
        // The status view wraps objAdmin itself and is created once per machine. The enabled flag
        // is looked up by machine name.
        IServerStatus objStatus = (IServerStatus)(new IServerStatusProxy(objAdmin));
        tilesetinfoObj.setEnabled(objStatus.getMachineStatus(name).isEnabled());
        machineList.add(tilesetinfoObj);
      }

      return machineList;

    }
    catch(Exception e) {
      // Unlike the methods that change machines, a failed listing sends no notification. The
      // exception is appended to the message text rather than passed to the logger.
      logger.log(Level.SEVERE, stringTable[248] + e); // CHECKSTYLE:OFF
      ManagerException me = new ManagerException(stringTable[249] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connHelper != null)
        connHelper.release();
    }

  }

  /**
   *  Lists the data frame names of the given map
   * @throws Exception
   */
  public List listDataFrames(String dirPath) throws Exception {
    ServerConnection connection =null;
    IServerContext con = null;
    try {
      List layers = new ArrayList();

      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      // The context exists only to host the MapServer object. It is released in finally before the
      // connection it came from.
      con = connection.getServerObjectManager().createServerContext("", "");

      com.esri.arcgis.carto.MapServer server = new com.esri.arcgis.carto.MapServer(
              AoUtil.createArcObject(con, com.esri.arcgis.carto.MapServer.class));
      // dirPath is handed to MapServer.connect as the map document to read.
      server.connect(dirPath);

      for(int i=0; i<server.getMapCount(); i++) {
        String mapName = server.getMapName(i);
        // Maps with a null name are skipped, so the list can be shorter than getMapCount.
        if(mapName != null) {
          layers.add(mapName);
        }
      }
      return layers;
    }
    catch(Exception e) {
      logger.log(Level.SEVERE, stringTable[84], e);
      ManagerException me = new ManagerException(stringTable[84] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(con != null)
        try {
          con.releaseContext();
        }
        catch(IOException ioe) {}
      if(connection != null)
        connection.release();
    }
  }
  
  /**
   * Returns the list of all server directories with specific directory type
   * @throws Exception 
   */
  public List<ArcGISServerDirectoryInfo> getServerDirectories(Integer directoryType) throws Exception {

    ServerConnection connHelper = null;
    try {
      List<ArcGISServerDirectoryInfo> directories = new ArrayList<ArcGISServerDirectoryInfo>();

      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connHelper = new ServerConnection();
      connHelper.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
      IServerObjectAdmin objAdmin = connHelper.getServerObjectAdmin();
      IEnumServerDirectory enumServerDirectory = new IEnumServerDirectoryProxy(objAdmin.getServerDirectories());

      IServerDirectory objServerDirectory = null;
      IServerDirectory2 objServerDirectory2 = null;

      // directoryType is unboxed here, so null fails with a NullPointerException and is reported
      // as a ManagerException. Types 0, 1 and 2 filter the directories by type. Any other value
      // returns every directory with its own type.
      switch(directoryType) {
        case 0:
          for(int i = 0; i < enumServerDirectory.getCount(); i++) {
            objServerDirectory = enumServerDirectory.next();
            objServerDirectory2 = new IServerDirectory2Proxy(objServerDirectory);
            if(objServerDirectory2.getType() == 0) {
              ArcGISServerDirectoryInfo directoryInfoObj = new ArcGISServerDirectoryInfo();
              directoryInfoObj.setType(objServerDirectory2.getType());
              directoryInfoObj.setDescription(objServerDirectory.getDescription());
              directoryInfoObj.setPath(objServerDirectory.getPath());
              directoryInfoObj.setURL(objServerDirectory.getURL());
              directories.add(directoryInfoObj);
            }
          }
          break;
        case 1:
          for(int i = 0; i < enumServerDirectory.getCount(); i++) {
            objServerDirectory = enumServerDirectory.next();
            objServerDirectory2 = new IServerDirectory2Proxy(objServerDirectory);
            if(objServerDirectory2.getType() == 1) {
              ArcGISServerDirectoryInfo directoryInfoObj = new ArcGISServerDirectoryInfo();
              directoryInfoObj.setType(objServerDirectory2.getType());
              directoryInfoObj.setDescription(objServerDirectory.getDescription());
              directoryInfoObj.setPath(objServerDirectory.getPath());
              directoryInfoObj.setURL(objServerDirectory.getURL());
              directories.add(directoryInfoObj);
            }
          }
          break;
        case 2:
          for(int i = 0; i < enumServerDirectory.getCount(); i++) {
            objServerDirectory = enumServerDirectory.next();
            objServerDirectory2 = new IServerDirectory2Proxy(objServerDirectory);
            if(objServerDirectory2.getType() == 2) {
              ArcGISServerDirectoryInfo directoryInfoObj = new ArcGISServerDirectoryInfo();
              directoryInfoObj.setType(objServerDirectory2.getType());
              directoryInfoObj.setDescription(objServerDirectory.getDescription());
              directoryInfoObj.setPath(objServerDirectory.getPath());
              directoryInfoObj.setURL(objServerDirectory.getURL());
              directories.add(directoryInfoObj);
            }
          }
          break;
        default:
          for(int i = 0; i < enumServerDirectory.getCount(); i++) {
            objServerDirectory = enumServerDirectory.next();
            ArcGISServerDirectoryInfo directoryInfoObj = new ArcGISServerDirectoryInfo();
            directoryInfoObj.setDescription(objServerDirectory.getDescription());
            directoryInfoObj.setPath(objServerDirectory.getPath());
            directoryInfoObj.setURL(objServerDirectory.getURL());
            IServerDirectory2 objServerDirectory2b = new IServerDirectory2Proxy(objServerDirectory);
            directoryInfoObj.setType(objServerDirectory2b.getType());
            directories.add(directoryInfoObj);
          }
          break;
      }

      return directories;
    }
    catch(Exception e) {
      logger.log(Level.SEVERE, stringTable[246], e);
      ManagerException me =
              new ManagerException(stringTable[246] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connHelper != null)
        connHelper.release();
    }

  }

  /**
   * adds a server directory info to ArcGIS Server Site
   * @throws Exception
   */
  public void addServerDirectory(ArcGISServerDirectoryInfo directoryInfo)
          throws Exception {
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      IServerDirectory directory = objAdmin.createServerDirectory();

      // map the manager's cleaning mode to the server's value
      int cleaningMode = -1;
      // Manager and server number cleaning modes differently: manager 1, 2, 3 become server 2, 0,
      // 1. For example, manager 2 is sent as server 0. Any other value keeps -1, so
      // setCleaningMode is skipped and the server's default stays.
      switch(directoryInfo.getCleaningMode()) {
        case 1:
          cleaningMode = 2;
          break;
        case 2:
          cleaningMode = 0;
          break;
        case 3:
          cleaningMode = 1;
          break;
      }
      int directoryType = -1;
      // Types 0, 1 and 2 pass through unchanged. Any other value leaves -1, so setType is not
      // called.
      switch(directoryInfo.getType()) {
        case 0:
          directoryType = 0;
          break;
        case 1:
          directoryType = 1;
          break;
        case 2:
          directoryType = 2;
          break;
      }

      if(directoryType != -1) {
        IServerDirectory2 serverDirectory2 = (IServerDirectory2)(new IServerDirectory2Proxy(directory));
        serverDirectory2.setType(directoryType);
      }
      if(cleaningMode != -1)
        directory.setCleaningMode(cleaningMode);
      // These fields are always copied, including null values, so the caller must fill them.
      directory.setMaxFileAge(directoryInfo.getMaxFileAge());
      directory.setPath(directoryInfo.getPath());
      directory.setURL(directoryInfo.getURL());
      directory.setDescription(directoryInfo.getDescription());

      // The directory is added only after all its properties are set, so the server receives it
      // complete.
      objAdmin.addServerDirectory(directory);

      Notification n =
              new Notification(stringTable[130], modelMBean, -1, directoryInfo.getPath() + stringTable[129]);
      modelMBean.sendNotification(n);
    }
    catch(Exception e) {
      Notification n =
              new Notification(stringTable[130], modelMBean, -1, stringTable[132] + directoryInfo.getPath());
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[131] + directoryInfo.getPath(), e);
      ManagerException me =
              new ManagerException(stringTable[131] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * get a server directory info using the name
   * @throws Exception
   */
  public ArcGISServerDirectoryInfo getServerDirectory(String dirName) throws Exception {
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      IServerDirectory directory = objAdmin.getServerDirectory(dirName);

      // map the server's cleaning mode to the manager's value
      int cleaningMode = -1;
      // This is the inverse of the mapping in add and update: server 0, 1, 2 become manager 2, 3,
      // 1. Server 0 reads back as manager 2, which round-trips with addServerDirectory. A server
      // value outside 0 to 2 leaves the info's cleaning mode at its own default.
      switch(directory.getCleaningMode()) {
        case 0:
          cleaningMode = 2;
          break;
        case 1:
          cleaningMode = 3;
          break;
        case 2:
          cleaningMode = 1;
          break;
      }

      IServerDirectory2 j2Directory = new IServerDirectory2Proxy(directory);
      int type = j2Directory.getType();
      int directoryType = -1;
      switch(type) {
        case 0:
          directoryType = 0;
          break;
        case 1:
          directoryType = 1;
          break;
        case 2:
          directoryType = 2;
          break;
        // Unknown server types are reported as type 0. By contrast, add and update skip setType
        // for an unknown type.
        default:
          directoryType = 0;
          break;
      }
      ArcGISServerDirectoryInfo directoryInfo = new ArcGISServerDirectoryInfo();
      directoryInfo.setType(directoryType);
      if(cleaningMode != -1)
        directoryInfo.setCleaningMode(cleaningMode);
      directoryInfo.setMaxFileAge(directory.getMaxFileAge());
      directoryInfo.setPath(directory.getPath());
      directoryInfo.setURL(directory.getURL());
      directoryInfo.setDescription(directory.getDescription());
      return directoryInfo;

    }
    catch(Exception e) {
      logger.log(Level.SEVERE, stringTable[92] + dirName, e);
      ManagerException me =
              new ManagerException(stringTable[92] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * Deletes an ArcGIS Server Directory specified by the user.
   * @throws Exception
   */
  public void deleteServerDirectory(String dirName) throws Exception {
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      objAdmin.deleteServerDirectory(dirName);

      Notification n =
              new Notification(stringTable[104], modelMBean, -1, stringTable[102] + dirName + stringTable[103]);
      modelMBean.sendNotification(n);
    }
    catch(Exception e) {
      Notification n =
              new Notification(stringTable[104], modelMBean, -1, stringTable[99] + dirName);
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[101] + dirName, e);
      ManagerException me = new ManagerException(stringTable[100] + e.getMessage());
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }

  /**
   * Updates an ArcGIS Server directory with the values held by the specified object.
   * @throws Exception
   */
  public void updateServerDirectory(ArcGISServerDirectoryInfo directoryInfo) throws Exception {
    ServerConnection connection =null;
    try {
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal)Subject.getSubject(AccessController.getContext()).getPrincipals().toArray()[0];
      connection = new ServerConnection();
      connection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

      IServerObjectAdmin objAdmin = connection.getServerObjectAdmin();
      // The directory is looked up by its path, so the path acts as its identity. Renaming a
      // directory through this method is therefore not possible.
      IServerDirectory directory = objAdmin.getServerDirectory(directoryInfo.getPath());

      // update type
      int directoryType = -1;
      switch(directoryInfo.getType()) {
        case 0:
          directoryType = 0;
          break;
        case 1:
          directoryType = 1;
          break;
        case 2:
          directoryType = 2;
          break;
      }

      if(directoryType != -1) {
        IServerDirectory2 serverDirectory2 = (IServerDirectory2)(new IServerDirectory2Proxy(directory));
        serverDirectory2.setType(directoryType);
      }

      // Cleaning Mode
      int cleaningMode = -1;
      switch(directoryInfo.getCleaningMode()) {
        case 1:
          cleaningMode = 2;
          break;
        case 2:
          cleaningMode = 0;
          break;
        case 3:
          cleaningMode = 1;
          break;
      }

      if(cleaningMode != -1)
        directory.setCleaningMode(cleaningMode);

      directory.setMaxFileAge(directoryInfo.getMaxFileAge());
      directory.setPath(directoryInfo.getPath());    // diretory path is not updated here, its supposed to be same
      directory.setURL(directoryInfo.getURL());// url is updated here
      directory.setDescription(directoryInfo.getDescription());
      objAdmin.updateServerDirectory(directory);

      Notification n =
              new Notification(stringTable[70], modelMBean, -1, directoryInfo.getPath() + stringTable[1]);
      modelMBean.sendNotification(n);

    }
    catch(Exception e) {
      Notification n =
              new Notification(stringTable[70], modelMBean, -1, stringTable[71] + directoryInfo.getPath());
      modelMBean.sendNotification(n);
      logger.log(Level.SEVERE, stringTable[72] + directoryInfo.getPath(), e);
      ManagerException me =
              new ManagerException(stringTable[73] + (e.getMessage() == null ? "" : e.getMessage()));// CHECKSTYLE:OFF
      throw me;
    }
    finally {
      if(connection != null)
        connection.release();
    }
  }
  
}
