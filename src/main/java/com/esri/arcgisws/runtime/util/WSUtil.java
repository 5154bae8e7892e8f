/*
 * Turns beans into SOAP XML and back, using reflection over bean properties. serialize writes one
 * element per non-null property, wrapped as requested. deSerialize parses the text, unwraps the
 * SOAP Body and fills a new instance from child elements with matching names.
 */
package com.esri.arcgisws.runtime.util;

import com.esri.arcgisws.runtime.message.GenericMessageContext;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Writes request beans as SOAP XML and reads reply beans from it (bean properties of simple types). */
public final class WSUtil {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private WSUtil() {
	}

	/**
	 * Element names come from the class's simple name and the property names. The toString value
	 * of each property is escaped. pretty only adds a newline after each property element.
	 */
	public static String serialize(Object obj, boolean withXmlDecl, boolean pretty, boolean withEnvelope,
		boolean withBody) {
		StringBuilder sb = new StringBuilder();
		if (withXmlDecl) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		if (withEnvelope) {
			sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\">");
		}
		if (withBody) {
			sb.append("<soap:Body>");
		}
		String name = obj.getClass().getSimpleName();
		sb.append('<').append(name).append('>');
		try {
			// Stopping at Object leaves out getClass, so no "class" element is written.
			BeanInfo info = Introspector.getBeanInfo(obj.getClass(), Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				Method read = pd.getReadMethod();
				Object value = (read == null) ? null : read.invoke(obj);
				if (value != null) {
					sb.append('<').append(pd.getName()).append('>').append(escape(value.toString()))
						.append("</").append(pd.getName()).append('>');
					if (pretty) {
						sb.append('\n');
					}
				}
			}
		} catch (Exception e) {
			// Any reflection failure is rethrown unchecked, with the original as its cause.
			throw new IllegalArgumentException(e);
		}
		sb.append("</").append(name).append('>');
		if (withBody) {
			sb.append("</soap:Body>");
		}
		if (withEnvelope) {
			sb.append("</soap:Envelope>");
		}
		return sb.toString();
	}

	public static Object deSerialize(String xml, Class<?> type, boolean inEnvelope) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		// External entities and external DTD loading are turned off, so parsing never fetches
		// outside resources.
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		Element bean = root;
		// Unwraps only when the root is in the SOAP envelope namespace. The bean is the first
		// element inside Body. Without a Body the bean is null, every lookup below returns null,
		// and an instance with default values is returned.
		if (inEnvelope && ENV.equals(root.getNamespaceURI())) {
			bean = firstChild(firstChild(root, "Body"), null);
		}
		// The type needs a no-argument constructor that this code can call.
		Object result = type.getDeclaredConstructor().newInstance();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
			// Matched by local name only, and only the first such child counts; namespaces are
			// ignored.
			Element e = firstChild(bean, pd.getName());
			if ((e != null) && (pd.getWriteMethod() != null)) {
				pd.getWriteMethod().invoke(result, convert(e.getTextContent(), pd.getPropertyType()));
			}
		}
		return result;
	}

	public static Object deSerializeSoapXML(GenericMessageContext ctx, Class<?> type) throws Exception {
		return deSerialize(ctx.getResponseMessage(), type, true);
	}

	private static Element firstChild(Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// A null localName accepts any element; text and whitespace nodes are always skipped.
			if ((n instanceof Element) && ((localName == null) || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Numeric text is trimmed and parsed, so " 42 " gives 42 and text that is not a number throws
	 * NumberFormatException. For booleans only "true", in any case, gives true. Any other type
	 * receives the raw String.
	 */
	private static Object convert(String text, Class<?> type) {
		if ((type == int.class) || (type == Integer.class)) {
			return Integer.valueOf(text.trim());
		}
		if ((type == long.class) || (type == Long.class)) {
			return Long.valueOf(text.trim());
		}
		if ((type == double.class) || (type == Double.class)) {
			return Double.valueOf(text.trim());
		}
		if ((type == boolean.class) || (type == Boolean.class)) {
			return Boolean.valueOf(text.trim());
		}
		return text;
	}

	private static String escape(String s) {
		// '&' is replaced first so that the entities added afterwards are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
