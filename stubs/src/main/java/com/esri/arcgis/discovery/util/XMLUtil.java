// Stand-in for the platform XML helpers (JDK DOM) (com.esri.arcgis.discovery.util.XMLUtil, platform code not in this repository).
package com.esri.arcgis.discovery.util;



import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtil {
    public static Document openXMLDocument(InputStream in) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(in);
    }
    public static List<Element> getChildElements(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) out.add((Element) n);
        return out;
    }
}
