// Stand-in for the JST JSF faces-config EMF model (not served): the <property-name> element (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.w3c.dom.Element;

public class PropertyNameType extends DomElement.Text {
	PropertyNameType(Element element) {
		super(element);
	}

	PropertyNameType() {
		super("property-name");
	}
}
