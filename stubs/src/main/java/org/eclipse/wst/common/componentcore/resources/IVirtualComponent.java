// Stand-in for WTP's IVirtualComponent (see ComponentCore): the member 004 calls.
package org.eclipse.wst.common.componentcore.resources;

public interface IVirtualComponent {
	IVirtualFolder getRootFolder();
}
