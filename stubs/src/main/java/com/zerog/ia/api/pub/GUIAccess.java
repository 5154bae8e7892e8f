// Stand-in for the installer host's GUI service (com.zerog.ia.api.pub, not served): the installer's frame.
package com.zerog.ia.api.pub;

import java.awt.Frame;

public interface GUIAccess {

    Frame getFrame();
}
