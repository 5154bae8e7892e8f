/*
 * Holds the settings for publishing a geoprocessing service and derives the service name from
 * them. Callers fill it through the setters. Fields start as asynchronous execution, the active
 * data frame and a 500-record limit, and resourceType starts null. getName uses the inherited name
 * when it is set; otherwise it takes the file name from the resource path. It adds the inherited
 * folder in front unless the folder is null, "/" or empty.
 */
package com.esri.arcgis.manager.admin;

import java.util.List;

public class ArcGISGPServerPublishInfo extends ArcGISServerPublishInfo {

    public static final String EXECUTION_ASYNCHRONOUS = "Asynchronous";
    public static final String EXECUTION_SYNCHRONOUS = "Synchronous";
    public static final String ACTIVE_DATA_FRAME = "Active Data Frame";
    public static final int DEFAULT_MAX_RECORDS = 500;

    /**
     * dataFrame starts as the active-data-frame constant, while resource starts null and is read
     * by getName only when no explicit name is set.
     */
    private String resource, dataFrame = ACTIVE_DATA_FRAME;
    private int maximumRecords = DEFAULT_MAX_RECORDS;
    private String mapServer;
    private String executionType = EXECUTION_ASYNCHRONOUS;
    private String jobsDirectory, jobsVirtualDirectory, outputDir;
    private List serviceList;
    private String virtualOutputDir;
    private String resourceType = null;
    public static final String RESOURCE_TYPE_TOOLBOX = "toolBox";
    public static final String RESOURCE_TYPE_MAP = "mapFile";

    public static final String GPSERVER = "GPServer";

    @Override
    public String getName(){
        // A non-empty explicit name always wins, and a folder of "/" or "" counts as the root, so
        // it adds no prefix; for example, name "Buffer" with folder "Tools" gives "Tools/Buffer".
        if (name != null && !name.equals("")) {
            if (folder == null)
                return name;
            else if (folder.equals("/") || folder.equals(""))
                return name;
            else
                return folder + "/" + name;
        } else if (resource != null) {
            // This local shadows the inherited name field, so from here on it holds the candidate
            // taken from the resource path.
            String name = resource;
            int index = -1;
            // When the path holds a forward slash, the name is the text after the last one; with
            // useBackslashPaths set, it is taken again from the last backslash of the whole
            // resource.
            if (resource.indexOf("/") >= 0) {
                index = resource.lastIndexOf("/");
                name = resource.substring(index + 1);
                if(ArcGISServerPublishInfo.useBackslashPaths) {
                    index = resource.lastIndexOf("\\");
                    name = resource.substring(index + 1);
                }
            } else {
                // With neither separator present, lastIndexOf returns -1 and substring(0) keeps
                // the whole resource as the name.
                index = resource.lastIndexOf("\\");
                name = resource.substring(index + 1);
            }

            // With no folder the extension is kept, so "C:\gp\Buffer.tbx" gives "Buffer.tbx".
            if (folder == null)
                return name;
            else {
                // Only the text after the last dot is dropped: "Buffer.tbx" with folder "Tools"
                // gives "Tools/Buffer", and "a.b.tbx" keeps "a.b".
                if (name.lastIndexOf(".") != -1)
                    name = name.substring(0, name.lastIndexOf("."));
                if (folder.equals("/") || folder.equals(""))
                    return name;
                else
                    return folder + "/" + name;
            }
        }
        // This is reached only when the explicit name is null or empty and resource is null, so
        // the inherited field comes back unchanged as null or "".
        return name;
    }

    @Override
    public String getType() {
        return GPSERVER;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setDataFrame(String dataFrame) {
        this.dataFrame = dataFrame;
    }

    public void setMaximumRecords(int maximumRecords) {
        this.maximumRecords = maximumRecords;
    }

    public void setMapServer(String mapServer) {
        this.mapServer = mapServer;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public void setJobsDirectory(String jobsDirectory) {
        this.jobsDirectory = jobsDirectory;
    }

    public void setJobsVirtualDirectory(String jobsVirtualDirectory) {
        this.jobsVirtualDirectory = jobsVirtualDirectory;
    }

    /**
     * The caller's list reference is stored as is, so later changes the caller makes to that list
     * show through getServiceList.
     */
    public void setServiceList(List serviceList) {
        this.serviceList = serviceList;
    }

   public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    public void setVirtualOutputDir(String virtualOutputDir) {
        this.virtualOutputDir = virtualOutputDir;
    }

    private boolean showMessages;

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

   /**
    * Returns the value given to setResource; callers must use this spelling of the getter.
    */
   public String getResouce() {
        return resource;
    }

    public String getDataFrame() {
        return dataFrame;
    }

    public int getMaximumRecords() {
        return maximumRecords;
    }

    public String getMapServer() {
        return mapServer;
    }

    public String getExecutionType() {
        return executionType;
    }

    public String getJobsDirectory() {
        return jobsDirectory;
    }

    public String getJobsVirtualDirectory() {
        return jobsVirtualDirectory;
    }

    public List getServiceList() {
        return serviceList;
    }

   public String getResourceType() {
        return resourceType;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public String getVirtualOutputDir() {
        return virtualOutputDir;
    }

    public boolean isShowMessages() {
        return showMessages;
    }
}
