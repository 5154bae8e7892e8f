/*
 * Builds a three-tab page that configures a map editing task and writes it as two JSF managed
 * beans. Choosing a service calls getEditingInfo, which connects to the GIS server, walks the
 * map's layers and fills editinglayers and editingversions, both keyed by a connection key from
 * getDbAndFCRegistrationKey. widgetSelected then fills the workspace combo, and setWorkspace loads
 * the layer and version trees and rebuilds the snapping grid from the same layer order. canFinish
 * gates completion, and writeTask reads the widgets and maps back out. Row i of
 * snappingrulebuttons must match key i of the current layer map, because writeTask relies on that.
 */
package com.esri.arcgis.server.core;

import com.esri.arcgis.carto.IEnumLayer;
import com.esri.arcgis.carto.IFeatureLayer;
import com.esri.arcgis.carto.ILayer;
import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.geodatabase.IDataset;
import com.esri.arcgis.geodatabase.IDatasetProxy;
import com.esri.arcgis.geodatabase.IEnumVersionInfo;
import com.esri.arcgis.geodatabase.IFeatureClass;
import com.esri.arcgis.geodatabase.IVersionInfo;
import com.esri.arcgis.geodatabase.IVersionedObject;
import com.esri.arcgis.geodatabase.IVersionedObjectProxy;
import com.esri.arcgis.geodatabase.IVersionedWorkspace;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.IWorkspaceName;
import com.esri.arcgis.geodatabase.VersionedWorkspace;
import com.esri.arcgis.geodatabase.esriWorkspaceType;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.IServerObjectConfigurationInfo;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.system.IName;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.ServerInitializer;
import com.esri.arcgis.system.UID;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Listens to its own trees (check state) and combos (selection) so that every change re-runs the
 * dialog's OK-button check.
 */
public class EditingTaskControl extends TaskControl implements ICheckStateListener, SelectionListener {
	/**
	 * Message shown by canFinish when no layer is checked.
	 */
	private static String NO_LAYER=Messages.getString("EditingTaskControl.0");
	/**
	 * Message shown by canFinish when versions are listed but none is checked.
	 */
	private static String NO_VERSION=Messages.getString("EditingTaskControl.1");
	private Combo editService;
	private CheckboxTreeViewer editLayers;
	private CheckboxTreeViewer editVersions;
	private SimpleTreeContentProvider layerscontentprovider;
	private SimpleTreeContentProvider editversionscontentprovider;
	private Combo editWorkspace;
	/**
	 * Maps each workspace key to a LinkedHashMap from Integer index to version name. It is filled
	 * by getEditingInfo and read by setWorkspace and writeTask; unversioned workspaces map to an
	 * empty map.
	 */
	private HashMap<String, Object>editingversions=new HashMap<String, Object>();
	/**
	 * Maps each workspace key to a LinkedHashMap from layer position (Integer) to layer name.
	 * Workspaces left with no layers are removed, so the keys are exactly the entries of the
	 * workspace combo.
	 */
	private HashMap<String, Object>editinglayers=new HashMap<String, Object>();
	/**
	 * Set from the service configuration in getEditingInfo; when true, versioned layers are left
	 * out of the layer lists.
	 */
	private boolean isPooled;
	private Button editParent;
	private Button editChild;
	private Button editRow;
	private Button editColumn;
	private Group snappingrulegroup;
	private ScrolledComposite scrolledcomposite;
	private Composite snappingrulecomposite;
	/**
	 * One row per layer of the current workspace, in the layer map's key order. The three columns
	 * are written out as svLayers, sdLayers and seLayers.
	 */
	private Button[][] snappingrulebuttons;
	/**
	 * Marker put into workspace keys for unversioned data. getVersionID looks for it to skip
	 * loading versions, and setWorkspace checks for "not versioned" to disable the conflict
	 * options.
	 */
	private static final String NOT_VERSIONED = " [not versioned] ("; //$NON-NLS-1$
	
	private Text textName;
	private Text textHighlightcolor;
	private Text textVerticesColor;
	private Text textTolerance;
	private Text textSnappingTolerance;
	private Button buttonAddFeature;
	private Button buttonEditAttribute;
	private Button buttonEditFeature;
	
	public EditingTaskControl(Composite parent, int style,IProject project) {
		super(parent, style,project);
	}
	
	/**
	 * All three tabs are built here, before any selection event can reach setWorkspace, which
	 * touches widgets from the general, settings and results tabs.
	 */
	protected void initialize(){
		super.initialize();
		this.getResources(new ServiceFilterEdit());
		createTab(folder, Messages.getString("EditingTaskControl.2"), createGeneralControl(folder));
		createTab(folder, Messages.getString("EditingTaskControl.3"), createSettingsControl(folder));
		createTab(folder, Messages.getString("EditingTaskControl.4"), createResultsControl(folder));
	}
	
