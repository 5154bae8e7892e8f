/*
 * Turns metadata XML into another XML or HTML document with XSLT stylesheets chosen by format
 * name. transformDocToXML normalizes the format with resolveFormat, gets a compiled Transformer
 * from getXMLTransformer, parses the input with createXmlDoc and runs the transformation.
 * Stylesheets are named by MetadataTransformerConfig, loaded from the classpath under
 * "stylesheets/", and compiled once per key into the transformers map. Cache access and each
 * transformation hold the instance lock, so a shared instance runs one transformation at a time.
 */
package com.esri.arcgis.rest.handler.metadata;

import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.util.RUtil;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class MetadataTransformer {

  static {
    System.setProperty("jdk.xml.xpathExprGrpLimit", "1000");
    System.setProperty("jdk.xml.xpathExprOpLimit", "1000");
    System.setProperty("jdk.xml.xpathTotalOpLimit", "0");
  }
  
  /**
   * Compiled transformers keyed by format, plus "_" and the lowercased output format when one is
   * given; guarded by the instance lock.
   */
  final Map<String, Transformer> transformers = new HashMap<String, Transformer>();
  MetadataTransformerConfig metadataTransformConfig = null;

  public MetadataTransformer(MetadataTransformerConfig metadataTransformConfig) {
    this.metadataTransformConfig = metadataTransformConfig;
  }

  /**
   * Parses with external entities and external DTD loading switched off and namespace awareness
   * on; a null stream yields null.
   */
  private Document createXmlDoc(InputStream ins) throws Exception {
    if (ins == null)
      return null;

    DocumentBuilder dbuilder = null;
    Document doc = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setExpandEntityReferences(false);
    // do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setNamespaceAware(true);

    dbuilder = factory.newDocumentBuilder();
    doc = dbuilder.parse(ins);
    return doc;
  }

  private synchronized Transformer getXMLTransformer(String format, String outputFormat) throws Exception {

    // A null format or one ending in "html" gets no transformer, which transformDocToXML reports
    // as an exception; HTML output is requested through outputFormat instead.
    if (format == null || format.endsWith("html"))
      return null;

    // Builds the cache and config key: format "iso19139" with outputFormat "HTML" becomes
    // "iso19139_html", which the default config maps to its own HTML stylesheet.
    if(!RUtil.isEmptyString(outputFormat)) {
      format = format + "_" + StringUtil.normalize(outputFormat, StringUtil.NormalizationType.LOWER);
    }
    
    Transformer transformer = transformers.get(format);
    if (transformer != null)
      return transformer;

    String xslfile = this.metadataTransformConfig.getStyleSheetForFormat(format);
    if (xslfile == null)
      throw new Exception("Unable to find metadata stylesheet for format '" + format + "' xslfile is 'null'");

    String xslfilename = "stylesheets" + "/" + xslfile;
    if (xslfilename != null) {
      StreamSource source = null;
      // Tries the thread's context class loader first, then the loader of this class, so the
      // stylesheet can sit on either classpath.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      InputStream in = cl.getResourceAsStream(xslfilename);
      if (in == null) {
        Class<?> c = Class.forName(MetadataTransformer.class.getName());
        in = c.getResourceAsStream(xslfilename);
      }

      if (in == null)
        throw new Exception("Unable to read metadata stylesheet for format '" + format + "'" + " xslfilename  '" +  xslfilename + "'");            

      source=new StreamSource(in);
      if (source != null) {                   
        TransformerFactory transFactory = TransformerFactory.newInstance(); 
        try {
          transformer  = transFactory.newTransformer(source);
        } finally {
          // The stream is closed even when compiling the stylesheet fails; the exception still
          // propagates.
          in.close();
        }
        if(transformer != null) {
          transformer.setOutputProperty(OutputKeys.INDENT, "yes");
          // The output method follows outputFormat, not the key: "html" in any case selects HTML,
          // anything else XML.
          if(!RUtil.isEmptyString(outputFormat) && outputFormat.equalsIgnoreCase("html")) {
            transformer.setOutputProperty(OutputKeys.METHOD, "html");
          }
          else {
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
          }
          transformers.put(format, transformer);
        }
      }
    }

    return transformer;
  }


  /**
   * Converts the metadata of given format to a xml form (transforms using xslt)
   * @param ins
   * @param format - format of the metadata ins, can be of 
   *                       iso19139, iso19115, iso19139-3.2, inspire, fgdc, filter
   * @param outputFormat - output format; html selects the html output method
   * @return the transformed document, or null if ins is null
   * @throws Exception 
   */

  public String transformDocToXML(InputStream ins, String format, String outputFormat) throws Exception {
    if (ins == null)
      return null;

    format = resolveFormat(format);      
    Transformer transformer = getXMLTransformer(format, outputFormat);

    if (transformer == null) {
      throw new Exception("Unable to find metadata  transformer for format '" + format + "'");
    }

    StringWriter xmlout = new StringWriter();
    StreamResult result = new StreamResult(xmlout);

    // Parsing happens outside the lock, so only the transform step itself is serialized.
    Document inXMLDoc = createXmlDoc(ins);
    if (inXMLDoc == null)
      throw new Exception("Unable to create metadata xml document");             

    DOMSource domSource= new  DOMSource(inXMLDoc);

    // cached transformers are shared, so run one transformation at a time
    synchronized (this) {
      transformer.transform(domSource, result);
    }

    return xmlout.toString();
  }

  /**
   * Maps the requested format to a stylesheet key. Null becomes "default", and "default",
   * "iso19115", "inspire" and "iso19139-3.2", in any case, all become "iso19139". Another value
   * such as "fgdc" is kept as given when the config has a stylesheet for it, and otherwise also
   * becomes "iso19139".
   */
  private String resolveFormat(String formatFromParam) {
    String format = formatFromParam;
    if (format == null) {
      format = "default";
    }
    switch (format.toLowerCase()) {
      case "iso19139-3.2":
      case "inspire":
      case "default":
      case "iso19115":
        format = "iso19139";
        break;
      default:
        if(!this.metadataTransformConfig.isFormatSupportedForStyleSheet(format)) {
          format = "iso19139";
        }
        break;
    }

    return format;
  }

}
