/*
 * Builds a three-tab page that configures a search task and writes it as a managed bean in the
 * project's faces configuration. The Settings tab holds a FieldsChooser with two trees that share
 * the same service, layer and field objects. Moving items between the trees only flips each
 * object's visible flag, and the right tree hides invisible items, so those flags are the whole
 * record of what the user chose. After each move the chooser calls updateLayerList on the
 * enclosing control to refill the per-layer format combo. writeTask then walks the right tree's
 * services and turns visible leaf layers and their visible fields into layer definitions plus
 * searchableLayers and layerDefinitions properties on the new bean.
 */
package com.esri.arcgis.server.core;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedPropertyType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The "restriction" token silences the Eclipse compiler's access-restriction warnings raised by
 * the JSF faces-config EMF types imported above.
 */
@SuppressWarnings("restriction")
public class SearchTaskControl extends TaskControl implements SelectionListener {

  /**
   * Each of these four texts is read once in writeTask and stored as the displayName, toolTip,
   * buttonText or labelText property.
   */
  private Text textName;
  private Text textHelp;
  private Text textButton;
  private Text textLabel;
  
  /**
   * Shown from the start by initialize and again by canFinish whenever the chooser reports no
   * field selected.
   */
  private static final String NO_SEARCH_FIELD = Messages.getString("SearchTaskControl.0");
  private FieldsChooser chooser;
  
  private Composite compositeFormat;
  /**
   * Switches compositeFormat between the empty blank composite and layerControl; widgetSelected
   * changes topControl when the radio buttons change.
   */
  private StackLayout stackLayout;
  private Composite blank;
  private Composite layerControl;
  private Combo comboConfigure;
  private Button buttonConfigure;
  private Button buttonLayer;
  private Button buttonCustom;
  
  /**
   * Kept parallel to comboConfigure with an offset of one: combo index 0 is the placeholder entry,
   * and combo index i is layerlist.get(i - 1).
   */
  private ArrayList<Layer> layerlist;
  /**
   * Its selection is copied into the maxRecordCount property of every layer definition that
   * findLayers writes.
   */
  private Spinner spinner;
  
  private Button buttonShowMapTips;
  private Button buttonShowAttributes;
  
  public SearchTaskControl(Composite parent, int style, IProject p) {
    super(parent, style, p);
  }
  
  /**
   * Tabs are created in order General, Settings, Results; every widget field above is assigned
   * inside these create calls, so they exist once initialize returns.
   */
  protected void initialize() {

    super.initialize();
    
    getResources(new ServiceFilterSearch());

    createTab(folder, Messages.getString("SearchTaskControl.1"),  //$NON-NLS-1$
             createGeneralControl(folder));
    createTab(folder, Messages.getString("SearchTaskControl.2"),  //$NON-NLS-1$
             createSettingsControl(folder));
    createTab(folder, Messages.getString("SearchTaskControl.3"),  //$NON-NLS-1$
             createResultsControl(folder));
    setMessage(NO_SEARCH_FIELD);
    
    layerlist = new ArrayList<Layer>();

  }

