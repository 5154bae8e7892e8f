// Stand-in for JST JSF's FacesConfigArtifactEdit (not served): opens the faces-config.xml of a web
// project (path relative to the web content root that ComponentCore names), parses it into a DOM tree
// behind the FacesConfigType model, and writes the tree back to the file on save.
package org.eclipse.jst.jsf.facesconfig.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigType;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

public class FacesConfigArtifactEdit {
	private final File file;
	private final Document document;
	private final boolean readonly;

	private FacesConfigArtifactEdit(File file, boolean readonly) {
		this.file = file;
		this.readonly = readonly;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = f.newDocumentBuilder();
			if (file.exists()) {
				document = builder.parse(file);
				strip(document.getDocumentElement());
			} else {
				document = builder.newDocument();
				document.appendChild(document.createElement("faces-config"));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}

	public static FacesConfigArtifactEdit getFacesConfigArtifactEditForRead(IProject project, String uri) {
		return new FacesConfigArtifactEdit(locate(project, uri), true);
	}

	public static FacesConfigArtifactEdit getFacesConfigArtifactEditForWrite(IProject project, String uri) {
		return new FacesConfigArtifactEdit(locate(project, uri), false);
	}

	private static File locate(IProject project, String uri) {
		IContainer root = ComponentCore.createComponent(project).getRootFolder().getUnderlyingFolder();
		return root.getFile(new Path(uri)).getLocation().toFile();
	}

	public FacesConfigType getFacesConfig() {
		return new FacesConfigType(document.getDocumentElement());
	}

	/** Writes the tree back, indented; an edit opened for reading writes nothing. */
	public void save(IProgressMonitor monitor) {
		if (readonly)
			return;
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			DocumentType doctype = document.getDoctype();
			if (doctype != null) {
				if (doctype.getPublicId() != null)
					t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				if (doctype.getSystemId() != null)
					t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			}
			file.getParentFile().mkdirs();
			t.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}

	public void dispose() {
	}

	/** Drops the layout whitespace between elements so that save can indent old and new ones alike. */
	private static void strip(Node node) {
		boolean elements = false;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			elements |= n.getNodeType() == Node.ELEMENT_NODE;
		for (Node n = node.getFirstChild(); n != null;) {
			Node next = n.getNextSibling();
			if (elements && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
				node.removeChild(n);
			else
				strip(n);
			n = next;
		}
	}
}
