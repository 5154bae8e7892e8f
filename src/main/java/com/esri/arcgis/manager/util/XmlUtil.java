package com.esri.arcgis.manager.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** DOM helpers of the manager: read an XML file, select elements by XPath, add a child element. */
public final class XmlUtil {

    private XmlUtil() {
    }

    public static Document readXmlFile(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    public static List<Element> evaluateElementsFromDocument(String expression, Document doc) throws Exception {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(expression, doc, XPathConstants.NODESET);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    /** Adds an element named {@code tag} under {@code parent}, with {@code text} as its text if not null. */
    public static Element createElement(String tag, String text, Element parent) {
        Document doc = parent.getOwnerDocument();
        Element element = doc.createElement(tag);
        if (text != null) {
            element.appendChild(doc.createTextNode(text));
        }
        parent.appendChild(element);
        return element;
    }
}
