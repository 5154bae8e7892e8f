/*
 * Builds an SWT panel for entering connection settings for one of up to six GIS server kinds, plus
 * a JFace dialog that hosts it. A read-only combo lists only the kinds whose bits are set in the
 * type mask. Each kind has its own panel on a stack layout, and choosing a combo entry brings that
 * panel to the top. Every text field reports edits here; the required fields are then re-checked
 * through isCompleted, and once setDialog has attached a dialog, its OK button is enabled or
 * disabled. On OK the dialog copies the active panel's values into the plugin's dialog settings,
 * passing passwords through ArcGISServerUtil.encryptPassword.
 */
package com.esri.arcgis.server.core;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as the modify listener for its own text fields and for the ArcWeb service combo, so any
 * edit reruns the completeness check.
 */
public class ConnectServerControl extends Composite implements ModifyListener {

	/**
	 * Title of the add-server dialog.
	 */
	private final static String ADD_SERVER_DIALOG_TITLE = Messages
			.getString("ConnectServerControl.0"); //$NON-NLS-1$
	/**
	 * Holds one panel per offered server kind, in the same order the combo items were added, so a
	 * combo selection index is also an index into this array.
	 */
	private Control[] controls;
	private StackLayout stackLayout;
	/**
	 * Lists the offered kinds by display label; isCompleted, okPressed and setServer all branch on
	 * these exact labels.
	 */
	private Combo comboServerType;
	// bit mask of the server types offered (63 = all six)
	private int servertype;

	/**
	 * Builds the panels first and then prefills and locks them from the given server, because
	 * setServer writes into widgets that must already exist.
	 */
	public ConnectServerControl(Composite parent, int typeIn, GISServer serverIn) {
		super(parent, SWT.NONE);
		this.servertype = typeIn;
		initialize();
		setServer(serverIn);

	}

	/**
	 * Offers only the kinds in typeIn, with fields left empty or filled from preference templates.
	 */
	public ConnectServerControl(Composite parent, int typeIn) {
		super(parent, SWT.NONE);
		this.servertype = typeIn;
		initialize();
	}

	public ConnectServerControl(Composite parent) {
		super(parent, SWT.NONE);
		this.servertype = GISServer.ALL;
		initialize();
	}

	/**
	 * Widgets of the ArcGIS Internet panel; like every panel widget they stay null when that
	 * kind's bit is not set, which is why setServer null-checks them.
	 */
	private Button agsInternetSecure;
	private Text agsInternetPassword;
	private Text agsInternetUser;
	private Text agsInternetUrl;

	/**
	 * Widgets of the ArcGIS local panel; isCompleted requires all four to be non-empty.
	 */
	private Text agsDomain;

	private Text agsPassword;

	private Text agsUser;

	private Text agsHost;

	/**
	 * Widgets of the ArcIMS local panel.
	 */
	private Text arcimsPort;

	private Text arcimsServer;

	/**
	 * Widgets of the ArcIMS Internet panel; user and password are enabled only while the secure
	 * box is checked.
	 */
	private Text arcimsInternetPassword;

	private Text arcimsInternetUser;

	private Text arcimsInternetUrl;

	private Button arcimsInternetSecure;

	/**
	 * Single URL field of the WMS panel.
	 */
	private Text wmsUrl;

	/**
	 * Widgets of the ArcWeb panel.
	 */
	private Text arcwebUser;

	private Text arcwebPassword;

	private Combo comboArcwebServiceType;

