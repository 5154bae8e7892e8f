/*
 * Makes sure the installer's $USER_INSTALL_DIR$ ends in an "arcgis" folder during install and, for
 * some product names, in a product subfolder beneath that folder. install reads $PRODUCT_NAME$ and
 * hands off to sxs_install or nosxs_install. Each of those reads the directory, appends only the
 * missing segments and logs the result. Uninstall does nothing.
 */
package com.esri.ia.actions;

import com.esri.ia.utils.MiscUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class DetermineInstallDir extends CustomCodeAction {
  /**
   * Read from the resource bundle once, when the class loads, and returned by
   * getInstallStatusMessage.
   */
  private static final String INSTALL_MESSAGE   = MiscUtils.getResourceBundleString("DETERMINING_INSTALL_DIR");
  private static final String UNINSTALL_MESSAGE = "";


  public final void install(InstallerProxy ip) {
    String sProduct = ip.substitute("$PRODUCT_NAME$");
    // Matches are exact and case-sensitive, so any other name, including an empty one, takes the
    // plain "arcgis" path.
    if (sProduct.equals("ArcObjectsSDKJava") || sProduct.equals("ArcGISDataStore") || sProduct.equals("ArcGISServer") || sProduct.equals("EnterpriseSDK") || sProduct.equals("ArcGISNotebookServer") || sProduct.equals("ArcGISMissionServer") || sProduct.equals("ArcGISRasterData") || sProduct.equals("ArcGISGeoEnrichmentServer") || sProduct.equals("ArcGISVideoServer") || sProduct.equals("CoordinateSystemsData") || sProduct.equals("ArcGISDataPipelinesServer")) 
    {
      sxs_install(ip);

    }
    else 
    {
      nosxs_install(ip);
    }

  }
  

  private void sxs_install(InstallerProxy ip) {
    //For SxS builds of the listed products, install to an "/arcgis/<product dir>" folder under the selected dir unless the path already ends with it.
    String sProduct = ip.substitute("$PRODUCT_NAME$");
    String sInstallDir = ip.substitute("$USER_INSTALL_DIR$"); //full dir
    // Default subfolder is the lowercased product name, so a name "Abc" gives "/abc". The checks
    // below replace it for some names.
    String sProductDir = "/" + sProduct.toLowerCase();
    if(sProduct.equals("ArcGISDataStore")){
        sProductDir = "/datastore";
    } 
    if(sProduct.equals("ArcGISNotebookServer")){
        sProductDir = "/notebookserver";
    }
    if(sProduct.equals("ArcGISMissionServer"))
    {
      sProductDir = "/mission";
    }
    if(sProduct.equals("ArcGISRasterData"))
    {
      sProductDir = "/rasterdata";
    }
    if(sProduct.equals("ArcGISGeoEnrichmentServer"))
    {
      sProductDir = "/geoenrichment";
    }
    if(sProduct.equals("ArcGISVideoServer"))
    {
      sProductDir = "/video";
    }
 
    if(sProduct.equals("ArcGISDataPipelinesServer"))
    {
      sProductDir = "/datapipelines";
    }

    // This list lacks two of the names that send control here, so for those two the directory is
    // only logged and never rewritten.
    if(sProduct.equals("ArcGISDataStore") || sProduct.equals("EnterpriseSDK") || sProduct.equals("ArcGISNotebookServer") || sProduct.equals("ArcGISMissionServer") || sProduct.equals("ArcGISRasterData") || sProduct.equals("ArcGISGeoEnrichmentServer") || sProduct.equals("ArcGISVideoServer") || sProduct.equals("CoordinateSystemsData") || sProduct.equals("ArcGISDataPipelinesServer")){
      String SEP = "/";
      System.out.println("[DetermineInstallDir][install] InstallDir from IA: "+sInstallDir);
      // Example with product folder "/abc": "/opt" becomes "/opt/arcgis" here and
      // "/opt/arcgis/abc" below. "/opt/arcgis/abc" is left as it is. A trailing separator is kept,
      // so "/opt/" becomes "/opt//arcgis".
      if (!sInstallDir.endsWith(SEP+"arcgis") && !sInstallDir.endsWith(SEP+"arcgis"+sProductDir)) {
          sInstallDir += SEP+"arcgis";
      }
      if (!sInstallDir.endsWith(sProductDir)) { //Covers the case where the install dir already ends with "/arcgis".
          sInstallDir += sProductDir;
      }
      ip.setVariable("$USER_INSTALL_DIR$",sInstallDir);
    }
    System.out.println("[DetermineInstallDir][install] InstallDir: "+sInstallDir);
  }
    
  private void nosxs_install(InstallerProxy ip) {
    //For non-SxS builds, install to an "arcgis" folder under the selected dir (unless the path already ends with one).
    String sInstallDir = ip.substitute("$USER_INSTALL_DIR$"); //full dir
      // Case-sensitive suffix check, so "/opt" becomes "/opt/arcgis" and "/opt/ArcGIS" becomes
      // "/opt/ArcGIS/arcgis". The value is written back even when unchanged.
      if (!sInstallDir.endsWith("/arcgis")) { 
          sInstallDir += "/arcgis";
      }
      ip.setVariable("$USER_INSTALL_DIR$",sInstallDir);
    System.out.println("[DetermineInstallDir][install] InstallDir: "+sInstallDir);
  }    



  /**
   * Nothing is undone on uninstall, and the install directory is not touched.
   */
  public void uninstall(UninstallerProxy up) {
  }


  
  public final String getInstallStatusMessage() {
      return INSTALL_MESSAGE;
  }

  
  public final String getUninstallStatusMessage() {
      return UNINSTALL_MESSAGE;
  }

}
