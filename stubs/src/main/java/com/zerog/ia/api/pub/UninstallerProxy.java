// Stand-in for the uninstaller host's proxy handed to CustomCodeAction.uninstall (com.zerog.ia.api.pub, not served).
package com.zerog.ia.api.pub;

public class UninstallerProxy extends InstallerProxy {
}
