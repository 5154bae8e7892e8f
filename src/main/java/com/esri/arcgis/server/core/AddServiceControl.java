/*
 * Builds a two-pane SWT picker for GIS services. The left tree lists available servers after an
 * "add server" placeholder, and the right tree lists services grouped under web-context servers.
 * Both trees use ServiceContentProvider, which holds only the top-level resources and derives
 * children from GISServer, GISService and Layer objects when the viewer asks. Services move right
 * by double-click, the right-arrow button or the context menu, and leave the right tree the same
 * three ways; each removed service with a bean name is recorded in deletedService. Every change to
 * the right tree calls notifyTreeItemChangedListener, which the nested Dialog uses to enable OK
 * before it reads back the web-context list and deleted services. Both popup menus decide which
 * item to act on from currentLocation, set by the shared MouseDown listener.
 */
package com.esri.arcgis.server.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AddServiceControl extends Composite implements
		SelectionListener, ISelectionChangedListener {
	/**
	 * Callback fired after services are added to, removed from or reordered in the right-hand
	 * tree.
	 */
	interface TreeItemChangedListener {
		void treeItemChanged();
	}

	/**
	 * Casts every element to GISResource, so a viewer using it must only hold GISResource
	 * elements. It keeps no listeners, and isLabelProperty returns false, so property changes
	 * never trigger a relabel by themselves.
	 */
	static class ServiceLabelProvider implements ILabelProvider {
		public Image getImage(Object element) {
			return ((GISResource) element).getImage();
		}

		public String getText(Object element) {
			return ((GISResource) element).getLabel();
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

	}

	static class ServiceContentProvider implements ITreeContentProvider {
		/**
		 * Top-level elements of the viewer. The object passed to setInput is ignored, so a refresh
		 * via setInput("root") shows whatever this list holds at that moment.
		 */
		private ArrayList<GISResource> resources = new ArrayList<GISResource>();
		/**
		 * When true, elements whose isVisible() is false are filtered out of both the top level
		 * and the child lists. Defaults to false.
		 */
		private boolean hideinvisible = false;
		/**
		 * When true, a GPService expands to its tasks instead of its layers. Defaults to false.
		 */
		private boolean showgptask = false;

		public void add(GISResource resource) {
			resources.add(resource);
		}

		public void remove(GISResource resource) {
			resources.remove(resource);
		}

		public void removeAll() {
			resources.clear();
		}

		/**
		 * Chooses children by element type. A server gives getChildren(); a service gives GP tasks
		 * or getLayers(isShowlayers()); a composite layer gives its sublayers and any other layer
		 * its fields. Other types give null.
		 */
		public Object[] getChildren(Object parentElement) {
			Object[] objects = null;
			if (parentElement instanceof GISServer) {
				objects = ((GISServer) parentElement).getChildren();
			} else if (parentElement instanceof GISService) {
				GISService service = (GISService) parentElement;
				if (showgptask && service instanceof GPService) {
					// Returns before the visibility filter, so GP tasks are never filtered.
					return ((GPService) service).getTask();
				}
				objects = service.getLayers(service.isShowlayers());
			} else if (parentElement instanceof Layer) {
				Layer layer = (Layer) parentElement;
				if (layer.isComposite()) {
					objects = layer.getSublayers();
				} else {
					objects = ((Layer) parentElement).getFields();
				}
			}

			// Unfiltered results are returned as they are, which may be null.
			if (!hideinvisible) {
				return objects;
			}

			if (objects == null) {
				return null;
			}

			// Keeps children in order and drops hidden ones; for example, [A visible, B hidden, C
			// visible] becomes [A, C]. Each child is cast to GISResource.
			ArrayList<GISResource> list = new ArrayList<GISResource>();
			for (int i = 0; i < objects.length; i++) {
				if (((GISResource) objects[i]).isVisible()) {
					list.add((GISResource) objects[i]);
				}
			}
			return list.toArray();
		}

		/**
		 * A composite layer reports its parent layer and any other layer reports getParent().
		 * Servers and unknown types return null, so the viewer treats them as roots.
		 */
		public Object getParent(Object element) {
			if (element instanceof GISService) {
				return ((GISService) element).getParent();
			} else if (element instanceof Layer) {
				Layer layer = (Layer) element;
				if (layer.isComposite()) {
					return layer.getParentLayer();
				} else {
					return ((Layer) element).getParent();
				}
			}

			return null;
		}

		public boolean hasChildren(Object element) {
			if (element instanceof GISServer) {
				return ((GISServer) element).hasChildren();
			} else if (element instanceof GISService) {
				GISService service = (GISService) element;
				// GP services always show an expand arrow while task display is on, even before
				// tasks are loaded.
				if (showgptask && service instanceof GPService) {
					return true;
				}

				// Shows an arrow unless the service has no layers and layer display is off. For
				// example, null layers with isShowlayers() true still give true.
				Layer[] layers = service.getLayers(false);
				if (layers == null && !service.isShowlayers()) {
					return false;
				} else {
					return true;
				}
			} else if (element instanceof Layer) {
				Layer layer = (Layer) element;

				// A layer with at least one sublayer is always expandable; a leaf layer is
				// expandable only when it shows fields.
				Layer[] layers = layer.getSublayers();
				if (layers != null && layers.length > 0)
					return true;

				return layer.isShowFields();
			}
			return false;
		}

		public Object[] getElements(Object inputElement) {
			// Works on an array copy, so later add or remove calls do not alter an array already
			// handed to the viewer.
			Object[] objects = resources.toArray();
			if (!hideinvisible) {
				return objects;
			}
			ArrayList<GISResource> list = new ArrayList<GISResource>();
			for (int i = 0; i < objects.length; i++) {
				if (((GISResource) objects[i]).isVisible()) {
					list.add((GISResource) objects[i]);
				}
			}
			return list.toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public boolean isHideinvisible() {
			return hideinvisible;
		}

		public void setHideinvisible(boolean hideinvisible) {
			this.hideinvisible = hideinvisible;
		}

		public boolean isShowgptask() {
			return showgptask;
		}

		public void setShowgptask(boolean showgptask) {
			this.showgptask = showgptask;
		}

	}

	private Composite composite = null;
	private Composite composite2 = null;
	private Label label5 = null;
	private Label label6 = null;
	private Composite composite5 = null;
	private Composite composite6 = null;
	/**
	 * Placeholder entry at the top of the left tree. Double-clicking it opens the connect dialog
	 * instead of adding a service, and the other handlers compare against it to exclude it.
	 */
	private GISResource addServer;
	private TreeViewer tv;
	private Menu popupmenu;
	/**
	 * Position of the last MouseDown in either tree, relative to that tree. Each popup menu looks
	 * up the item at this point in its own tree.
	 */
	protected org.eclipse.swt.graphics.Point currentLocation;
	private Image serverimage;
	private Image addserverimage;
	private Image deleteimage;
	private Image refreshimage;
	private TreeViewer tv2;
	private Menu popupmenu2;
	private Image upimage;
	private Image downimage;
	private Image propertyimage;
	private Image addimage;
	/**
	 * Web-context servers shown in the right tree. This list object is handed back through
	 * getWebcontextlist, so a placeholder added during construction is visible to the caller.
	 */
	private ArrayList<GISServer> webcontextlist;
	/**
	 * Servers listed in the left tree, after the placeholder.
	 */
	private ArrayList<GISServer> serverlist;
	/**
	 * Tooltip listener created once by getTreeListener and shared by both trees.
	 */
	private Listener treeListener;
	private ArrayList<TreeItemChangedListener> treeItemChangedListeners;

	/**
	 * Services removed from the right tree that had a non-empty bean name, returned by
	 * getDeletedServices.
	 */
	private ArrayList<GISService> deletedService = new ArrayList<GISService>();
	/**
	 * Server type passed to the connect dialog when a new server is added; GISServer.ALL unless
	 * given.
	 */
	private int servertype;
	/**
	 * Optional ArcWeb service type forwarded to the connect dialog when not null.
	 */
	private String arcwebservicetype;
	private Image rightbutton;
	private Image leftbutton;
	private Composite composite1;
	private Button buttonAdd;
	private Button buttonRemove;

	/**
	 * Starts with empty server and web-context lists, so the left tree holds only the placeholder
	 * and the right tree gets a default "mapContext" server.
	 */
	public AddServiceControl(Composite parent, int style) {
		super(parent, style);
		this.webcontextlist = new ArrayList<GISServer>();
		this.serverlist = new ArrayList<GISServer>();
		this.servertype = GISServer.ALL;

		initialize();
	}

	/**
	 * Stores the caller's list objects themselves, so changes made in this control show up in the
	 * caller's lists.
	 */
	public AddServiceControl(Composite parent, int style,
			ArrayList<GISServer> serverlist,
			ArrayList<GISServer> webcontextlist) {
		super(parent, style);
		this.webcontextlist = webcontextlist;
		this.serverlist = serverlist;
		this.servertype = GISServer.ALL;

		initialize();
	}

	public AddServiceControl(Composite parent, int style,
			ArrayList<GISServer> serverlist,
			ArrayList<GISServer> webcontextlist, int servertype) {
		super(parent, style);
		this.webcontextlist = webcontextlist;
		this.serverlist = serverlist;
		this.servertype = servertype;

		initialize();
	}

	/**
	 * Images load first because the panes and menus use them. The panes are built in this order
	 * because each one attaches to the previous one's right edge. Menus come last because they are
	 * set on trees that must already exist.
	 */
	private void initialize() {
		loadImages();
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				disposeImages();
			}
		});

		// Sets the title of the enclosing shell, not of this composite.
		this.getShell().setText(Messages.getString("AddServiceControl.0")); //$NON-NLS-1$
		FormLayout layout = new FormLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		setLayout(layout);

		createComposite();
		createComposite1();
		createComposite2();

		createMenu();
		createMenu2();
	}

	private void loadImages() {
		// All images share one try block, so an IOException stops loading at that image and leaves
		// it and the later fields null. The stack trace is printed and construction continues.
		try {
			serverimage = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/GisServersFolder1.gif"), false)); //$NON-NLS-1$
			addserverimage = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/addGisServers.gif"), false)); //$NON-NLS-1$
			deleteimage = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/delete.gif"), false)); //$NON-NLS-1$
			refreshimage = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/refresh.gif"), false)); //$NON-NLS-1$
			upimage = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/up.gif"), false)); //$NON-NLS-1$
			downimage = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/down.gif"), false)); //$NON-NLS-1$
			propertyimage = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/properties.bmp"), false)); //$NON-NLS-1$
			addimage = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/right.gif"), false)); //$NON-NLS-1$
			rightbutton = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/right-arrow_16x16.png"), false));
			leftbutton = createImage(FileLocator.openStream(
					Activator.getDefault().getBundle(), new Path(
							"icons/left-arrow_16x16.png"), false));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the stream whether or not the Image constructor throws.
	 */
	private Image createImage(InputStream in) throws IOException {
		try {
			return new Image(getDisplay(), in);
		} finally {
			in.close();
		}
	}

	// serverimage is kept because GISServer entries holding it are handed back to the caller.
	private void disposeImages() {
		// Null entries are skipped, which covers images that never loaded.
		Image[] images = { addserverimage, deleteimage, refreshimage, upimage,
				downimage, propertyimage, addimage, rightbutton, leftbutton };
		for (Image image : images) {
			if (image != null) {
				image.dispose();
			}
		}
	}

	/**
	 * Left pane covers the full height and the left 48% of the width.
	 */
	private void createComposite() {
		composite = new Composite(this, SWT.NONE);

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.right = new FormAttachment(48, 0);
		composite.setLayoutData(data);
		composite.setLayout(new GridLayout());

		label5 = new Label(composite, SWT.NONE);
		label5.setText(Messages.getString("AddServiceControl.11")); //$NON-NLS-1$

		createAvailableServicesComposite();

	}
	
	/**
	 * Middle column between the panes. Its left edge follows the left pane's right edge.
	 */
	private void createComposite1() {
		composite1 = new Composite(this, SWT.NONE);
		
		FormData data1 = new FormData();
		data1.left = new FormAttachment(composite, 0);
		data1.top = new FormAttachment(0, 0);
		data1.bottom = new FormAttachment(100, 0);
		composite1.setLayoutData(data1);
		composite1.setLayout(new FormLayout());
		
		buttonAdd = new Button(composite1, SWT.PUSH);
		buttonAdd.setImage(rightbutton);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		// The add button sits 40% of the way down, and the remove button sits 10 pixels below it.
		data.top = new FormAttachment(40, 0);
		buttonAdd.setLayoutData(data);
		// Both buttons stay disabled until selectionChanged finds a real service selected in the
		// matching tree.
		buttonAdd.setEnabled(false);
		buttonAdd.addSelectionListener(this);
		
		buttonRemove = new Button(composite1, SWT.PUSH);
		FormData formdata1 = new FormData();
		formdata1.left = new FormAttachment(0, 0);
		formdata1.top = new FormAttachment(buttonAdd, 10);
		buttonRemove.setLayoutData(formdata1);
		buttonRemove.setImage(leftbutton);
		buttonRemove.setEnabled(false);
		buttonRemove.addSelectionListener(this);
		
	}
	
	/**
	 * Right pane fills the rest of the width, from the middle column to the right edge.
	 */
	private void createComposite2() {
		composite2 = new Composite(this, SWT.NONE);

		FormData data2 = new FormData();
		data2.left = new FormAttachment(composite1, 0);
		data2.right = new FormAttachment(100, 0);
		data2.top = new FormAttachment(0, 0);
		data2.bottom = new FormAttachment(100, 0);
		composite2.setLayoutData(data2);
		composite2.setLayout(new GridLayout());

		label6 = new Label(composite2, SWT.NONE);
		label6.setText(Messages.getString("AddServiceControl.12")); //$NON-NLS-1$

		createSelectedServicesComposite();

	}

	private void createAvailableServicesComposite() {
		GridData gridData13 = new GridData();
		gridData13.horizontalAlignment = GridData.FILL;
		gridData13.grabExcessHorizontalSpace = true;
		gridData13.grabExcessVerticalSpace = true;
		gridData13.verticalAlignment = GridData.FILL;
		composite5 = new Composite(composite, SWT.BORDER);
		composite5.setLayout(new GridLayout());
		composite5.setLayoutData(gridData13);

		tv = new TreeViewer(composite5);
		tv.setContentProvider(new ServiceContentProvider());
		tv.setLabelProvider(new ServiceLabelProvider());
		tv.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		addServer = new GISService(addserverimage, Messages
				.getString("AddServiceControl.13")); //$NON-NLS-1$
		((ServiceContentProvider) tv.getContentProvider()).add(addServer);
		for (int i = 0; i < serverlist.size(); i++) {
			((ServiceContentProvider) tv.getContentProvider())
					.add(serverlist.get(i));
		}
		tv.setInput("root"); //$NON-NLS-1$
		// Level 2 shows each top-level server together with its direct children.
		tv.expandToLevel(2);

		// Local double-click handler, separate from the shared tooltip listener field of the same
		// name.
		Listener treeListener = new Listener() {
			public void handleEvent(org.eclipse.swt.widgets.Event e) {

				// Item under the pointer, or null when the click lands on empty space.
				TreeItem item = ((Tree) e.widget).getItem(new Point(e.x, e.y));
				switch (e.type) {
				case SWT.MouseDoubleClick:
					if (item == null)
						return;

					// On OK, the dialog settings hold the chosen connection, and "key1" names its
					// type. Each known type string builds a matching server from its own stored
					// keys, passing stored passwords through ArcGISServerUtil.decryptPassword. An
					// unmatched type leaves newserver null, so nothing is added.
					if (item.getData().equals(addServer)) {
						ConnectServerControl.ConnectDialog dialog = new ConnectServerControl.ConnectDialog(
								Display.getDefault().getActiveShell(),
								servertype);
						if (arcwebservicetype != null) {
							dialog.setArcWebServiceType(arcwebservicetype);
						}
						if (dialog.open() == Window.OK) {
							IDialogSettings settings = Activator.getDefault()
									.getDialogSettings();
							String servertype = settings.get("key1");
							GISServer newserver = null;
							if (servertype
									.equals("ArcGIS Server Local")) {
								newserver = new ArcGISLocalServer(
										settings.get("agsHost"),
										settings.get("agsUser"),
										ArcGISServerUtil.decryptPassword(settings.get("agsPassword")),
										settings.get("agsDomain"), true);
							} else if (servertype
									.equals("ArcGIS Server Internet")) {
								newserver = new ArcGISInternetServer(
										settings.get("agsInternetUrl"),
										settings.get("agsInternetUser"),
										ArcGISServerUtil.decryptPassword(settings.get("agsInternetPassword")),
										true);
							} else if (servertype
									.equals("OGC(WMS) Service")) {
								newserver = new WMSServer(
										settings.get("wmsUrl"),
										true);
							}else if (servertype.equals("ArcIMS Server Local")) {
								newserver = new ArcIMSLocal(settings
										.get("arcimsServer"), settings
										.getInt("arcimsPort"), true);
							} else if (servertype.equals("ArcIMS Server Internet")) {
								newserver = new ArcIMSLocal(settings
										.get("arcimsInternetUrl"), settings
										.get("arcimsInternetUser"), ArcGISServerUtil.decryptPassword(settings
										.get("arcimsInternetPassword")),
										true);
							}else if (servertype.equals("ArcWeb Services")) {
								newserver = new ArcWebServer(
										settings.get("arcwebUser"),
										ArcGISServerUtil.decryptPassword(settings.get("arcwebPassword")),
										settings.get("arcwebServiceType"),
										true);
							}
							if (newserver != null) {
								((ServiceContentProvider) tv
										.getContentProvider()).add(newserver);
								tv.setInput("root"); //$NON-NLS-1$
								// Refreshes and then expands the new server through every level,
								// since -1 means all levels.
								tv.expandToLevel(newserver, -1);
							}
						}
					} else {
						// Double-clicking a real service copies it into the right tree.
						if (item.getData() instanceof GISService) {
							addService(item);
						}
					}
					break;
				}

			}
		};
		// Double-click is handled locally; press, hover and move go to the shared tooltip
		// listener.
		tv.getTree().addListener(SWT.MouseDoubleClick, treeListener);
		tv.getTree().addListener(SWT.MouseDown, getTreeListener());
		tv.getTree().addListener(SWT.MouseHover, getTreeListener());
		tv.getTree().addListener(SWT.MouseMove, getTreeListener());
		
		tv.addSelectionChangedListener(this);
		
	}

	/**
	 * Created only once, so both trees share one tip shell. A tip from one tree is closed by mouse
	 * movement or a hover in either tree.
	 */
	private Listener getTreeListener() {
		if (treeListener != null)
			return treeListener;

		treeListener = new Listener() {
			Shell tip = null;
			Label label = null;

			public void handleEvent(Event e) {
				TreeItem item = ((Tree) e.widget).getItem(new Point(e.x, e.y));
				final Tree tree = (Tree) e.widget;
				switch (e.type) {
				case SWT.MouseDown:
					// Stored for the popup menus, which are built after the press.
					currentLocation = new Point(e.x, e.y);
					break;
				case SWT.MouseMove:
					// Any pointer movement closes an open tip and clears its references.
					if (tip == null)
						break;
					tip.dispose();
					tip = null;
					label = null;
					break;
				case SWT.MouseHover:
					if (item != null) {
						// Tips appear only for the placeholder and for services; servers and
						// layers get none.
						if (item.getData() == addServer
								|| item.getData() instanceof GISService) {
							if (tip != null && !tip.isDisposed())
								tip.dispose();
							tip = new Shell(tree.getShell(), SWT.ON_TOP
									| SWT.NO_FOCUS | SWT.TOOL);
							tip.setLayout(new FillLayout());
							label = new Label(tip, SWT.NONE);
							label.setForeground(tree.getDisplay()
									.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
							label.setBackground(tree.getDisplay()
									.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
							// The label remembers its tree item so a click on the tip can select
							// that item.
							label.setData("_TREEITEM", item); //$NON-NLS-1$
							if (item.getData() == addServer) {
								label
										.setText(Messages
												.getString("AddServiceControl.33")); //$NON-NLS-1$
							} else {
								GISService service = (GISService) item
										.getData();
								// Services in the right tree show getTooltipFull(); those in the
								// left tree show the shorter getTooltip().
								if (tree == tv2.getTree()) {
									label.setText(service.getTooltipFull());
								} else {
									label.setText(service.getTooltip());
								}
							}
							Listener labelListener = new Listener() {
								public void handleEvent(Event event) {
									Label label = (Label) event.widget;
									Shell shell = label.getShell();
									switch (event.type) {
									case SWT.MouseDown:
										// A click on the tip selects its item in the tree and
										// sends an SWT.Selection event carrying that item, so the
										// click acts like one on the row.
										Event e = new Event();
										e.item = (TreeItem) label
												.getData("_TREEITEM"); //$NON-NLS-1$
										tree.setSelection(new TreeItem[] { (TreeItem) e.item });
										tree.notifyListeners(SWT.Selection, e);
										// falls through so the tip is closed after the click
									case SWT.MouseExit:
										shell.dispose();
										break;
									}
								}
							};
							label.addListener(SWT.MouseExit, labelListener);
							label.addListener(SWT.MouseDown, labelListener);
							// Sizes the tip to its label and places its top-left corner at the
							// hover point, converted to display coordinates.
							Point size = tip.computeSize(SWT.DEFAULT,
									SWT.DEFAULT);
							Point pt = tree.toDisplay(e.x, e.y);
							tip.setBounds(pt.x, pt.y, size.x, size.y);
							tip.setVisible(true);
						}
					}
					break;
				}
			}
		};

		return treeListener;
	}

	private void addService(TreeItem[] items) {
		// Non-service items in the selection, such as servers and layers, are skipped.
		for (TreeItem treeItem : items) {
			if (treeItem.getData() instanceof GISService) {
				addService(treeItem);
			}
		}
	}

	/**
	 * The target on the right is chosen in this order. If the right tree is empty, a new GISServer
	 * is created to hold the service. Otherwise the first selected item is used, or its enclosing
	 * server when that item is a service or layer; with no selection, the first top-level item is used. The work
	 * runs under a busy cursor on the UI thread.
	 */
	private void addService(final TreeItem item) {
		Runnable runnable = new Runnable() {
			public void run() {
				GISService service = (GISService) item.getData();
				// Only when the right tree has no rows does a new server get created to hold the
				// service.
				if (tv2.getTree().getItemCount() == 0) {
					GISServer wc = new GISServer(serverimage,
							Messages.getString("AddServiceControl.35")); //$NON-NLS-1$
					wc.add(service);
					((ServiceContentProvider) tv2.getContentProvider())
							.add(wc);
				} else {
					TreeItem item2 = null;
					if (tv2.getTree().getSelectionCount() == 0) {
						item2 = tv2.getTree().getItem(0);
					} else {
						item2 = tv2.getTree().getSelection()[0];
						// Climbs from a selected service or layer to the server above it, since
						// top-level rows of the right tree are GISServer objects.
						while (!(item2.getData() instanceof GISServer)) {
							item2 = item2.getParentItem();
						}
					}
					((GISServer) item2.getData()).add(service);
				}
				// Loads layer info and turns on layer display before the refresh, so the new
				// service can be expanded to its layers.
				service.getLayerInfos();
				service.setShowlayers(true);
				tv2.setInput("root"); //$NON-NLS-1$
				tv2.expandToLevel(2);
				// Fired after every add so the dialog can enable OK.
				notifyTreeItemChangedListener();
			}
		};
		BusyIndicator.showWhile(Display.getDefault(),
				runnable);
	}

	private void createSelectedServicesComposite() {
		GridData gridData14 = new GridData();
		gridData14.horizontalAlignment = GridData.FILL;
		gridData14.grabExcessHorizontalSpace = true;
		gridData14.grabExcessVerticalSpace = true;
		gridData14.verticalAlignment = GridData.FILL;
		composite6 = new Composite(composite2, SWT.BORDER);
		composite6.setLayout(new GridLayout());
		composite6.setLayoutData(gridData14);

		tv2 = new TreeViewer(composite6);
		tv2.setContentProvider(new ServiceContentProvider());
		tv2.setLabelProvider(new ServiceLabelProvider());
		tv2.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

		// With no web contexts given, one "mapContext" server is created and added both to the
		// tree and to webcontextlist; a null list is replaced first. For example, an empty list
		// ends up holding one entry.
		if (webcontextlist == null || webcontextlist.size() == 0) {
			if (webcontextlist == null) {
				webcontextlist = new ArrayList<GISServer>();
			}
			GISServer webcontext = new GISServer(serverimage, "mapContext"); //$NON-NLS-1$
			((ServiceContentProvider) tv2.getContentProvider())
					.add(webcontext);
			webcontextlist.add(webcontext);
		} else {
			for (int i = 0; i < webcontextlist.size(); i++) {
				((ServiceContentProvider) tv2.getContentProvider())
						.add(webcontextlist.get(i));
			}
		}
		tv2.setInput("root"); //$NON-NLS-1$
		tv2.expandToLevel(2);

		tv2.getTree().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				TreeItem item = ((Tree) e.getSource())
						.getItem(new Point(e.x, e.y));
				if (item == null)
					return;

				// Double-clicking a service removes it, and double-clicking a leaf layer opens its
				// property dialog. Composite layers and servers do nothing.
				if (!item.getData().equals(addServer)) {
					if (item.getData() instanceof GISService) {
						removeService(item);
					} else if (item.getData() instanceof Layer) {
						Layer layer = (Layer) item.getData();
						if (layer.isComposite()) {
							return;
						}
						showLayerProperty(layer);
					}
				}
			}
		});

		// The right tree shares the tooltip listener but handles double-click through its own
		// mouse adapter.
		tv2.getTree().addListener(SWT.MouseHover, getTreeListener());
		tv2.getTree().addListener(SWT.MouseMove, getTreeListener());
		tv2.getTree().addListener(SWT.MouseDown, getTreeListener());
		tv2.addSelectionChangedListener(this);
	}

	/**
	 * Each selected service is removed from the server in its parent row, and bean-named services
	 * are recorded first. Other selected items are ignored, and the tree refreshes once after the
	 * loop.
	 */
	private void removeService(TreeItem[] item) {
		for (TreeItem treeItem : item) {
			Object object = treeItem.getData();
			if (object instanceof GISService) {
				GISService service = (GISService) object;
				if (service.getBeanname() != null
						&& service.getBeanname().length() > 0) {
					deletedService.add(service);
				}
				((GISServer) treeItem.getParentItem().getData())
						.remove(service);
			}
		}
		tv2.setInput("root"); //$NON-NLS-1$
		tv2.expandToLevel(2);
		notifyTreeItemChangedListener();
	}

	/**
	 * Removes a single service item, which must sit under a server row; callers pass only service
	 * items.
	 */
	private void removeService(TreeItem item) {
		GISService service = (GISService) item.getData();
		if (service.getBeanname() != null
				&& service.getBeanname().length() > 0) {
			deletedService.add(service);
		}
		((GISServer) item.getParentItem().getData()).remove(service);
		tv2.setInput("root"); //$NON-NLS-1$
		tv2.expandToLevel(2);
		notifyTreeItemChangedListener();
	}

	/**
	 * The left menu is rebuilt each time it opens: old items are disposed, then items are added
	 * for the row at currentLocation. Servers get delete, refresh and properties; services other
	 * than the placeholder get add. An empty spot gives an empty menu.
	 */
	private void createMenu() {
		popupmenu = new Menu(getShell(), SWT.POP_UP);
		popupmenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				MenuItem[] items = popupmenu.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].dispose();
				}
				if (currentLocation == null)
					return;

				final TreeItem item = tv.getTree().getItem(currentLocation);
				if (item == null)
					return;

				if (item.getData() instanceof GISServer) {
					MenuItem deleteitem = new MenuItem(popupmenu, SWT.PUSH);
					deleteitem.setText(Messages
							.getString("AddServiceControl.41")); //$NON-NLS-1$
					deleteitem.setImage(deleteimage);
					deleteitem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							((ServiceContentProvider) tv.getContentProvider())
									.remove((GISResource) item.getData());
							tv.setInput("root"); //$NON-NLS-1$
						}
					});

					MenuItem refreshitem = new MenuItem(popupmenu, SWT.PUSH);
					refreshitem.setText(Messages
							.getString("AddServiceControl.43")); //$NON-NLS-1$
					refreshitem.setImage(refreshimage);
					// Refresh is enabled only while the server's connection status is not OK;
					// choosing it reconnects and redraws.
					refreshitem
							.setEnabled(!((GISServer) item.getData())
									.isConnect_status_ok());
					refreshitem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							((GISServer) item.getData()).connect();
							tv.setInput("root"); //$NON-NLS-1$
							tv.expandToLevel(2);
						}
					});

					MenuItem propertyitem = new MenuItem(popupmenu, SWT.PUSH);
					propertyitem.setText(Messages
							.getString("AddServiceControl.45")); //$NON-NLS-1$
					propertyitem.setImage(propertyimage);
					propertyitem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							ConnectServerControl.ConnectDialog dialog = new ConnectServerControl.ConnectDialog(
									getShell());
							dialog.setServer((GISServer) item.getData());
							// Server changes are applied through update() only when the properties
							// dialog closes with OK.
							if (dialog.open() == Window.OK) {
								((GISServer) item.getData()).update();
							}
						}
					});
				} else if (item.getData() instanceof GISService) {
					if (!item.getData().equals(addServer)) {
						MenuItem additem = new MenuItem(popupmenu, SWT.PUSH);
						additem.setText(Messages
								.getString("AddServiceControl.46")); //$NON-NLS-1$
						additem.setImage(addimage);
						additem.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								addService(item);
							}
						});
					}
				}

				super.menuShown(e);
			}

		});
		tv.getTree().setMenu(popupmenu);

	}

	/**
	 * The right menu is rebuilt each time it opens. Services get up, down and delete, leaf layers
	 * get properties, and composite layers get no items.
	 */
	private void createMenu2() {
		popupmenu2 = new Menu(getShell(), SWT.POP_UP);
		popupmenu2.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				MenuItem[] items = popupmenu2.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].dispose();
				}
				if (currentLocation == null)
					return;

				final TreeItem item = tv2.getTree().getItem(currentLocation);
				if (item == null)
					return;

				if (item.getData() instanceof GISService) {
					MenuItem upitem = new MenuItem(popupmenu2, SWT.PUSH);
					upitem.setText(Messages
							.getString("AddServiceControl.47")); //$NON-NLS-1$
					upitem.setImage(upimage);
					upitem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							((GISServer) item.getParentItem().getData())
									.moveup((GISService) item.getData());
							tv2.setInput("root"); //$NON-NLS-1$
							tv2.expandToLevel(2);
							notifyTreeItemChangedListener();
						}
					});
					// Up is disabled for the first service. Down is disabled for the last; for
					// example, with three services the one at index 2 cannot move down.
					if (((GISServer) item.getParentItem().getData())
							.indexOf((GISService) item.getData()) == 0) {
						upitem.setEnabled(false);
					}
					MenuItem downitem = new MenuItem(popupmenu2, SWT.PUSH);
					downitem.setText(Messages
							.getString("AddServiceControl.49")); //$NON-NLS-1$
					downitem.setImage(downimage);
					downitem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							((GISServer) item.getParentItem().getData())
									.movedown((GISService) item.getData());
							tv2.setInput("root"); //$NON-NLS-1$
							tv2.expandToLevel(2);
							notifyTreeItemChangedListener();
						}
					});
					if (((GISServer) item.getParentItem().getData())
							.indexOf((GISService) item.getData()) == ((GISServer) item
							.getParentItem().getData()).getChildren().length - 1) {
						downitem.setEnabled(false);
					}

					MenuItem deleteitem = new MenuItem(popupmenu2, SWT.PUSH);
					deleteitem.setText(Messages
							.getString("AddServiceControl.51")); //$NON-NLS-1$
					deleteitem.setImage(deleteimage);
					deleteitem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							removeService(item);
						}
					});
				} else if (item.getData() instanceof Layer) {
					final Layer layer = (Layer) item.getData();
					if (layer.isComposite()) {
						return;
					}
					MenuItem propertyitem = new MenuItem(popupmenu2, SWT.PUSH);
					propertyitem.setText(Messages
							.getString("AddServiceControl.52")); //$NON-NLS-1$
					propertyitem.setImage(propertyimage);
					propertyitem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							showLayerProperty(layer);
						}
					});
				}
				super.menuShown(e);
			}

		});
		tv2.getTree().setMenu(popupmenu2);
	}

	/**
	 * Edits from the layer dialog are written to the layer only when it closes with OK.
	 */
	private void showLayerProperty(Layer layer) {
		LayerDefinitionControl.Dialog dialog = new LayerDefinitionControl.Dialog(
				getShell());
		dialog.setLayer(layer);
		if (dialog.open() == Window.OK) {
			dialog.update(layer);
		}
	}

	/**
	 * The list is created on first registration; listeners run in the order they were added.
	 */
	void addTreeItemChangedListener(TreeItemChangedListener listener) {
		if (treeItemChangedListeners == null) {
			treeItemChangedListeners = new ArrayList<TreeItemChangedListener>();
		}
		treeItemChangedListeners.add(listener);
	}

	/**
	 * Does nothing when no listener was ever registered.
	 */
	void notifyTreeItemChangedListener() {
		if (treeItemChangedListeners == null)
			return;

		for (int i = 0; i < treeItemChangedListeners.size(); i++) {
			treeItemChangedListeners.get(i).treeItemChanged();
		}
	}

	/**
	 * Returns the live list used by the right tree, including any default "mapContext" server
	 * added during construction.
	 */
	public ArrayList<GISServer> getWebcontextlist() {
		return webcontextlist;
	}

	public ArrayList<GISService> getDeletedServices() {
		return deletedService;
	}

	public void setArcWebServiceType(String arcwebservicetype) {
		this.arcwebservicetype = arcwebservicetype;

	}

	/**
	 * The caller sets the server lists and options before open(), because createDialogArea reads
	 * them. OK stays disabled until the first change, and the results are read back after OK.
	 */
	public static class Dialog extends TrayDialog implements
			TreeItemChangedListener {
		private AddServiceControl service;
		private ArrayList<GISServer> webcontextlist;
		private ArrayList<GISServer> serverlist;
		private ArrayList<GISService> deletedServices;
		private int servertype;
		private String arcwebservicetype;

		/**
		 * Without an explicit type, the connect dialog allows all server types.
		 */
		protected Dialog(Shell parentShell) {
			super(parentShell);
			setShellStyle(getShellStyle() | SWT.RESIZE);
			servertype = GISServer.ALL;
		}

		protected Dialog(Shell parentShell, int servertype) {
			super(parentShell);
			setShellStyle(getShellStyle() | SWT.RESIZE);
			this.servertype = servertype;
		}

		/**
		 * Builds the picker with the stored lists and type, and registers this dialog for change
		 * notices. It then returns the default dialog area from the superclass.
		 */
		protected Control createDialogArea(Composite parent) {
			service = new AddServiceControl(parent, SWT.NONE, serverlist,
					webcontextlist, servertype);
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.heightHint = 350;
			gd.widthHint = 600;
			service.setLayoutData(gd);
			service.addTreeItemChangedListener(this);
			if (arcwebservicetype != null) {
				service.setArcWebServiceType(arcwebservicetype);
			}
			return super.createDialogArea(parent);
		}

		/**
		 * Copies the results before the superclass closes the dialog and disposes the control.
		 */
		protected void okPressed() {
			deletedServices = service.getDeletedServices();
			webcontextlist = service.getWebcontextlist();
			super.okPressed();
		}

		protected Control createButtonBar(Composite parent) {
			Control control = super.createButtonBar(parent);
			// OK starts disabled; treeItemChanged enables it, and nothing disables it again.
			getButton(OK).setEnabled(false);
			return control;
		}

		void setWebcontextlist(ArrayList<GISServer> webcontextlist) {
			this.webcontextlist = webcontextlist;
		}

		ArrayList<GISServer> getWebcontextlist() {
			return webcontextlist;
		}

		void setServerList(ArrayList<GISServer> serverlist) {
			this.serverlist = serverlist;
		}

		public void treeItemChanged() {
			getButton(OK).setEnabled(true);

		}

		ArrayList<GISService> getDeletedServices() {
			return deletedServices;
		}

		public void setArcWebServiceType(String type) {
			this.arcwebservicetype = type;
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * The right arrow adds every selected service from the left tree, and the left arrow removes
	 * every selected service from the right tree.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == buttonAdd) {
			addService(tv.getTree().getSelection());
		} else if (e.widget == buttonRemove) {
			removeService(tv2.getTree().getSelection());
		}

	}

	/**
	 * The event source picks which button to update. The button is enabled only if some selected
	 * path ends in a service other than the placeholder; for example, a selection of [server,
	 * service X] enables it. An empty selection leaves b false, so the button ends disabled.
	 */
	public void selectionChanged(SelectionChangedEvent e) {
		Button button = (e.getSource() == tv)?buttonAdd:buttonRemove;
		boolean b  = false;
		TreeSelection selection = (TreeSelection)e.getSelection();
		if(selection.isEmpty())
			button.setEnabled(false);
		TreePath[] paths = selection.getPaths();
		for(TreePath path : paths){
			Object lastSegment = path.getLastSegment();
			if(lastSegment instanceof GISService && lastSegment != addServer){
				b = true;
			}
			if(b)
				break;
		}
		button.setEnabled(b);
	}

}
