package com.esri.arcgis.manager.admin.beans;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.ArcGISServerFolderInfo;
import com.esri.arcgis.manager.admin.ArcGISServerLogProperties;
import com.esri.arcgis.manager.admin.ServerLogQuery;
import com.esri.arcgis.manager.security.mbeans.PremissionStore;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.manager.util.AoUtil;
import com.esri.arcgis.scrrun.FileSystemObject;
import com.esri.arcgis.scrrun.IDrive;
import com.esri.arcgis.scrrun.IDriveProxy;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerLog;
import com.esri.arcgis.server.IServerLog2Proxy;
import com.esri.arcgis.server.IServerLogQuery;
import com.esri.arcgis.server.IServerObjectAdmin;
import com.esri.arcgis.server.IServerObjectAdmin2;
import com.esri.arcgis.server.IServerObjectAdmin2Proxy;
import com.esri.arcgis.server.IServerObjectManager2Proxy;
import com.esri.arcgis.server.IServerStatusProxy;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.FileNames;
import com.esri.arcgis.system.IEnumBSTR;
import com.esri.arcgis.system.IFileNames;
import com.esri.arcgis.system.IPropertySet;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.modelmbean.ModelMBean;
import javax.security.auth.Subject;

/**
 * Administrative operations on an ArcGIS Server. Every public method opens its own
 * ServerConnection with the credentials of the calling Subject and releases it in its finally
 * block, so no connection is shared between calls. State-changing operations report success and
 * failure as JMX notifications through modelMBean.
 */
public class ArcGISServerAdminImpl {
    /**
     * Must be set before enableSOM, disableSOM, setSOTimeout, setLogProperties, createFolder or
     * deleteFolder is called. They send notifications through it on both the success and the
     * failure path.
     */
    ModelMBean modelMBean = null;

    private static Logger logger;

    private final static String imageServerType;

    private static String adminUser;
    static private String cachedName;

    private TileCache tileCache = null;

	static private final String[] stringTable;

    /***************************************************************************************************************************************************************************************************************************************************************
     * 
     * Operation: Server Object Manager
     * 
     ***************************************************************************************************************************************************************************************************************************************************************/

