// Stand-in for WTP's IVirtualFolder (see ComponentCore): the member 004 calls.
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IContainer;

public interface IVirtualFolder {
	IContainer getUnderlyingFolder();
}
