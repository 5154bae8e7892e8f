// Stand-in for the JST JSF faces-config EMF model (not served): a <map-entries> (see DomElement).
package org.eclipse.jst.jsf.facesconfig.emf;

import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;

public class MapEntriesType extends DomElement {
	MapEntriesType(Element element) {
		super(element);
	}

	MapEntriesType() {
		super("map-entries");
	}

	public EList<MapEntryType> getMapEntry() {
		return list("map-entry", MapEntryType::new);
	}
}
