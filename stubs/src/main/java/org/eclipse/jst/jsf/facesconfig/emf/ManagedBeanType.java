// Stand-in for the JST JSF faces-config EMF model (not served): a <managed-bean> (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;

public class ManagedBeanType extends DomElement {
	private static final String[] ORDER = { "description", "display-name", "icon", "managed-bean-name",
			"managed-bean-class", "managed-bean-scope", "managed-property", "map-entries", "list-entries" };

	ManagedBeanType(Element element) {
		super(element);
	}

	ManagedBeanType() {
		super("managed-bean");
	}

	public ManagedBeanNameType getManagedBeanName() {
		return child("managed-bean-name", ManagedBeanNameType::new);
	}

	public void setManagedBeanName(ManagedBeanNameType value) {
		setChild("managed-bean-name", value, ORDER);
	}

	public ManagedBeanClassType getManagedBeanClass() {
		return child("managed-bean-class", ManagedBeanClassType::new);
	}

	public void setManagedBeanClass(ManagedBeanClassType value) {
		setChild("managed-bean-class", value, ORDER);
	}

	public ManagedBeanScopeType getManagedBeanScope() {
		return child("managed-bean-scope", ManagedBeanScopeType::new);
	}

	public void setManagedBeanScope(ManagedBeanScopeType value) {
		setChild("managed-bean-scope", value, ORDER);
	}

	/**
	 * Each call wraps the DOM children in a new list object, whereas the EMF model returns the
	 * same EList instance every time.
	 */
	public EList<ManagedPropertyType> getManagedProperty() {
		return list("managed-property", ManagedPropertyType::new);
	}
}
