// Stand-in for the JST JSF faces-config EMF model (not served): a <map-entry> (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.w3c.dom.Element;

public class MapEntryType extends DomElement {
	private static final String[] ORDER = { "key", "null-value", "value" };

	MapEntryType(Element element) {
		super(element);
	}

	MapEntryType() {
		super("map-entry");
	}

	public KeyType getKey() {
		return child("key", KeyType::new);
	}

	public void setKey(KeyType value) {
		setChild("key", value, ORDER);
	}

	public ValueType getValue() {
		return child("value", ValueType::new);
	}

	public void setValue(ValueType value) {
		setChild("value", value, ORDER);
	}
}