  Composite createGeneralControl(Composite parent) {
    
    TaskComposite composite = new TaskComposite(parent, SWT.None, 2);

    Label label = new Label(composite, SWT.NONE);
    label.setText(Messages.getString("SearchTaskControl.4")); //$NON-NLS-1$
    textName = new Text(composite, SWT.BORDER);
    textName.setText(Messages.getString("SearchTaskControl.5")); //$NON-NLS-1$
    GridData gd1 = new GridData();
    gd1.widthHint = 200;
    textName.setLayoutData(gd1);
    
    textName.setData("Task name cannot be empty"); //$NON-NLS-1$
    // Registers this control as the modify listener, so each edit reaches the handler it inherits;
    // the same is done for the other three texts.
    textName.addModifyListener(this);
    
    Label label2 = new Label(composite, SWT.NONE);
    label2.setText(Messages.getString("SearchTaskControl.6")); //$NON-NLS-1$
    GridData gd2 = new GridData();
    // Spanning both columns of the two-column grid keeps this label on a row of its own, so the
    // next label starts a new row.
    gd2.horizontalSpan = 2;
    label2.setLayoutData(gd2);
    
    Label label3 = new Label(composite, SWT.NONE);
    label3.setText(Messages.getString("SearchTaskControl.7")); //$NON-NLS-1$
    textButton = new Text(composite, SWT.BORDER);
    textButton.setText(Messages.getString("SearchTaskControl.8")); //$NON-NLS-1$
    textButton.setData("Please enter a value for Button Text"); //$NON-NLS-1$
    textButton.addModifyListener(this);
    GridData gd3 = new GridData();
    gd3.widthHint = 200;
    textButton.setLayoutData(gd3);
    
    Label label5 = new Label(composite, SWT.NONE);
    label5.setText(Messages.getString("SearchTaskControl.9")); //$NON-NLS-1$
    textLabel = new Text(composite, SWT.BORDER);
    textLabel.setText(Messages.getString("SearchTaskControl.10")); //$NON-NLS-1$
    textLabel.setData("Please enter a value for Label Text"); //$NON-NLS-1$
    textLabel.addModifyListener(this);
    GridData gd5 = new GridData();
    gd5.widthHint = 200;
    textLabel.setLayoutData(gd5);
    
    Label label4 = new Label(composite, SWT.NONE);
    label4.setText(Messages.getString("SearchTaskControl.11")); //$NON-NLS-1$
    textHelp = new Text(composite, SWT.BORDER);
    textHelp.setText(Messages.getString("SearchTaskControl.12")); //$NON-NLS-1$
    textHelp.setData("Please enter a value for Help Tip"); //$NON-NLS-1$
    textHelp.addModifyListener(this);
    GridData gd4 = new GridData();
    gd4.widthHint = 200;
    textHelp.setLayoutData(gd4);
   
    return composite;

  }

  Composite createResultsControl(Composite parent) {

    TaskComposite composite = new TaskComposite(parent, SWT.None, 2);

    Label label = new Label(composite, SWT.NONE);
    label.setText(Messages.getString("SearchTaskControl.13")); //$NON-NLS-1$
    spinner = new Spinner (composite, SWT.BORDER);
    // Defaults to 50 records per layer until the user changes it.
    spinner.setSelection(50);
    
    Button button0 = new Button(composite, SWT.CHECK);
    button0.setText(Messages.getString("SearchTaskControl.14")); //$NON-NLS-1$
    GridData gd0 = new GridData();
    gd0.horizontalSpan = 2;
    button0.setLayoutData(gd0);
    button0.setSelection(true);
    
    buttonShowAttributes = new Button(composite, SWT.CHECK);
    buttonShowAttributes.setText(Messages.getString("SearchTaskControl.15")); //$NON-NLS-1$
    GridData gd = new GridData();
    gd.horizontalSpan = 2;
    buttonShowAttributes.setLayoutData(gd);
    buttonShowAttributes.setSelection(true);
    
    buttonShowMapTips = new Button(composite, SWT.CHECK);
    buttonShowMapTips.setText(Messages.getString("SearchTaskControl.16")); //$NON-NLS-1$
    GridData gd2 = new GridData();
    gd2.horizontalSpan = 2;
    buttonShowMapTips.setLayoutData(gd2);
    buttonShowMapTips.setSelection(true);
    
    Composite composite1 = new Composite(composite, SWT.NONE);
    GridData gd3 = new GridData();
    gd3.horizontalSpan = 2;
    composite1.setLayoutData(gd3);
    composite1.setLayout(new GridLayout(3, false));
    
    Label label1 = new Label(composite1, SWT.NONE);
    label1.setText(Messages.getString("SearchTaskControl.17")); //$NON-NLS-1$
    // Both radios share composite1, so SWT keeps them mutually exclusive; one click fires
    // widgetSelected for the button that loses selection and for the one that gains it.
    buttonLayer = new Button(composite1, SWT.RADIO);
    buttonLayer.setText(Messages.getString("SearchTaskControl.18")); //$NON-NLS-1$
    buttonLayer.setSelection(true);
    buttonLayer.addSelectionListener(this);
    buttonCustom = new Button(composite1, SWT.RADIO);
    buttonCustom.setText(Messages.getString("SearchTaskControl.19")); //$NON-NLS-1$
    buttonCustom.addSelectionListener(this);
    
    compositeFormat = new Composite(composite, SWT.NONE);
    GridData gd4 = new GridData();
    gd4.horizontalSpan = 2;
    compositeFormat.setLayoutData(gd4);
    stackLayout = new StackLayout();
    compositeFormat.setLayout(stackLayout);
    // blank and layerControl are the two pages of the stack; only topControl is shown.
    blank = new Composite(compositeFormat, SWT.NONE);
    layerControl = new Composite(compositeFormat, SWT.NONE);
    layerControl.setLayout(new GridLayout(2, false));
    comboConfigure = new Combo(layerControl, SWT.DROP_DOWN | SWT.READ_ONLY);
    comboConfigure.addSelectionListener(this);
    GridData gd5 = new GridData();
    gd5.widthHint = 300;
    comboConfigure.setLayoutData(gd5);
    buttonConfigure = new Button(layerControl, SWT.PUSH);
    buttonConfigure.setText(Messages.getString("SearchTaskControl.20")); //$NON-NLS-1$
    // Stays disabled until the combo selects a real layer rather than the placeholder at index 0.
    buttonConfigure.setEnabled(false);
    buttonConfigure.addSelectionListener(this);
    // Starts on the empty page to match buttonLayer being selected by default.
    stackLayout.topControl = blank;
    
    return composite;

  }

