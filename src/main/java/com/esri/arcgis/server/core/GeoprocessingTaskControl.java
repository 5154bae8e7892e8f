/*
 * Builds the panel that adds a geoprocessing task to a project. The general tab collects a display
 * name and the text for the run button. The settings tab shows a tree of geoprocessing services
 * from the first matching connection, and the user picks a task from it. canFinish passes only
 * when a GPTask is selected and both text fields are non-empty. writeTask then writes two managed
 * beans into the project's faces config, registers the task with its parent service, and sets the
 * ids the base class reads afterwards.
 */
package com.esri.arcgis.server.core;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jst.jsf.facesconfig.emf.FacesConfigFactory;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GeoprocessingTaskControl  extends TaskControl implements SelectionListener
{
	private Text textButton;

	private Button buttonAdd;
	private TreeViewer tv;
	private Text textName;
	/**
	 * Message that canFinish shows when the tree selection is empty or is not a GPTask node.
	 */
	private static final String NO_TASK = Messages.getString("GeoprocessingTaskControl.0"); //$NON-NLS-1$
	private Button buttonMessage;

	public GeoprocessingTaskControl(Composite parent, int style, IProject project) 
	{
		super(parent, style, project);
	}

	/**
	 * The base setup runs first, and then the two tabs are added to the inherited folder, general
	 * before settings. Both tabs must exist before canFinish or writeTask runs, because those
	 * methods read textName, textButton, tv and buttonMessage.
	 */
	protected void initialize()
	{
		super.initialize();
		this.createTab(folder, Messages.getString("GeoprocessingTaskControl.1"), createGeneralControl(folder));  //$NON-NLS-1$
		this.createTab(folder, Messages.getString("GeoprocessingTaskControl.2"), createSettingsControl(folder));  //$NON-NLS-1$
	}

	Composite createGeneralControl(Composite parent)
	{
		TaskComposite container = new TaskComposite(parent, SWT.NONE, 2);

		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.getString("GeoprocessingTaskControl.3")); //$NON-NLS-1$
		textName = new Text(container, SWT.BORDER);
		textName.setText(Messages.getString("GeoprocessingTaskControl.4")); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.widthHint = 200;
		textName.setLayoutData(gd);
		// The data holds the same text that canFinish reports when the name is empty. Registering
		// this control as the modify listener relies on the base class being a ModifyListener,
		// since this class itself implements only SelectionListener.
		textName.setData("Task name cannot be empty"); //$NON-NLS-1$
		textName.addModifyListener(this);
		
		Label label2 = new Label(container, SWT.NONE);
		label2.setText(Messages.getString("GeoprocessingTaskControl.5")); //$NON-NLS-1$
		GridData gd2 = new GridData();
		gd2.horizontalSpan = 2;
		label2.setLayoutData(gd2);
		
		Label label3 = new Label(container, SWT.NONE);
		label3.setText(Messages.getString("GeoprocessingTaskControl.6")); //$NON-NLS-1$
		textButton = new Text(container, SWT.BORDER);
		textButton.setText(Messages.getString("GeoprocessingTaskControl.7")); //$NON-NLS-1$
		textButton.setData("Please enter a value for Button Text"); //$NON-NLS-1$
		textButton.addModifyListener(this);
		GridData gd3 = new GridData();
		gd3.widthHint = 200;
		textButton.setLayoutData(gd3);
		
		return container;
	}

	Composite createResultsControl(Composite parent)
	{
		return null;
	}

	Composite createSettingsControl(Composite parent)
	{
		TaskComposite container = new TaskComposite(parent, SWT.NONE, 1);

		buttonAdd = new Button(container, SWT.NONE);
		buttonAdd.setText(Messages.getString("GeoprocessingTaskControl.8")); //$NON-NLS-1$
		buttonAdd.addSelectionListener(this);
		Group group = new Group(container, SWT.NONE);
		group.setLayout(new GridLayout());
		group.setText(Messages.getString("GeoprocessingTaskControl.9")); //$NON-NLS-1$
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		tv = new TreeViewer(group, SWT.NONE);
		tv.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		// The provider is switched to show GP tasks, so the tree can contain GPTask leaves under
		// each service, and canFinish needs those leaves.
		AddServiceControl.ServiceContentProvider serviceContentProvider = new AddServiceControl.ServiceContentProvider();
		serviceContentProvider.setShowgptask(true);
		tv.setContentProvider(serviceContentProvider);
		tv.setLabelProvider(new AddServiceControl.ServiceLabelProvider());
		tv.addSelectionChangedListener(new ISelectionChangedListener(){

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				dialog.enableOk();
			}
			
		});
		
		// This call must come after setContentProvider, because updateTreeViewer casts the
		// viewer's current content provider.
		updateTreeViewer();
		
		buttonMessage = new Button(container, SWT.CHECK);
		buttonMessage.setText(Messages.getString("GeoprocessingTaskControl.10")); //$NON-NLS-1$
		// Messages are on by default. writeTask turns this checkbox into showMessages set to
		// "true" or "false".
		buttonMessage.setSelection(true);
		
		return container;
	}
	
	/**
	 * Writes two beans, in order. The first is a GPTaskConfig bean under the next "taskConfig" id,
	 * holding the task name, display name, button text and flags. The second is an
	 * AGSGPFunctionality bean under the next "task" id, whose config property refers to the first
	 * bean. The task id is then added to the parent service's function list, and the file is
	 * saved. The method requires a GPTask to be selected, which canFinish ensures.
	 */
	@Override
	void writeTask()
	{
		ArcGISFacesConfig facesconfig = new ArcGISFacesConfig(
				project);

		String taskConfigid = facesconfig.getNextId("taskConfig");
		ManagedBeanType configbean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		configbean.setManagedBeanName(facesconfig.createBeanName(taskConfigid));
		configbean.setManagedBeanClass(facesconfig
				.createBeanClass("com.esri.adf.web.ags.data.gp.GPTaskConfig"));
		configbean.setManagedBeanScope(facesconfig.createBeanScope("none"));
		EList properties = configbean.getManagedProperty();

		// If nothing is selected, index 0 throws. If a non-task node is selected, the cast fails.
		// canFinish must therefore pass before this method is called.
		GPTask task = (GPTask) tv.getTree().getSelection()[0].getData();
		
		properties.add(facesconfig.createBeanProperty("taskName",
				task.getLabel()));
		properties.add(facesconfig.createBeanProperty("displayName",
				textName.getText()));
		properties.add(facesconfig.createBeanProperty("runButtonText",
				textButton.getText()));
		// These two flags are always written as true, and the dialog has no control for them.
		properties.add(facesconfig.createBeanProperty("asyncExecution", "true"));
		properties.add(facesconfig.createBeanProperty("drawResultsOnServer", "true"));

		if (buttonMessage.getSelection())
			properties.add(facesconfig.createBeanProperty("showMessages",
					"true"));
		else
			properties.add(facesconfig.createBeanProperty("showMessages",
					"false"));
		
		facesconfig.addBean(configbean);

		// then create the task
		this.taskId = facesconfig.getNextId("task");
		ManagedBeanType taskbean = FacesConfigFactory.eINSTANCE
				.createManagedBeanType();
		taskbean.setManagedBeanName(facesconfig.createBeanName(taskId));
		taskbean.setManagedBeanClass(facesconfig
				.createBeanClass("com.esri.adf.web.ags.data.gp.AGSGPFunctionality"));

		taskbean.setManagedBeanScope(facesconfig.createBeanScope("none"));

		EList taskproperties = taskbean.getManagedProperty();
		// The value wraps the raw config id in an EL expression. For a config id X, the value
		// becomes #{X}.
		taskproperties.add(facesconfig.createBeanProperty("config", "#{"
				+ taskConfigid + "}"));

		facesconfig.addBean(taskbean);

		// add the task to the taskfunlist in resource
		facesconfig.addNewTask2Func((GISService) task.getParent(), taskId);

		// save and close
		facesconfig.saveandclose();

		//save the resource id and display name
		this.resourceId = ((GISService) task.getParent()).getBeanname();
		// taskId, resourceId and displayName are set only after the save. resourceId is the bean
		// name of the selected task's parent service.
		this.displayName = this.textName.getText();
	}

	public void widgetDefaultSelected(SelectionEvent arg0) {}

	public void widgetSelected(SelectionEvent e) {
		if (e.widget == this.buttonAdd)
		{
			// The dialog is offered local and internet AGS connections, filtered to GP services.
			// The tree is rebuilt only when the dialog returns true.
			if (openAddServiceDialog(GISServer.AGS_LOCAL | GISServer.AGS_INTERNET, null, new ServiceFilterGP()))
				updateTreeViewer();
		}
	}

	/**
	 * Clears the provider, then adds every child of the first server that getResources returns for
	 * the GP filter. Any other servers are ignored. If the list is null or empty, the tree ends up
	 * empty.
	 */
	private void updateTreeViewer() {
		AddServiceControl.ServiceContentProvider serviceContentProvider = (AddServiceControl.ServiceContentProvider) tv.getContentProvider();
		ArrayList<GISServer> list = getResources(new ServiceFilterGP());
		serviceContentProvider.removeAll();
		if (list != null && list.size() > 0)		
		{
			//only the first connection is shown
			GISServer webcontext = list.get(0);
			Object[] servers = webcontext.getChildren();
			for (Object server : servers)
			{
				serviceContentProvider.add((GISResource)server);					
			}
		}
		// Setting the input again makes the viewer re-query the content provider, which now holds
		// the updated list.
		tv.setInput("root");
	}
	
	//check whether all input is correct, if so defer to the base check
	@Override
	boolean canFinish()
	{
		// The selection count is checked first, so getSelection()[0] is only read when something
		// is selected. Selecting a service node instead of a task also fails this check.
		if (tv.getTree().getSelectionCount() == 0 ||
			!(tv.getTree().getSelection()[0].getData() instanceof GPTask))
		{
			this.setMessage(NO_TASK);
			return false;
		}
		
		if (this.textName.getText().length() == 0)
		{
			this.setMessage("Task name cannot be empty");
			return false;
		}
		if (this.textButton.getText().length() == 0)
		{
			this.setMessage("Please enter a value for Button Text");
			return false;
		}
		// The base check runs only after all of this panel's own checks have passed.
		return super.canFinish();
	}
	
}
