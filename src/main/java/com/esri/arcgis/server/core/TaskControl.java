package com.esri.arcgis.server.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.widgets.Display;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The abstract base class for customized tasks such as PrintTask, QueryTask, etc.
 * 
 */
public abstract class TaskControl extends Composite implements ModifyListener
{
    /**
     * Text fields that use this class as ModifyListener must carry one of these messages as widget
     * data, since modifyText shows getData() when the field is empty.
     */
    protected static final String NO_TASK_NAME = "Task name cannot be empty";
    protected static final String NO_SERVICE = "No service selected";
    protected static final String NO_BUTTON_NAME = "Please enter a value for Button Text";
    protected static final String NO_LABEL_NAME = "Please enter a value for Label Text";
    protected static final String NO_HELP_TIP = "Please enter a value for Help Tip";

    /**
     * Task type codes chosen by Dialog.createDialogArea; any other value leaves the control null
     * and that method then fails.
     */
    public static final int PRINT = 1;
    public static final int QUERY = 2;
    public static final int SEARCH = 3;
    public static final int FINDADDRESS = 4;
    public static final int FINDPLACE = 5;
    public static final int GEOPROCESSING = 6;
    public static final int EDITING = 7;

    protected IProject project;
    protected TabFolder folder;
    protected ArrayList<GISServer> webcontextlist;
    protected Dialog dialog;
    private Label message;
    private Label messageicon;
    private Image icon;
    protected String taskId;
    protected String resourceId = "";
    protected String displayName;
    private Composite messageComposite;
    
    /**
     * Construct a <code>TaskControl</code> instance.
     * @param parent     the parent window
     * @param style      the substyle
     * @param project    GIS server application project
     */
    public TaskControl(Composite parent, int style, IProject project)
    {
        super(parent, style);
        this.project = project;
        // Runs from the Composite constructor, so subclass overrides called here see their own
        // fields not yet initialized.
        initialize();
    }
    
    /**
     * Get a list of GIS server addresses and services registered with the
     * project.
     * @return           a list of GIS servers
     */
    protected ArrayList<GISServer> getResources()
    {
        return getResources(new ServiceFilterAll());
    }
    
    /**
     * Get a list of GIS server addresses and services registered with the
     * project.
     * @param filter     a service filter used to filter out the services that
     *                   is not of the type desired by the caller
     * @return           a list of GIS servers
     */
    protected ArrayList<GISServer> getResources(ServiceFilter filter)
    {
        // The server list is parsed but discarded; only the web contexts are kept, also in the
        // webcontextlist field.
        ArcGISFacesConfig config = new ArcGISFacesConfig(this.project, true);
        webcontextlist = new ArrayList<GISServer>();
        ArrayList<GISServer> serverlist = new ArrayList<GISServer>();
        config.parse(webcontextlist, serverlist, filter);
        config.close();
        return webcontextlist;
    }

    /*
     * Initialize the <code>TaskControl<code> that contains a <code>TabFolder</code>
     * object and a hidden message composite. All the tabs will be registered with
     * the <code>TabFolder<code>, and thus customized task control classes only need
     * to call <code>createTab()</code> when constructing the <code>TabFolder<code>.
     */
    protected void initialize()
    {
        // Strips the 11 characters of "TaskControl" from the class name, e.g. QueryTaskControl
        // gives "Add Query Task"; subclass names must end in "TaskControl" or the title is cut
        // wrongly or throws.
        getShell().setText(
                "Add " + this.getClass().getSimpleName().substring(0, this.getClass().getSimpleName().length() - 11) + " Task");
        setLayout(new GridLayout());

        // Load the 16x16 icon shown next to messages
        try (InputStream in = FileLocator.openStream(Activator.getDefault().getBundle(), new Path("icons/delete_16x16.png"), false))
        {
            icon = new Image(Display.getDefault(), in);
        }
        catch (IOException e)
        {
            // On failure the icon stays null and messages show without an icon.
            e.printStackTrace();
        }

        // Compose the invisible message control placed at the 
        // top of the dialog.
        messageComposite = new Composite(this, SWT.NONE);
        messageComposite.setLayout(new GridLayout(2, false));
        messageComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        messageicon = new Label(messageComposite, SWT.NONE);
        message = new Label(messageComposite, SWT.NONE);

        // Compose the tabbed folder that holds all tabs of the task control
        // Use layout data to let it fill available space
        folder = new TabFolder(this, SWT.TOP);
        folder.setLayoutData(new GridData(GridData.FILL_BOTH));
    }
    
