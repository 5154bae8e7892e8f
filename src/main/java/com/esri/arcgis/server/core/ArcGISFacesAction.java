/*
 * Editor action that adds one more web context to the project's WEB-INF/faces-config.xml. run
 * parses the existing config, asks it for getNextId("mapContext"), creates a web context with that
 * id and saves.
 */
package com.esri.arcgis.server.core;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class ArcGISFacesAction implements IEditorActionDelegate {

    private IProject project;
    
    /**
     * Called when the action is delegated to this object.
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        // project is null when no editor is active; otherwise the editor input must be a
        // FileEditorInput.
        project = targetEditor == null ? null
                : ((FileEditorInput)targetEditor.getEditorInput()).getFile().getProject();
    }
    
    /**
     * Called when the action is performed by the user.
     */
    public void run(IAction action) {
        ArcGISFacesConfig config = new ArcGISFacesConfig(project, "WEB-INF/faces-config.xml");
        ArrayList<GISServer> webcontextlist = new ArrayList<GISServer>();
    	ArrayList<GISServer> serverlist = new ArrayList<GISServer>();
        // The two lists are filled by parse but not read again in this method.
        config.parse(webcontextlist, serverlist);
        config.createWebContext(config.getNextId("mapContext"));
        config.saveandclose();
        return;
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

}
