// Stand-in for the JST JSF faces-config EMF model (not served): the <managed-bean-name> element (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.w3c.dom.Element;

public class ManagedBeanNameType extends DomElement.Text {
	ManagedBeanNameType(Element element) {
		super(element);
	}

	ManagedBeanNameType() {
		super("managed-bean-name");
	}
}