    /*
     * Set the message to be displayed at top of the dialog, or set it to an empty 
     * string to hide the message area.
     */
    void setMessage(String s)
    {
        // An empty string also removes the icon; a null string throws on length().
        message.setText(s);
        if (s.length() == 0)
            messageicon.setImage(null);
        else
            messageicon.setImage(icon);
        // Re-layout so the label resizes to the new text and icon.
        messageComposite.layout();
    }
    
    /*
     * Create and register a tab inside the <code>TabFolder<code> of this task control
     * @param folder      the tabbed container that all tabs are registered with
     * @param title       the title of the tab, to be displayed in the tab label
     * @param composite   the customized client area composite inside the tab
     */
    void createTab(TabFolder folder, String title, Composite composite)
    {
        TabItem item = new TabItem(folder, SWT.NONE);
        item.setText(title);
        item.setControl(composite);
    }

    /*
     * Returns whether the task has enough settings to be committed. Subclasses
     * of <code>TaskControl</code> may override it.
     * Method overriding will be very helpful for subclasses to populate a decent 
     * message. It is however not advisable to do any time consuming work in this method since
     * it is called everytime the user makes any change to the dialog.
     */
    boolean canFinish()
    {
        // Clears any old message first; overrides set their own message when returning false.
        setMessage("");
        return true;
    }
    
    abstract void writeTask();

    abstract Composite createGeneralControl(Composite parent);
    abstract Composite createSettingsControl(Composite parent);
    abstract Composite createResultsControl(Composite parent);

    /*
     * A TreeView wrapper class specifically designed for an ArcGIS Server GIS service. 
     * A TaskControl can use this class to quickly add GIS services to the dialog.
     */
    class GISResourcesTreeViewer extends Composite implements ICheckStateListener
    {
        private CheckboxTreeViewer treeview;
        private IProject project;
        HashMap<TreeItem, Boolean> map;
        private ServiceFilter filter;
        
        public GISResourcesTreeViewer(Composite parent, int style, IProject project, ServiceFilter filter)
        {
            super(parent, style);
            this.project = project;
            this.filter = filter;
            init();
        }

        private void init()
        {
            // Records tree items whose children were already checked on first expansion.
            map = new HashMap<TreeItem, Boolean>(); 
            setLayout(new FillLayout());
            ArcGISFacesConfig facesconfig = new ArcGISFacesConfig(project, true);
            ArrayList<GISServer> webcontextlist = new ArrayList<GISServer>();
            ArrayList<GISServer> serverlist = new ArrayList<GISServer>();
            facesconfig.parse(webcontextlist, serverlist, filter);
            facesconfig.close();

            // Only the first web context is shown; with none, the tree viewer is never created and
            // getSelection cannot be used.
            if (webcontextlist.size() > 0)
            {
                treeview = new CheckboxTreeViewer(this);
                treeview.setContentProvider(new AddServiceControl.ServiceContentProvider());
                treeview.setLabelProvider(new AddServiceControl.ServiceLabelProvider());

                GISServer webcontext = webcontextlist.get(0);
                Object[] services = webcontext.getChildren();
                for (int i = 0; i < services.length; i++)
                {
                    GISService resource = (GISService) services[i];
                    resource.setShowlayers(true);
                    ((AddServiceControl.ServiceContentProvider) treeview.getContentProvider()).add(resource);
                }
                treeview.setInput("root");
                // All services start checked; children created later on expansion are checked by
                // the tree listener.
                treeview.setAllChecked(true);
                treeview.expandToLevel(1);
                treeview.addCheckStateListener(this);
                treeview.getTree().addTreeListener(new TreeListener()
                {

                    @Override
                    public void treeCollapsed(TreeEvent arg0)
                    {
                    }

                    @Override
                    public void treeExpanded(TreeEvent e)
                    {
                        TreeItem item = (TreeItem) e.item;
                        // Children are checked only on the first expansion, so a later expansion
                        // keeps what the user unchecked.
                        if (map.containsKey(item))
                            return;
                        TreeItem[] items = ((TreeItem) e.item).getItems();
                        if (items.length > 0)
                        {
                            map.put(item, true);
                        }
                        for (int i = 0; i < items.length; i++)
                        {
                            items[i].setChecked(true);
                        }
                    }
                });
            }
        }
        

