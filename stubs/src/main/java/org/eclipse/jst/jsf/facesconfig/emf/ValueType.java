// Stand-in for the JST JSF faces-config EMF model (not served): the <value> element (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.w3c.dom.Element;

public class ValueType extends DomElement.Text {
	ValueType(Element element) {
		super(element);
	}

	ValueType() {
		super("value");
	}
}
