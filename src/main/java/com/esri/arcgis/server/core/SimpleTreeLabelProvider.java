package com.esri.arcgis.server.core;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels of a flat tree: each element's own text, with no image.
 */
public class SimpleTreeLabelProvider extends LabelProvider {
	public String getText(Object element) {
		return element == null ? "" : element.toString(); //$NON-NLS-1$
	}
}