        /*
         * Get the string representation of resource users' selection.
         */
        String getSelection()
        {         
            // Returns "SHOW_NONE", "SHOW_ALL", or a comma list of 1-based layer positions counted
            // across all services in tree order.
            if (treeview.getCheckedElements().length == 0)
            {
                return "SHOW_NONE";
                
            }
            boolean showall = true;
            TreeItem[] items = treeview.getTree().getItems();
            for (int i = 0; i < items.length; i++)
            {
                if (treeview.getChecked(items[i].getData()) == false)
                {
                    showall = false;
                    break;
                }
                TreeItem[] children = items[i].getItems();
                for (int j = 0; j < children.length; j++)
                {
                    // Children without data are skipped and do not block "SHOW_ALL".
                    if (children[j].getData() != null  && treeview.getChecked(children[j].getData()) == false)
                    {
                        showall = false;
                        break;
                    }
                }
                if (showall == false)
                    break;
            }
            if (showall)
            {
                return "SHOW_ALL";
            }
            else
            {
                ArcGISFacesConfig config = new ArcGISFacesConfig(project, true);
                // Example: service A with 3 layers and B with 2, A's second layer and all of B
                // checked, gives "2, 4, 5".
                int count = 1;
                ArrayList<Integer> list = new ArrayList<Integer>();
                for (int i = 0; i < items.length; i++)
                {
                    GISService service = (GISService) items[i].getData();
                    Layer[] layers = service.getLayers(false);     
                    if (layers != null)
                    {
                        for (int j = 0; j < layers.length; j++)
                        {
                            if (treeview.getChecked(layers[j]) == true)
                            {
                                list.add(new Integer(count));
                            }
                            count++;
                        }
                    }
                    else
                    {
                        // Services whose layers are not loaded count as all-or-nothing on the
                        // service check, but always advance the position by their layer count.
                        int layercount = config.getQuickLayerCount(service);
                        if (treeview.getChecked(service))
                        {
                            for (int j = 0; j < layercount; j++)
                            {
                                
                                list.add(new Integer(count));
                                count++;
                            }
                        }
                        else
                        {
                            count += layercount;
                        }                    
                    }
                }
                config.close();                
                // Strips the brackets of the list string; an empty list gives "".
                return list.toString().substring(1, list.toString().length() - 1);
            }         
        }

        @Override
        public void checkStateChanged(CheckStateChangedEvent e)
        {
            boolean checked = e.getChecked();
            Object element = e.getElement();
            // Checking a layer checks its service; unchecking a service unchecks its loaded
            // layers, but checking a service leaves layers unchanged.
            if (checked == true && element instanceof Layer)
            {
                GISService service = ((Layer)element).getParent();
                if (treeview.getChecked(service) == false)
                {
                    treeview.setChecked(service, true);
                }
            }
            else if (element instanceof GISService && checked == false)
            {
                Layer[] layers = ((GISService)element).getLayers(false);
                if (layers != null)
                {
                    for (int i = 0; i < layers.length; i++)
                    {
                        treeview.setChecked(layers[i], false);
                    }
                }
            }
        }
    }
    
    /*
     * A customized <code>Composite<code> with a <code>GridLayout</code> that has a 20 pixels top margin 
     */
    class TaskComposite extends Composite
    {
        public TaskComposite(Composite parent, int style, int column)
        {
            super(parent, style);
            GridLayout gridLayout = new GridLayout(column, false); 
            // Layout spacing in pixels: 20 above the grid, 10 between columns, 15 between rows.
            gridLayout.marginTop = 20;
            gridLayout.horizontalSpacing = 10;
            gridLayout.verticalSpacing = 15;
            setLayout(gridLayout);
        }
    }
    

    /**
     * A resizable dialog that contains <code>TaskControl</code> for designing 
     * customized tasks. 
     * 
     */
    public static class Dialog extends TrayDialog
    {
        private Button btnOK;
        private TaskControl control;
        private IProject project;
        private int taskType;

        /* (non-Javadoc)
         * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
         */
        @Override
        protected void createButtonsForButtonBar(Composite parent)
        {
            btnOK = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            // JFace builds the dialog area before the button bar, so control is already set here.
            btnOK.setEnabled(control.canFinish());
        }

        /**
         * Create a <code>Dialog</code> for the specific customized task 
         * @param shell        parent <code>Shell</code> which this Dialog will
         *                     be associated
         * @param project      current GIS server application
         * @param taskType     an type of the identifier indicating which task
         *                     this dialog is managing
         */
        public Dialog(Shell shell, IProject project, int taskType)
        {
            super(shell);
            // Adds resizing to the default shell style.
            setShellStyle(getShellStyle() | SWT.RESIZE);
            this.project = project;
            this.taskType = taskType;
        }

