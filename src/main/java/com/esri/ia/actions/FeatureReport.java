/*
 * Turns the installer's chosen feature short names into a comma-separated list of readable names
 * and stores it in $Z_FEATURE_LIST$. install checks the chosen count, splits the chosen list with
 * unpackList and fills two parallel lists through mapFeatureNames. It then looks up each short
 * name and joins the matching long names. The two lists are instance fields shared by
 * mapFeatureNames and install, and the entries at the same index form a pair.
 */
package com.esri.ia.actions;

import com.esri.ia.utils.MiscUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.ArrayList;
import java.util.List;

public class FeatureReport extends CustomCodeAction {
    private static final String INSTALL_MESSAGE   = MiscUtils.getResourceBundleString("DETERMINING_SELECTED_FEATURES...");
    private static final String UNINSTALL_MESSAGE = "";

    /**
     * Parallel to vLongName: the short name at index i maps to the long name at index i. The
     * capacity of 100 only sizes the initial storage.
     */
    private final List<String> vShortName = new ArrayList<String>(100);
    private final List<String> vLongName = new ArrayList<String>(100);

     
    public final void install(InstallerProxy ip) {
        System.out.println("[FeatureReport][install] Start Feature Report");
        StringBuilder sLongFeatureList = new StringBuilder(512);
        // With no features chosen, the report is set to empty and the name table is never built.
        if ("0".equals(ip.substitute("$CHOSEN_INSTALL_BUNDLE_NUM$"))) {
            ip.setVariable("$Z_FEATURE_LIST$", ""); 
            return;
        }                
        // Appends to the shared lists on every call. If install runs twice on one instance the
        // entries are duplicated, but lookups still hit the first copy and give the same result.
        mapFeatureNames();

        List<String> vInstalledFeatures = new ArrayList<String>(20);
        int index = -1;
        int i = 0;

        System.out.println("[FeatureReport][install] Variable info for FeatureReport:");
        System.out.println("[FeatureReport][install] $CHOSEN_INSTALL_BUNDLE_LIST$ = " + ip.substitute("$CHOSEN_INSTALL_BUNDLE_LIST$"));
        System.out.println("[FeatureReport][install] $CHOSEN_INSTALL_BUNDLE_NUM$ = " + ip.substitute("$CHOSEN_INSTALL_BUNDLE_NUM$"));
        // With exactly one feature, the list value is used whole, without splitting. Any other
        // count, including empty text, goes through unpackList.
        if ("1".equals(ip.substitute("$CHOSEN_INSTALL_BUNDLE_NUM$"))) {
            vInstalledFeatures.add(ip.substitute("$CHOSEN_INSTALL_BUNDLE_LIST$"));
        } 
        else {
            vInstalledFeatures = unpackList(ip.substitute("$CHOSEN_INSTALL_BUNDLE_LIST$"));
        }
        System.out.println("[FeatureReport][install] vInstalledFeatures.size() = " + vInstalledFeatures.size());
          
        for (i=0; i<vInstalledFeatures.size(); i++) {
            System.out.println("[FeatureReport][install] vInstalledFeatures.elementAt(i) = " + vInstalledFeatures.get(i));
            // indexOf returns the first match, so a short name entered more than once in the table
            // resolves to its first pair. Matching is exact, with no trimming or case folding.
            // Names not in the table are skipped silently.
            index = vShortName.indexOf(vInstalledFeatures.get(i));
            if (index != -1) {
                sLongFeatureList.append(vLongName.get(index));
                sLongFeatureList.append(',');
            }
            System.out.println("[FeatureReport][install] sLongFeatureList = " + sLongFeatureList);
        }
          
        // A placeholder message is stored when none of the chosen names were known.
        if (sLongFeatureList.length() == 0) {
            ip.setVariable("$Z_FEATURE_LIST$", "Error Creating Feature List.");
        }
        else {
            // Drops the trailing comma left by the loop. Chosen "Docs,Help" builds
            // "Documentation,Help," and stores "Documentation,Help". A feature chosen twice
            // appears twice.
            ip.setVariable("$Z_FEATURE_LIST$", sLongFeatureList.substring(0,sLongFeatureList.length()-1));
        }            
        System.out.println("[FeatureReport][install] $Z_FEATURE_LIST$ = " + ip.substitute("$Z_FEATURE_LIST$"));
    }

     
     /**
      * mapFeatureNames: create a mapping of the short feature names to the long feature names.
      * It's used here in building $Z_FEATURE_LIST$, the installed feature report.
      */
    private void mapFeatureNames() {
        // Each short name and its long name are added in the same statement pair. Adding to one
        // list without the other would shift every later pair and report wrong names.
        vShortName.add("ArcRead"     		);    vLongName.add("ArcReader"    );
        vShortName.add("Docs"        		);    vLongName.add("Documentation"    );
        vShortName.add("Tutorial"    		);    vLongName.add("Tutorial Data"    );
        vShortName.add("MgrApps"   		);    vLongName.add("Map Creation and Administration"  );
        vShortName.add("Author"   		);    vLongName.add("Author"  );
        vShortName.add("Designer"  		);    vLongName.add("Designer"  );
        vShortName.add("Admin"        		);    vLongName.add("Administrator");
        vShortName.add("ServiceAdm"   		);    vLongName.add("Service Administrator"  );
        vShortName.add("ServComp"        	);    vLongName.add("Server Components"      );
        vShortName.add("SpatSrvr"      		);    vLongName.add("Spatial Server"      );
        vShortName.add("AppSrvr"      		);    vLongName.add("Application Server"      );
        vShortName.add("ConnServ"     		);    vLongName.add("Servlet Connector"  );
        vShortName.add("Monitor"   		);    vLongName.add("ArcSDE Services Monitor" );
        vShortName.add("Metadata"       	);    vLongName.add("Metadata Solutions"      );
        vShortName.add("Gazetteer"        	);    vLongName.add("Gazetteer"      );
        vShortName.add("ZConn"        		);    vLongName.add("Z39.50 Connector");
        vShortName.add("OAIClient"        	);    vLongName.add("OAI-PMH Client"      );
        vShortName.add("OAIConn"        	);    vLongName.add("OAI-PMH Connector"      );
        vShortName.add("CSWConn"           		);    vLongName.add("CS-W Connector"    );
        vShortName.add("OGCInterop"        	);    vLongName.add("OGC Interoperability"      );
        vShortName.add("WMSConn"        	);    vLongName.add("WMS Connector"      );
        vShortName.add("WFSConn"        	);    vLongName.add("WFS Connector"      );
        vShortName.add("DevSoln"        	);    vLongName.add("Developer Solutions"      );
        vShortName.add("ConnCF"        		);    vLongName.add("ColdFusion Connector"      );
        vShortName.add("Help"        		);    vLongName.add("Help"      );
        vShortName.add("Samples"        	);    vLongName.add("Samples"      );
        vShortName.add("SmpCF"        		);    vLongName.add("ColdFusion Applications"      );
        vShortName.add("SmpHTML"        	);    vLongName.add("HTML and Java Viewers"      );
        vShortName.add("Tutorial"        	);    vLongName.add("Tutorial Data"      );
        vShortName.add("SrvJADF"       		);    vLongName.add("Application Developer Framework"      );
        vShortName.add("IMSJADF"        	);    vLongName.add("ArcIMS Application Developer Framework"      );
        vShortName.add("DevDoc"        		);    vLongName.add("Developer Documentation"      );
        vShortName.add("IMSManager"        	);    vLongName.add("ArcIMS Web Manager for the Java Platform"      );  
        vShortName.add("IMSJavaConn"        	);    vLongName.add("Java Connector"      );  
        vShortName.add("SrvParent"       	);    vLongName.add("GIS Server and Web Applications"      );  
        vShortName.add("SOM"       		);    vLongName.add("Server Object Manager"      );  
        vShortName.add("SOC"       		);    vLongName.add("Server Object Container"      );
        vShortName.add("PythonSrvr"       	);    vLongName.add("Python"      );  
        vShortName.add("SrvJADF"       		);    vLongName.add("Application Developer Framework"      );  
        vShortName.add("DevDoc"       		);    vLongName.add("Developer Documentation"      );
        vShortName.add("AOSDKCPP"       	);    vLongName.add("Developer Kit"      ); 
        vShortName.add("AOSDKCPPDoc"       	);    vLongName.add("Documentation"      ); 
        vShortName.add("AOSDKCPPSamples"       	);    vLongName.add("Samples"      ); 
        vShortName.add("AOSDKJava"       	);    vLongName.add("Developer Kit"      ); 
        vShortName.add("AOSDKJavaDoc"       	);    vLongName.add("Documentation"      ); 
        vShortName.add("AOSDKJavaSmp"       	);    vLongName.add("Samples"      ); 
        vShortName.add("AOSDKJavaTools"       	);    vLongName.add("Tools"      ); 
        vShortName.add("AOSDKJavaEclipse"       	);    vLongName.add("Eclipse Integration"      ); 
        vShortName.add("DevDoc"       		);    vLongName.add("Developer Documentation"      );
        vShortName.add("Engine RT"       	);    vLongName.add("ArcGIS Engine"      ); 
        vShortName.add("JavaRT"       		);    vLongName.add("Java"      ); 
        vShortName.add("PythonEng"       	);    vLongName.add("Python"      ); 
        vShortName.add("MOLECore"         	);    vLongName.add("ArcGIS Military Overlay Editor"      ); 
        vShortName.add("MACore"		     		);    vLongName.add("ArcGIS Military Analyst"      ); 
    }

 
    /**
     * Splits on commas and keeps empty pieces between commas. "A,,B" gives ["A","","B"] and ",A"
     * gives ["","A"]. A single trailing comma adds nothing, so "A," gives ["A"], and an empty
     * string gives an empty list. A null argument throws NullPointerException at the first length
     * call.
     */
    public final List<String> unpackList(String sList) {
        List<String> vUnpackedList = new ArrayList<String>(100);
        int iIndexEnd = 0;
        int iIndexStart = 0;

        while (iIndexStart < sList.length()) {
            iIndexEnd = sList.indexOf(",", iIndexStart);
            if (iIndexEnd == -1) {
                // No comma remains, so the rest of the string is the last piece. Moving the start
                // to the end stops the loop.
                vUnpackedList.add(sList.substring(iIndexStart, sList.length()));
                iIndexStart = sList.length();
            }
            else {      
                vUnpackedList.add(sList.substring(iIndexStart, iIndexEnd));
                // Moves past the comma. If that comma was the last character, the start now equals
                // the length and the loop ends without adding an empty piece.
                iIndexStart = iIndexEnd + 1;
            }
        }

        return vUnpackedList;
    }


    /**
     * No undo is needed on uninstall because install only sets an installer variable.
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
