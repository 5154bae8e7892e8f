// Stand-in for the JST JSF faces-config EMF model (not served): a <managed-property> (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.w3c.dom.Element;

/**
 * Unlike the JST JSF interface of this name, a class whose accessors read and edit its DOM
 * element's children.
 */
public class ManagedPropertyType extends DomElement {
	private static final String[] ORDER = { "description", "display-name", "icon", "property-name",
			"property-class", "map-entries", "null-value", "value", "list-entries" };

	ManagedPropertyType(Element element) {
		super(element);
	}

	ManagedPropertyType() {
		super("managed-property");
	}

	public PropertyNameType getPropertyName() {
		return child("property-name", PropertyNameType::new);
	}

	public void setPropertyName(PropertyNameType value) {
		setChild("property-name", value, ORDER);
	}

	public ValueType getValue() {
		return child("value", ValueType::new);
	}

	public void setValue(ValueType value) {
		setChild("value", value, ORDER);
	}

	public MapEntriesType getMapEntries() {
		return child("map-entries", MapEntriesType::new);
	}

	public void setMapEntries(MapEntriesType value) {
		setChild("map-entries", value, ORDER);
	}

	public ListEntriesType getListEntries() {
		return child("list-entries", ListEntriesType::new);
	}

	public void setListEntries(ListEntriesType value) {
		setChild("list-entries", value, ORDER);
	}
}