	Composite createGeneralControl(Composite parent){
		TaskComposite composite=new TaskComposite(parent, SWT.NONE,2);
		Label labelName=new Label(composite,SWT.NONE);
		labelName.setText(Messages.getString("EditingTaskControl.5"));
		textName=new Text(composite,SWT.BORDER);
		textName.setText(Messages.getString("EditingTaskControl.6"));
		GridData nameData=new GridData();
		nameData.widthHint=200;
		textName.setLayoutData(nameData);
		textName.setData("Task name cannot be empty");
		textName.addModifyListener(this);
		Label labelService=new Label(composite,SWT.NONE);
		labelService.setText(Messages.getString("EditingTaskControl.7"));
		editService=new Combo(composite,SWT.DROP_DOWN|SWT.READ_ONLY);
		GridData serviceData=new GridData();
		serviceData.widthHint=180;
		editService.setLayoutData(serviceData);
		// Only the first web context is used, and each child is cast to ArcGISLocalService.
		// isEditable opens a server connection per service, so filling this combo can take a
		// while. A service that throws is printed and left out.
		if(webcontextlist.size()>0){
			GISServer webcontext=webcontextlist.get(0);
			Object[] objects=webcontext.getChildren();
			for(Object object:objects){
				ArcGISLocalService service=(ArcGISLocalService)object;
				try{
					if(this.isEditable(service, (ArcGISLocalServer)service.getServer())){
						editService.add(service.getLabel());
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		editService.addSelectionListener(this);
		Label labelWorkspace=new Label(composite,SWT.NONE);
		labelWorkspace.setText(Messages.getString("EditingTaskControl.8"));
		editWorkspace=new Combo(composite,SWT.DROP_DOWN|SWT.READ_ONLY);
		GridData workspaceData=new GridData();
		workspaceData.widthHint=180;
		editWorkspace.setLayoutData(workspaceData);
		editWorkspace.addSelectionListener(this);
		// The layer and version trees sit side by side in two equal columns, spanning both columns
		// of the parent grid.
		Composite layersComposite=new Composite(composite,SWT.BORDER);
		GridData layersData=new GridData(GridData.FILL_BOTH);
		layersData.horizontalSpan=2;
		layersComposite.setLayoutData(layersData);
		layersComposite.setLayout(new GridLayout(2, true));
		Label labelLayers=new Label(layersComposite, SWT.NONE);
		labelLayers.setText(Messages.getString("EditingTaskControl.9"));
		Label labelVersions=new Label(layersComposite, SWT.NONE);
		labelVersions.setText(Messages.getString("EditingTaskControl.10"));
		editLayers=new CheckboxTreeViewer(layersComposite,SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		editLayers.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		layerscontentprovider=new SimpleTreeContentProvider();
		editLayers.setContentProvider(layerscontentprovider);
		editLayers.setLabelProvider(new SimpleTreeLabelProvider());
		editLayers.addCheckStateListener(this);
		editVersions=new CheckboxTreeViewer(layersComposite,SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		editversionscontentprovider=new SimpleTreeContentProvider();
		editVersions.setContentProvider(editversionscontentprovider);
		editVersions.setLabelProvider(new SimpleTreeLabelProvider());
		editVersions.addCheckStateListener(this);
		editVersions.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		return composite;
	}
	
	/**
	 * Two radio pairs. writeTask turns them into conflictWin (parent=0, child=1) and conflictMode
	 * (row=0, column=1), but only while they are enabled, which enableAdvanceOptions controls.
	 */
	Composite createResultsControl(Composite parent){
		TaskComposite composite=new TaskComposite(parent, SWT.NONE, 1);
		Label labelResults=new Label(composite,SWT.NONE);
		labelResults.setText(Messages.getString("EditingTaskControl.11"));
		Composite parentGroup=new Composite(composite, SWT.NONE);
		parentGroup.setLayout(new GridLayout());
		editParent=new Button(parentGroup, SWT.RADIO);
		editParent.setText(Messages.getString("EditingTaskControl.12"));
		editParent.setSelection(true);
		editChild=new Button(parentGroup, SWT.RADIO);
		editChild.setText(Messages.getString("EditingTaskControl.13"));
		Composite rowGroup=new Composite(composite, SWT.NONE);
		rowGroup.setLayout(new GridLayout());
		editRow=new Button(rowGroup, SWT.RADIO);
		editRow.setText(Messages.getString("EditingTaskControl.14"));
		editRow.setSelection(true);
		editColumn=new Button(rowGroup, SWT.RADIO);
		editColumn.setText(Messages.getString("EditingTaskControl.15"));
		return composite;
	}
	
	/**
	 * Three-column grid of label, field and hint. The empty labels after the color fields fill the
	 * hint column so that the following rows stay aligned.
	 */
	Composite createSettingsControl(Composite parent){
		Composite composite=new Composite(parent, SWT.NONE);
		GridLayout layout=new GridLayout(3,false);
		layout.horizontalSpacing=15;
		layout.verticalSpacing=8;
		composite.setLayout(layout);
		Group group=new Group(composite, SWT.NONE);
		group.setText(Messages.getString("EditingTaskControl.16"));
		GridLayout gridLayout=new GridLayout();
		gridLayout.verticalSpacing=10;
		gridLayout.horizontalSpacing=10;
		group.setLayout(gridLayout);
		GridData groupData=new GridData(GridData.FILL_HORIZONTAL);
		groupData.horizontalSpan=3;
		group.setLayoutData(groupData);
		buttonAddFeature=new Button(group, SWT.CHECK);
		buttonAddFeature.setText(Messages.getString("EditingTaskControl.17"));
		buttonAddFeature.setSelection(true);
		buttonEditAttribute=new Button(group, SWT.CHECK);
		buttonEditAttribute.setText(Messages.getString("EditingTaskControl.18"));
		buttonEditAttribute.setSelection(true);
		buttonEditFeature=new Button(group, SWT.CHECK);
		buttonEditFeature.setText(Messages.getString("EditingTaskControl.19"));
		buttonEditFeature.setSelection(true);
		Label labelTolerance=new Label(composite,SWT.NONE);
		labelTolerance.setText(Messages.getString("EditingTaskControl.20"));
		textTolerance=new Text(composite,SWT.BORDER);
		GridData toleranceData=new GridData();
		toleranceData.widthHint=200;
		textTolerance.setLayoutData(toleranceData);
		// Tolerances are kept as free text and copied unchanged into the bean; nothing here checks
		// that they are numeric.
		textTolerance.setText("10"); //$NON-NLS-1$
		Label labelToleranceHint=new Label(composite,SWT.NONE);
		labelToleranceHint.setText(Messages.getString("EditingTaskControl.22"));
		Label labelSnappingTolerance=new Label(composite,SWT.NONE);
		labelSnappingTolerance.setText(Messages.getString("EditingTaskControl.23"));
		textSnappingTolerance=new Text(composite,SWT.BORDER);
		GridData snappingToleranceData=new GridData();
		snappingToleranceData.widthHint=200;
		textSnappingTolerance.setLayoutData(snappingToleranceData);
		textSnappingTolerance.setText("10"); //$NON-NLS-1$
		Label labelHighlightHint=new Label(composite,SWT.NONE);
		labelHighlightHint.setText(Messages.getString("EditingTaskControl.25"));
		Label labelHighlightColor=new Label(composite,SWT.NONE);
		labelHighlightColor.setText(Messages.getString("EditingTaskControl.26"));
		textHighlightcolor=new Text(composite,SWT.BORDER);
		GridData highlightColorData=new GridData();
		highlightColorData.widthHint=200;
		textHighlightcolor.setLayoutData(highlightColorData);
		// Colors are typed as comma-separated R,G,B values and also written as plain text.
		textHighlightcolor.setText("0,255,255"); //$NON-NLS-1$
		new Label(composite,SWT.NONE);
		Label labelVerticesColor=new Label(composite,SWT.NONE);
		labelVerticesColor.setText(Messages.getString("EditingTaskControl.28"));
		textVerticesColor=new Text(composite,SWT.BORDER);
		GridData verticesColorData=new GridData();
		verticesColorData.widthHint=200;
		textVerticesColor.setLayoutData(verticesColorData);
		textVerticesColor.setText("255,0,0"); //$NON-NLS-1$
		new Label(composite,SWT.NONE);
		// The inner four-column composite stays empty until setWorkspace calls
		// updateSnappingRuleControls. Its columns are three checkboxes and a layer name.
		snappingrulegroup=new Group(composite, SWT.SHADOW_NONE);
		GridData snappingRuleData=new GridData(GridData.FILL_BOTH);
		snappingRuleData.horizontalSpan=3;
		snappingrulegroup.setLayoutData(snappingRuleData);
		snappingrulegroup.setLayout(new FillLayout());
		snappingrulegroup.setText("Snapping Rules");
		scrolledcomposite=new ScrolledComposite(snappingrulegroup, SWT.V_SCROLL);
		scrolledcomposite.setLayout(new FillLayout());
		snappingrulecomposite=new Composite(scrolledcomposite, SWT.NONE);
		GridLayout snappingRuleLayout=new GridLayout();
		snappingRuleLayout.numColumns=4;
		snappingRuleLayout.horizontalSpacing=10;
		snappingRuleLayout.marginHeight=15;
		snappingRuleLayout.marginWidth=15;
		snappingrulecomposite.setLayout(snappingRuleLayout);
		return composite;
	}
	
	/**
	 * Writes a ConfigBean holding all settings and an EditBean that points to it. It expects
	 * canFinish to have passed: a selected service and workspace are required, otherwise the
	 * workspace index is -1 and the map lookups yield null.
	 */
	void writeTask(){
		ArcGISFacesConfig config=new ArcGISFacesConfig(project);
		//task setting bean
		String taskconfigid=config.getNextId("taskConfig"); //$NON-NLS-1$
		ManagedBeanType newbean=FacesConfigFactory.eINSTANCE.createManagedBeanType();
		newbean.setManagedBeanName(config.createBeanName(taskconfigid));
		newbean.setManagedBeanClass(config.createBeanClass("com.esri.adf.web.ags.data.edit.bean.ConfigBean")); //$NON-NLS-1$
		newbean.setManagedBeanScope(config.createBeanScope("none")); //$NON-NLS-1$
		EList properties=newbean.getManagedProperty();
		properties.add(config.createBeanProperty("taskName", textName.getText())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("verticesColor", textVerticesColor.getText())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("hlColor", textHighlightcolor.getText())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("snapTolerance", textSnappingTolerance.getText())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("tolerance", textTolerance.getText())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("addFeatures", buttonAddFeature.getSelection()?"true":"false")); //$NON-NLS-1$ //$NON-NLS-2$
		properties.add(config.createBeanProperty("editAttributes", buttonEditAttribute.getSelection()?"true":"false")); //$NON-NLS-1$ //$NON-NLS-2$
		properties.add(config.createBeanProperty("editFeatures", buttonEditFeature.getSelection()?"true":"false")); //$NON-NLS-1$ //$NON-NLS-2$
		// Conflict settings are written only for versioned workspaces, because setWorkspace
		// disables these radios otherwise.
		if(editRow.isEnabled()) properties.add(config.createBeanProperty("conflictMode", editRow.getSelection()?"0":"1")); //$NON-NLS-1$ //$NON-NLS-2$
		if(editParent.isEnabled()) properties.add(config.createBeanProperty("conflictWin", editParent.getSelection()?"0":"1")); //$NON-NLS-1$ //$NON-NLS-2$
		// The combo lists only the editable services, so the chosen one is found by its label.
		GISService service=null;
		// The combo holds only labels, so the service is found by matching its label; if two
		// services share a label, the last match wins.
		for(Object object:webcontextlist.get(0).getChildren())
			if(((GISService)object).getLabel().equals(editService.getText())) service=(GISService)object;
		properties.add(config.createBeanProperty("resourceId", service.getBeanname())); //$NON-NLS-1$
		// ws is a workspace key and selects the matching entry of both maps.
		String ws=editWorkspace.getItem(editWorkspace.getSelectionIndex());
		Object[] checkeditems=editLayers.getCheckedElements();
		LinkedHashMap layers=(LinkedHashMap)editinglayers.get(ws);
		Object[] keys=layers.keySet().toArray();
		StringBuffer sb=new StringBuffer();
		// Checked tree elements are layer names, so each one is mapped back to its layer position
		// by comparing names. For example, with layers {0:"Roads", 3:"Parcels"} and Parcels
		// checked, the result is "3;". If two layers share a name, checking either one adds both.
		for(int i=0;i<checkeditems.length;i++){
			for(int j=0;j<keys.length;j++){
				if(layers.get(keys[j]).toString().equals(checkeditems[i].toString())){
					sb.append(keys[j].toString()+";"); //$NON-NLS-1$
				}
			}
		}
		properties.add(config.createBeanProperty("layers", sb.toString())); //$NON-NLS-1$
		// Row i of the snapping grid was built from the i-th value of this same map, so keys[i] is
		// that row's layer position. An empty column list is left out of the bean.
		StringBuffer[] sb1={
				new StringBuffer(), new StringBuffer(), new StringBuffer()};
		for(int j=0;j<3;j++){
			for(int i=0;i<keys.length;i++){
				if(this.snappingrulebuttons[i][j].getSelection()){
					sb1[j].append(keys[i].toString()+";"); //$NON-NLS-1$
				}
			}
		}
		if(sb1[0].length()>0)
		properties.add(config.createBeanProperty("svLayers", sb1[0].toString())); //$NON-NLS-1$
		if(sb1[1].length()>0) properties.add(config.createBeanProperty("sdLayers", sb1[1].toString())); //$NON-NLS-1$
		if(sb1[2].length()>0) properties.add(config.createBeanProperty("seLayers", sb1[2].toString())); //$NON-NLS-1$
		// Versions are written by name rather than index, each followed by ";". The property is
		// omitted when nothing is checked, as happens for unversioned workspaces, whose version
		// maps are empty.
		checkeditems=editVersions.getCheckedElements();
		LinkedHashMap versions=(LinkedHashMap)this.editingversions.get(ws);
		keys=versions.keySet().toArray();
		sb=new StringBuffer();
		for(int i=0;i<checkeditems.length;i++){
			for(int j=0;j<keys.length;j++){
				if(versions.get(keys[j]).toString().equals(checkeditems[i].toString())){
					sb.append(versions.get(keys[j]).toString()+";"); //$NON-NLS-1$
				}
			}
		}
		if(sb.length()>0)
		properties.add(config.createBeanProperty("versions", sb.toString())); //$NON-NLS-1$
		config.addBean(newbean);
		//edit task bean
		ManagedBeanType newbean2=FacesConfigFactory.eINSTANCE.createManagedBeanType();
		// The edit bean always uses the fixed id "mapEditor", and the id is added to the context
		// before the bean is created.
		this.taskId="mapEditor";
		config.addNewAttribute2Context(taskId);
		newbean2.setManagedBeanName(config.createBeanName(taskId));
		newbean2.setManagedBeanClass(config.createBeanClass("com.esri.adf.web.ags.data.edit.bean.EditBean")); //$NON-NLS-1$
		newbean2.setManagedBeanScope(config.createBeanScope("none")); //$NON-NLS-1$
		EList properties2=newbean2.getManagedProperty();
		// Links the edit bean to the config bean through an EL expression such as "#{id}".
		properties2.add(config.createBeanProperty("taskConfig", "#{"+taskconfigid+"}")); //$NON-NLS-1$ //$NON-NLS-2$
		config.addBean(newbean2);
		// The file is saved before displayName is taken from the task name field.
		config.saveandclose();
		this.displayName=this.textName.getText();
	}
	
	@Override
	public void checkStateChanged(CheckStateChangedEvent e){
		// Any check or uncheck in either tree asks the dialog to re-evaluate its OK button.
		dialog.enableOk();
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}
	
	public void widgetSelected(SelectionEvent e) {
		// A new service clears both maps and reloads them from the server; the call blocks under a
		// busy cursor. The workspace combo is then refilled in HashMap key order, which is
		// unspecified. When no workspace remains, both trees are emptied; otherwise the first
		// workspace is selected and loaded.
		if (e.widget == editService) {
			if (editService.getSelectionIndex() > -1) {
				editinglayers.clear();
				editingversions.clear();
				getEditingInfo(editService.getItem(editService.getSelectionIndex()));
				Object[] keys=editinglayers.keySet().toArray();
				editWorkspace.removeAll();
				for (int i = 0; i < keys.length; i++)
					editWorkspace.add(keys[i].toString());
				if (editWorkspace.getItemCount() == 0) {
					layerscontentprovider.setData(new Object[0]);
					editLayers.setInput("root"); //$NON-NLS-1$
					editversionscontentprovider.setData(new Object[0]);
					editVersions.setInput("root"); //$NON-NLS-1$
				}
				else {
					editWorkspace.select(0);
					String ws = editWorkspace.getItem(0);
					setWorkspace(ws);
				}
			}
			dialog.enableOk();
		}
		else if (e.widget == editWorkspace) {
			// Switching workspace reloads the trees, the snapping grid and the conflict options
			// from the maps already loaded.
			setWorkspace(editWorkspace.getItem(editWorkspace.getSelectionIndex()));
			dialog.enableOk();
		}
	}
	
	/**
	 * Checks run in a fixed order, so the first failure decides the message. Versions are required
	 * only when the version tree has items; otherwise the base class decides.
	 */
	boolean canFinish(){
		if(this.editService.getSelectionIndex()<0){
			this.setMessage("No service selected");
			return false;
		}
		if(editLayers.getCheckedElements().length==0){
			this.setMessage(NO_LAYER);
			return false;
		}
		if(editVersions.getTree().getItemCount()>0 && editVersions.getCheckedElements().length==0){
			this.setMessage(NO_VERSION);
			return false;
		}
		return super.canFinish();
	}
	
	/**
	 * Copies each map's values in key order into arrays, hands them to the content providers and
	 * resets the input to refresh the trees. The snapping grid is rebuilt from the same layer
	 * array so its rows line up with the map keys. For example, the key "v1 [not versioned]
	 * (u@d::s:i)" has the marker after position 0, so the conflict options are disabled.
	 */
	private void setWorkspace(String ws) {
		LinkedHashMap  layers=(LinkedHashMap)this.editinglayers.get(ws);
		Object[] keys=layers.keySet().toArray();
		Object[] data=new Object[keys.length];
		for(int i=0;i<keys.length;i++){
			data[i]=layers.get(keys[i]);
		}
		layerscontentprovider.setData(data);
		editLayers.setInput("root"); //$NON-NLS-1$
		this.updateSnappingRuleControls(data);
		LinkedHashMap versions=(LinkedHashMap)this.editingversions.get(ws);
		keys=versions.keySet().toArray();
		Object[] data2=new Object[keys.length];
		for(int i=0;i<keys.length;i++){
			data2[i]=versions.get(keys[i]);
		}
		editversionscontentprovider.setData(data2);
		editVersions.setInput("root"); //$NON-NLS-1$
		enableAdvanceOptions(ws.indexOf("not versioned")<=0); //$NON-NLS-1$
	}
	
	private void enableAdvanceOptions(boolean enable) {
		editParent.setEnabled(enable);
		editChild.setEnabled(enable);
		editRow.setEnabled(enable);
		editColumn.setEnabled(enable);
	}
	
	/**
	 * Probe used to fill the service combo. It connects with the server's credentials, reads
	 * whether the service is pooled, and walks the map's layers recursively. It returns true at
	 * the first feature layer in a remote database workspace that is unversioned, or any such
	 * layer when the service is not pooled. Errors on a single layer are swallowed; any other
	 * error gives false. The context is released in all cases.
	 */
	public static boolean isEditable(ArcGISLocalService service,ArcGISLocalServer server) throws Exception{
		IServerContext ctx = null;
		try {
			new ServerInitializer().initializeServer(server.getDomain(), server.getUser(), server.getPassword());
			ServerConnection con = new ServerConnection();
			con.connect(server.getHost());
			IServerObjectConfigurationInfo info=con.getServerObjectManager().getConfigurationInfo(service.getLabel(), "MapServer");
			boolean isPooled=info.isPooled();
			ctx = con.getServerObjectManager().createServerContext(service.getLabel(),"MapServer"); //$NON-NLS-1$ //$NON-NLS-2$
			MapServer ms = (MapServer) ctx.getServerObject();
			String mapName = ms.getDefaultMapName(); 
			IMap map = ms.getMap(mapName);
			ILayer layer=null;
			UID u = (UID) ctx.createObject(UID.getClsid());
			// A fixed UID value filters getLayers; getEditingInfo uses the same value, so both
			// walk the same layer set.
			u.setValue("{34C20002-4D3C-11D0-92D8-00805F7C28B0}"); //$NON-NLS-1$
			IEnumLayer enumLayer = map.getLayers(u, true);
			layer = enumLayer.next();
			// A map with no matching layers is not editable.
			if(layer==null) return false;
			int layerId=0;
			while(layer!=null){
				boolean versioned=false;
				if(layer instanceof IFeatureLayer){
					try{
						IFeatureClass fc = ((IFeatureLayer) layer).getFeatureClass();
						IDataset dataset = new IDatasetProxy(fc);
						if (dataset.getWorkspace().getType() == esriWorkspaceType.esriRemoteDatabaseWorkspace) {
							IDataset workspaceds = new IDatasetProxy(dataset.getWorkspace());
							IName name = workspaceds.getFullName();
							IWorkspaceName wsn = (IWorkspaceName) name;
							// Historical connections never reach the versioned check, so they
							// count as unversioned.
							boolean isHistory = false;
							if (wsn != null) {
								IPropertySet ps = wsn.getConnectionProperties();
								if (getProperty(ps, "HISTORICAL_NAME") != null || //$NON-NLS-1$
										getProperty(ps, "HISTORICAL_TIMESTAMP") != null)  { //$NON-NLS-1$
									isHistory = true;
								}
								if(!isHistory){
									IVersionedObject vo = new IVersionedObjectProxy(dataset);
									versioned = vo.isRegisteredAsVersioned();
								}
							}
							// Equivalent to !versioned || !isPooled.
							if((!versioned && isPooled)||(!isPooled))
							return true;
						}
					}catch (Exception e2) {}
				}
				layerId++;
				layer = enumLayer.next();
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} 
		finally {
			if (ctx != null)
				ctx.releaseContext();
		}
	}
	
	/**
	 * Same test as the one inside isEditable: false for workspaces that are not remote databases
	 * and for historical connections. Exceptions propagate, so in getEditingInfo they abort the
	 * whole layer walk.
	 */
	private boolean isVersioned(IFeatureLayer layer) throws AutomationException, IOException{
		boolean versioned=false;
		IFeatureClass fc = layer.getFeatureClass();
		IDataset dataset = new IDatasetProxy(fc);
		if (dataset.getWorkspace().getType() == esriWorkspaceType.esriRemoteDatabaseWorkspace) {
			IDataset workspaceds = new IDatasetProxy(dataset.getWorkspace());
			IName name = workspaceds.getFullName();
			IWorkspaceName wsn = (IWorkspaceName) name;
			boolean isHistory = false;
			if (wsn != null) {
				IPropertySet ps = wsn.getConnectionProperties();
				if (getProperty(ps, "HISTORICAL_NAME") != null || //$NON-NLS-1$
						getProperty(ps, "HISTORICAL_TIMESTAMP") != null)  { //$NON-NLS-1$
					isHistory = true;
				}
				if(!isHistory){
					IVersionedObject vo = new IVersionedObjectProxy(dataset);
					versioned = vo.isRegisteredAsVersioned();
				}
			}
		}
		return versioned;
	}
	
	/**
	 * Returns the property as a string, or null. Any Throwable, including a missing property, also
	 * yields null, so callers cannot tell absent from failing.
	 */
	private static String getProperty(IPropertySet ps, String name) {
		String ret = null;
		try {
			Object obj = ps.getProperty(name);
			if (obj != null) {
				ret = obj.toString();
			}
		} catch (Throwable e) {
		}
		return ret;
	}
	
	/**
	 * Disposes the old grid and adds four header labels (the last one blank, above the name
	 * column). It then adds one row per layer, three checkboxes and a name, which fill the
	 * four-column grid row by row. The button array is replaced so writeTask never sees disposed
	 * buttons.
	 */
	private void updateSnappingRuleControls(Object[] data) {
		Control[] controls=snappingrulecomposite.getChildren();
		for(int i=0;i<controls.length;i++){
			controls[i].dispose();
		}
		new Label(snappingrulecomposite, SWT.NONE).setText(Messages.getString("EditingTaskControl.96"));
		new Label(snappingrulecomposite, SWT.NONE).setText(Messages.getString("EditingTaskControl.74"));
		new Label(snappingrulecomposite, SWT.NONE).setText(Messages.getString("EditingTaskControl.75"));
		new Label(snappingrulecomposite, SWT.NONE).setText("");
		snappingrulebuttons=new Button[data.length][3];
		for(int i=0;i<data.length;i++){
			this.snappingrulebuttons[i][0]=new Button(snappingrulecomposite, SWT.CHECK);
			this.snappingrulebuttons[i][0].setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			this.snappingrulebuttons[i][1]=new Button(snappingrulecomposite, SWT.CHECK);
			this.snappingrulebuttons[i][1].setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			this.snappingrulebuttons[i][2]=new Button(snappingrulecomposite, SWT.CHECK);
			this.snappingrulebuttons[i][2].setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			new Label(snappingrulecomposite, SWT.NONE).setText(data[i].toString());
		}
		snappingrulecomposite.layout();
		scrolledcomposite.setContent(snappingrulecomposite);
		// The minimum size is computed after layout, so the vertical scroll bar appears once the
		// rows are taller than the group.
		scrolledcomposite.setMinSize(snappingrulecomposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledcomposite.setExpandHorizontal(true);
		scrolledcomposite.setExpandVertical(true);
	}
	
	/**
	 * BusyIndicator.showWhile runs the work on the calling UI thread while showing a busy cursor,
	 * so the maps are complete when this returns. Layer positions count every enumerated layer,
	 * including skipped ones. For example, a non-feature layer at position 0 followed by feature
	 * layers gives them ids 1 and 2.
	 */
	void getEditingInfo(final String objectname) {
		Runnable runnable = new Runnable() {
			public void run() {
				Object[] objects=webcontextlist.get(0).getChildren();
				GISService service=null;
				for(Object object:objects){
					service=(GISService)object;
					if(service.getLabel().equals(objectname)) break;
				}
				// service is null only when the web context has no children.
				if(service==null) return;
				ArcGISLocalServer server=(ArcGISLocalServer)service.getServer();
				String user = server.getUser();
				String domain =server.getDomain();
				String password = server.getPassword();
				String host = server.getHost();
				new ServerInitializer().initializeServer(domain, user, password);
				IServerContext ctx = null;
				try {
					ServerConnection serverConnection = new ServerConnection();
					serverConnection.connect(host);
					ctx = serverConnection.getServerObjectManager().createServerContext(objectname, "MapServer");
					IServerObjectConfigurationInfo info=serverConnection.getServerObjectManager().getConfigurationInfo(objectname, "MapServer");
					// Kept in the field so the layer filter below and later logic use the same
					// pooling state.
					isPooled=info.isPooled();
					MapServer ms = (MapServer) ctx.getServerObject();
					String mapName = ms.getDefaultMapName();
					IMap map = ms.getMap(mapName);
					UID u = (UID) ctx.createObject(UID.getClsid());
					u.setValue("{34C20002-4D3C-11D0-92D8-00805F7C28B0}"); //$NON-NLS-1$
					IEnumLayer enumLayer = map.getLayers(u, true);
					ILayer layer = enumLayer.next();
					int layerid = 0;
					editingversions.clear();
					editinglayers.clear();
					while (layer != null) {
						if (layer instanceof IFeatureLayer) {
							String wsID = getDbAndFCRegistrationKey((IFeatureLayer)layer);
							// Layers with no key are skipped, but the counter still advances so
							// ids stay equal to enumeration positions.
							if (wsID == null) { layerid++; layer = enumLayer.next(); continue; }
							LinkedHashMap versions = getVersionID(layer,wsID);
							// Versions are fetched again for each layer of the same workspace, and
							// the last result replaces earlier ones.
							editingversions.put(wsID, versions);
							LinkedHashMap layers1 = (LinkedHashMap)(editinglayers.get(wsID));
							if (layers1 == null) {
								layers1 = new LinkedHashMap();
								editinglayers.put(wsID, layers1);
							}
							// Pooled services list only unversioned layers; unpooled services list
							// every feature layer that has a key.
							if(!isPooled|| isPooled && !isVersioned((IFeatureLayer)layer)){
								layers1.put(new Integer(layerid), layer.getName());
							}
						}
						layerid++;
						layer = enumLayer.next();
					}
					// Iterating a copied key array lets entries be removed without concurrent
					// modification. Empty workspaces drop out of the combo, but their version
					// entries remain.
					Object[] keys=editinglayers.keySet().toArray();
					for(int i=0;i<keys.length;i++){
						if(((LinkedHashMap)editinglayers.get(keys[i])).size()==0){
							editinglayers.remove(keys[i]);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					// On failure the maps keep whatever was added before the exception, and the
					// user sees a warning with its message.
					MessageDialog.openWarning(getShell(), Messages.getString("EditingTaskControl.77"), e.getMessage());
				}finally{
					if (ctx != null) {
						try { ctx.releaseContext(); } catch (Exception e) { e.printStackTrace(); }
					}
				}
			}
		};
		BusyIndicator.showWhile(getShell().getDisplay(), runnable);
	}
	
	/**
	 * Builds a display key from the connection properties, so layers sharing a connection group
	 * under one workspace. The result is null when the workspace name is null, the connection is
	 * historical, or anything throws.
	 */
	static String getDbAndFCRegistrationKey(IFeatureLayer layer) {
		String key = null;
		try {
			IFeatureClass fc =  layer.getFeatureClass(); 
			IDataset dataset = new IDatasetProxy(fc);
			IDataset workspaceds = new IDatasetProxy(dataset.getWorkspace()); 
			IName name=workspaceds.getFullName();
			IWorkspaceName wsn=(IWorkspaceName)name;
			if (wsn != null) {
				IPropertySet ps = wsn.getConnectionProperties();
				String server;
				String instance;
				String db;
				String user ;
				String version;
				String authMode;
				server = getProperty(ps, "SERVER"); //$NON-NLS-1$
				instance = getProperty(ps, "INSTANCE"); //$NON-NLS-1$
				db = getProperty(ps, "DATABASE"); //$NON-NLS-1$
				user = getProperty(ps, "USER"); //$NON-NLS-1$
				version = getProperty(ps, "VERSION"); //$NON-NLS-1$
				authMode = getProperty(ps, "AUTHENTICATION_MODE"); //$NON-NLS-1$
				boolean isHistory = false;
				if (getProperty(ps, "HISTORICAL_NAME") != null || //$NON-NLS-1$
						getProperty(ps, "HISTORICAL_TIMESTAMP") != null)  { //$NON-NLS-1$
					isHistory = true;
				}
				if(!isHistory){
					boolean versioned = false;
					try {
						IVersionedObject vo = new IVersionedObjectProxy(dataset);
						versioned = vo.isRegisteredAsVersioned();
					} catch (Throwable e) {
					}
					// Pieces are appended only when present. With version v1, user u, database d,
					// server s and instance i, a versioned dataset gives "v1 (u@d::s:i)" and an
					// unversioned one "v1 [not versioned] (u@d::s:i)". An authentication mode
					// other than DBMS, say OSA, gives "v1 ( <OSA> u@d::s:i)".
					key = ""; //$NON-NLS-1$
					if (version != null) {
						key += version;
					}
					if (versioned) {
						key += " ("; //$NON-NLS-1$
					} else {
						key += NOT_VERSIONED;
					}
					if (authMode != null && !authMode.equalsIgnoreCase("DBMS")) { //$NON-NLS-1$
						key += " <" + authMode + "> "; //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (user != null) {
						key += (user + "@"); //$NON-NLS-1$
					}
					if (db != null) {
						key += (db + "::"); //$NON-NLS-1$
					}
					if (server != null) {
						key += server;
					}
					if (instance != null) {
						key += (":" + instance); //$NON-NLS-1$
					}
					key += ")"; //$NON-NLS-1$
					if ((key == null || key.length() < 1) && wsn.getPathName() != null && wsn.getPathName().length() > 0) {
						key = wsn.getPathName();
					}
				}
			}
		} catch (Throwable e) {
		}
		return key;
	}
	
	@SuppressWarnings("unchecked")
	public static LinkedHashMap getVersionID(ILayer layer,String wsID) throws IOException, AutomationException {
		LinkedHashMap versions=new LinkedHashMap();
		if (layer instanceof IFeatureLayer) {
			IDataset dataset = (IDataset) layer;
			if (dataset != null) {
				IWorkspace aworkspace = dataset.getWorkspace();
				if (aworkspace != null) {
					if(wsID!=null){
						String id=getDbAndFCRegistrationKey((IFeatureLayer)layer);
						if(!wsID.equalsIgnoreCase(id)){
							return versions;
						}else if(wsID.indexOf(NOT_VERSIONED)>=0){
							return versions;
						}
					}
					try {
						IVersionedWorkspace versionedWorkspace = new VersionedWorkspace(aworkspace);
						IEnumVersionInfo info=versionedWorkspace.getVersions();
						if(info!=null){
						info.reset();
						IVersionInfo version = info.next();
						String name=null;
						int i=0;
						while(version!=null){
							name = version.getVersionName();
							if (name != null) {
								versions.put(new Integer(i++), version.getVersionName());
							}
							version=info.next();
						}
						return versions;
						}
					}catch(ClassCastException cce){}
				}
			}
		}
		return versions;
	}
	
	/**
	 * Fixed preferred height, in pixels, reported for this page.
	 */
	public int getHeightHint(){
		return 500;
	}
	
}
