// Stand-in for the JST JSF faces-config EMF model (not served): the <managed-bean-class> element (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.w3c.dom.Element;

public class ManagedBeanClassType extends DomElement.Text {
	ManagedBeanClassType(Element element) {
		super(element);
	}

	ManagedBeanClassType() {
		super("managed-bean-class");
	}
}
