/*
 * Builds a single-tab panel for a place-finding task and writes it as a GeocodeTask managed bean
 * in faces config. The tab holds a task name and a combo of find-place services. Combo entry 0 is
 * a fixed entry that opens the add-service dialog limited to AWS servers. The services map, keyed
 * by resource id and holding display labels, fills the combo, and writeTask maps the selected
 * label back to its id. canFinish blocks completion until both a service and a name are set.
 */
package com.esri.arcgis.server.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FindPlaceTaskControl extends TaskControl implements SelectionListener{

	private Text textName;
	private Combo combo;
	private HashMap<String,String> services;
	
	public FindPlaceTaskControl(Composite parent, int style, IProject project) {
		super(parent, style, project);
	}

	protected void initialize() {
		super.initialize();
		createTab(folder, "General", createGeneralControl(folder));
		// Shows the no-service message from the start, because the combo begins with no real
		// service selected.
		setMessage("No service selected");
	}
	
	Composite createGeneralControl(Composite parent) {
		TaskComposite composite = new TaskComposite(parent, SWT.NONE, 2);
		
		// Task Name
		Label label = new Label(composite, SWT.NONE);
		label.setText("Task Name:");
		textName = new Text(composite, SWT.BORDER);
		textName.setText("Find Place");
		GridData gd = new GridData();
		gd.widthHint = 200;
		textName.setLayoutData(gd);
		textName.setData("Task name cannot be empty");
		textName.addModifyListener(this);
		
		label = new Label(composite, SWT.NULL);
		label.setText("Find Place Service:");
		
		combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData();
		gd.widthHint = 200;
		combo.setLayoutData(gd);
		
		updateServices();
		
		combo.addSelectionListener(this);
	
		
		return composite;
	}

	/**
	 * Fills the combo with the fixed entry at index 0, then the find-place labels in HashMap
	 * iteration order. It reads them through a config opened with the true flag and closes that
	 * config right away.
	 */
	private void updateServices(){
		combo.removeAll();
		combo.add("-- Add Supporting Service --");
		ArcGISFacesConfig facesconfig = new ArcGISFacesConfig(project,true);
		services = facesconfig.getFindPlaceResource();
		facesconfig.close();
		if (services != null){
		Set<String> keys = services.keySet();
		Iterator<String> iterator = keys.iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			combo.add(services.get(key));
			}			
		}
	}	
	Composite createResultsControl(Composite parent) {
		return null;
	}

	Composite createSettingsControl(Composite parent) {
		return null;
	}

	/**
	 * Uses the same bean class as the address task but sets "displayName" instead of "taskName".
	 * The button text and tooltip are fixed strings.
	 */
	void writeTask(){
		ArcGISFacesConfig facesconfig = new ArcGISFacesConfig(project);
		taskId = facesconfig.getNextId("task");
		facesconfig.addNewAttribute2Context(taskId);
		
		ManagedBeanType newbean = FacesConfigFactory.eINSTANCE.createManagedBeanType();        
      	newbean.setManagedBeanName(facesconfig.createBeanName(taskId));
		newbean.setManagedBeanClass(facesconfig.createBeanClass("com.esri.adf.web.tasks.GeocodeTask"));
		newbean.setManagedBeanScope(facesconfig.createBeanScope("none"));
		
		EList properties = newbean.getManagedProperty();
		properties.add(facesconfig.createBeanProperty("displayName", textName.getText()));
		// Maps the label back to the first key with an equal label, ignoring case. If no label
		// matches, no resourceId property is added.
		String value = combo.getItem(combo.getSelectionIndex());
		Set<String> keys = services.keySet();
		Iterator iterator = keys.iterator();
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			if (services.get(key).equalsIgnoreCase(value)){
				properties.add(facesconfig.createBeanProperty("resourceId", key));
				break;
			}
		}
		properties.add(facesconfig.createBeanProperty("findButtonText", "Find"));
		properties.add(facesconfig.createBeanProperty("findButtonToolTip", "Find Button Tool Tip"));
		properties.add(facesconfig.createBeanProperty("showInfoWindow", "true"));		
		facesconfig.addBean(newbean);
		facesconfig.saveandclose();
		displayName = textName.getText();
	}

	public void widgetDefaultSelected(SelectionEvent arg0) {
	}

	public void widgetSelected(SelectionEvent e) {
		if(e.widget == combo){
			// Entry 0 opens the add-service dialog for AWS servers only (mask 0x20). On a true
			// result the combo is refilled and its selection cleared.
			if(combo.getSelectionIndex()==0)
				if(openAddServiceDialog(GISServer.AWS,"PlaceFinder",new ServiceFilterFindPlace()))
					updateServices();
			dialog.enableOk();
		}
	}

	boolean canFinish() {
		// Index 0 is the fixed entry and -1 means nothing is selected; both fail here before the
		// name is checked.
		if(combo.getSelectionIndex() <= 0){
			setMessage("No service selected");
			return false;
		}
		if(textName.getText().length()==0){
			setMessage("Task name cannot be empty");
			return false;
		}
		return super.canFinish();
	}

}
