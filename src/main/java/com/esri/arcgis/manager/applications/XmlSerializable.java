package com.esri.arcgis.manager.applications;

import org.w3c.dom.Element;

/** A part of a web application's configuration that reads itself from and writes itself to XML. */
public interface XmlSerializable {

    void fromXml(Element element);

    void toXml(Element element);
}
