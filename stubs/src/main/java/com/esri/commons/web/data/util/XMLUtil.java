// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: DOM and
// XPath helpers over the JDK's XML APIs.
package com.esri.commons.web.data.util;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class XMLUtil {

    private XMLUtil() {
    }

    public static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public static Document newDocument(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /** Creates an element with the given text under parent, or as the document element when parent is null. */
    public static Element createElement(Document doc, String name, String text, Element parent) {
        Element element = doc.createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        if (parent != null) {
            parent.appendChild(element);
        } else {
            doc.appendChild(element);
        }
        return element;
    }

    public static String evaluateXPath(String expression, Document doc) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    public static String toString(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