        @Override
        protected Control createDialogArea(Composite parent)
        {
            switch (taskType)
            {
            case TaskControl.PRINT:
                this.control = new PrintTaskControl(parent, SWT.NONE, this.project);
                break;
            case TaskControl.QUERY:
                this.control = new QueryTaskControl(parent, SWT.NONE, this.project);
                break;
            case TaskControl.SEARCH:
                this.control = new SearchTaskControl(parent, SWT.NONE, this.project);
                break;
            case TaskControl.FINDADDRESS:
                this.control = new FindAddressTaskControl(parent, SWT.NONE, this.project);
                break;
            case TaskControl.FINDPLACE:
                this.control = new FindPlaceTaskControl(parent, SWT.NONE, this.project);
                break;
            case TaskControl.GEOPROCESSING:
                this.control = new GeoprocessingTaskControl(parent, SWT.NONE, this.project);
                break;
            case TaskControl.EDITING:
                this.control = new EditingTaskControl(parent, SWT.NONE, this.project);
                break;
            }

            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.heightHint = this.control.getHeightHint();
            // Height comes from the control's hint, 400 unless overridden; width is fixed at 550
            // pixels.
            gd.widthHint = 550;
            this.control.setLayoutData(gd);
            // modifyText dereferences dialog, so text events before this call would fail.
            this.control.setDialog(this);
            return super.createDialogArea(parent);
        }
        
        @Override
        protected void okPressed()
        {
            // Writes the task before super.okPressed closes the dialog and disposes the widgets it
            // reads.
            this.control.writeTask();
            super.okPressed();
        }

        protected void enableOk()
        {
            this.control.setMessage("");
            // btnOK is null until the button bar exists, so early calls do nothing.
            if (this.btnOK != null)
                this.btnOK.setEnabled(this.control.canFinish());
        }

        protected void enableOk(boolean b)
        {
            if (this.btnOK != null)
                this.btnOK.setEnabled(b);
        }

        public String getTaskId()
        {
            // These plain fields stay readable after the dialog is closed; resourceId defaults to
            // "", the others to null.
            return this.control.taskId;
        }

        public String getResourceId()
        {
            return this.control.resourceId;
        }
        
        public String getDisplayName()
        {
            return this.control.displayName;
        }        
    }

    public Dialog getDialog()
    {
        return dialog;
    }
    
    public int getHeightHint()
    {
        return 400;
    }
    
    public void setDialog(Dialog dialog)
    {
        this.dialog = dialog;
    }
    
    @Override
    public void modifyText(ModifyEvent e)
    {
        // An empty field shows its own message and disables OK without consulting canFinish;
        // otherwise canFinish decides.
        if (e.widget instanceof Text)
        {
            this.setMessage("");
            Text text = (Text) e.widget;
            boolean empty = text.getText().length() == 0;
            if (empty)
            {
                this.setMessage(text.getData().toString());
                this.dialog.enableOk(false);
            }
            else
            {
                this.dialog.enableOk(this.canFinish());
            }
        }
    }
    
    protected boolean openAddServiceDialog(int servertype, String servicetype, ServiceFilter filter)
    {
        ArrayList<GISServer> webcontextlist = new ArrayList<GISServer>();
        ArrayList<GISServer> serverlist = new ArrayList<GISServer>();
        // Parses without a filter, so the add-service dialog sees every registered server.
        ArcGISFacesConfig facesconfig = new ArcGISFacesConfig(this.project);
        facesconfig.parse(webcontextlist, serverlist);
        AddServiceControl.Dialog dialog = new AddServiceControl.Dialog(this.getShell(), servertype);
        dialog.setArcWebServiceType(servicetype);
        dialog.setWebcontextlist(webcontextlist);
        dialog.setServerList(serverlist);
        if (dialog.open() == IDialogConstants.OK_ID)
        {
            webcontextlist = dialog.getWebcontextlist();
            ArrayList<GISService> deletedlist = dialog.getDeletedServices();
            facesconfig.update(deletedlist, webcontextlist);
            facesconfig.saveandclose();
            return true;
        }
        else
        {
            // The config is saved and closed on cancel as well, releasing it either way.
            facesconfig.saveandclose();
            return false;
        }
    }
}
