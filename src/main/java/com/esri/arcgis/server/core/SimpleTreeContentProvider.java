package com.esri.arcgis.server.core;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of a flat tree: the elements set by setData, none of which has children.
 */
public class SimpleTreeContentProvider implements ITreeContentProvider {
	private Object[] data = new Object[0];

	public void setData(Object[] data) {
		this.data = data == null ? new Object[0] : data;
	}

	public Object[] getElements(Object inputElement) {
		return data;
	}

	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		return false;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