	/**
	 * Adds the combo items and the panels in the same fixed order, guarded by the same bit tests,
	 * which keeps combo indices and controls indices aligned. Changing one list without the other
	 * would show the wrong panel. Example: with only the ArcIMS local and WMS bits set, item 0 is
	 * ArcIMS local with its panel in controls[0], and item 1 is WMS with its panel in controls[1].
	 */
	private void initialize() {

		// Sets the title of the enclosing shell, not of this composite.
		getShell().setText(ADD_SERVER_DIALOG_TITLE);

		setLayout(getGridLayout());

		Label labelType = new Label(this, SWT.NONE);
		labelType.setText(Messages.getString("ConnectServerControl.1")); //$NON-NLS-1$

		comboServerType = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gcomboType = new GridData();
		gcomboType.widthHint = 200;
		comboServerType.setLayoutData(gcomboType);

		if ((servertype & GISServer.AGS_LOCAL) == GISServer.AGS_LOCAL) {
			comboServerType.add("ArcGIS Server Local"); //$NON-NLS-1$
		}
		if ((servertype & GISServer.AGS_INTERNET) == GISServer.AGS_INTERNET) {
			comboServerType.add("ArcGIS Server Internet"); //$NON-NLS-1$
		}
		if ((servertype & GISServer.AMS_LOCAL) == GISServer.AMS_LOCAL) {
			comboServerType.add("ArcIMS Server Local"); //$NON-NLS-1$
		}
		if ((servertype & GISServer.AMS_INTERNET) == GISServer.AMS_INTERNET) {
			comboServerType.add("ArcIMS Server Internet"); //$NON-NLS-1$
		}
		if ((servertype & GISServer.WMS) == GISServer.WMS) {
			comboServerType.add("OGC(WMS) Service"); //$NON-NLS-1$
		}
		if ((servertype & GISServer.AWS) == GISServer.AWS) {
			comboServerType.add("ArcWeb Services"); //$NON-NLS-1$
		}

		final Composite composite = new Composite(this, SWT.BORDER);

		GridData gridData1 = new GridData(GridData.FILL_BOTH);
		gridData1.verticalIndent = 20;
		gridData1.horizontalSpan = 2;
		composite.setLayoutData(gridData1);

		stackLayout = new StackLayout();
		composite.setLayout(stackLayout);

		// Sized from the item count, so it has exactly one slot per offered kind.
		controls = new Control[comboServerType.getItemCount()];

		int i = 0;
		if ((servertype & GISServer.AGS_LOCAL) == GISServer.AGS_LOCAL) {
			controls[i++] = createArcGISLocalControl(composite);
		}
		if ((servertype & GISServer.AGS_INTERNET) == GISServer.AGS_INTERNET) {
			controls[i++] = createArcGISInternetControl(composite);
		}
		if ((servertype & GISServer.AMS_LOCAL) == GISServer.AMS_LOCAL) {
			controls[i++] = createArcIMSLocalControl(composite);
		}
		if ((servertype & GISServer.AMS_INTERNET) == GISServer.AMS_INTERNET) {
			controls[i++] = createArcIMSInternetControl(composite);
		}
		if ((servertype & GISServer.WMS) == GISServer.WMS) {
			controls[i++] = createWMSControl(composite);
		}
		if ((servertype & GISServer.AWS) == GISServer.AWS) {
			controls[i++] = createArcWebControl(composite);
		}

		comboServerType.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Swaps in the panel for the chosen kind, then re-evaluates OK, because each kind
				// has different required fields.
				stackLayout.topControl = controls[comboServerType.getSelectionIndex()];
				composite.layout();
				updateDialogStatus();
			}
		});
		// Starts on the first offered kind. At least one kind bit must be set, because the next
		// line indexes controls with this selection.
		comboServerType.select(0);
		stackLayout.topControl = controls[comboServerType.getSelectionIndex()];
		composite.layout();
	}

	/**
	 * The user and password start disabled and are enabled only while the secure box is checked;
	 * isCompleted requires them only in that case.
	 */
	private Control createArcIMSInternetControl(Composite composite) {
		final Composite panelInternet = new Composite(composite, SWT.NONE);
		panelInternet.setLayout(getGridLayout());
		final Label labelUrl = new Label(panelInternet, SWT.NONE);
		labelUrl.setText(Messages.getString("ConnectServerControl.2")); //$NON-NLS-1$

		arcimsInternetUrl = new Text(panelInternet, SWT.BORDER);
		arcimsInternetUrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		arcimsInternetUrl.addModifyListener(this);

		// The blank label takes the left grid column, so the checkbox lines up under the URL
		// field.
		createFiller(panelInternet);

		arcimsInternetSecure = new Button(panelInternet, SWT.CHECK);
		arcimsInternetSecure.setText(Messages
				.getString("ConnectServerControl.3")); //$NON-NLS-1$
		final Label labelUser = new Label(panelInternet, SWT.NONE);
		labelUser.setText(Messages.getString("ConnectServerControl.4")); //$NON-NLS-1$
		labelUser.setEnabled(false);
		arcimsInternetUser = new Text(panelInternet, SWT.BORDER);
		arcimsInternetUser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		arcimsInternetUser.addModifyListener(this);
		arcimsInternetUser.setEnabled(false);
		final Label labelPasswd = new Label(panelInternet, SWT.NONE);
		labelPasswd.setText(Messages.getString("ConnectServerControl.5")); //$NON-NLS-1$
		labelPasswd.setEnabled(false);
		arcimsInternetPassword = new Text(panelInternet, SWT.PASSWORD
				| SWT.BORDER);
		arcimsInternetPassword.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		arcimsInternetPassword.addModifyListener(this);
		arcimsInternetPassword.setEnabled(false);

		// Toggles the credential widgets with the checkbox and re-checks OK, since the secure
		// state changes which fields are required.
		arcimsInternetSecure.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean secure = arcimsInternetSecure.getSelection();
				labelUser.setEnabled(secure);
				labelPasswd.setEnabled(secure);
				arcimsInternetUser.setEnabled(secure);
				arcimsInternetPassword.setEnabled(secure);
				updateDialogStatus();
			}
		});
		return panelInternet;
	}

	/**
	 * Adds an empty label to fill one cell of the two-column grid.
	 */
	private Control createFiller(Composite panelInternet) {

		return new Label(panelInternet, SWT.NONE);
	}

	/**
	 * The URL entered here is the only value isCompleted checks for WMS.
	 */
	private Control createWMSControl(Composite composite) {
		final Composite panelWms = new Composite(composite, SWT.NONE);
		panelWms.setLayout(getGridLayout());
		final Label labelWmsUrl = new Label(panelWms, SWT.NONE);
		labelWmsUrl.setText(Messages.getString("ConnectServerControl.6")); //$NON-NLS-1$
		wmsUrl = new Text(panelWms, SWT.BORDER);
		wmsUrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		wmsUrl.addModifyListener(this);
		return panelWms;
	}

	/**
	 * isCompleted requires both user and password; it does not check the service type.
	 */
	private Control createArcWebControl(Composite composite) {
		final Composite panelArcWeb = new Composite(composite, SWT.NONE);
		panelArcWeb.setLayout(getGridLayout());
		final Label labelServerType = new Label(panelArcWeb, SWT.NONE);
		labelServerType.setText(Messages.getString("ConnectServerControl.7")); //$NON-NLS-1$
		// a username is required
		arcwebUser = new Text(panelArcWeb, SWT.BORDER);
		arcwebUser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		arcwebUser.addModifyListener(this);

		final Label labelPassword = new Label(panelArcWeb, SWT.NONE);
		labelPassword.setText(Messages.getString("ConnectServerControl.8")); //$NON-NLS-1$
		arcwebPassword = new Text(panelArcWeb, SWT.PASSWORD | SWT.BORDER);
		arcwebPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		arcwebPassword.addModifyListener(this);

		final Label labelServiceType = new Label(panelArcWeb, SWT.NONE);
		labelServiceType.setText(Messages.getString("ConnectServerControl.9")); //$NON-NLS-1$
		// This drop-down is editable, so a type outside the four listed ones can be typed in;
		// setArcWebServiceType may later lock it.
		comboArcwebServiceType = new Combo(panelArcWeb, SWT.DROP_DOWN);
		comboArcwebServiceType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboArcwebServiceType.addModifyListener(this);

		comboArcwebServiceType.add("MapImage"); //$NON-NLS-1$

		comboArcwebServiceType.add("AddressFinder");//$NON-NLS-1$
		comboArcwebServiceType.add("PlaceFinder");//$NON-NLS-1$
		comboArcwebServiceType.add("SpatialQuery"); //$NON-NLS-1$

		// Defaults to MapImage.
		comboArcwebServiceType.select(0);
		return panelArcWeb;
	}

	/**
	 * Host and port are prefilled from the template preferences, falling back to empty strings.
	 */
	private Control createArcIMSLocalControl(Composite composite) {
		final Composite panelArcIMS = new Composite(composite, SWT.NONE);
		panelArcIMS.setLayout(getGridLayout());
		final Label labelArcIMSHostLabel = new Label(panelArcIMS, SWT.NONE);
		labelArcIMSHostLabel.setText(Messages.getString("ConnectServerControl.10")); //$NON-NLS-1$

		arcimsServer = new Text(panelArcIMS, SWT.BORDER);
		arcimsServer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		arcimsServer.addModifyListener(this);

		final Label labelArcIMSPortLabel = new Label(panelArcIMS, SWT.NONE);
		labelArcIMSPortLabel.setText(Messages.getString("ConnectServerControl.11")); //$NON-NLS-1$
		arcimsPort = new Text(panelArcIMS, SWT.BORDER);
		arcimsPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		arcimsPort.addModifyListener(this);

		// Reads template defaults from the preference node com.esri.arcgis.server.templates; a
		// missing key yields the default given in each call.
		IPreferencesService prefstore = Platform.getPreferencesService();

		arcimsServer.setText(prefstore.getString(
				"com.esri.arcgis.server.templates", "arcimsserver", "", null));
		arcimsPort.setText(prefstore.getString(
				"com.esri.arcgis.server.templates", "arcimsport", "", null));

		return panelArcIMS;
	}

	/**
	 * Same secure-checkbox pattern as the ArcIMS Internet panel, with a URL prefilled from the
	 * templates.
	 */
	private Control createArcGISInternetControl(Composite composite) {
		final Composite panelArcGISInternet = new Composite(composite,
				SWT.NONE);

		panelArcGISInternet.setLayout(getGridLayout());

		final Label labelUrl = new Label(panelArcGISInternet, SWT.NONE);
		labelUrl.setText(Messages.getString("ConnectServerControl.18")); //$NON-NLS-1$

		agsInternetUrl = new Text(panelArcGISInternet, SWT.BORDER);
		agsInternetUrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		agsInternetUrl.addModifyListener(this);

		createFiller(panelArcGISInternet);

		agsInternetSecure = new Button(panelArcGISInternet, SWT.CHECK);
		agsInternetSecure.setText(Messages.getString("ConnectServerControl.19")); //$NON-NLS-1$
		final Label labelUser = new Label(panelArcGISInternet, SWT.NONE);
		labelUser.setText(Messages.getString("ConnectServerControl.20")); //$NON-NLS-1$
		labelUser.setEnabled(false);
		agsInternetUser = new Text(panelArcGISInternet, SWT.BORDER);
		agsInternetUser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		agsInternetUser.addModifyListener(this);
		agsInternetUser.setEnabled(false);

		final Label labelPasswd = new Label(panelArcGISInternet, SWT.NONE);
		labelPasswd
				.setText(Messages.getString("ConnectServerControl.21")); //$NON-NLS-1$
		labelPasswd.setEnabled(false);

		agsInternetPassword = new Text(panelArcGISInternet, SWT.PASSWORD
				| SWT.BORDER);
		agsInternetPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		agsInternetPassword.setEnabled(false);
		agsInternetPassword.addModifyListener(this);

		agsInternetSecure.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean secure = agsInternetSecure.getSelection();
				labelUser.setEnabled(secure);
				labelPasswd.setEnabled(secure);
				agsInternetUser.setEnabled(secure);
				agsInternetPassword.setEnabled(secure);
				updateDialogStatus();
			}
		});

		IPreferencesService prefstore = Platform.getPreferencesService();

		// Without a stored template the URL field shows a placeholder pattern. It counts as
		// non-empty, so OK can be enabled before the user edits it.
		agsInternetUrl.setText(prefstore.getString(
				"com.esri.arcgis.server.templates", "arcgisws",
						"http://<your_server>:8399/arcgis/services", null));

		return panelArcGISInternet;
	}

	/**
	 * All four fields are prefilled from the template preferences.
	 */
	private Control createArcGISLocalControl(Composite composite) {
		final Composite panelArcGISLocal = new Composite(composite, SWT.NONE);

		panelArcGISLocal.setLayout(getGridLayout());
		final Label labelArcGISLocalHostLabel = new Label(panelArcGISLocal,
				SWT.NONE);
		labelArcGISLocalHostLabel.setText(Messages.getString("ConnectServerControl.25")); //$NON-NLS-1$

		agsHost = new Text(panelArcGISLocal, SWT.BORDER);
		agsHost.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		agsHost.addModifyListener(this);

		// a username is required
		final Label labelArcGISLocalUserName = new Label(panelArcGISLocal,
				SWT.NONE);
		labelArcGISLocalUserName.setText(Messages.getString("ConnectServerControl.26")); //$NON-NLS-1$
		agsUser = new Text(panelArcGISLocal, SWT.BORDER);
		agsUser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		agsUser.addModifyListener(this);

		final Label labelArcGISLocalPasswdLabel = new Label(panelArcGISLocal,
				SWT.NONE);
		labelArcGISLocalPasswdLabel.setText(Messages
				.getString("ConnectServerControl.27")); //$NON-NLS-1$
		agsPassword = new Text(panelArcGISLocal, SWT.PASSWORD | SWT.BORDER);
		agsPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		agsPassword.addModifyListener(this);

		final Label labelArcGISLocalDomain = new Label(panelArcGISLocal,
				SWT.NONE);
		labelArcGISLocalDomain.setText(Messages
				.getString("ConnectServerControl.28")); //$NON-NLS-1$
		agsDomain = new Text(panelArcGISLocal, SWT.BORDER);
		agsDomain.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		agsDomain.addModifyListener(this);

		IPreferencesService prefstore = Platform.getPreferencesService();

		agsHost.setText(prefstore.getString(
				"com.esri.arcgis.server.templates", "arcgisserver", "", null));
		agsUser.setText(prefstore.getString(
				"com.esri.arcgis.server.templates", "arcgisuser", "", null));
		// The stored password goes through ArcGISServerUtil.decryptPassword before display;
		// okPressed saves passwords with encryptPassword.
		agsPassword.setText(ArcGISServerUtil.decryptPassword(prefstore
				.getString("com.esri.arcgis.server.templates", "arcgispasswd",
						"", null)));
		agsDomain.setText(prefstore.getString(
				"com.esri.arcgis.server.templates", "arcgisdomain", "", null));

		return panelArcGISLocal;
	}

	/**
	 * Returns a new two-column layout on each call; this control and every panel use it, so labels
	 * sit on the left and fields on the right.
	 */
	private GridLayout getGridLayout() {
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 20;
		gridLayout.marginWidth = 20;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 20;
		return gridLayout;
	}

	/**
	 * Hosts one ConnectServerControl. JFace creates the dialog area before the button bar, so the
	 * control already exists when the OK button's initial state is set.
	 */
	public static class ConnectDialog extends TrayDialog {

		private ConnectServerControl service;

		private GISServer server;

		/**
		 * The type mask passed to the control; it defaults to all kinds unless the mask
		 * constructor is used.
		 */
		private int servertype;

		public ConnectDialog(Shell parentShell) {
			super(parentShell);
			setShellStyle(getShellStyle() | SWT.RESIZE);
			servertype = GISServer.ALL;
		}

		/**
		 * Edit mode: the server is passed to the control, which prefills the fields and locks the
		 * kind.
		 */
		public ConnectDialog(Shell sh, GISServer serverIn) {
			super(sh);
			setShellStyle(getShellStyle() | SWT.RESIZE);
			this.server = serverIn;
			servertype = GISServer.ALL;
		}

		public ConnectDialog(Shell sh, int servertypeIn) {
			super(sh);
			setShellStyle(getShellStyle() | SWT.RESIZE);
			this.servertype = servertypeIn;
		}

		/**
		 * Called back by the control; it works only once the button bar exists.
		 */
		public void enableOK(boolean enabled) {
			getButton(IDialogConstants.OK_ID).setEnabled(enabled);
		}

		/**
		 * Sets OK's initial state, because edits made while the panels were built came before
		 * setDialog and could not reach the button.
		 */
		protected Control createButtonBar(Composite parent) {
			Control buttonBar = super.createButtonBar(parent);
			getButton(IDialogConstants.OK_ID).setEnabled(service.isCompleted());
			return buttonBar;
		}

		/**
		 * Creates the control, applies any preset ArcWeb service type, then attaches this dialog
		 * so that later edits drive the OK button.
		 */
		protected Control createDialogArea(Composite parent) {
			if (server != null) {
				service = new ConnectServerControl(parent, servertype, server);
			} else {
				service = new ConnectServerControl(parent, servertype);
			}

			// A null or empty type leaves the combo unchanged, so callers that never set one get
			// the default MapImage.
			service.setArcWebServiceType(arcwebservicetype);

			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.heightHint = 300;
			gd.widthHint = 500;
			service.setLayoutData(gd);
			service.setDialog(this);

			return super.createDialogArea(parent);
		}

		/**
		 * Saves the selected kind's label under "key1", then only that kind's fields under fixed
		 * keys in the plugin's dialog settings.
		 */
		protected void okPressed() {

			IDialogSettings dialogSettings = Activator.getDefault()
					.getDialogSettings();

			dialogSettings.put("key1", service.comboServerType.getItem(service.comboServerType
					.getSelectionIndex()));

			String servertype = service.comboServerType.getItem(service.comboServerType
					.getSelectionIndex());

			if (servertype.equals("ArcGIS Server Local")) {
				dialogSettings.put("agsUser", service.agsUser.getText());
				dialogSettings.put("agsPassword", ArcGISServerUtil.encryptPassword(service.agsPassword.getText()));
				dialogSettings.put("agsHost", service.agsHost.getText());
				dialogSettings.put("agsDomain", service.agsDomain.getText());
			} else if (servertype.equals("ArcGIS Server Internet")) {
				dialogSettings.put("agsInternetUrl", service.agsInternetUrl.getText());
				dialogSettings.put("agsInternetSecure", service.agsInternetSecure.getSelection());
				dialogSettings.put("agsInternetUser",service.agsInternetUser.getText());
				dialogSettings.put("agsInternetPassword", ArcGISServerUtil.encryptPassword(service.agsInternetPassword.getText()));
			} else if (servertype.equals("ArcIMS Server Local")) {
				dialogSettings.put("arcimsServer", service.arcimsServer.getText());
				try {
					// A non-numeric port returns before super.okPressed, so the dialog stays open.
					// Values already put, such as "key1" and "arcimsServer", remain stored.
					dialogSettings.put("arcimsPort", Integer.parseInt(service.arcimsPort
								.getText()));
				} catch (NumberFormatException e) {
					return;
				}
			} else if (servertype.equals("ArcIMS Server Internet")) {
				dialogSettings.put("arcimsInternetUrl", service.arcimsInternetUrl
								.getText());
				dialogSettings.put("arcimsInternetUser", service.arcimsInternetUser
								.getText());
				dialogSettings.put("arcimsInternetPassword", ArcGISServerUtil.encryptPassword(service.arcimsInternetPassword
								.getText()));
				dialogSettings.put("arcimsInternetSecure", service.arcimsInternetSecure
								.getSelection());
			} else if (servertype.equals("OGC(WMS) Service")) {
				dialogSettings.put("wmsUrl", service.wmsUrl.getText());
			} else if (servertype.equals("ArcWeb Services")) {
				dialogSettings.put("arcwebUser", service.arcwebUser
								.getText());
				dialogSettings.put("arcwebPassword", ArcGISServerUtil.encryptPassword(service.arcwebPassword
								.getText()));
				dialogSettings.put("arcwebServiceType",service.comboArcwebServiceType.getText());
			}

			// Closes the dialog with the OK return code.
			super.okPressed();
		}

		/**
		 * Takes effect only if called before the dialog area is created.
		 */
		public void setServer(GISServer serverIn) {
			this.server = serverIn;
		}

		/**
		 * Preset ArcWeb service type, passed to the control when the dialog area is built.
		 */
		private String arcwebservicetype;

		public void setArcWebServiceType(String servicetype) {
			this.arcwebservicetype = servicetype;
		}

	}

	/**
	 * Null until setDialog is called; until then updateDialogStatus does nothing.
	 */
	private ConnectDialog dialog = null;

	public void modifyText(ModifyEvent e) {
		updateDialogStatus();
	}

	private void updateDialogStatus() {
		if (dialog != null) {
			dialog.enableOK(isCompleted());
		}
	}

	void setDialog(ConnectDialog dialogIn) {
		this.dialog = dialogIn;
	}

	/**
	 * Chooses by the selected combo label which fields must be non-empty. Only the length is
	 * tested, so a string of spaces counts as filled. Example: ArcGIS local with host, user and
	 * password set but an empty domain returns false. A label not handled here also returns false.
	 */
	public boolean isCompleted() {
		String servertype = comboServerType.getItem(comboServerType
				.getSelectionIndex());
		if (servertype.equals("ArcGIS Server Local")) {
			if (agsDomain.getText().length() > 0
					&& agsHost.getText().length() > 0
					&& agsPassword.getText().length() > 0
					&& agsUser.getText().length() > 0) {
				return true;
			}
			return false;
		} else if (servertype.equals("ArcGIS Server Internet")) {
			// When secure is checked, the URL, user and password are all required; otherwise the
			// URL alone is enough.
			if (agsInternetSecure.getSelection()) {
				if (agsInternetUrl.getText().length() > 0
						&& agsInternetUser.getText().length() > 0
						&& agsInternetPassword.getText().length() > 0) {
					return true;
				}
				return false;
			}
			if (agsInternetUrl.getText().length() > 0) {
				return true;
			}
			return false;
		} else if (servertype.equals("ArcIMS Server Local")) {
			// The port is only checked for being non-empty; okPressed is where it gets parsed as
			// an integer.
			if (arcimsServer.getText().length() > 0
					&& arcimsPort.getText().length() > 0) {
				return true;
			}
			return false;
		} else if (servertype.equals("ArcIMS Server Internet")) {
			if (arcimsInternetSecure.getSelection()) {
				if (arcimsInternetUrl.getText().length() > 0
						&& arcimsInternetUser.getText().length() > 0
						&& arcimsInternetPassword.getText().length() > 0) {
					return true;
				}
				return false;
			}
			if (arcimsInternetUrl.getText().length() > 0) {
				return true;
			}
			return false;
		} else if (servertype.equals("OGC(WMS) Service")) {
			if (wmsUrl.getText().length() > 0) {
				return true;
			}
			return false;
		} else if (servertype.equals("ArcWeb Services")) {
			// Both credentials are required; the service type combo is not consulted.
			if (arcwebUser.getText().length() > 0
					&& arcwebPassword.getText().length() > 0) {
				return true;
			}
			return false;

		}
		return false;
	}

	/**
	 * A value matching a listed item selects it and disables the combo, so the user can't change
	 * it. An unmatched value changes nothing.
	 */
	public void setArcWebServiceType(String servicetype) {

		if (servicetype == null || servicetype.length() == 0) {
			return;
		}

		String[] serviceTypes = comboArcwebServiceType
				.getItems();

		for (int i = 0; i < serviceTypes.length; i++) {
			if (serviceTypes[i].equals(servicetype)) {
				comboArcwebServiceType.select(i);
				comboArcwebServiceType.setEnabled(false);
				break;
			}
		}
	}

	/**
	 * Chooses a branch by the server's concrete class and selects the matching combo item. It then
	 * fires a Selection event so the listener shows that panel and updates OK, locks the kind, and
	 * copies the server's values into the fields. The null checks skip widgets whose panel was not
	 * built for the current type mask.
	 */
	public void setServer(GISServer serverIn) {

		if (serverIn instanceof ArcGISLocalServer) {
			if (comboServerType != null) {
				comboServerType.select(comboServerType.indexOf("ArcGIS Server Local")); //$NON-NLS-1$
				// A programmatic select does not notify listeners, so the event is sent explicitly
				// to bring the panel to the top.
				comboServerType.notifyListeners(SWT.Selection, new Event());
				comboServerType.setEnabled(false);
			}
			if (agsUser != null) {
				agsUser.setText(((ArcGISLocalServer) serverIn).getUser());
			}
			if (agsHost != null) {
				agsHost.setText(((ArcGISLocalServer) serverIn).getHost());
			}
			if (agsDomain != null) {
				agsDomain.setText(((ArcGISLocalServer) serverIn).getDomain());
			}
			if (agsPassword != null) {
				agsPassword.setText(((ArcGISLocalServer) serverIn)
						.getPassword());
			}

		} else if (serverIn instanceof ArcGISInternetServer) {
			if (comboServerType != null) {
				comboServerType.select(comboServerType.indexOf("ArcGIS Server Internet")); //$NON-NLS-1$
				comboServerType.notifyListeners(SWT.Selection, new Event());
				comboServerType.setEnabled(false);
			}
			if (agsInternetUrl != null) {
				agsInternetUrl.setText(((ArcGISInternetServer) serverIn)
						.getUrl());
			}
			// User and password are copied only when non-null, since SWT's Text.setText rejects
			// null.
			if (agsInternetUser != null
					&& ((ArcGISInternetServer) serverIn).getUser() != null) {
				agsInternetUser.setText(((ArcGISInternetServer) serverIn)
						.getUser());
			}
			if (agsInternetPassword != null
					&& ((ArcGISInternetServer) serverIn).getPassword() != null) {
				agsInternetPassword
						.setText(((ArcGISInternetServer) serverIn)
								.getPassword());
			}
			if (agsInternetSecure != null) {
				// Restores the secure flag and enables the credential fields to match it.
				boolean secure = ((ArcGISInternetServer) serverIn).isSecure();
				agsInternetSecure.setSelection(secure);
				agsInternetUser.setEnabled(secure);
				agsInternetPassword.setEnabled(secure);
			}

		} else if (serverIn instanceof ArcIMSLocal) {
			// ArcIMSLocal covers both ArcIMS kinds; the server's type string decides which panel
			// is filled, and any other type string fills nothing.
			if (serverIn.getType().equals("ArcIMS Server Local")) {
				if (comboServerType != null) {
					comboServerType.select(comboServerType.indexOf("ArcIMS Server Local")); //$NON-NLS-1$
					comboServerType
							.notifyListeners(SWT.Selection, new Event());
					comboServerType.setEnabled(false);

				}
				if (arcimsServer != null) {
					arcimsServer.setText(((ArcIMSLocal) serverIn).getHost());
				}
				if (arcimsPort != null) {
					arcimsPort.setText(String
							.valueOf(((ArcIMSLocal) serverIn).getPort()));
				}
			} else if (serverIn.getType().equals("ArcIMS Server Internet")) {
				if (comboServerType != null) {
					comboServerType.select(comboServerType.indexOf("ArcIMS Server Internet")); //$NON-NLS-1$
					comboServerType
							.notifyListeners(SWT.Selection, new Event());
					comboServerType.setEnabled(false);

				}
				if (arcimsInternetUrl != null) {
					// The server's host value fills the URL field for the internet kind.
					arcimsInternetUrl.setText(((ArcIMSLocal) serverIn)
							.getHost());
				}

				if (arcimsInternetUser != null) {
					arcimsInternetUser.setText(((ArcIMSLocal) serverIn)
							.getUser());
				}
				if (arcimsInternetPassword != null) {
					arcimsInternetPassword.setText(((ArcIMSLocal) serverIn)
							.getPassword());
				}
				if (arcimsInternetSecure != null) {
					boolean secure = ((ArcIMSLocal) serverIn).isSecure();
					arcimsInternetSecure.setSelection(secure);
					arcimsInternetUser.setEnabled(secure);
					arcimsInternetPassword.setEnabled(secure);
				}
			}

		} else if (serverIn instanceof WMSServer) {
			if (comboServerType != null) {
				comboServerType.select(comboServerType.indexOf("OGC(WMS) Service")); //$NON-NLS-1$
				comboServerType.notifyListeners(SWT.Selection, new Event());
				comboServerType.setEnabled(false);

			}
			if (wmsUrl != null) {
				wmsUrl.setText(((WMSServer) serverIn).getUrl());
			}
		} else if (serverIn instanceof ArcWebServer) {
			if (comboServerType != null) {
				comboServerType.select(comboServerType.indexOf("ArcWeb Services")); //$NON-NLS-1$
				comboServerType.notifyListeners(SWT.Selection, new Event());
				comboServerType.setEnabled(false);

			}
			if (arcwebUser != null) {
				arcwebUser.setText(((ArcWebServer) serverIn).getUser());
			}
			if (arcwebPassword != null) {
				arcwebPassword.setText(((ArcWebServer) serverIn).getPassword());
			}
			if (comboArcwebServiceType != null) {
				// setText on the editable combo shows the stored service type even if it is not
				// one of the listed items.
				comboArcwebServiceType.setText(((ArcWebServer) serverIn)
						.getServiceType());
			}
		}
	}

}
