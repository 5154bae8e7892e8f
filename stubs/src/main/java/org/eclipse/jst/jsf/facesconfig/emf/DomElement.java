// Stand-in for the JST JSF faces-config EMF model (org.eclipse.jst.jsf.facesconfig, not served): the
// base of its element types here. Each model object wraps one DOM element of the faces-config.xml that
// FacesConfigArtifactEdit loaded, so reading and editing the model reads and edits the file's tree.
package org.eclipse.jst.jsf.facesconfig.emf;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DomElement {
	private static final Map<Element, DomElement> WRAPPERS = new WeakHashMap<>();
	private static Document scratch;

	protected final Element element;

	protected DomElement(Element element) {
		this.element = element;
		WRAPPERS.put(element, this);
	}

	protected DomElement(String tag) {
		this(newElement(tag));
	}

	public Element getElement() {
		return element;
	}

	private static synchronized Element newElement(String tag) {
		try {
			if (scratch == null)
				scratch = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return scratch.createElement(tag);
	}

	@SuppressWarnings("unchecked")
	static <T extends DomElement> T wrap(Element e, Function<Element, T> maker) {
		if (e == null)
			return null;
		DomElement w = WRAPPERS.get(e);
		return w != null ? (T) w : maker.apply(e);
	}

	List<Element> children(String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(((Element) n).getTagName()))
				list.add((Element) n);
		return list;
	}

	<T extends DomElement> T child(String tag, Function<Element, T> maker) {
		List<Element> list = children(tag);
		return list.isEmpty() ? null : wrap(list.get(0), maker);
	}

	/** Replaces the child of this tag, or inserts it before the first child named later in order. */
	void setChild(String tag, DomElement value, String... order) {
		List<Element> old = children(tag);
		Node ref = old.isEmpty() ? null : old.get(0);
		if (ref == null) {
			int pos = java.util.Arrays.asList(order).indexOf(tag);
			for (Node n = element.getFirstChild(); n != null && ref == null; n = n.getNextSibling())
				if (n instanceof Element && java.util.Arrays.asList(order).indexOf(((Element) n).getTagName()) > pos)
					ref = n;
		}
		if (value != null)
			element.insertBefore(adopt(value.element), ref);
		for (Element e : old)
			element.removeChild(e);
	}

	Element adopt(Element e) {
		Document doc = element.getOwnerDocument();
		return e.getOwnerDocument() == doc ? e : (Element) doc.adoptNode(e);
	}

	<T extends DomElement> EList<T> list(String tag, Function<Element, T> maker) {
		return new DomList<>(tag, maker);
	}

	/** A live list of the children of one tag: adding and removing edits the DOM tree. */
	private class DomList<T extends DomElement> extends AbstractList<T> implements EList<T> {
		private final String tag;
		private final Function<Element, T> maker;

		DomList(String tag, Function<Element, T> maker) {
			this.tag = tag;
			this.maker = maker;
		}

		public T get(int index) {
			return wrap(children(tag).get(index), maker);
		}

		public int size() {
			return children(tag).size();
		}

		public void add(int index, T value) {
			List<Element> list = children(tag);
			Node ref = index < list.size() ? list.get(index)
					: list.isEmpty() ? null : list.get(list.size() - 1).getNextSibling();
			element.insertBefore(adopt(value.element), ref);
		}

		public T remove(int index) {
			T old = get(index);
			element.removeChild(old.element);
			return old;
		}

		public T set(int index, T value) {
			T old = get(index);
			element.replaceChild(adopt(value.element), old.element);
			return old;
		}

		public void move(int newPosition, T object) {
			remove(object);
			add(newPosition, object);
		}

		public T move(int newPosition, int oldPosition) {
			T object = remove(oldPosition);
			add(newPosition, object);
			return object;
		}
	}

	/** Elements that hold only text (names, classes, keys, values). */
	public abstract static class Text extends DomElement {
		protected Text(Element element) {
			super(element);
		}

		protected Text(String tag) {
			super(tag);
		}

		public String getTextContent() {
			return element.getTextContent().trim();
		}

		public void setTextContent(String text) {
			element.setTextContent(text);
		}
	}
}
