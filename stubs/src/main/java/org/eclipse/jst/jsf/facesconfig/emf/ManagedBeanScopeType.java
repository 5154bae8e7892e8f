// Stand-in for the JST JSF faces-config EMF model (not served): the <managed-bean-scope> element (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.w3c.dom.Element;

public class ManagedBeanScopeType extends DomElement.Text {
	ManagedBeanScopeType(Element element) {
		super(element);
	}

	ManagedBeanScopeType() {
		super("managed-bean-scope");
	}
}
