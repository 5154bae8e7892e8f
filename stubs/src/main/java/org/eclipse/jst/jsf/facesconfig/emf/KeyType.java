// Stand-in for the JST JSF faces-config EMF model (not served): the <key> element (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.w3c.dom.Element;

public class KeyType extends DomElement.Text {
	KeyType(Element element) {
		super(element);
	}

	KeyType() {
		super("key");
	}
}
