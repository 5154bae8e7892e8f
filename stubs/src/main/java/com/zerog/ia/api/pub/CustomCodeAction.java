// Stand-in for the installer host's base class of custom code actions (com.zerog.ia.api.pub, not served).
// The host calls install during installation and uninstall during removal, and shows the status messages.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

    public abstract void install(InstallerProxy ip);

    public abstract void uninstall(UninstallerProxy up);

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
