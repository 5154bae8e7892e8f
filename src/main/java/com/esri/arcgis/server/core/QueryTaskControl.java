/*
 * Builds the editor for a query-attributes task, a dialog control with General, Settings and
 * Results tabs, and writes the result as managed beans into the project's faces configuration. The
 * user picks a service and then a layer, which fills the layer combo and the label-to-Layer map.
 * The user then adds query expressions through ExprDialog, and these are kept in two parallel
 * collections: the expressions list and the listexpr widget. Changing the service or layer
 * discards every expression. On finish, writeTask emits one task bean plus one bean per
 * expression, and can add a custom layer definition when that option is chosen.
 */
package com.esri.arcgis.server.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.ListEntriesType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedPropertyType;
import org.eclipse.jst.jsf.facesconfig.emf.ValueType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class QueryTaskControl extends TaskControl implements
		SelectionListener {
	
	/**
	 * Shown as the dialog message both at start-up and whenever canFinish finds no expressions.
	 */
	private static final String NO_QUERY_EXPRESSION = Messages.getString("QueryTaskControl.0"); //$NON-NLS-1$
	
	private Text textName;
	private Text textButton;
	private Text textHelp;
	private Combo comboLayer;
	private Combo comboService;
	private Button buttonAdd;
	private Button buttonRemove;
	private List listexpr;
	private Button buttonLayer;
	private Button buttonCustom;
	private StackLayout stackLayout;
	private Composite blank;
	private Composite layerControl;
	private Composite compositeFormat;
	private Button buttonConfigure;
	/**
	 * Index-aligned with the items in listexpr: Add and Edit append to both, and Remove deletes
	 * the same index from both, so a list selection index is also an index into this list.
	 */
	private ArrayList<QueryExpression> expressions;
	private GISService service;
	
	/**
	 * Maps each layer combo label to its Layer; rebuilt whenever a service is chosen. When two
	 * layers share a label, the later one replaces the earlier one here.
	 */
	protected HashMap<String, Layer> layerlist;
	
	private Label labelLayer;
	
	private Button buttonEdit;
	private Button buttonShowAttributes;
	private Button buttonShowMapTips;
	private Spinner spinner;
	
	public QueryTaskControl(Composite parent, int style, IProject project) {
		super(parent, style, project);
	}

	/**
	 * getResources runs before the tabs are built, because createSettingsControl reads
	 * webcontextlist while it fills the service combo.
	 */
	protected void initialize() {
		super.initialize();
		getResources(new ServiceFilterQuery());
		
		createTab(this.folder, Messages.getString("QueryTaskControl.1"), createGeneralControl(this.folder)); //$NON-NLS-1$
		createTab(this.folder, Messages.getString("QueryTaskControl.2"), createSettingsControl(this.folder)); //$NON-NLS-1$
		createTab(this.folder, Messages.getString("QueryTaskControl.3"), createResultsControl(this.folder)); //$NON-NLS-1$
		
		setMessage(QueryTaskControl.NO_QUERY_EXPRESSION);
		
		// expressions is only assigned after the tabs exist, so the handlers that use it depend on
		// initialize having finished.
		this.expressions = new ArrayList<QueryExpression>();
	}
	
	/**
	 * Precondition: a layer is selected. The rest of the code ensures this: canFinish demands at
	 * least one expression, expressions can only be added while a layer is selected, and changing
	 * the service or layer clears them.
	 */
	void writeTask() {
		ArcGISFacesConfig config = new ArcGISFacesConfig(this.project);
		Layer layer = layerlist.get(comboLayer.getItem(comboLayer.getSelectionIndex()));
		// The task id is reserved first because every expression bean name is derived from it in
		// createExpression.
		this.taskId = config.getNextId("task"); //$NON-NLS-1$
		config.addNewAttribute2Context(this.taskId);
		
		ManagedBeanType newbean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		newbean.setManagedBeanName(config.createBeanName(this.taskId));
		newbean.setManagedBeanClass(config.createBeanClass("com.esri.adf.web.tasks.QueryAttributesTask")); //$NON-NLS-1$
		newbean.setManagedBeanScope(config.createBeanScope("none")); //$NON-NLS-1$
		EList properties = newbean.getManagedProperty();
		properties.add(config.createBeanProperty("displayName",this.textName.getText())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("findButtonText",this.textButton.getText())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("toolTip",this.textHelp.getText())); //$NON-NLS-1$
		// Uses the service saved by the last service-combo selection, so the bean points at the
		// service whose layers were listed.
		properties.add(config.createBeanProperty("resourceId",this.service.getBeanname())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("layerId",String.valueOf(layer.getId()))); //$NON-NLS-1$
		properties.add(config.createBeanProperty("showInfoWindow",this.buttonShowMapTips.getSelection()?"true":"false")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The expressions property gets no plain value; instead it holds a list whose entries are
		// value-binding references to separately written expression beans.
		ManagedPropertyType prop = config.createBeanProperty("expressions",null);
		ListEntriesType listEntries = FacesConfigFactory.eINSTANCE
				.createListEntriesType();
		EList values = listEntries.getValue();
		// Each expression becomes its own bean, added to the config before the task bean. It is
		// then referenced by name, so for an expression bean named X the list entry reads #{X}.
		// The order follows the expressions list.
		for (QueryExpression expression : this.expressions) {
			ManagedBeanType exprBean = createExpression(config, expression);
			config.addBean(exprBean);
			ValueType value = FacesConfigFactory.eINSTANCE
					.createValueType();
			value.setTextContent("#{"+exprBean.getManagedBeanName().getTextContent()+"}"); //$NON-NLS-1$ //$NON-NLS-2$
			values.add(value);
		}
		prop.setListEntries(listEntries);
		properties.add(prop);
		
		// Only the custom layer-format radio writes a layer definition; with the default radio the
		// task gets no layerDefinition property at all.
		if (this.buttonCustom.getSelection()) {
			// write the layerdefinition
			String layerdef = config.createLayerDefinition(layer,false);
			properties.add(config.createBeanProperty("layerDefinition",
					"#{" + layerdef + "}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// The spinner value (default 50) becomes maxRecordCount on the layer definition, not
			// on the task bean.
			config.addProperty(layerdef, "maxRecordCount", String.valueOf(this.spinner.getSelection())); //$NON-NLS-1$
			
			// With the attributes check box set, resultTemplate is set to default; when it is
			// cleared, the property is deleted so that no stale value remains on the definition.
			if (this.buttonShowAttributes.getSelection()) {
				config.setPropertyValue(layerdef, "resultTemplate", "default"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				config.deleteProperty(layerdef, "resultTemplate"); //$NON-NLS-1$
			}
		}
		config.addBean(newbean);
		// displayName is only updated after the config is saved.
		config.saveandclose();
		this.displayName = this.textName.getText();
	}
	
	/**
	 * Builds one QueryAttributesExpression bean named from an id drawn off the task id. Typed
	 * expressions get a single fieldValue. List expressions get a fieldValues map built from the
	 * expression's value map, whose keys and values are equal when it comes from ExprDialog.
	 */
	private ManagedBeanType createExpression(ArcGISFacesConfig config, QueryExpression expression) {
		String expressionId = config.getNextId(this.taskId+"_expression"); //$NON-NLS-1$
		ManagedBeanType newbean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		newbean.setManagedBeanName(config.createBeanName(expressionId));
		newbean.setManagedBeanClass(config.createBeanClass("com.esri.adf.web.tasks.QueryAttributesExpression")); //$NON-NLS-1$
		newbean.setManagedBeanScope(config.createBeanScope("none")); //$NON-NLS-1$
		EList properties = newbean.getManagedProperty();
		
		properties.add(config.createBeanProperty("fieldLabel",expression.getName())); //$NON-NLS-1$
		// fieldName is written from the field's label, the same text shown in the field combo.
		properties.add(config.createBeanProperty("fieldName",expression.getField().getLabel())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("fieldOperator",expression.getOp())); //$NON-NLS-1$
		properties.add(config.createBeanProperty("fieldType",expression.getField().getType())); //$NON-NLS-1$
		if (expression.isTyping()) {
			properties.add(config.createBeanProperty("fieldValue",expression.getValue())); //$NON-NLS-1$
		} else {
			ManagedPropertyType prop = config.createBeanProperty("fieldValues",null);
			prop.setMapEntries(config.createMapEntriesType(expression.getList()));
			properties.add(prop);
		}
		
		return newbean;
	}

	/**
	 * General tab: name, button text and help tip fields, each pre-filled with a default string.
	 * Each text field stores its error message as widget data and reports edits to this control's
	 * modify listener.
	 */
	Composite createGeneralControl(Composite parent) {
		TaskComposite composite = new TaskComposite(parent, SWT.NONE, 2);
		
		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText(Messages.getString("QueryTaskControl.80")); //$NON-NLS-1$
		this.textName = new Text(composite, SWT.BORDER);
		this.textName.setText(Messages.getString("QueryTaskControl.34")); //$NON-NLS-1$
		GridData nameData = new GridData();
		nameData.widthHint = 200;
		this.textName.setLayoutData(nameData);
		this.textName.setData("Task name cannot be empty"); //$NON-NLS-1$
		this.textName.addModifyListener(this);
		
		// A label spanning both columns, giving a separate row of text between the name and
		// button-text rows.
		Label spacerLabel = new Label(composite, SWT.NONE);
		spacerLabel.setText(Messages.getString("QueryTaskControl.35")); //$NON-NLS-1$
		GridData spacerData = new GridData();
		spacerData.horizontalSpan = 2;
		spacerLabel.setLayoutData(spacerData);
		
		Label buttonLabel = new Label(composite, SWT.NONE);
		buttonLabel.setText(Messages.getString("QueryTaskControl.36")); //$NON-NLS-1$
		this.textButton = new Text(composite, SWT.BORDER);
		this.textButton.setText(Messages.getString("QueryTaskControl.37")); //$NON-NLS-1$
		this.textButton.setData("Please enter a value for Button Text"); //$NON-NLS-1$
		this.textButton.addModifyListener(this);
		GridData buttonData = new GridData();
		buttonData.widthHint = 200;
		this.textButton.setLayoutData(buttonData);
		
		Label helpLabel = new Label(composite, SWT.NONE);
		helpLabel.setText(Messages.getString("QueryTaskControl.38")); //$NON-NLS-1$
		this.textHelp = new Text(composite, SWT.BORDER);
		this.textHelp.setText(Messages.getString("QueryTaskControl.39")); //$NON-NLS-1$
		this.textHelp.setData("Please enter a value for Help Tip"); //$NON-NLS-1$
		this.textHelp.addModifyListener(this);
		GridData helpData = new GridData();
		helpData.widthHint = 200;
		this.textHelp.setLayoutData(helpData);
		return composite;
	}

	/**
	 * Results tab: record count, two display check boxes, and a choice between the default layer
	 * format and a custom one. The custom choice brings the layer-definition panel forward in a
	 * stack layout.
	 */
	Composite createResultsControl(Composite parent) {
		TaskComposite composite = new TaskComposite(parent, SWT.NONE, 2);
		
		Label countLabel = new Label(composite, SWT.NONE);
		countLabel.setText(Messages.getString("QueryTaskControl.40")); //$NON-NLS-1$
		this.spinner = new Spinner(composite, SWT.BORDER);
		// Spinner starts at 50; writeTask copies this value into maxRecordCount when the custom
		// format is chosen.
		this.spinner.setSelection(50);
		
		this.buttonShowAttributes = new Button(composite, SWT.CHECK);
		this.buttonShowAttributes
				.setText(Messages.getString("QueryTaskControl.41")); //$NON-NLS-1$
		GridData showAttributesData = new GridData();
		showAttributesData.horizontalSpan = 2;
		this.buttonShowAttributes.setLayoutData(showAttributesData);
		this.buttonShowAttributes.setSelection(true);
		
		this.buttonShowMapTips = new Button(composite, SWT.CHECK);
		this.buttonShowMapTips
				.setText(Messages.getString("QueryTaskControl.42")); //$NON-NLS-1$
		GridData showMapTipsData = new GridData();
		showMapTipsData.horizontalSpan = 2;
		this.buttonShowMapTips.setLayoutData(showMapTipsData);
		this.buttonShowMapTips.setSelection(true);
		
		Composite layerChoice = new Composite(composite, SWT.NONE);
		GridData layerChoiceData = new GridData();
		layerChoiceData.horizontalSpan = 2;
		layerChoice.setLayoutData(layerChoiceData);
		layerChoice.setLayout(new GridLayout(3,false));

		Label layerLabel = new Label(layerChoice, SWT.NONE);
		layerLabel.setText(Messages.getString("QueryTaskControl.43")); //$NON-NLS-1$
		this.buttonLayer = new Button(layerChoice, SWT.RADIO);
		this.buttonLayer.setText(Messages.getString("QueryTaskControl.44")); //$NON-NLS-1$
		this.buttonLayer.setSelection(true);
		this.buttonLayer.addSelectionListener(this);
		this.buttonCustom = new Button(layerChoice, SWT.RADIO);
		this.buttonCustom.setText(Messages.getString("QueryTaskControl.45")); //$NON-NLS-1$
		this.buttonCustom.addSelectionListener(this);
		
		// compositeFormat holds two stacked children, an empty one and layerControl. The radio
		// handlers swap topControl between them and call layout so the change shows.
		this.compositeFormat = new Composite(composite, SWT.NONE);
		GridData layerData = new GridData(GridData.FILL_BOTH);
		layerData.horizontalSpan = 2;
		this.compositeFormat.setLayoutData(layerData);
		this.stackLayout = new StackLayout();
		this.compositeFormat.setLayout(stackLayout);
		this.blank = new Composite(this.compositeFormat, SWT.NONE);
		
		this.layerControl = new Composite(this.compositeFormat, SWT.NONE);
		this.layerControl.setLayout(new GridLayout(2,false));		
		this.labelLayer = new Label(this.layerControl, SWT.NONE);
		GridData layerLabelData = new GridData();
		layerLabelData.widthHint = 300;
		this.labelLayer.setLayoutData(layerLabelData);
		this.labelLayer
				.setText(Messages.getString("QueryTaskControl.46")); //$NON-NLS-1$

		this.buttonConfigure = new Button(this.layerControl, SWT.PUSH);
		this.buttonConfigure.setText(Messages
				.getString("QueryTaskControl.47")); //$NON-NLS-1$
		// Configure stays disabled until both a service and a layer are selected; the combo
		// handlers enable it.
		this.buttonConfigure.setEnabled(false);
		this.buttonConfigure.addSelectionListener(this);
		// The default radio is selected at start, so the empty panel is shown first to match it.
		this.stackLayout.topControl = this.blank;

		return composite;
	}

	/**
	 * Settings tab: service and layer combos and the expression list with Add, Remove and Edit
	 * buttons. All three buttons start disabled and are enabled by widgetSelected.
	 */
	Composite createSettingsControl(Composite parent) {
		TaskComposite composite = new TaskComposite(parent, SWT.NONE, 2);
		
		Label titleLabel = new Label(composite, SWT.NONE);
		titleLabel.setText(Messages.getString("QueryTaskControl.48")); //$NON-NLS-1$
		GridData titleData = new GridData();
		titleData.horizontalSpan = 2;
		titleLabel.setLayoutData(titleData);
		
		Label serviceLabel = new Label(composite, SWT.NONE);
		serviceLabel.setText(Messages.getString("QueryTaskControl.49")); //$NON-NLS-1$
		this.comboService = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData serviceData = new GridData();
		serviceData.widthHint = 200;
		this.comboService.setLayoutData(serviceData);
		this.comboService.addSelectionListener(this);
		// Only the first web context is read. Services are added in the order of its children, so
		// a combo index is also an index into getChildren(), which the service handler relies on.
		if (this.webcontextlist.size()>0) {
			GISServer context = this.webcontextlist.get(0);
			Object[] children = context.getChildren();
			for (int i=0;i<children.length;i++) {
				this.comboService.add(((GISService)children[i]).getLabel());
			}
		}
		
		Label layerComboLabel = new Label(composite, SWT.NONE);
		layerComboLabel.setText(Messages.getString("QueryTaskControl.50")); //$NON-NLS-1$
		this.comboLayer = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData layerData = new GridData();
		layerData.widthHint = 200;
		this.comboLayer.setLayoutData(layerData);
		this.comboLayer.addSelectionListener(this);
		
		Group group = new Group(composite, SWT.NONE);
		group.setText(Messages.getString("QueryTaskControl.51")); //$NON-NLS-1$
		GridData groupData = new GridData(GridData.FILL_BOTH);
		groupData.horizontalSpan = 2;
		group.setLayoutData(groupData);
		group.setLayout(new GridLayout(2,false));
		
		// Single selection, so Remove and Edit always act on exactly one expression.
		this.listexpr = new List(group, SWT.SINGLE);
		this.listexpr.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.listexpr.addSelectionListener(this);
		
		Composite buttonsComposite = new Composite(group, SWT.NONE);
		buttonsComposite.setLayout(new GridLayout());
		buttonsComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		
		this.buttonAdd = new Button(buttonsComposite, SWT.PUSH);
		this.buttonAdd.setText(Messages.getString("QueryTaskControl.52")); //$NON-NLS-1$
		this.buttonAdd.setEnabled(false);
		this.buttonAdd.addSelectionListener(this);
		this.buttonAdd
				.setToolTipText(Messages.getString("QueryTaskControl.53")); //$NON-NLS-1$

		this.buttonRemove = new Button(buttonsComposite, SWT.PUSH);
		this.buttonRemove.setText(Messages
				.getString("QueryTaskControl.54")); //$NON-NLS-1$
		this.buttonRemove.setEnabled(false);
		this.buttonRemove.addSelectionListener(this);
		
		this.buttonEdit = new Button(buttonsComposite, SWT.PUSH);
		this.buttonEdit.setText(Messages
				.getString("QueryTaskControl.55")); //$NON-NLS-1$
		this.buttonEdit.setEnabled(false);
		this.buttonEdit.addSelectionListener(this);
		return composite;
	}
	
	/**
	 * Checks run in order: first an empty expression list, then an empty task name. Each check
	 * sets its own message and stops at the first failure; only if both pass does the check go to
	 * the base class.
	 */
	boolean canFinish() {
		if (this.listexpr.getItemCount()==0) {
			setMessage(NO_QUERY_EXPRESSION);
			return false;
		}
		if (this.textName.getText().length()==0) {
			setMessage("Task name cannot be empty"); //$NON-NLS-1$
			return false;			
		}
		return super.canFinish();
	}
	
	public void widgetDefaultSelected(SelectionEvent arg0) {
	}
	
	/**
	 * One dispatcher for every button, combo and list in this control; the widget that fired the
	 * event picks the branch.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget==this.comboService) {
			// Runs under a busy cursor because reading a service's layers may be slow.
			Runnable runnable = new Runnable() {
				public void run() {
					if (QueryTaskControl.this.layerlist==null)
						QueryTaskControl.this.layerlist = new HashMap<String,Layer>();
					QueryTaskControl.this.layerlist.clear();
					QueryTaskControl.this.comboLayer.removeAll();
					// Resolves the chosen service by combo index against the first web context's
					// children, which matches how createSettingsControl filled the combo.
					QueryTaskControl.this.service = (GISService)QueryTaskControl.this.webcontextlist.get(0).getChildren()[QueryTaskControl.this.comboService.getSelectionIndex()];
					Layer[] layers = QueryTaskControl.this.service.getLayers();
					for (int i=0;i<layers.length;i++) {
						// Composite layers are flattened: only their sublayers are listed. A
						// composite with a null or empty sublayer array adds nothing. For example,
						// a composite with sublayers A and B plus a plain layer C lists A, B, C.
						if (layers[i].isComposite()) {
							Layer[] sublayers = layers[i].getSublayers();
							if (sublayers!=null && sublayers.length>0) {
								for (Layer layer : sublayers) {
									QueryTaskControl.this.layerlist.put(layer.getLabel(),layer);
									QueryTaskControl.this.comboLayer.add(layer.getLabel());
								}
							}
						} else {
							QueryTaskControl.this.layerlist.put(layers[i].getLabel(),layers[i]);
							QueryTaskControl.this.comboLayer.add(layers[i].getLabel());
						}
					}
				}
			};
			BusyIndicator.showWhile(getDisplay(), runnable);
			// comboLayer was just emptied and has no selection, so this always disables Add and
			// Configure until a layer is chosen.
			this.buttonAdd.setEnabled(this.comboService.getSelectionIndex()>-1&&this.comboLayer.getSelectionIndex()>-1);
			this.buttonConfigure.setEnabled(this.comboService.getSelectionIndex()>-1&&this.comboLayer.getSelectionIndex()>-1);
			// Expressions built against the old service's layers are dropped.
			clearExpression();
			this.labelLayer.setText(Messages.getString("QueryTaskControl.56")); //$NON-NLS-1$
		} else if (e.widget==this.comboLayer) {
			this.buttonAdd.setEnabled(this.comboService.getSelectionIndex()>-1&&this.comboLayer.getSelectionIndex()>-1);
			// Changing the layer also drops all expressions, because each expression refers to a
			// field of the previous layer.
			clearExpression();
			this.buttonConfigure.setEnabled(this.comboService.getSelectionIndex()>-1&&this.comboLayer.getSelectionIndex()>-1);
			// Label reads the prefix text, then the layer name, then the service name in
			// parentheses.
			this.labelLayer.setText(Messages.getString("QueryTaskControl.57")+comboLayer.getItem(this.comboLayer.getSelectionIndex())+" ("+this.comboService.getItem(this.comboService.getSelectionIndex())+")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			this.layerControl.layout();
		} else if (e.widget == this.listexpr) {
			this.buttonRemove.setEnabled(this.listexpr.getSelectionCount()>0);
			this.buttonEdit.setEnabled(this.listexpr.getSelectionCount()>0);
		} else if (e.widget == this.buttonRemove) {
			// Remove is only enabled while an item is selected, so index is valid here. The same
			// index is removed from both collections to keep them aligned.
			int index = this.listexpr.getSelectionIndex();
			this.expressions.remove(index);
			this.listexpr.remove(index);
			this.buttonRemove.setEnabled(false);
			this.buttonEdit.setEnabled(false);
			// enableOk is called after every change to the expression list, which lets the parent
			// dialog re-evaluate whether it can finish.
			this.dialog.enableOk();
		} else if (e.widget == this.buttonAdd) {
			ExprDialog exprDialog = new ExprDialog(getShell());
			// Picks the lowest unused default name. For example, with items expression0 and
			// expression2 present, index stops at 1 and the dialog opens with expression1.
			String[] items = this.listexpr.getItems();
			java.util.List<String> list = Arrays.asList(items);
			int index = 0;
			while (list.contains("expression"+index)) {
				index++;
			}
			exprDialog.setExpression("expression"+index);
			// Nothing changes when the dialog is cancelled.
			if (exprDialog.open()==Window.OK) {
				QueryExpression expr = exprDialog.getQueryExpression();
				this.expressions.add(expr);
				this.listexpr.add(expr.getName());
				this.dialog.enableOk();
			}
		} else if (e.widget == this.buttonEdit) {
			ExprDialog exprDialog = new ExprDialog(getShell());
			// Works because expressions and listexpr share indexes.
			QueryExpression oldExpression = this.expressions.get(this.listexpr.getSelectionIndex());
			exprDialog.setQueryExpression(oldExpression);
			if (exprDialog.open()==Window.OK) {
				// The old entry is removed from both collections, and the edited one is appended
				// at the end of both, so the edited expression moves to the bottom but the two
				// stay aligned. The list item removed is the first one whose text equals the old
				// name.
				this.expressions.remove(oldExpression);
				this.listexpr.remove(oldExpression.getName());
				QueryExpression expr = exprDialog.getQueryExpression();
				this.expressions.add(expr);
				this.listexpr.add(expr.getName());
				this.buttonRemove.setEnabled(false);
				this.buttonEdit.setEnabled(false);
				this.dialog.enableOk();
				
			}
		} else if (e.widget == this.buttonLayer) {
			if (this.buttonLayer.getSelection()) {
				this.stackLayout.topControl = this.blank;
			} else {
				this.stackLayout.topControl = this.layerControl;
			}
			this.compositeFormat.layout();
		} else if (e.widget == this.buttonCustom) {
			if (this.buttonCustom.getSelection()) {
				this.stackLayout.topControl = this.layerControl;
			} else {
				this.stackLayout.topControl = this.blank;
			}
			this.compositeFormat.layout();
		} else if (e.widget == this.buttonConfigure) {
			LayerDefinitionControl.Dialog layerDialog = new LayerDefinitionControl.Dialog(
					this.getShell());
			// access layer
			Layer layer = this.layerlist.get(comboLayer.getItem(comboLayer.getSelectionIndex()));
			layerDialog.setLayer(layer);
			if (layerDialog.open() == Window.OK) {
				layerDialog.update(layer);
			}
		}
	}

	/**
	 * Empties both expression collections together and tells the dialog to re-check whether it can
	 * finish.
	 */
	private void clearExpression() {
		this.listexpr.removeAll();
		this.expressions.clear();
		this.dialog.enableOk();
	}
	
	/**
	 * Modal dialog that edits one query expression: a name, a field of the selected layer, an
	 * operator, and either a typed value or a list of values. Callers call setExpression or
	 * setQueryExpression before open, because createDialogArea reads those fields to fill the
	 * widgets.
	 */
	class ExprDialog extends TrayDialog implements SelectionListener, ModifyListener {
		private Button btnOK;
		private Button buttonSample;
		private Layer layer;
		private Combo combofields;
		private Button buttonList;
		private Button buttonType;
		private String expression;
		private Text textType;
		private Text textExpr;
		private QueryExpression queryExpression;
		private GISField[] fields;
		private GISField field;
		private Combo comboop;
		private String op;
		private Text textValues;

		protected void createButtonsForButtonBar(Composite parent) {
			btnOK = createButton(parent, OK, IDialogConstants.OK_LABEL, true);
			createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		}
		
		/**
		 * Operator choices, in combo order; the chosen string is stored as is in the expression
		 * and then in the bean's fieldOperator.
		 */
		private String[] ops = {"=", "!=", ">", "<", ">=", "<=", "LIKE"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		/**
		 * true means a single typed value; false means a list of values. Starts true for new
		 * expressions.
		 */
		private boolean typein = true;
		private String typeinvalue;
		private HashMap<String,String> values;
		
		/**
		 * Reads the outer control's layer combo and layerlist to get the fields. Those must have a
		 * selection when the dialog opens, which the outer Add and Edit enabling ensures.
		 */
		protected Control createDialogArea(Composite parent) {
			getShell().setText(Messages.getString("QueryTaskControl.69")); //$NON-NLS-1$
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			GridLayout gridLayout = new GridLayout(3, false);
			gridLayout.marginHeight = 15;
			gridLayout.marginWidth = 15;
			gridLayout.horizontalSpacing = 10;
			gridLayout.verticalSpacing = 10;
			composite.setLayout(gridLayout);
			
			Label expressionLabel = new Label(composite, SWT.NONE);
			expressionLabel.setText(Messages.getString("QueryTaskControl.70")); //$NON-NLS-1$
			this.textExpr = new Text(composite, SWT.BORDER);
			GridData exprData = new GridData();
			exprData.widthHint = 200;
			exprData.horizontalSpan = 2;
			textExpr.setLayoutData(exprData);
			// expression must already be set, by setExpression or setQueryExpression, before open.
			textExpr.setText(this.expression);
			textExpr.addModifyListener(this);
			
			Label fieldsLabel = new Label(composite, SWT.NONE);
			fieldsLabel.setText(Messages.getString("QueryTaskControl.71")); //$NON-NLS-1$
			this.combofields = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
			String layername = comboLayer.getItem(comboLayer.getSelectionIndex());
			layer = layerlist.get(layername);
			fields = layer.getFields();
			String[] names = new String[fields.length];
			for (int i=0;i<names.length;i++) {
				names[i] = fields[i].getLabel();
			}
			this.combofields.setItems(names);
			
			// Reselects the stored field by label. If no label matches, the loop runs to the end
			// and the last field is chosen. For example, with names [A, B, C] and a stored label
			// Z, index ends at 2.
			if (this.field!=null) {
				int index = -1;
				for (String s : names) {
					index++;
					if (s.equals(field.getLabel()))
						break;
				}
				this.combofields.select(index);
			} else
				this.combofields.select(0);

			
			this.comboop = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
			this.comboop.setItems(ops);
			// Same lookup for the operator: a stored op of ">=" gives index 4. An unknown op falls
			// through to the last entry, LIKE, and no op selects "=".
			if (this.op!=null && this.op.length()>0) {
				int index = -1;
				for (String s : this.ops) {
					index++;
					if (this.op.equals(s))
						break;
				}
				this.comboop.select(index);
			} else
				this.comboop.select(0);

			
			Group group = new Group(composite, SWT.NONE);
			group.setText(Messages.getString("QueryTaskControl.72")); //$NON-NLS-1$
			GridData groupData = new GridData(GridData.FILL_BOTH);
			groupData.horizontalSpan = 3;
			group.setLayoutData(groupData);
			group.setLayout(new GridLayout(2,false));

			this.buttonType = new Button(group, SWT.RADIO);
			this.buttonType.setText(Messages.getString("QueryTaskControl.73")); //$NON-NLS-1$
			this.buttonType.setSelection(typein);
			this.buttonType.addSelectionListener(this);

			this.textType = new Text(group, SWT.BORDER);
			GridData typeData = new GridData();
			typeData.widthHint = 200;
			this.textType.setLayoutData(typeData);
			
			// The typed value is only restored when the expression was a typed one; otherwise the
			// box starts empty and disabled.
			if (typein&&this.typeinvalue!=null)
				this.textType.setText(this.typeinvalue);
			this.textType.setEnabled(typein);
			
			this.buttonList = new Button(group, SWT.RADIO);
			this.buttonList.setText(Messages.getString("QueryTaskControl.74")); //$NON-NLS-1$
			this.buttonList.addSelectionListener(this);
			this.buttonList.setSelection(!typein);

			this.buttonSample = new Button(group, SWT.PUSH);
			this.buttonSample.setText(Messages.getString("QueryTaskControl.75")); //$NON-NLS-1$
			this.buttonSample.addSelectionListener(this);
			this.buttonSample.setEnabled(!typein);

			new Label(group, SWT.NONE);

			final ScrolledComposite sc = new ScrolledComposite(group, SWT.V_SCROLL
					| SWT.H_SCROLL);
			GridData valuesData = new GridData();
			valuesData.widthHint = 210;
			valuesData.heightHint = 180;
			sc.setLayoutData(valuesData);
			
			this.textValues = new Text(sc, SWT.MULTI | SWT.BORDER);
			this.textValues.setEnabled(!typein);
			// Shows the stored values one per line. They are map keys, and the map comes from
			// okPressed as a LinkedHashMap, so the order matches what was entered.
			if (!typein&&this.values!=null) {
				StringBuffer sb = new StringBuffer();
				for (String key : this.values.keySet()) {
					sb.append(key+"\n");
				}
				this.textValues.setText(sb.toString());
			}
			sc.setContent(textValues);
			// The minimum size is set from the text's preferred size, so the scrolled composite
			// shows scroll bars once the content grows past 210 by 180.
			sc.setMinSize(textValues.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			sc.setExpandHorizontal(true);
			sc.setExpandVertical(true);
			// Updates the minimum size on every edit so scrolling follows the text. OK is enabled
			// only while the list text is non-empty.
			this.textValues.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					sc.setMinSize(textValues.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					btnOK.setEnabled(textValues.getText().length()>0);
				}
			});
			
			return super.createDialogArea(parent);
		}
		
		public void setExpression(String string) {
			this.expression = string;
		}
		
		public String getExpression() {
			return this.expression;
		}
		
		protected ExprDialog(Shell shell) {
			super(shell);
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}
		
		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		public void widgetSelected(SelectionEvent e) {
			// Fills the list box with the distinct values of the chosen field, one per line,
			// replacing anything typed. OK is then enabled only if something came back.
			if (e.widget==this.buttonSample) {
				Runnable runnable = new Runnable() {
					public void run() {
						ExprDialog.this.textValues.setText(""); //$NON-NLS-1$
						String[] values = ExprDialog.this.layer.getUniqueValue(ExprDialog.this.combofields.getItem(ExprDialog.this.combofields.getSelectionIndex()));
						StringBuffer sb = new StringBuffer();
						for (int i=0;i<values.length;i++) {
							sb.append(values[i]+"\n");
						}
						ExprDialog.this.textValues.setText(sb.toString());
						ExprDialog.this.btnOK.setEnabled(ExprDialog.this.textValues.getText().length()>0);
					}
				};
				BusyIndicator.showWhile(QueryTaskControl.this.getDisplay(), runnable);
			} else if (e.widget==this.buttonList || e.widget==this.buttonType) {
				this.buttonSample.setEnabled(this.buttonList.getSelection());
				this.textValues.setEnabled(this.buttonList.getSelection());
				this.textType.setEnabled(this.buttonType.getSelection());
				if (this.buttonList.getSelection()) {
					btnOK.setEnabled(this.textValues.getText().length()>0);
				} else if (this.buttonType.getSelection()) {
					btnOK.setEnabled(true);
				}
			}
		}

		/**
		 * Listens only to the name field; an empty name disables OK.
		 */
		public void modifyText(ModifyEvent e) {
			btnOK.setEnabled(this.textExpr.getText().length()>0);
		}
		
		/**
		 * Always builds a new QueryExpression rather than changing the one passed to
		 * setQueryExpression; the outer Edit handler replaces the old one with it. The field is
		 * picked by combo index, which lines up with the fields array used to fill the combo.
		 */
		protected void okPressed() {
			this.queryExpression = new QueryExpression(this.textExpr.getText());
			this.queryExpression.setLayer(this.layer);
			this.queryExpression.setField(this.fields[this.combofields.getSelectionIndex()]);
			this.queryExpression.setOp(this.comboop.getItem(this.comboop.getSelectionIndex()));
			this.queryExpression.setTyping(this.buttonType.getSelection());
			if (!this.buttonType.getSelection()) {
				LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
				// Lines are trimmed, which also removes a trailing carriage return, and blank
				// lines are dropped. Repeats collapse because each value is both key and value.
				// For example, "a\n b\n\na" gives {a=a, b=b}.
				String[] values = this.textValues.getText().split("\n");
				for (int i=0;i<values.length;i++) {
					String value = values[i].trim();
					if (value.length()>0)
						map.put(value, value);
				}
				this.queryExpression.setList(map);
			} else {
				this.queryExpression.setValue(this.textType.getText());
			}
			super.okPressed();
		}

		public QueryExpression getQueryExpression() {
			return queryExpression;
		}

		/**
		 * Copies the expression's parts into the fields that createDialogArea reads, so it has to
		 * be called before open.
		 */
		public void setQueryExpression(QueryExpression queryExpression) {
			this.expression = queryExpression.getName();
			this.field = queryExpression.getField();
			this.op = queryExpression.getOp();
			this.typein = queryExpression.isTyping();
			this.typeinvalue = queryExpression.getValue();
			this.values = queryExpression.getList();
			this.queryExpression = queryExpression;
		}
	}
	
	/**
	 * Plain holder for one expression as edited in ExprDialog. createExpression reads it to write
	 * the expression bean. Either value (typed mode) or list (list mode) carries the operand,
	 * chosen by typing.
	 */
	class QueryExpression {
		String name;
		GISService service;
		com.esri.arcgis.server.core.Layer layer;
		String op;
		boolean typing;
		String value;
		/**
		 * Keys and values are equal when filled by okPressed; insertion order is kept and becomes
		 * the order of the written map entries.
		 */
		LinkedHashMap<String,String> list;
		GISField field;
		
		public QueryExpression(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public GISService getService() {
			return service;
		}

		public void setService(GISService service) {
			this.service = service;
		}

		public Layer getLayer() {
			return layer;
		}

		public void setLayer(Layer layer) {
			this.layer = layer;
		}

		public String getOp() {
			return op;
		}

		public void setOp(String op) {
			this.op = op;
		}

		/**
		 * true means writeTask emits a single fieldValue from value; false means it emits
		 * fieldValues from list.
		 */
		public boolean isTyping() {
			return typing;
		}

		public void setTyping(boolean typing) {
			this.typing = typing;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public LinkedHashMap<String,String> getList() {
			return list;
		}

		public void setList(LinkedHashMap<String,String> list) {
			this.list = list;
		}

		public GISField getField() {
			return field;
		}

		public void setField(GISField field) {
			this.field = field;
		}
		
	}
}