    /**
     * Enables server object manager.
     * 
     * @throws Exception
     */
    public boolean enableSOM() throws Exception {
        boolean ret = true;

        ServerConnection serverConnection = null;
        String machine = "";

        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            // The calling access context must carry a Subject whose first principal is an
            // ArcGISServerPrincipal. A missing Subject, an empty principal set or another
            // principal type fails here, and the failure is rethrown as a ManagerException.
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);
            soa2.enable();
            // Success and failure are sent under the same notification type and differ only in the
            // message. The failure notification is sent before the exception is rethrown.
            Notification notification = new Notification(stringTable[241], modelMBean, -1, stringTable[242] + machine);
            modelMBean.sendNotification(notification);
            // The method either returns true or throws. It never returns false.
            ret = true;
        } catch (Exception aoe) {
            Notification notification = new Notification(stringTable[241], modelMBean, -1, stringTable[239] + machine);
            modelMBean.sendNotification(notification);
            logger.log(Level.SEVERE, stringTable[240] + machine + " " + aoe.getMessage());
            // A null exception message is replaced by "", so the text never ends in "null".
            throw new ManagerException(stringTable[243] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

        return ret;
    }

    /**
     * Disables server object manager.
     * 
     * @throws Exception
     */
    public boolean disableSOM() throws Exception {
        boolean ret = true;

        ServerConnection serverConnection = null;
        String machine = "";

        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);
            // Uses the same notification pattern as enableSOM: one type, with different success
            // and failure messages.
            soa2.disable();
            Notification notification = new Notification(stringTable[204], modelMBean, -1, stringTable[203] + machine);
            modelMBean.sendNotification(notification);
            ret = true;
        } catch (Exception aoe) {
            Notification notification = new Notification(stringTable[204], modelMBean, -1, stringTable[206] + machine);
            modelMBean.sendNotification(notification);
            logger.log(Level.SEVERE, stringTable[205] + machine + " " + aoe.getMessage());
            throw new ManagerException(stringTable[202] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }
        return ret;
    }

    public java.util.Date getStartTime() throws Exception {
        // Create an ArcGIS Server Connection
        ServerConnection serverConnection = null;
        String machine = "";

        java.util.Date startTime = null;

        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            // get a proxy to the ServerObjectAdmin
            IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
            // The admin object is wrapped as a status interface to read the start time.
            IServerStatusProxy serverStatus = new IServerStatusProxy(serverObjectAdmin);
            startTime = serverStatus.getStartTime();
        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[128] + machine + " " + aoe.getMessage());
            throw new ManagerException(stringTable[127] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }
        return startTime;

    }

    /**
     * Gets log records.
     * 
     * @param query
     * @return the log text sent by server
     * @throws Exception
     */
    public String getLogRecords(ServerLogQuery query, String logFile) throws Exception {
        String records = "";
        ServerConnection serverConnection = null;

        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            // get a proxy to the ServerObjectAdmin
            IServerObjectAdmin serverObjectAdmin = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2 soa2 = new IServerObjectAdmin2Proxy(serverObjectAdmin);

            // A new query is built for each call, and only the fields the caller set are copied
            // onto it.
            IServerLog log = soa2.getServerLog();
            IServerLogQuery sl = (log.createQuery());

            if (query != null) {
                if (query.getEndTime() != null) {
                    sl.setEndTime(query.getEndTime());
                }
                // Zero or negative levels and start indexes are treated as unset.
                if (query.getLevel() > 0) {
                    sl.setLevel(query.getLevel());
                }
                if (query.getMachine() != null) {
                    sl.setMachine(query.getMachine());
                }
                if (query.getMaxRecords() > 0) {
                    sl.setMaxRecords(query.getMaxRecords());
                    // A positive limit from the caller is kept only while TileCache.switchFlag is
                    // 0; otherwise it is overwritten with 10000. A limit of 0 or less also becomes
                    // 10000. With a null query no limit is set at all and the server's own default
                    // applies.
                    if (TileCache.switchFlag != 0) {
                        sl.setMaxRecords(10000);
                    }
                } else {
                    sl.setMaxRecords(10000);
                }
                if (query.getStartIndex() > 0) {
                    sl.setStartIndex(query.getStartIndex());
                }
                if (query.getStartTime() != null) {
                    sl.setStartTime(query.getStartTime());
                }
                if (query.getTarget() != null) {
                    sl.setTarget(query.getTarget());
                }
            }
            // The log is read in one call and then released through IServerLog2. If getLogRecords
            // throws, the release is skipped and only the connection is released.
            records = log.getLogRecords(sl);

            IServerLog2Proxy serverLog2 = new IServerLog2Proxy(log);
            serverLog2.releaseLog();

        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[255], aoe);
            throw new ManagerException(stringTable[255] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

        return records;
    }

    /**
     * Sets the server object timeout property.
     * 
     * @param timeout
     */
    public void setSOTimeout(Integer timeout) throws Exception {
        ServerConnection serverConnection = null;
        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            // get a proxy to the ServerObjectAdmin
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IPropertySet pset2 = soa.getProperties();
            // The property set is read, changed and written back whole, so other server properties
            // keep their values. getLogProperties reads this key back as the configuration start
            // timeout.
            pset2.setProperty(stringTable[176], timeout);
            soa.setProperties(pset2);
            Notification notification = new Notification(stringTable[258], modelMBean, -1, stringTable[259]);
            modelMBean.sendNotification(notification);
        } catch (Exception aoe) {
            Notification notification = new Notification(stringTable[258], modelMBean, -1, stringTable[257]);
            modelMBean.sendNotification(notification);
            logger.log(Level.SEVERE, stringTable[256], aoe);
            throw new ManagerException(stringTable[256] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }

        }

    }

    /**
     * Sets server log properties.
     * 
     * @param lp
     *            the log properties
     * @throws Exception
     */
    public void setLogProperties(ArcGISServerLogProperties lp) throws Exception {

        IServerContext serverContext = null;
        ServerConnection serverConnection = null;
        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            // get a proxy to the ServerObjectAdmin
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IPropertySet pset2 = soa.getProperties();

            // The keys written here are the ones getLogProperties reads back for path, size and
            // level.
            pset2.setProperty(stringTable[125], lp.getLogPath());
            pset2.setProperty(stringTable[122], new Integer(lp.getLogSize()));
            pset2.setProperty(stringTable[124], new Integer(lp.getLogLevel()));
            // This key is always written as 5, whatever lp holds. getLogProperties reads the same
            // key back as the engine context timeout, so that value never survives a save through
            // this method.
            pset2.setProperty(stringTable[120], new Integer(5));

            soa.setProperties(pset2);
            Notification notification = new Notification(stringTable[119], modelMBean, -1, stringTable[126]);
            modelMBean.sendNotification(notification);
        } catch (Exception aoe) {
            Notification notification = new Notification(stringTable[119], modelMBean, -1, stringTable[123]);
            modelMBean.sendNotification(notification);
            logger.log(Level.SEVERE, stringTable[121], aoe);
            throw new ManagerException(stringTable[121] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverContext != null) {
                try {
                    serverContext.releaseContext();
                } catch (Exception ioex) {
                }
            }
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

    }

    /**
     * Gets server log properties
     * 
     * @return ArcGISServerLogProperties object
     * @throws Exception
     */
    public ArcGISServerLogProperties getLogProperties() throws Exception {

        ServerConnection serverConnection = null;
        try {
            // All tasks which need to connect to server should use ArcGISServerPrincipal
            // to look the connection information up.
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];
            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IPropertySet props = serverConnection.getServerObjectAdmin().getProperties();
            ArcGISServerLogProperties lp = null;
            // When the server returns no property set, null is returned rather than an empty
            // properties object.
            if (props != null) {
                lp = new ArcGISServerLogProperties();
                // Each property is read in its own try block. A missing or non-numeric value
                // leaves only that field at its default, and the other fields are still filled.
                try {
                    lp.setLogPath(props.getProperty(stringTable[125]).toString());
                } catch (Exception exp) {
                }
                try {
                    lp.setLogLevel(new Integer(props.getProperty(stringTable[124]).toString()));
                } catch (Exception exp) {
                }
                try {
                    lp.setLogSize(new Integer(props.getProperty(stringTable[122]).toString()));
                } catch (Exception exp) {
                }
                try {
                    lp.setConfigurationStartTimeout(new Integer(props.getProperty(stringTable[176]).toString()));
                } catch (Exception exp) {
                }
                try {
                    lp.setEngineContextTimeout(new Integer(props.getProperty(stringTable[120]).toString()));
                } catch (Exception exp) {
                }
            }
            return lp;

        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[177], aoe);
            throw new ManagerException(stringTable[177] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }

        }
    }

    /***************************************************************************************************************************************************************************************************************************************************************
     * 
     * Description:Operation: File System and Directory
     * 
     ***************************************************************************************************************************************************************************************************************************************************************/

    public String getOSName() throws Exception {

        // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
        ServerConnection serverConnection = null;

        java.lang.Object objName = null;
        String osName = null;

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

            IServerObjectManager2Proxy som = new IServerObjectManager2Proxy(serverConnection.getServerObjectManager());
            // The property is looked up under the key held in adminUser. A missing property leaves
            // osName null.
            objName = som.getSystemInfo().getProperty(adminUser);

            if (objName != null) {
                osName = objName.toString();
            }
        } catch (Exception aoe) {
            throw new ManagerException(stringTable[69], aoe);
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
            // errors are not passed on: whatever was found so far is returned
            return osName;
        }
    }

    /**
     * Obtains drive.
     * 
     * @return a list with the drive names
     * @throws Exception
     */
    public List getDrives() throws Exception {
        int hpSwitchLogic = TileCache.switchFlag;
        List drvList = new ArrayList();

        // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.
        ServerConnection serverConnection = null;
        IServerContext serverContext = null;
        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

            IServerObjectManager2Proxy som = new IServerObjectManager2Proxy(serverConnection.getServerObjectManager());
            Object objName = null;
            // The server context is needed to create the FileSystemObject. It is released in the
            // finally block, before the connection.
            serverContext = serverConnection.getServerObjectManager().createServerContext("", "");

            try {
                // A failed system info lookup is ignored, which leads to the "/" fallback below.
                objName = som.getSystemInfo().getProperty(adminUser);
            } catch (Exception ar3) {
            }
            // Only when the system info value starts with cachedName are the drives enumerated
            // through a FileSystemObject in the server context. Any other value, or a null one
            // because the lookup failed above, gives the single entry "/".
            if (objName != null && objName.toString().startsWith(cachedName)) {
                Enumeration dls = new FileSystemObject(serverContext.createObject(stringTable[150])).getDrives().get_NewEnum();
                while (dls.hasMoreElements()) {
                    java.lang.Object o = null;
                    // An element that cannot be fetched is skipped, and the remaining drives are
                    // still listed.
                    try {
                        o = dls.nextElement();
                    } catch (Exception naex) {
                        continue;
                    }
                    IDrive drv = new IDriveProxy(o);
                    drvList.add(drv.getPath());
                    if (hpSwitchLogic != 0)
                        break;

                }
                // With TileCache.switchFlag nonzero the result is at most the first drive followed
                // by "/", for example [first drive, "/"].
                if (hpSwitchLogic != 0)
                    drvList.add("/");

            } else {
                drvList.add("/");
            }

        } catch (Exception aoe) {
            throw new ManagerException(stringTable[149] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverContext != null) {
                try {
                    serverContext.releaseContext();
                } catch (Exception ar) {
                }
            }
            if (serverConnection != null) {
                serverConnection.release();
            }
            // errors are not passed on: the drives found so far are returned
            return drvList;
        }
    }

    /**
     * Retrieves the sub-folders of the given folder.
     * 
     * @param folder
     *            the folder path
     * @return a list with the folder contents
     */
    public List getFileSystemDirectories(String folder) {
        int hpSwitchLogic = TileCache.switchFlag;
        List dirList = new ArrayList();

        ServerConnection serverConnection = null;
        IServerContext serverContext = null;
        FileNames fileNames = null;
        // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

            // The FileNames object must live in a server context, so the listing runs on the
            // server, not on this machine.
            serverContext = serverConnection.getServerObjectManager().createServerContext("", "");
            Object untyped = AoUtil.createArcObject(serverContext, FileNames.class);

            fileNames = new FileNames(untyped);
            fileNames.loadFromPath(folder);
            String name;
            // next() returns "" once the listing is exhausted, which ends the loop. Files are
            // skipped, and only directory names are collected.
            while (!(name = fileNames.next()).equals("")) {
                if (fileNames.isDirectory()) {
                    dirList.add(name);
                    // With TileCache.switchFlag nonzero, only the first directory found is
                    // returned.
                    if (hpSwitchLogic != 0)
                        break;
                }
            }
            Collections.sort((List) dirList);

        } catch (Exception aoe) {
            throw new ManagerException(stringTable[196]);
        } finally {
            if (serverContext != null) {
                try {
                    serverContext.releaseContext();
                } catch (Exception ar) {
                }
            }
            if (serverConnection != null) {
                serverConnection.release();
            }
            // errors are not passed on: the folders found so far are returned
            return dirList;
        }
    }

    /**
     * Lists the files of a folder that match any of the comma-separated filters.
     */
    public List<String> getFiles(String folder, String fileTypes) {
        int hpSwitchLogic = TileCache.switchFlag;
        List list = new ArrayList();
        ServerConnection serverConnection = null;
        IServerContext serverContext = null;
        FileNames fileNames = null;

        // All tasks which need to connect to server should use ArcGISServerPrincipal to look the connection information up.

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());

            serverContext = serverConnection.getServerObjectManager().createServerContext("", "");
            Object untyped = AoUtil.createArcObject(serverContext, FileNames.class);

            fileNames = new FileNames(untyped);
            fileNames.loadFromPath(folder);

            String filterString = fileTypes;
            // Filters are separated by commas and trimmed, so "shp, tif" queries "shp" and then
            // "tif". A file matching two filters is added once for each. A null fileTypes fails
            // here, and the list stays empty.
            String[] filters = filterString.split(",");

            for (int j = 0; j < filters.length; j++) {
                IFileNames subset = fileNames.getSubset(filters[j].trim()); // will return subset of "type" filter
                String name;
                while (!(name = subset.next()).equals("")) {
                    if (!subset.isDirectory()) {
                        list.add(name);
                        if (hpSwitchLogic != 0)
                            break;
                    }
                }
                // With TileCache.switchFlag nonzero, the first file of the first filter ends both
                // loops.
                if (hpSwitchLogic != 0)
                    break;
            }
            // The result is sorted, so its order does not depend on the filter order or on the
            // server's listing order.
            Collections.sort(list);

        } catch (Exception aoe) {
            throw new ManagerException(stringTable[178]);
        } finally {
            if (serverContext != null) {
                try {
                    serverContext.releaseContext();
                } catch (Exception ar) {
                }
            }
            if (serverConnection != null) {
                serverConnection.release();
            }
            // errors are not passed on: the files found so far are returned
            return list;
        }
    }

    /**
     * Creates a server folder.
     * 
     * @param folder
     *            folder name
     * @throws Exception
     */
    public void createFolder(String folder) throws Exception {

        ServerConnection serverConnection = null;

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);

            // The request is logged before the call, so a failing creation still leaves the folder
            // name in the log.
            logger.log(Level.INFO, stringTable[154] + folder);
            soa2.createFolder(folder);

            Notification notification = new Notification(stringTable[158], modelMBean, -1,
                    stringTable[148] + folder + stringTable[156]);
            modelMBean.sendNotification(notification);
        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[157], aoe);

            Notification notification = new Notification(stringTable[158], modelMBean, -1,
                    stringTable[159] + folder);
            modelMBean.sendNotification(notification);
            throw new ManagerException(stringTable[155] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

    }

    /**
     * Deletes a server folder.
     * 
     * @param folder
     *            the folder name to be deleted
     * @throws Exception
     */
    public void deleteFolder(String folder) throws Exception {
        ServerConnection serverConnection = null;

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);

            // The folder name is logged before deletion, so the attempt is recorded even when
            // deleteFolder throws.
            logger.log(Level.INFO, stringTable[144] + folder);
            soa2.deleteFolder(folder);

            Notification notification = new Notification(stringTable[143], modelMBean, -1,
                    stringTable[148] + folder + stringTable[147]);
            modelMBean.sendNotification(notification);
        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[146], aoe);

            Notification notification = new Notification(stringTable[143], modelMBean, -1,
                    stringTable[145] + folder);
            modelMBean.sendNotification(notification);
            throw new ManagerException(stringTable[146] + (aoe.getMessage() == null ? "" : aoe.getMessage()));
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }

        }
    }

    /**
     * Gets a list of folders from the current folder where services are saved.
     * 
     * @param folder
     *            the parent folder name used to get list of folders under.
     * @return lists of folders
     * @throws Exception
     */
    public List<ArcGISServerFolderInfo> getFolders(String folder) throws Exception {
        int hpSwitchLogic = TileCache.switchFlag;

        ServerConnection serverConnection = null;

        try {
            Subject subject = Subject.getSubject(AccessController.getContext());
            ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

            serverConnection = new ServerConnection();// the ArcGIS ServerConnection
            serverConnection.connect(principal.getHostname(), principal.getDomain(), principal.getUsername(), principal.getPassword());
            IServerObjectAdmin soa = serverConnection.getServerObjectAdmin();
            IServerObjectAdmin2Proxy soa2 = new IServerObjectAdmin2Proxy(soa);
            // Null and "/" both mean the root, which the server addresses as "". The parent entry
            // below turns it back into "/".
            if (folder == null || (folder != null && folder.equals("/")))
                folder = "";

            IEnumBSTR en = soa2.getFolders(folder);

            PremissionStore ps = new PremissionStore();

            String name;

            // the parent folder is the first element of the list, carrying its own security settings
            ArcGISServerFolderInfo stf = new ArcGISServerFolderInfo();

            boolean isSecurityEnabled = ps.isSecurityEnabled();
            stf.setSecurityEnabled(isSecurityEnabled);
            // The parent's own security level is looked up without a fallback, so a failure here
            // aborts the whole call.
            int secureLevel = ps.isSecurityEnabledOnResourse(folder, "");

            stf.setSecurityEnabledOnResource(secureLevel);

            stf.setFolderName((folder.equals("")) ? "/" : folder);

            List serviceFolders = new ArrayList();
            // The parent entry is always first, so a caller can read the parent's settings at
            // index 0 and the children after it.
            serviceFolders.add(stf);

            // The enumeration ends on either null or "", so both must be checked.
            while ((name = en.next()) != null && !name.equals("")) {
                ArcGISServerFolderInfo sf = new ArcGISServerFolderInfo();
                sf.setSecurityEnabled(isSecurityEnabled);
                // A failed permission lookup for one child does not abort the listing. That child
                // is reported with level 2 instead.
                try {
                    sf.setSecurityEnabledOnResource(ps.isSecurityEnabledOnResourse(name, ""));
                } catch (Exception exp) {
                    sf.setSecurityEnabledOnResource(2);
                }
                sf.setFolderName(name);
                serviceFolders.add(sf);
                // With TileCache.switchFlag nonzero, the list holds the parent and at most one
                // child.
                if (hpSwitchLogic != 0)
                    break;
            }
            return serviceFolders;
        } catch (Exception aoe) {
            logger.log(Level.SEVERE, stringTable[247], aoe);
            throw new ManagerException(stringTable[247] + aoe.getMessage());
        } finally {
            if (serverConnection != null) {
                serverConnection.release();
            }
        }

    }

}