  Composite createSettingsControl(Composite parent) {

    TaskComposite composite = new TaskComposite(parent, SWT.None, 1);

    Label l = new Label(composite, SWT.None);
    l.setText(Messages.getString("SearchTaskControl.21"));  //$NON-NLS-1$

    chooser = new FieldsChooser(composite, SWT.NONE);
    
    chooser.setLayoutData(new GridData(GridData.FILL_BOTH));

    return composite;

  }

  /**
   * Allocates a new task id, builds the bean with the text and checkbox values, derives the layer
   * properties from the chosen tree, then saves and closes the config before recording
   * displayName.
   */
  void writeTask() {
    
    ArcGISFacesConfig config = new ArcGISFacesConfig(project);
    taskId = config.getNextId("task");                              //$NON-NLS-1$
    config.addNewAttribute2Context(taskId);
    ManagedBeanType newbean = FacesConfigFactory.eINSTANCE.createManagedBeanType();

    newbean.setManagedBeanName(config.createBeanName(taskId));
    newbean.setManagedBeanClass(config.createBeanClass("com.esri.adf.web.tasks.SearchAttributesTask")); //$NON-NLS-1$
    newbean.setManagedBeanScope(config.createBeanScope("none"));                                        //$NON-NLS-1$
    
    EList properties = newbean.getManagedProperty();
    properties.add(config.createBeanProperty("displayName", textName.getText())); //$NON-NLS-1$
    properties.add(config.createBeanProperty("labelText", textLabel.getText())); //$NON-NLS-1$
    properties.add(config.createBeanProperty("buttonText", textButton.getText())); //$NON-NLS-1$
    properties.add(config.createBeanProperty("toolTip", textHelp.getText())); //$NON-NLS-1$
    
    properties.add(config.createBeanProperty("showInfoWindow", buttonShowMapTips.getSelection() ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    ManagedPropertyType prop = config.createBeanProperty("searchableLayers", null);      //$NON-NLS-1$
    
    HashMap<String, String> map = new HashMap<String, String>();
    ArrayList<String> list2 = new ArrayList<String>();
    
    // Only the top-level items of the chosen tree are read, and only those holding a GISService
    // contribute; nested layers are reached through findLayers.
    TreeItem[] items = chooser.tv2.getTree().getItems();
    
    for(TreeItem item : items) {
    
      Object object = item.getData();

      if(object instanceof GISService) {
        
        ArrayList<String> list = new ArrayList<String>();
        
        GISService service = (GISService)object;
        Layer[] layers = service.getLayers();
        
        // findLayers appends this service's leaf layer ids to list and the layer-definition
        // references for all services to list2.
        findLayers(config, list2, layers, list);

        // Removes the brackets from the list's printed form, for example ids 0 and 3 give "[0, 3]"
        // and the key "0, 3", mapped to the service's bean name; services whose id lists print the
        // same share one key, and the later one wins.
        map.put(list.toString().substring(1, list.toString().length() - 1), service.getBeanname());

      }
      
    }

    prop.setMapEntries(config.createMapEntriesType(map));
    properties.add(prop);
    // Holds the "#{name}" references that findLayers collected, in the order the layers were
    // visited.
    ManagedPropertyType prop2 = config.createBeanProperty("layerDefinitions", null);  //$NON-NLS-1$
    prop2.setListEntries(config.createListEntriesType(list2));
    properties.add(prop2);
    
    config.addBean(newbean);
    
    config.saveandclose();
    displayName = textName.getText();
  }

  /**
   * Walks layers depth first, recursing into composite layers whatever their own visibility, and
   * writes one layer definition per visible non-composite layer; null arrays end that branch.
   */
  private void findLayers(ArcGISFacesConfig config, ArrayList<String> list2, Layer[] layers, ArrayList<String> list) {

    if(layers == null) {
      return;
    }

    for(Layer layer : layers) {
      
      if(layer.isComposite()) {
        
        findLayers(config, list2, layer.getSublayers(), list);
        
      } else if(layer.isVisible()){
        
        String name = config.createLayerDefinition(layer, false);
        // Every definition gets the same record limit, taken from the Results tab spinner.
        config.addProperty(name, "maxRecordCount", String.valueOf(spinner.getSelection())); //$NON-NLS-1$
        
        ArrayList<String> list3 = new ArrayList<String>();
        GISField[] fields = layer.getFields();
        
        // Only fields still marked visible, that is fields moved into the chosen tree, become
        // searchFields, listed by label.
        for(GISField field : fields) {
          
          if(field.isVisible()) {
            list3.add(field.getLabel());
          }
          
        }
        
        config.addProperty(name, "searchFields", list3); //$NON-NLS-1$
        
        list2.add("#{" + name + "}"); //$NON-NLS-1$ //$NON-NLS-2$
        // The numeric layer id becomes a trimmed string for the searchableLayers key built in
        // writeTask.
        list.add(String.valueOf(layer.getId()).trim());
        
        // The attributes checkbox decides per definition whether resultTemplate is set to
        // "default" or removed.
        if(buttonShowAttributes.getSelection()) {
          config.setPropertyValue(name, "resultTemplate", "default"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
          config.deleteProperty(name, "resultTemplate"); //$NON-NLS-1$
        }
        
      }

    }

  }
  
  /**
   * The checks run in order, so a missing field is reported before an empty name; only when both
   * pass does the inherited check decide.
   */
  boolean canFinish() {
    
    if(!chooser.isFieldSelected()) {
      setMessage(NO_SEARCH_FIELD);
      return false;
    } else if(textName.getText().length() == 0) {
      setMessage("Task name cannot be empty"); //$NON-NLS-1$
      return false;
    } else {
      return super.canFinish();
    }

  }
  
  /**
   * Rebuilds the combo and layerlist together so their indices stay aligned, with the placeholder
   * added first at index 0.
   */
  private void updateLayerList() {
    
    layerlist.clear();
    comboConfigure.removeAll();
    comboConfigure.add(Messages.getString("SearchTaskControl.40")); //$NON-NLS-1$
  
    // Only elements currently expanded in the chosen tree are returned, so a leaf layer is listed
    // only while its node is expanded.
    Object[] elements = chooser.tv2.getVisibleExpandedElements();
    
    for(Object element : elements) {
      
      if(element instanceof Layer) {
        
        Layer layer = (Layer)element;
        
        if(!layer.isComposite()) {
          layerlist.add(layer);
          // Entries read "layer label (parent label)" so layers with the same name in different
          // services can be told apart.
          comboConfigure.add(layer.getLabel() + " (" + layer.getParent().getLabel() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        
      }
      
    }
    
    comboConfigure.select(0);
    // the placeholder entry is selected again, so there is no layer to configure
    buttonConfigure.setEnabled(false);
    
  }
  
  /**
   * Two trees side by side with add and remove buttons; tv1 lists everything and tv2 lists only
   * resources whose visible flag is set.
   */
  class FieldsChooser extends Composite implements ISelectionChangedListener, SelectionListener {

    private TreeViewer tv1;
    private TreeViewer tv2;
    private Button buttonRemove;
    private Button buttonAdd;
    /**
     * Recomputed after each add or remove and read by canFinish through isFieldSelected.
     */
    private boolean fieldSelected = false;
    /**
     * The enclosing SearchTaskControl, found in init by walking up the parent chain;
     * widgetSelected uses it to call updateLayerList.
     */
    private Control control;
    
    public FieldsChooser(Composite parent, int style) {

      super(parent, style);
      init();

    }

    private void init() {
      
      control = getParent();
      // Climbs parent by parent until a SearchTaskControl is reached.
      while(!(control instanceof SearchTaskControl)) {
        control = control.getParent();
      }
      
      setLayout(new GridLayout(3, false));

      tv1 = new TreeViewer(this);
      tv1.setContentProvider(new AddServiceControl.ServiceContentProvider());
      tv1.setLabelProvider(new AddServiceControl.ServiceLabelProvider());
      tv1.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
      tv1.addSelectionChangedListener(this);
      
      Composite composite = new Composite(this, SWT.NONE);
      composite.setLayout(new GridLayout());
      
      buttonAdd = new Button(composite, SWT.PUSH);
      buttonAdd.setText(" > "); //$NON-NLS-1$
      buttonAdd.setEnabled(false);
      buttonAdd.addSelectionListener(this);
      
      buttonRemove = new Button(composite, SWT.PUSH);
      buttonRemove.setText(" < "); //$NON-NLS-1$
      buttonRemove.setEnabled(false);
      buttonRemove.addSelectionListener(this);
      
      tv2 = new TreeViewer(this);
      tv2.setContentProvider(new AddServiceControl.ServiceContentProvider());
      tv2.setLabelProvider(new AddServiceControl.ServiceLabelProvider());
      tv2.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
      tv2.addSelectionChangedListener(this);
      
      // Only the first returned server's children are offered; with a null or empty result both
      // trees start empty.
      ArrayList<GISServer> contextlist = getResources(new ServiceFilterSearch());
      
      if(contextlist != null && contextlist.size() > 0) {
        
        GISServer context = contextlist.get(0);
        Object[] children = context.getChildren();
        
        AddServiceControl.ServiceContentProvider content = (AddServiceControl.ServiceContentProvider)tv1.getContentProvider();
        AddServiceControl.ServiceContentProvider content2 = (AddServiceControl.ServiceContentProvider)tv2.getContentProvider();
        // Only tv2's provider hides invisible resources, which is why the same objects can appear
        // in full on the left and filtered on the right.
        content2.setHideinvisible(true);
        
        for(int i = 0; i < children.length; i++) {
          GISService service = (GISService)children[i];
          service.setShowlayers(true);
          service.setShowfields(true);
          // The same service instance goes into both providers, so a visibility change made
          // through one tree shows in the other.
          content.add(service);
          content2.add(service);
        }
        
      }
      
      // The string input acts as a root key; the providers supply the services added above as its
      // children.
      tv1.setInput("root"); //$NON-NLS-1$
      tv2.setInput("root"); //$NON-NLS-1$
      
    }

    /**
     * Each button is enabled only while its source tree has a non-empty selection.
     */
    public void selectionChanged(SelectionChangedEvent e) {
      
      if(e.getSource().equals(tv1)) {
        buttonAdd.setEnabled(!e.getSelection().isEmpty());
      } else if(e.getSource().equals(tv2)) {
        buttonRemove.setEnabled(!e.getSelection().isEmpty());
      }
      
    }
    
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    public void widgetSelected(SelectionEvent e) {
      
      TreeSelection selection = null;
      boolean visibility = true;
      TreePath[] expanded = tv2.getExpandedTreePaths();
      
      if(e.widget.equals(buttonAdd)) {
        
        selection = (TreeSelection)tv1.getSelection();
        visibility = true;
        
      } else if(e.widget.equals(buttonRemove)) {
        
        selection = (TreeSelection)tv2.getSelection();
        visibility = false;
        
      }

      if(selection != null) {
        
        TreePath[] path = selection.getPaths();
        
        for(int i = 0; i < path.length; i++) {
          
          // Adding marks every segment of the path visible, so ancestors appear in tv2 and the
          // moved node has a parent there; removing changes only the last segment and what lies
          // below it.
          if(e.widget.equals(buttonAdd)) {
            for(int j = 0; j < path[i].getSegmentCount(); j++) {
              ((GISResource)path[i].getSegment(j)).setVisible(visibility);
            }
          }
          
          Object object = path[i].getLastSegment();
          ((GISResource)object).setVisible(visibility);
          
          if(object instanceof GISService) {
            
            // Moving a service cascades to all of its layers, sublayers and their fields.
            setLayersVisibility((GISService)object, visibility);
            
          } else if(object instanceof Layer) {
            
            setFieldsVisibility((Layer)object, visibility); 
            
          }

          
          // After a removal, containers left with no visible children are hidden as well.
          if(e.widget.equals(buttonRemove)) {
            
            if(object instanceof GISField) {
              
              GISField field = (GISField)object;
              setParentVisibility(field);
              // Removing the last visible field of a layer hides the layer; if that leaves no
              // visible layer at the service's top level, the service is hidden too.
              setParentVisibility(field.getParent());
              
            } else if(object instanceof Layer) {
              
              setParentVisibility((Layer)object);
              
            }
            
          }
          
        }

        // Resetting the input rebuilds tv2 so the filter sees the new visible flags.
        tv2.setInput("root"); //$NON-NLS-1$
        
        for(int i = 0; i < expanded.length; i++) {
          // Expands to depth 2 from each saved path and each moved path, so moved items and their
          // children stay in view.
          tv2.expandToLevel(expanded[i], 2);
        }
        
        for(int i = 0; i < path.length; i++) {
          tv2.expandToLevel(path[i], 2);
        }
        
        // Counts expanded elements in the rebuilt tree: an empty or fully collapsed tv2 yields
        // false.
        fieldSelected = tv2.getVisibleExpandedElements().length > 0;
        
        dialog.enableOk();
        
        ((SearchTaskControl)control).updateLayerList();
        
      }
      
    }

    /**
     * Hides the field's layer only when none of the layer's fields remain visible.
     */
    private void setParentVisibility(GISField field) {
      
      boolean novisiblechildren = true;
      GISField[] fields = field.getParent().getFields();
      
      for(int i = 0; i < fields.length; i++) {
        if(fields[i].isVisible()) {
          novisiblechildren = false;
          break;
        }
      }
      
      if(novisiblechildren) {
        field.getParent().setVisible(false);
      }
      
    }
    
    /**
     * Looks only at the parent service's top-level layers; the service is hidden once none of them
     * is visible.
     */
    private void setParentVisibility(Layer layer) {

      boolean novisiblechildren = true;
      Layer[] layers = layer.getParent().getLayers();
      
      for(int i = 0; i < layers.length; i++) {
        if(layers[i].isVisible()) {
          novisiblechildren = false;
          break;
        }
      }
      
      if(novisiblechildren) {
        layer.getParent().setVisible(false);
      }
      
    }
    
    private void setLayersVisibility(GISService service, boolean visibility) {

      setLayersVisibility(service.getLayers(), visibility);

    }

    /**
     * Sets each layer and its fields, then recurses into sublayers of composite layers; a null
     * array ends the branch.
     */
    private void setLayersVisibility(Layer[] layers, boolean visibility) {

      if(layers == null) {
        return;
      }
      
      for(int i = 0; i < layers.length; i++) {
        layers[i].setVisible(visibility);
        setFieldsVisibility(layers[i], visibility);
        if(layers[i].isComposite()) {
          setLayersVisibility(layers[i].getSublayers(), visibility);
        }
      }
      
    }

    private void setFieldsVisibility(Layer layer, boolean visibility) {

      GISField[] fields = layer.getFields();

      for(int i = 0; i < fields.length; i++) {
        fields[i].setVisible(visibility);
      }

    }
 
    public boolean isFieldSelected() {
      return fieldSelected;
    }

  }

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  /**
   * Each radio branch sets topControl from its own button's state, so the deselect and select
   * events from one click agree on the page shown.
   */
  public void widgetSelected(SelectionEvent e) {
    
    if(e.widget == buttonLayer) {
      
      if(buttonLayer.getSelection()) {
        stackLayout.topControl = blank;
      } else {
        stackLayout.topControl = layerControl;
      }

      // StackLayout only shows a new topControl after the composite is laid out again.
      compositeFormat.layout();
      
    } else if(e.widget == buttonCustom) {
      
      if(buttonCustom.getSelection()) {
        stackLayout.topControl = layerControl;
      } else {
        stackLayout.topControl = blank;
      }

      compositeFormat.layout();
      
    } else if(e.widget == comboConfigure) {
      
      buttonConfigure.setEnabled(comboConfigure.getSelectionIndex() > 0);
      
    } else if(e.widget == buttonConfigure) {
      
      LayerDefinitionControl.Dialog dialog = new LayerDefinitionControl.Dialog(getShell());
      // Subtracting one skips the placeholder, for example combo index 2 selects layerlist.get(1).
      Layer layer = layerlist.get(comboConfigure.getSelectionIndex() - 1);
      dialog.setLayer(layer);
      
      // Edits from the dialog are applied to the layer only when it closes with OK.
      if(dialog.open() == Window.OK) {
        dialog.update(layer);
      }
      
    }

  }

}
