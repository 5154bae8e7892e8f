// Stand-in for the node agent's plug-in context (the node-agent host program is not in this repo).
package com.esri.arcgis.nodeagent;

import com.esri.arcgis.carbon.logging.Logger;

public interface NodeAgentContext {
	Logger getLogger();
}
