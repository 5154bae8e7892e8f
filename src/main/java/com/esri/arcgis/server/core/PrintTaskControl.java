/*
 * Builds a three-tab SWT form for setting up a print task and turns the choices into a JSF managed
 * bean in the project's faces configuration. initialize fills the map-size and map-quality tables
 * first, then creates the general, settings and results tabs, keeping their widgets in fields.
 * writeTask later reads those fields and maps each combo's label back to its stored value through
 * the two tables. It then adds the finished bean to the configuration and saves it. So writeTask
 * depends on initialize having run and on the widgets still existing.
 */
package com.esri.arcgis.server.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedPropertyType;
import org.eclipse.jst.jsf.facesconfig.emf.MapEntriesType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PrintTaskControl extends TaskControl {

	private Text textDisplayName;
	private Text textButton;
	private Combo comboMapSize;
	private Button buttonResultsOnly;
	private Combo comboMapQuality;
	private Button buttonLegend;
	private Button buttonScale;
	private Button buttonNorthArrow;
	private Combo comboColumns;
	/**
	 * Label-to-value table for map size. LinkedHashMap keeps insertion order, so the combo lists
	 * Small, Medium, Large and its index 1 is Medium.
	 */
	private LinkedHashMap<String, String> mapsizes;
	/**
	 * Label-to-value table for map quality, ordered the same way: index 0 is Draft and index 1 is
	 * Normal.
	 */
	private LinkedHashMap<String, String> mapqualities;
	/**
	 * Its selection is written as legendLayerVisibilityList in writeTask.
	 */
	private TaskControl.GISResourcesTreeViewer treeview;
	private Text textMapTitle;

	public PrintTaskControl(Composite parent, int style, IProject project) {
		super(parent, style, project);
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Both tables must be filled before createSettingsControl runs below, because its combos
		// take their items from these keys; an unfilled table would fail there.
		mapsizes = new LinkedHashMap<String, String>();
		mapsizes.put("Small", "3"); //$NON-NLS-1$ //$NON-NLS-2$
		mapsizes.put("Medium", "5"); //$NON-NLS-1$ //$NON-NLS-2$
		mapsizes.put("Large", "7"); //$NON-NLS-1$ //$NON-NLS-2$

		mapqualities = new LinkedHashMap<String, String>();
		mapqualities.put("Draft", "96"); //$NON-NLS-1$ //$NON-NLS-2$
		mapqualities.put("Normal", "200"); //$NON-NLS-1$ //$NON-NLS-2$

		// Tabs are added in this order: general, settings, results.
		createTab(folder, Messages.getString("PrintTaskControl.10"), //$NON-NLS-1$
				createGeneralControl(folder));
		createTab(folder, Messages.getString("PrintTaskControl.11"), //$NON-NLS-1$
				createSettingsControl(folder));
		createTab(folder, Messages.getString("PrintTaskControl.12"), //$NON-NLS-1$
				createResultsControl(folder));
	}

	@Override
	Composite createResultsControl(Composite parent) {
		TaskComposite composite = new TaskComposite(parent, SWT.NONE, 1);

		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("PrintTaskControl.13")); //$NON-NLS-1$

		Composite composite2 = new Composite(composite, SWT.NONE);
		composite2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite2.setLayout(new GridLayout(3, true));

		// The three legend, scale bar and north arrow boxes start checked, so each is written as
		// true unless the user clears it.
		buttonLegend = new Button(composite2, SWT.CHECK);
		buttonLegend.setText(Messages.getString("PrintTaskControl.14")); //$NON-NLS-1$
		buttonLegend.setSelection(true);

		buttonScale = new Button(composite2, SWT.CHECK);
		buttonScale.setText(Messages.getString("PrintTaskControl.15")); //$NON-NLS-1$
		buttonScale.setSelection(true);

		buttonNorthArrow = new Button(composite2, SWT.CHECK);
		buttonNorthArrow.setText(Messages.getString("PrintTaskControl.16")); //$NON-NLS-1$
		buttonNorthArrow.setSelection(true);

		Label label1 = new Label(composite, SWT.NONE);
		label1.setText(Messages.getString("PrintTaskControl.17")); //$NON-NLS-1$

		treeview = new TaskControl.GISResourcesTreeViewer(composite, SWT.NONE,
				project, new ServiceFilterSearch());
		treeview.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite1 = new Composite(composite, SWT.NONE);
		composite1.setLayout(new GridLayout(2, false));

		Label label2 = new Label(composite1, SWT.NONE);
		label2.setText(Messages.getString("PrintTaskControl.18")); //$NON-NLS-1$

		// Unlike size and quality, the column count is written as the item text itself with no
		// lookup, so the default from select(0) goes out as 1.
		comboColumns = new Combo(composite1, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboColumns.add("1"); //$NON-NLS-1$
		comboColumns.add("2"); //$NON-NLS-1$
		comboColumns.add("3"); //$NON-NLS-1$
		comboColumns.add("4"); //$NON-NLS-1$
		comboColumns.add("5"); //$NON-NLS-1$
		comboColumns.select(0);
		return composite;
	}

	@Override
	Composite createSettingsControl(Composite parent) {
		TaskComposite composite = new TaskComposite(parent, SWT.NONE, 2);

		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("PrintTaskControl.24")); //$NON-NLS-1$
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 2;
		label.setLayoutData(gd1);

		Label label1 = new Label(composite, SWT.NONE);
		label1.setText(Messages.getString("PrintTaskControl.25")); //$NON-NLS-1$
		textMapTitle = new Text(composite, SWT.BORDER);
		textMapTitle.setText(Messages.getString("PrintTaskControl.26")); //$NON-NLS-1$
		GridData gd2 = new GridData();
		gd2.widthHint = 200;
		textMapTitle.setLayoutData(gd2);

		Label label2 = new Label(composite, SWT.NONE);
		label2.setText(Messages.getString("PrintTaskControl.27")); //$NON-NLS-1$
		comboMapSize = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Items follow the table's insertion order, so the item text at any index is a key that
		// writeTask can look up directly.
		Set<String> keys = mapsizes.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			comboMapSize.add(key);
		}
		// Preselects Medium, which writeTask turns into 5. Together with READ_ONLY this keeps
		// getSelectionIndex from returning -1.
		comboMapSize.select(1);

		buttonResultsOnly = new Button(composite, SWT.CHECK);
		buttonResultsOnly.setText(Messages.getString("PrintTaskControl.28")); //$NON-NLS-1$
		GridData gd3 = new GridData();
		gd3.horizontalSpan = 2;
		buttonResultsOnly.setLayoutData(gd3);

		Label label3 = new Label(composite, SWT.NONE);
		label3.setText(Messages.getString("PrintTaskControl.29")); //$NON-NLS-1$
		GridData gd4 = new GridData();
		gd4.horizontalSpan = 2;
		label3.setLayoutData(gd4);

		Label label4 = new Label(composite, SWT.NONE);
		label4.setText(Messages.getString("PrintTaskControl.30")); //$NON-NLS-1$

		comboMapQuality = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		keys = mapqualities.keySet();
		Iterator<String> iterator1 = keys.iterator();
		while (iterator1.hasNext()) {
			String key = iterator1.next();
			comboMapQuality.add(key);
		}
		// Preselects Draft, which writeTask turns into 96.
		comboMapQuality.select(0);

		return composite;
	}

	@Override
	Composite createGeneralControl(Composite parent) {
		TaskComposite composite = new TaskComposite(parent, SWT.NONE, 2);
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("PrintTaskControl.31")); //$NON-NLS-1$
		textDisplayName = new Text(composite, SWT.BORDER);
		textDisplayName.setText(Messages.getString("PrintTaskControl.32")); //$NON-NLS-1$
		GridData gd1 = new GridData();
		gd1.widthHint = 200;
		textDisplayName.setLayoutData(gd1);
		// The message is stored as the widget's data, and this control receives its modify events.
		// The button text field below follows the same pattern.
		textDisplayName.setData("Task name cannot be empty");
		textDisplayName.addModifyListener(this);

		Label label1 = new Label(composite, SWT.NONE);
		label1.setText(Messages.getString("PrintTaskControl.33")); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		label1.setLayoutData(gd);

		Label label2 = new Label(composite, SWT.NONE);
		label2.setText(Messages.getString("PrintTaskControl.34")); //$NON-NLS-1$
		textButton = new Text(composite, SWT.BORDER);
		textButton.setText(Messages.getString("PrintTaskControl.35")); //$NON-NLS-1$
		textButton.setData("Please enter a value for Button Text");
		textButton.addModifyListener(this);
		GridData gd2 = new GridData();
		gd2.widthHint = 200;
		textButton.setLayoutData(gd2);
		return composite;
	}

	@Override
	void writeTask() {
		ArcGISFacesConfig config = new ArcGISFacesConfig(project);
		// A new id is fetched on every call and stored in the inherited taskId. It is used for the
		// context attribute and for the bean's name.
		taskId = config.getNextId("task"); //$NON-NLS-1$
		config.addNewAttribute2Context(taskId);
		ManagedBeanType newbean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();

		newbean.setManagedBeanName(config.createBeanName(taskId));
		// The bean is built through the EMF faces-config factory and filled in place, because
		// getManagedProperty returns the bean's live property list.
		newbean.setManagedBeanClass(config.createBeanClass("com.esri.adf.web.tasks.PrintTask")); //$NON-NLS-1$
		newbean.setManagedBeanScope(config.createBeanScope("none")); //$NON-NLS-1$
		EList<ManagedPropertyType> properties = newbean.getManagedProperty();
		properties.add(config.createBeanProperty("displayName", //$NON-NLS-1$
				textDisplayName.getText()));

		properties.add(config.createBeanProperty("printButtonText", //$NON-NLS-1$
				textButton.getText()));

		properties.add(config.createBeanProperty("mapTitle", //$NON-NLS-1$
				textMapTitle.getText()));

		// These two properties carry the complete size and quality tables. Each is created with a
		// null value and gets the table attached as map entries.
		ManagedPropertyType prop = config.createBeanProperty("mapSizes", null); //$NON-NLS-1$
		MapEntriesType mapEntries = config.createMapEntriesType(mapsizes);
		prop.setMapEntries(mapEntries);
		properties.add(prop);

		ManagedPropertyType prop2 = config.createBeanProperty("mapQualities", null); //$NON-NLS-1$
		MapEntriesType mapEntries2 = config.createMapEntriesType(mapqualities);
		prop2.setMapEntries(mapEntries2);
		properties.add(prop2);

		// Converts label to value. For example, with Medium selected, getItem returns Medium and
		// mapsizes returns 5. If a label were missing from the table, the value would be null.
		properties.add(config.createBeanProperty("mapSize",
				mapsizes.get(comboMapSize.getItem(comboMapSize
						.getSelectionIndex()))));
		// Check-box states are written as the strings true and false, not as booleans.
		properties.add(config.createBeanProperty("printResultOnly", //$NON-NLS-1$
				buttonResultsOnly.getSelection() ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		properties.add(config.createBeanProperty("mapQuality", //$NON-NLS-1$
				mapqualities.get(comboMapQuality.getItem(comboMapQuality
						.getSelectionIndex()))));
		properties.add(config.createBeanProperty("printLegend", //$NON-NLS-1$
				buttonLegend.getSelection() ? "true" : "false"));  //$NON-NLS-1$ //$NON-NLS-2$
		properties.add(config.createBeanProperty("printScalebar", //$NON-NLS-1$
				buttonScale.getSelection() ? "true" : "false"));  //$NON-NLS-1$ //$NON-NLS-2$
		properties.add(config.createBeanProperty("printNorthArrow", //$NON-NLS-1$
				buttonNorthArrow.getSelection() ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
		properties.add(config.createBeanProperty("legendColumns", //$NON-NLS-1$
				comboColumns.getItem(comboColumns.getSelectionIndex())));

		properties.add(config.createBeanProperty("legendLayerVisibilityList", //$NON-NLS-1$
				treeview.getSelection()));
		// These display flags are fixed here and do not depend on any widget. The map title,
		// result-only and size choices are set to true, and the quality, scale bar, legend and
		// north arrow choices to false.
		properties.add(config.createBeanProperty("displayMapTitle", "true")); //$NON-NLS-1$ //$NON-NLS-2$
		properties.add(config.createBeanProperty("displayPrintResultOnlyChoice", //$NON-NLS-1$
				"true")); //$NON-NLS-1$
		properties.add(config.createBeanProperty("displayMapSizeChoices", //$NON-NLS-1$
				"true")); //$NON-NLS-1$
		properties.add(config.createBeanProperty("displayMapQualityChoices", //$NON-NLS-1$
				"false")); //$NON-NLS-1$
		properties.add(config.createBeanProperty("displayPrintScalebarChoice", //$NON-NLS-1$
				"false")); //$NON-NLS-1$
		properties.add(config.createBeanProperty("displayPrintLegendChoice", //$NON-NLS-1$
				"false")); //$NON-NLS-1$
		properties
				.add(config.createBeanProperty("displayPrintNorthArrowChoice", "false")); //$NON-NLS-1$ //$NON-NLS-2$

		// The bean is added only after all of its properties are set. The configuration is then
		// saved and closed and is not used again in this method.
		config.addBean(newbean);
		config.saveandclose();
		// displayName is copied from the text field only after the save has run.
		displayName = textDisplayName.getText();
	}

}
