package com.esri.arcgis.tools;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DOM helpers of the SOE packager. New elements take the namespace of the document's root, so
 * Config.xml keeps one default namespace.
 */
public class XMLUtil {

    /** Creates an element named name in parent's namespace, with text unless it is null, and appends it. */
    public static Element createChildElement(Element parent, String name, String text) {
        Element e = newElement(parent.getOwnerDocument(), parent.getNamespaceURI(), name, text);
        parent.appendChild(e);
        return e;
    }

    /** Creates an element that is not yet attached anywhere. */
    public static Element createElement(Document document, String name, String text) {
        Element root = document.getDocumentElement();
        return newElement(document, (root != null) ? root.getNamespaceURI() : null, name, text);
    }

    private static Element newElement(Document document, String namespace, String name, String text) {
        Element e = (namespace != null) ? document.createElementNS(namespace, name) : document.createElement(name);
        if (text != null) {
            e.setTextContent(text);
        }
        return e;
    }

    /** Writes the document, indented and in UTF-8, to path. */
    public static void writeXMLDocument(Document document, String path) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        t.transform(new DOMSource(document), new StreamResult(new File(path)));
    }
}
