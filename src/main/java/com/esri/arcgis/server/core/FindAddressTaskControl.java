/*
 * Builds a two-tab settings panel for an address-finding task and writes it out as a faces-config
 * managed bean. The general tab collects a task name, a service chosen from a combo, and the find
 * button's text and tooltip. The results tab shows two marker images on canvases, each replaceable
 * through a symbol dialog. The marker images and files, the combo and the services map are shared
 * fields: the widgets and dialogs fill them, and writeTask reads them. Combo entry 0 is a fixed
 * entry that opens the add-service dialog, and canFinish refuses to finish until a real service
 * and a non-empty name are set.
 */
package com.esri.arcgis.server.core;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FindAddressTaskControl extends TaskControl implements SelectionListener{
	
	/**
	 * Computed once when the class loads, from the ArcGIS home directory. Marker file names from
	 * the resource bundle are appended directly, so the path must end with a slash.
	 */
	private static String maptipsfolder = ArcGISServerUtil.getARCGISHOME()+"/java/web/webcontrols/images/maptips/";
	private Text textName;
	private Text textButton;
	private Text textHelp;
	protected Image marker;
	private Image marker_high;
	/**
	 * Set in initialize even when the file is absent, so writeTask can always call getName on it.
	 * The dialogs on the results tab replace these along with the images.
	 */
	private File file;
	private File file_high;
	private Combo combo;
	/**
	 * Maps resource id (key) to the label shown in the combo. writeTask goes back from the
	 * selected label to the id.
	 */
	private HashMap<String,String> services;
	public FindAddressTaskControl(Composite parent, int style, IProject project) {
		super(parent, style, project);
	}

	protected void initialize() {
		super.initialize();
		// getString throws MissingResourceException if the bundle lacks the "marker" or
		// "marker_high" key, and initialize stops there.
		ResourceBundle bundle = ResourceBundle.getBundle("com.esri.arcgis.server.core.symbol");
		String mkr = bundle.getString("marker");
		file = new File(maptipsfolder+mkr);
		String mkrh = bundle.getString("marker_high");
		file_high = new File(maptipsfolder+mkrh);
		// An image is created only for an existing file. Otherwise the field stays null and
		// drawPoint paints nothing for that canvas.
		if (file.exists())
			marker = new Image(getDisplay(),maptipsfolder+mkr);
		if (file_high.exists())
			marker_high = new Image(getDisplay(),maptipsfolder+mkrh);
		createTab(folder, Messages.getString("FindAddressTaskControl.4"), createGeneralControl(folder));
		createTab(folder, Messages.getString("FindAddressTaskControl.5"), createResultsControl(folder));
	}
	
	Composite createGeneralControl(Composite parent) {
		TaskComposite composite = new TaskComposite(parent, SWT.NONE, 2);
		
		// Task Name
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("FindAddressTaskControl.6"));
		textName = new Text(composite, SWT.BORDER);
		textName.setText(Messages.getString("FindAddressTaskControl.7"));
		GridData gd = new GridData();
		gd.widthHint = 200;
		textName.setLayoutData(gd);
		// Stores the same text that canFinish reports when the name is empty.
		textName.setData("Task name cannot be empty");
		textName.addModifyListener(this);
		
		label = new Label(composite, SWT.NULL);
		label.setText(Messages.getString("FindAddressTaskControl.8"));
		
		combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData();
		gd.widthHint = 200;
		combo.setLayoutData(gd);
		
		// Leaves the combo with its fixed first entry and no selection, so canFinish fails until
		// the user picks a service.
		updateServices();
		
		combo.addSelectionListener(this);
		
		Label hr = new Label(composite, SWT.NONE);
		hr.setText(Messages.getString("FindAddressTaskControl.9"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		hr.setLayoutData(gd);
		
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("FindAddressTaskControl.10"));
		textButton = new Text(composite, SWT.BORDER);
		textButton.setText(Messages.getString("FindAddressTaskControl.11"));
		gd = new GridData();
		gd.widthHint = 200;
		textButton.setLayoutData(gd);
		
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("FindAddressTaskControl.12"));
		textHelp = new Text(composite, SWT.BORDER);
		textHelp.setText(Messages.getString("FindAddressTaskControl.13"));
		gd = new GridData();
		gd.widthHint = 200;
		textHelp.setLayoutData(gd);

		return composite;
	}


	Composite createResultsControl(Composite parent) {
		TaskComposite composite = new TaskComposite(parent, SWT.NONE, 2);

		// Results Marker Settings
		Label hr = new Label(composite, SWT.NONE);
		hr.setText(Messages.getString("FindAddressTaskControl.14"));
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		hr.setLayoutData(gd);

		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("FindAddressTaskControl.15"));

		// Marker Styles
		final Canvas canvas1 = new Canvas(composite, SWT.NONE);
		canvas1.addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent event){
				GC gc = event.gc;
				Rectangle rect = canvas1.getClientArea();
				// Repaints the current value of the marker field on every paint, so assigning a
				// new image and calling redraw is enough to update the canvas.
				drawPoint(gc, rect, marker);
			}
		});
		// On OK, both the image and its file are replaced. The file is what writeTask later turns
		// into the renderer bean.
		canvas1.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e){
				SelectMarkerSymbolDialog dialog = new SelectMarkerSymbolDialog(getShell());
				if (dialog.open() == TrayDialog.OK){
					marker = dialog.getMarker();
					file = dialog.getFile();
					canvas1.redraw();
					
				}
				
			}
	 		});
		
		label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("FindAddressTaskControl.16"));
		
		final Canvas canvas2 = new Canvas(composite, SWT.NONE);
		canvas2.addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent event){
				GC gc = event.gc;
				Rectangle rect = canvas2.getClientArea();
				drawPoint(gc, rect, marker_high);
			}
		});
		// Works the same way for the highlight marker, updating marker_high and file_high.
		canvas2.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e){
				SelectMarkerSymbolDialog dialog = new SelectMarkerSymbolDialog(getShell());
				if (dialog.open() == TrayDialog.OK){
					marker_high = dialog.getMarker();
					file_high = dialog.getFile();
					canvas2.redraw();
				}
			}
				
	 		});
		
		final Button button = new Button(composite, SWT.CHECK);
		button.setText(Messages.getString("FindAddressTaskControl.17"));
		button.setSelection(true);
	
		return composite;
	}
	
	/**
	 * Centers the image in the rectangle. For a 40x30 client area and a 16x16 image, it draws at
	 * x+12, y+7. An image larger than the area gets negative offsets and is clipped on both sides.
	 */
	private void drawPoint(GC gc, Rectangle rect,Image image){
		if (image == null) return;
		Rectangle r1 = image.getBounds();
		int w1 = r1.width;
		int h1 = r1.height;
		int w2 = rect.width;
		int h2 = rect.height;
		gc.drawImage(image, rect.x+(w2-w1)/2,rect.y+(h2-h1)/2);
		}
	
	Composite createSettingsControl(Composite parent) {
		return null;
	}

	/**
	 * Needs a valid combo selection, which canFinish checks first. It reserves a new task id, then
	 * builds a GeocodeTask bean with scope "none" and adds its properties in order. Finally it
	 * saves the config and records the display name.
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
		properties.add(facesconfig.createBeanProperty("taskName", textName.getText()));
		// Takes the first key whose label matches, ignoring case. If two services share a label,
		// HashMap iteration order decides which one wins. If none matches, no resourceId property
		// is written.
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
		properties.add(facesconfig.createBeanProperty("findButtonText", textButton.getText()));
		properties.add(facesconfig.createBeanProperty("findButtonToolTip", textHelp.getText()));
		properties.add(facesconfig.createBeanProperty("showInfoWindow", "true"));
		// Creates a renderer bean from the marker file name alone. The bean name it returns is
		// wrapped as a #{...} expression so the task references that bean.
		String name = facesconfig.createMarkerRendererBean(file.getName());	
		properties.add(facesconfig.createBeanProperty("renderer", "#{"+name+"}"));
		name = facesconfig.createMarkerRendererBean(file_high.getName());	
		properties.add(facesconfig.createBeanProperty("highlightRenderer", "#{"+name+"}"));		
		facesconfig.addBean(newbean);
		facesconfig.saveandclose();
		displayName = textName.getText();
	}
	/**
	 * Rebuilds the combo with the fixed first entry at index 0, then one label per service in
	 * HashMap iteration order. A null map leaves only the fixed entry.
	 */
	private void updateServices(){
		combo.removeAll();
		combo.add(Messages.getString("FindAddressTaskControl.33"));
		// Opened with the extra true flag, only to read the geocode resources, and closed again
		// right away.
		ArcGISFacesConfig facesconfig = new ArcGISFacesConfig(project,true);
		services = facesconfig.getGeocodeResource();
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
	
	boolean canFinish() {
		// Rejects both the fixed entry (0) and no selection (-1). The service check comes before
		// the name check, so its message wins when both fail.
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
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}

	/**
	 * Picking entry 0 opens the add-service dialog. Its mask ORs 0x01, 0x02, 0x04, 0x08 and 0x20
	 * into 0x2F, so every server kind except WMS is offered. A true result refills the combo,
	 * which clears the selection.
	 */
	public void widgetSelected(SelectionEvent e) {
		if(e.widget == combo){
			if(combo.getSelectionIndex()==0)
				if(openAddServiceDialog(GISServer.AGS_LOCAL | GISServer.AGS_INTERNET | GISServer.AMS_LOCAL
						| GISServer.AMS_INTERNET | GISServer.AWS,"AddressFinder",new ServiceFilterFindAddress()))
					updateServices();
			// Runs after any combo selection, whether or not the add-service dialog was opened.
			dialog.enableOk();
		}
	}

	/**
	 * A modal dialog that hosts a LayerSymbolControl. getMarker and getFile are valid only after
	 * open has built the dialog area.
	 */
	class SelectMarkerSymbolDialog extends TrayDialog{
		private LayerDefinitionControl.LayerSymbolControl control;
		
		protected SelectMarkerSymbolDialog(Shell shell) {
			super(shell);
		}

		protected Control createDialogArea(Composite parent) {
			getShell().setText(Messages.getString("FindAddressTaskControl.34"));
			// Seeds the control with the normal marker field, whichever canvas opened the dialog.
			control = new LayerDefinitionControl.LayerSymbolControl(parent, SWT.NONE, marker);
			return super.createDialogArea(parent);
		}
		
		Image getMarker(){
			return control.getMarker();
		}
		
		File getFile(){
			return control.getFile();
		}
	}
}
