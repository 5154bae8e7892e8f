// Installer host example (stand-in for the installer, which is not in this repository): does the installer's
// part for the custom code actions of part 027. It creates the InstallerProxy with the variables given as
// NAME=value arguments, calls each action's install step in turn, and prints the variables afterwards.
//   java -cp target/classes com.zerog.ia.example.InstallerHostExample PRODUCT_NAME=ArcGISDataStore USER_INSTALL_DIR=/opt ...
package com.zerog.ia.example;

import com.esri.ia.actions.DetermineInstallDir;
import com.esri.ia.actions.FeatureReport;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;

public class InstallerHostExample {

    public static void main(String[] args) {
        InstallerProxy ip = new InstallerProxy();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                ip.setVariable(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        for (CustomCodeAction action : new CustomCodeAction[]{new DetermineInstallDir(), new FeatureReport()}) {
            System.out.println(action.getInstallStatusMessage());
            action.install(ip);
        }
        ip.getVariables().forEach((k, v) -> System.out.println("$" + k + "$ = " + v));
    }
}
