/*
 * Editor action that lets the user add or remove ArcGIS services in the project's faces
 * configuration through a dialog. run picks one of two paths by the debugarcgis system property.
 * run2 hands reading, updating and saving to ArcGISFacesConfig. The rest of run loads the XML
 * itself with XMLConfiguration, fills the web-context and server lists through ConfigUtil.parse,
 * and writes the result back through ConfigUtil.update. Both paths need setActiveEditor to have
 * stored a text editor first; without one they return without doing anything.
 */
package com.esri.arcgis.server.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Editor action that allows a user to interactively insert ArcGIS service(s)
 * into the faces-config.xml file.
 *
 */
public class AddServiceAction implements IEditorActionDelegate {

    /**
     * Kept alongside texteditor because the dialog is parented on this editor's site shell, while
     * document access goes through the text editor.
     */
    private IEditorPart editor;
    private ITextEditor texteditor;

    /**
     * Called when the action is delegated to this object.
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        editor = targetEditor;
        if(targetEditor instanceof ITextEditor) {
            texteditor = (ITextEditor)targetEditor;
        }
    }
    
    /**
     * Called when the action is performed by the user.
     */
    public void run(IAction action) {
        // When the property is unset or equals "false", the work goes to run2; any other value,
        // such as "true", takes the XMLConfiguration path below.
        if(System.getProperty("debugarcgis") == null || System.getProperty("debugarcgis").equals("false")) {
            run2(action);
            return;
        }
    	if(texteditor == null) {
            return;
        }
        // Both lists are filled by ConfigUtil.parse and handed to the dialog, which may return a
        // replacement web-context list.
        ArrayList<GISServer> webcontextlist = new ArrayList<GISServer>();
        ArrayList<GISServer> serverlist = new ArrayList<GISServer>();

    	IDocument doc = null;
    	InputStream input;
    	XMLConfiguration config = null;
        IFile file = null;
        IProject project = null;
    	doc = texteditor.getDocumentProvider().getDocument(texteditor.getEditorInput());
    	// The editor input is cast to IFileEditorInput, so it must be file-based; its project is
    	// used to find the faces config.
    	project = ((IFileEditorInput)texteditor.getEditorInput()).getFile().getProject();
    	// If the editor is showing the faces config itself, its current document text is read, so
    	// unsaved edits are included; otherwise the config file is read from the project.
    	if(texteditor.getEditorInput().getName().equals(ArcGISServerUtil.getFacesConfigName(project))) {
    		input = new ByteArrayInputStream(doc.get().getBytes());
    	}
    	else {
            file = ArcGISServerUtil.getFacesConfigFile(project);
            try {
                input = file.getContents();
            } catch (CoreException e) {
                e.printStackTrace();
                return;
            }
    	}

        config = new XMLConfiguration();
    	// Validation is off, so the XML is loaded without checking it against a DTD or schema.
    	config.setValidating(false);
        try {
        	config.load(input);
            ConfigUtil.parse(config, webcontextlist, serverlist);
        }
        catch (ConfigurationException e) {
            e.printStackTrace();
            return;
        }
        finally {
            // The stream is closed whether loading succeeded or not; a load or parse failure ends
            // the action before the dialog opens.
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        AddServiceControl.Dialog dialog = new AddServiceControl.Dialog(editor.getSite().getShell());
        dialog.setWebcontextlist(webcontextlist);
        dialog.setServerList(serverlist);
    	if (dialog.open() == Dialog.OK) {
    		webcontextlist = dialog.getWebcontextlist();
    		// Services removed in the dialog are passed to ConfigUtil.update together with the
    		// edited web-context list.
    		ArrayList<GISService> deletedlist = dialog.getDeletedServices();
    		config = ConfigUtil.update(config, deletedlist, webcontextlist);
    		
            StringWriter writer = new StringWriter();
    		try {
    			config.save(writer);
    			// Writes back through the same route used for reading: set the editor's document
    			// and save the editor, or replace the file's contents with force and keep-history
    			// both true. The same name test decides both times, so file is non-null whenever
    			// the second route is taken.
    			if(texteditor.getEditorInput().getName().equals(ArcGISServerUtil.getFacesConfigName(project))) {
    				doc.set(writer.toString());
    				texteditor.doSave(null);
    			}
    			else {
    	    		file.setContents(new ByteArrayInputStream(writer.toString().getBytes()), true, true, null);
    			}
    		}
    		catch (ConfigurationException e) {
    			e.printStackTrace();
    		}
    		catch (CoreException e) {
    			e.printStackTrace();
    		}
    	}
    	return;
    }

    /**
     * Same flow as run, with ArcGISFacesConfig doing the reading and writing; saveandclose runs
     * whether the dialog was confirmed or cancelled.
     */
    public void run2(IAction action) {
        if(texteditor == null) {
            return;
        }
        ArrayList<GISServer> webcontextlist = new ArrayList<GISServer>();
        ArrayList<GISServer> serverlist = new ArrayList<GISServer>();
        IProject project = ((IFileEditorInput)texteditor.getEditorInput()).getFile().getProject();
        ArcGISFacesConfig facesconfig = new ArcGISFacesConfig(project);
        facesconfig.parse(webcontextlist, serverlist);
        
        AddServiceControl.Dialog dialog = new AddServiceControl.Dialog(editor.getSite().getShell());
        dialog.setWebcontextlist(webcontextlist);
        dialog.setServerList(serverlist);
        if (dialog.open() == Dialog.OK) {
            webcontextlist = dialog.getWebcontextlist();
            ArrayList<GISService> deletedlist = dialog.getDeletedServices();
            facesconfig.update(deletedlist, webcontextlist);
        }
        facesconfig.saveandclose();
        return;
    }

    public void selectionChanged(IAction action, ISelection selection) {}

}
