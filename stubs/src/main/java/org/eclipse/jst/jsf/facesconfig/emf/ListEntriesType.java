// Stand-in for the JST JSF faces-config EMF model (not served): a <list-entries> (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;

public class ListEntriesType extends DomElement {
	ListEntriesType(Element element) {
		super(element);
	}

	ListEntriesType() {
		super("list-entries");
	}

	public EList<ValueType> getValue() {
		return list("value", ValueType::new);
	}
}
