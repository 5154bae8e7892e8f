// Stand-in for the JST JSF faces-config EMF model (not served): the <faces-config> root (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;

public class FacesConfigType extends DomElement {
	public FacesConfigType(Element element) {
		super(element);
	}

	public EList<ManagedBeanType> getManagedBean() {
		return list("managed-bean", ManagedBeanType::new);
	}
}
