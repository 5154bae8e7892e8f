/*
 * An SWT composite for editing a map layer's point, line or polygon symbols and its MapTip
 * settings, spread over three tabs: symbol previews, a per-field list, and the MapTip format.
 * Listeners write each edit straight into this control's fields. The nested Dialog hosts the
 * control, and its update method copies those fields into a Layer. Clicking a preview canvas opens
 * a LayerSymbolDialog, which builds one or two LayerSymbolControls for the layer's type, copies
 * their values back on OK, and then the preview is redrawn. The tabs are built before initSymbols
 * sets the colors and markers, and the canvases read those fields only when they paint.
 */
package com.esri.arcgis.server.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class LayerDefinitionControl extends Composite {

	ResourceBundle bundle = null;
	/**
	 * The default point marker of the normal symbol
	 */
	static final String DEFAULT_MARKER = "pin-bl-green-20x20.png";
	/**
	 * The default point marker of the high symbol
	 */
	static final String DEFAULT_MARKER_HIGH = "pin-bl-red-20x20.png";
	/**
	 * The default line color of the normal symbol
	 */
	static final RGB DEFAULT_LINE_COLOR = new RGB(255, 0, 0);
	/**
	 * The default line color of the high symbol
	 */
	static final RGB DEFAULT_LINE_COLOR_HIGH = new RGB(0, 255, 255);
	/**
	 * The default fill color of the normal symbol
	 */
	static final RGB DEFAULT_FILL_COLOR = new RGB(0, 0, 255);
	/**
	 * The default fill color of the high symbol
	 */
	static final RGB DEFAULT_FILL_COLOR_HIGH = new RGB(255, 0, 255);
	/**
	 * The default line width of the normal symbol
	 */
	static final int DEFAULT_LINE_WIDTH = 3;
	/**
	 * The default line width of the high symbol
	 */
	static final int DEFAULT_LINE_WIDTH_HIGH = 3;
	/**
	 * The default line transparency of the normal symbol
	 */
	static final int DEFAULT_LINE_TRANSPARENCY = 50;
	/**
	 * The default line transparency of the high symbol
	 */
	static final int DEFAULT_LINE_TRANSPARENCY_HIGH = 50;
	/**
	 * The default fill transparency of the normal symbol
	 */
	static final int DEFAULT_FILL_TRANSPARENCY = 50;
	/**
	 * The default fill transparency of the high symbol
	 */
	static final int DEFAULT_FILL_TRANSPARENCY_HIGH = 50;

	//Folder holding the MapTips marker images
	static String maptipsfolder = 	ArcGISServerUtil.getARCGISHOME() 
									+ "/java/web/webcontrols/images/maptips/";

	/**
	 * The tab folder that initialize fills with the symbol, field and MapTip tabs, in that order.
	 */
	private TabFolder folder;
	//The point marker of the normal symbol
	private Image marker;

	/**
	 * File name of the normal marker. It starts as DEFAULT_MARKER and is replaced only when the
	 * marker dialog returns a picked file.
	 */
	private String markername = DEFAULT_MARKER;
	//The line color of the normal symbol
	private Color linecolor;
	//The fill color of the normal symbol
	private Color fillcolor;
	//The line width of the normal symbol
	private int linewidth = 1;
	//The line transparency of the normal symbol
	private int linetransparency = 50;
	//The fill transparency of the normal symbol
	private int filltransparency = 50;
	//The point marker of the high symbol
	private Image marker_high;
	/**
	 * File name of the high marker, kept in step with marker_high the same way markername follows
	 * marker.
	 */
	private String marker_highname = DEFAULT_MARKER_HIGH;
	//The line color of the high symbol
	private Color linecolor_high;
	//The fill color of the high symbol
	private Color fillcolor_high;
	//The line width of the high symbol
	private int linewidth_high = 1;
	//The line transparency of the high symbol
	private int linetransparency_high = 50;
	//The fill transparency of the high symbol
	private int filltransparency_high = 50;

	//The MapTips title of the layer
	private String header;
	//The MapTips content/body/description of the layer
	private String content;
	//The MapTips footer of the layer
	private String footer;
	
	/**
	 * The layer being edited. Its type picks what each preview canvas draws and which symbol
	 * dialog opens, its fields fill the second tab, and its label appears in the third.
	 */
	private Layer layer;
	//The list of check buttons for each field
	private Button[] checkbuttons;
	//The list of text boxes for each field
	private Text[] texts;
	//The list of radio buttons
	private Button[] radiobuttons;

	//The MapTips content/body to display
	private Text customformat;
	/**
	 * Radio for the predefined MapTip format. It starts selected and brings composite3 to the top
	 * of the stack.
	 */
	private Button buttonShowRec1;
	/**
	 * Radio for the custom MapTip format. Its selection state is what isCustomFormat records.
	 */
	private Button buttonShowRec2;
	//true if the custom MapTip format is selected
	private boolean isCustomFormat = false;
	//The MapTip content's title
	private Text textTitle;
	//The display field of this layer
	private String displayFieldName;
	//The select/deselect all the check buttons and display all fields of 
	//the layer as MapTip
	private Button buttonAll;
	//The list of selected field names for MapTips
	private ArrayList<String> selection;
	//A map (Map<String, String>) of field names and their corresponding alias set by the user
	private HashMap<String, String> alias;
	//The MapTips footer of the layer
	private Text textFooter;



	/**
	 * The layer must be set before initialize runs, because the tabs read its type, fields and
	 * label. A null layer makes createTab2 throw when it asks for the fields.
	 */
	public LayerDefinitionControl(Composite parent, int style, Layer layer) {
		super(parent, style);
		this.layer = layer;
		initialize();
	}

	/**
	 * Also sets the title of the enclosing shell, so whatever window hosts this control takes the
	 * title.
	 */
	private void initialize() {
		getShell().setText(Messages.getString("LayerDefinitionControl.3"));
		setLayout(new GridLayout(1, false));
		//Tab Folder contains the layer properties (symbol control), the Displayed Fields and displayed fields options
		folder = new TabFolder(this, SWT.TOP);
		// FILL_BOTH lets the folder take all the space of the one-column grid.
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		createTab1();
		createTab2();
		createTab3();
		// Runs after the tabs exist. This works because the canvases touch the color and marker
		// fields only inside paint listeners.
		initSymbols();
	}

	/**
	 * Initializes points, polygons and polylines default symbology
	 */
	private void initSymbols() {
		/*
		 * Initializes default normal symbology
		 */
		linecolor = new Color(getDisplay(),DEFAULT_LINE_COLOR);
		// Each call makes a new Color on this control's display from the constant RGB values.
		fillcolor = new Color(getDisplay(),DEFAULT_FILL_COLOR);
		linewidth = DEFAULT_LINE_WIDTH;
		linetransparency = DEFAULT_LINE_TRANSPARENCY;
		filltransparency = DEFAULT_FILL_TRANSPARENCY;
		/*
		 * Initializes default high symbology
		 */
		linecolor_high = new Color(getDisplay(),DEFAULT_LINE_COLOR_HIGH);
		fillcolor_high = new Color(getDisplay(),DEFAULT_FILL_COLOR_HIGH);
		linewidth_high = DEFAULT_LINE_WIDTH_HIGH;
		linetransparency_high = DEFAULT_LINE_TRANSPARENCY_HIGH;
		filltransparency_high = DEFAULT_FILL_TRANSPARENCY_HIGH;
		//Creates default point markers
		if(new File(maptipsfolder+DEFAULT_MARKER).exists())
			marker = new Image(getDisplay(), maptipsfolder+DEFAULT_MARKER);
		// Like the normal marker just above, a missing file leaves this marker null. drawPoint
		// skips a null image, so the preview stays blank and the Dialog getters return null.
		if(new File(maptipsfolder+DEFAULT_MARKER_HIGH).exists())
			marker_high = new Image(getDisplay(), maptipsfolder+DEFAULT_MARKER_HIGH);
	}

	/**
	 * Builds the symbol tab: one label and canvas row for the normal symbol and one for the high
	 * symbol. Each canvas paints the current values for the layer type and, on mouse up, opens a
	 * LayerSymbolDialog seeded with those values.
	 */
	private void createTab1() {
		TabItem tab = new TabItem(folder, SWT.NONE);
		Composite composite = new Composite(folder, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing = 15;
		composite.setLayout(gridLayout);
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("LayerDefinitionControl.4"));
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		Label label1 = new Label(composite, SWT.NONE);
		label1.setText(Messages.getString("LayerDefinitionControl.5"));
		final Canvas canvas1 = new Canvas(composite, SWT.NONE);
		canvas1.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				GC gc = event.gc;
				Rectangle rect = canvas1.getClientArea();
				// Only POINT, LINE and POLYGON are handled. For any other type the canvas paints
				// nothing, and a click opens no dialog.
				switch (layer.getType()) {
				//supports Point, Polygon & Polyline only
				case Layer.POINT: //point
					drawPoint(gc, rect, marker);
					break;
				case Layer.LINE: //polyline
					drawLine(gc, rect, linecolor, linewidth);
					break;
				case Layer.POLYGON: //polygon
					drawPolygon(gc, rect, fillcolor, linecolor, linewidth);
					break;
				}
			}
		});
		// Reacts on mouse up, so a press that is released outside the canvas does not open the
		// dialog.
		canvas1.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				switch (layer.getType()) {
				case Layer.POINT: //point
					LayerSymbolDialog dialog = new LayerSymbolDialog(
							canvas1.getShell(), marker);
					// Values are taken only on OK. A cancel leaves every field as it was, because
					// LayerSymbolDialog copies from its controls only in okPressed.
					if (dialog.open() == Window.OK) {
						marker = dialog.getMarker();
						// A null file means no gallery image was clicked. The marker then comes
						// back unchanged and its name is kept too.
						if (dialog.getFile() != null)
							markername = dialog.getFile().getName();
						canvas1.redraw();
					}
					break;
				case Layer.LINE: //polyline
					 // Reuses the dialog variable declared in the POINT case, since all cases
					 // share one switch scope.
					 dialog = new LayerSymbolDialog(
							canvas1.getShell(), linecolor, linewidth, linetransparency);
					if (dialog.open() == Window.OK) {
						linecolor = dialog.getColor();
						linewidth = dialog.getWidth();
						linetransparency = dialog.getTransparency();
						canvas1.redraw();
					}
					break;
				case Layer.POLYGON: //polygon
					 dialog = new LayerSymbolDialog(
							canvas1.getShell(), linecolor, linewidth, linetransparency, fillcolor, filltransparency);
					if (dialog.open() == Window.OK) {
						linecolor = dialog.getColor();
						linewidth = dialog.getWidth();
						linetransparency = dialog.getTransparency();
						fillcolor = dialog.getColor2();
						filltransparency = dialog.getTransparency2();
						canvas1.redraw();
					}
					break;
				}
			}
		});
		Label label2 = new Label(composite, SWT.NONE);
		label2.setText(Messages.getString("LayerDefinitionControl.6"));
		final Canvas canvas2 = new Canvas(composite, SWT.NONE);
		canvas2.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				GC gc = event.gc;
				Rectangle rect = canvas2.getClientArea();

				switch (layer.getType()) {
				//supports Point, Polygon & Polyline only
				case Layer.POINT: //point
					drawPoint(gc, rect, marker_high);
					break;
				case Layer.LINE: //polyline
					drawLine(gc, rect, linecolor_high, linewidth_high);
					break;
				case Layer.POLYGON: //polygon
					drawPolygon(gc, rect, fillcolor_high, linecolor_high, linewidth_high);
					break;
				}
			}
		});
		// Same flow as canvas1, but it reads and writes the high-symbol fields and redraws
		// canvas2.
		canvas2.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				switch (layer.getType()) {
				case Layer.POINT: //point
					LayerSymbolDialog dialog = new LayerSymbolDialog(
							canvas1.getShell(), marker_high);
					if (dialog.open() == Window.OK) {
						marker_high = dialog.getMarker();
						if (dialog.getFile() != null)
							marker_highname = dialog.getFile().getName();
						canvas2.redraw();
					}
					break;
				case Layer.LINE: //polyline
					 dialog = new LayerSymbolDialog(
							canvas2.getShell(), linecolor_high, linewidth_high, linetransparency_high);
					if (dialog.open() == Window.OK) {
						linecolor_high = dialog.getColor();
						linewidth_high = dialog.getWidth();
						linetransparency_high = dialog.getTransparency();
						canvas2.redraw();
					}
					break;
				case Layer.POLYGON: //polygon
					 dialog = new LayerSymbolDialog(
							canvas2.getShell(), linecolor_high, linewidth_high, linetransparency_high, fillcolor_high, filltransparency_high);
					if (dialog.open() == Window.OK) {
						linecolor_high = dialog.getColor();
						linewidth_high = dialog.getWidth();
						linetransparency_high = dialog.getTransparency();
						fillcolor_high = dialog.getColor2();
						filltransparency_high = dialog.getTransparency2();
						canvas2.redraw();
					}
					break;
				}
			}
		});
		tab.setText(Messages.getString("LayerDefinitionControl.7"));
		tab.setControl(composite);
	}

	/**
	 * Fills the whole area with color1, then draws a color2 outline inset by half the line width.
	 * With rect (0,0,40,20) and width 3, width/2 is 1, so the outline goes at (1,1) with size
	 * 37x17.
	 */
	protected static void drawPolygon(GC gc, Rectangle rect, Color color1, Color color2, int width) {
		gc.setBackground(color1);
		gc.fillRectangle(rect);
		gc.setForeground(color2);
		gc.setLineWidth(width);
		gc.drawRectangle(rect.x+width/2, rect.y+width/2, rect.width-width, rect.height-width);
	}

	/**
	 * Draws a three-segment zigzag through four points at one third and two thirds of the height.
	 * With rect (0,0,60,30) the points are (0,20), (20,10), (40,20), (60,10).
	 */
	protected static void drawLine(GC gc, Rectangle rect, Color color, int linewidth) {
		gc.setForeground(color);
		gc.setLineWidth(linewidth);
		int x = rect.x;
		int y = rect.y;
		int width = rect.width;
		int height = rect.height;
		int[] points = new int[8];
		points[0] = x;
		points[1] = y+2*height/3;
		points[2] = x+width/3;
		points[3] = y+height/3;
		points[4] = x+2*width/3;
		points[5] = y+2*height/3;
		points[6] = x+width;
		points[7] = y+height/3;
		gc.drawPolyline(points);
	}

	/**
	 * Centers the image in rect, and does nothing for a null image. A 20x20 marker on a 64x64
	 * canvas goes at (22,22). An image larger than the canvas gets negative offsets and is
	 * clipped.
	 */
	protected static void drawPoint(GC gc, Rectangle rect, Image image) {
		if(image == null)
			return;
		Rectangle r1 = image.getBounds();
		int w1 = r1.width;
		int h1 = r1.height;
		int w2 = rect.width;
		int h2 = rect.height;
		gc.drawImage(image, rect.x+(w2-w1)/2, rect.y+(h2-h1)/2);
	}

	/**
	 * Creates the tab listing the layer's fields with their alias and display field choice.
	 */
	private void createTab2() {
		TabItem tab = new TabItem(folder, SWT.NONE);
		// A scrolled container, so a layer with many fields stays reachable. Its minimum size is
		// set after all rows exist.
		final ScrolledComposite sc = new ScrolledComposite(folder, 
				SWT.V_SCROLL|SWT.H_SCROLL);
		final Composite composite = new Composite(sc, SWT.NONE);
		// Three columns per row: the check button, the alias text and the display-field radio.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 30;
		composite.setLayout(gridLayout);
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("LayerDefinitionControl.8"));
		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);
		buttonAll = new Button(composite, SWT.CHECK);
		buttonAll.setText(Messages.getString("LayerDefinitionControl.9"));
		buttonAll.addSelectionListener(new SelectionListener() {			
			public void widgetSelected(SelectionEvent e) {
				// Rebuilds selection from scratch. Checking adds every field name in row order,
				// and unchecking leaves the list empty rather than null. checkbuttons is filled
				// later in this method, but this runs only on a user click, after the rows exist.
				boolean b = ((Button)e.widget).getSelection();
				if(selection == null)
					selection = new ArrayList<String>();
				selection.clear();
				for (int i = 0;i<checkbuttons.length;i++){
					checkbuttons[i].setSelection(b);
					if(b)
						selection.add((String)checkbuttons[i].getData());
				}
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {				
			}
		});
		Label label1 = new Label(composite, SWT.NONE);
		label1.setText(Messages.getString("LayerDefinitionControl.10"));
		Label label2 = new Label(composite, SWT.NONE);
		label2.setText(Messages.getString("LayerDefinitionControl.11"));
		GISField[] fields = layer.getFields();
		//assigns the number of widgets needed based on the number of fields
		checkbuttons = new Button[fields.length];
		texts = new Text[fields.length];
		radiobuttons = new Button[fields.length];		
		
		// Stores the field name of the clicked radio. No radio starts selected, so
		// displayFieldName stays null until one is clicked, and update then leaves the layer's
		// display field alone.
		SelectionListener listenerRadio = new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				if (e.widget.getData()!= null)
					displayFieldName = (String)e.widget.getData();
			}			
			public void widgetDefaultSelected(SelectionEvent arg0) {				
			}
		};
		
		// Unchecking a field also clears the all box, but checking does not set it again. Fields
		// are added in click order: with fields a, b, c, unchecking b first gives [a, c], and
		// checking it again gives [a, c, b].
		SelectionListener listenerCheck = new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The list is created on the first toggle, filled with every field since all start
				// checked, so it stays null if no check button was ever changed.
				if(selection == null){
					selection = new ArrayList<String>();
					for (int i = 0;i<checkbuttons.length;i++)
						selection.add((String)checkbuttons[i].getData());
				}
				Button button = (Button)e.widget;
				if(!button.getSelection()){
					buttonAll.setSelection(false); 
					selection.remove(button.getData());
				}
				else
					selection.add((String)button.getData());
			}			
			public void widgetDefaultSelected(SelectionEvent arg0) {				
			}
		};
		
		// Reads the row index back from the text's data, then takes the field name from the check
		// button in that row. Only names whose text differs are kept, so typing "Population" for
		// field POP stores POP to Population, and typing POP again removes the entry.
		ModifyListener listenerText = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text)e.widget;
				int i = Integer.parseInt(text.getData().toString());
				String value = checkbuttons[i].getData().toString();
				if(alias == null)
					alias = new HashMap<String, String>();
				if(!value.equals(text.getText()))
					alias.put(value, text.getText());
				else
					alias.remove(value);
			}
		};
		// A horizontal rule spanning all three columns, between the headings and the field rows.
		Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		gd1.horizontalSpan = 3;
		separator.setLayoutData(gd1);
		//creates the following fields: check, alias, radio
		for (int i = 0;i<fields.length;i++){
			String name = fields[i].getLabel();
						
			checkbuttons[i] = new Button(composite, SWT.CHECK);
			checkbuttons[i].setText(name);
			// The field label serves as both the visible text and the key that every listener uses
			// for this field.
			checkbuttons[i].setData(name);
			// Every field starts checked, matching buttonAll below. selection stays null until a
			// button is toggled, so getFieldNames then returns null.
			checkbuttons[i].setSelection(true);
			checkbuttons[i].addSelectionListener(listenerCheck);
			
			texts[i] = new Text(composite, SWT.BORDER);
			texts[i].setText(name);
			// The row index, stored so listenerText can find the check button in the same row.
			texts[i].setData(i);
			// Width hint of 125 pixels; SWT.DEFAULT leaves the height to the layout.
			texts[i].setLayoutData(new GridData(125, SWT.DEFAULT));
			// The listener is added after setText, so filling in the field name does not create an
			// alias entry.
			texts[i].addModifyListener(listenerText);
			radiobuttons[i] = new Button(composite, SWT.RADIO);
			radiobuttons[i].addSelectionListener(listenerRadio);
			radiobuttons[i].setData(name);
		}
		buttonAll.setSelection(true);
		sc.setContent(composite);
		// The minimum size is computed once all rows exist, so scrollbars appear when the rows are
		// larger than the tab.
		sc.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		tab.setText(Messages.getString("LayerDefinitionControl.12"));
		tab.setControl(sc);
	}

	/**
	 * Create a Composite with two children Composites, child 1
	 * contains the predefined MapTip format while child 2 allows users to
	 * provide a custom MapTip.
	 */
	private void createTab3() {
		TabItem tab = new TabItem(folder, SWT.NONE);
		final Composite composite = new Composite(folder, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 30;
		composite.setLayout(gridLayout);
		composite.setLayout(gridLayout);
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("LayerDefinitionControl.13"));
	
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		Label label2 = new Label(composite, SWT.NONE);
		label2.setText(Messages.getString("LayerDefinitionControl.14"));
		// Selected at the start, to match isCustomFormat being false and composite3 being the top
		// control.
		buttonShowRec1 = new Button(composite, SWT.RADIO);
		buttonShowRec1.setText(Messages.getString("LayerDefinitionControl.15"));
		buttonShowRec1.setSelection(true);
		
		/*
		 * Creates two child composites to display MapTip headers, titles, body
		 * and footers
		 */
		new Label(composite, SWT.NONE);
		// The empty label created just before fills the first grid column, so this radio lines up
		// under the first one.
		buttonShowRec2 = new Button(composite, SWT.RADIO);
		buttonShowRec2.setText(Messages.getString("LayerDefinitionControl.16"));
		GridData gd2 = new GridData(GridData.FILL_BOTH);
		gd2.horizontalSpan = 2;
		final Composite composite2 = new Composite(composite, SWT.BORDER);
		composite2.setLayoutData(gd2);
		// A StackLayout shows only its topControl: composite3 holds the predefined-format preview,
		// and composite4 holds the custom title, body and footer fields.
		final StackLayout stacklayout = new StackLayout();
		composite2.setLayout(stacklayout);
		final Composite composite3 = new Composite(composite2, SWT.NONE);
		composite3.setLayout(new GridLayout(2, false));
		Label label4 = new Label(composite3, SWT.NONE);
		label4.setText(Messages.getString("LayerDefinitionControl.17"));
		Label label5 = new Label(composite3, SWT.NONE);
		// The predefined format shows the layer's own label as its title.
		label5.setText(layer.getLabel());
		Label label6 = new Label(composite3, SWT.NONE);
		label6.setText(Messages.getString("LayerDefinitionControl.18"));
		final Composite composite4 = new Composite(composite2, SWT.NONE);
		composite4.setLayout(new GridLayout(2, false));
		Label label7 = new Label(composite4, SWT.NONE);
		label7.setText(Messages.getString("LayerDefinitionControl.19"));
		textTitle = new Text(composite4, SWT.BORDER);
		GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
		textTitle.setLayoutData(gd3);
		Label label8 = new Label(composite4, SWT.NONE);
		label8.setText(Messages.getString("LayerDefinitionControl.20"));
		GridData gd5 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		label8.setLayoutData(gd5);
		// Multi-line, so the custom body can span several lines.
		customformat = new Text(composite4, SWT.MULTI|SWT.BORDER);
		GridData gd4 = new GridData(GridData.FILL_BOTH);
		customformat.setLayoutData(gd4);
		Label label9 = new Label(composite4, SWT.NONE);
		label9.setText(Messages.getString("LayerDefinitionControl.21"));
		GridData gd6 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		label9.setLayoutData(gd6);
		textFooter = new Text(composite4, SWT.BORDER);
		GridData gd7 = new GridData(GridData.FILL_HORIZONTAL);
		textFooter.setLayoutData(gd7);
		stacklayout.topControl = composite3;

		// Both radios share this listener. isCustomFormat is read from buttonShowRec2, so it is
		// right whichever radio raised the event. composite2.layout() is needed for the
		// StackLayout to show the new top control.
		SelectionListener listener = new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				isCustomFormat = buttonShowRec2.getSelection();
				if (e.widget == buttonShowRec1)
					stacklayout.topControl = composite3;
				else if (e.widget == buttonShowRec2)
					stacklayout.topControl = composite4;
				composite2.layout();
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {				
			}
		};

		buttonShowRec1.addSelectionListener(listener);
		buttonShowRec2.addSelectionListener(listener);

		// Each text writes only its own field. Fields never edited stay null, and update copies
		// them to the layer only when the custom format is chosen.
		ModifyListener listener2 = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (e.widget == textTitle)
					header = textTitle.getText();
				else if (e.widget == customformat)
					content = customformat.getText();
				else if (e.widget == textFooter)
					footer = textFooter.getText();
			}
		};

		textTitle.addModifyListener(listener2);
		customformat.addModifyListener(listener2);
		textFooter.addModifyListener(listener2);

		tab.setText(Messages.getString("LayerDefinitionControl.22"));
		tab.setControl(composite);
	}

	/**
	 * A JFace dialog hosting a LayerDefinitionControl. setLayer must be called before the dialog
	 * opens, because createDialogArea hands the layer to the control. Every getter reads the
	 * control's fields, so they need createDialogArea to have run first; before that the control
	 * is null.
	 */
	public static class Dialog extends TrayDialog  {
		private LayerDefinitionControl control;
		private Layer layer;

		/**
		 * Constructor
		 * <p>
		 * @param parentShell
		 * <p>
		 * @see org.eclipse.jface.dialogs.Dialog#Dialog(Shell)
		 */
		protected Dialog(Shell parentShell) {
			super(parentShell);
			// Adds SWT.RESIZE to the default style so the user can resize the dialog.
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			// The control sits directly in the parent. The composite that the superclass creates
			// and returns is a separate sibling.
			control = new LayerDefinitionControl(parent, SWT.NONE, layer);
			GridData gd = new GridData(GridData.FILL_BOTH);
			// Size hints of 500 by 350 pixels for the control within the dialog area.
			gd.heightHint = 350;
			gd.widthHint = 500;
			control.setLayoutData(gd);
			return super.createDialogArea(parent);
		}
		public void setLayer(Layer layer) {
			this.layer = layer;
		}

		public Image getMarker() {
			return control.marker;
		}

		public String getMarkername() {
			return control.markername;
		}

		public RGB getLinecolor() {
			// Returns plain RGB values, so the layer keeps values that are not tied to this
			// display's Color objects.
			return control.linecolor.getRGB();
		}

		public RGB getFillcolor() {
			return control.fillcolor.getRGB();
		}

		public int getLinewidth() {
			return control.linewidth;
		}

		public int getLinetransparency() {
			return control.linetransparency;
		}

		public int getFilltransparency() {
			return control.filltransparency;
		}

		public Image getMarker_high() {
			return control.marker_high;
		}

		public String getMarker_highname() {
			return control.marker_highname;
		}

		public RGB getLinecolor_high() {
			return control.linecolor_high.getRGB();
		}

		public RGB getFillcolor_high() {
			return control.fillcolor_high.getRGB();
		}

		public int getLinewidth_high() {
			return control.linewidth_high;
		}

		public int getLinetransparency_high() {
			return control.linetransparency_high;
		}

		public int getFilltransparency_high() {
			return control.filltransparency_high;
		}

		public String getContent() {
			return control.content;
		}

		public String getHeader() {
			return control.header;
		}

		public String getFooter() {
			return control.footer;
		}

		public boolean isCustomFormat() {
			return control.isCustomFormat;
		}	

		public String getDisplayFieldName() {
			return control.displayFieldName;
		}

		public ArrayList<String> getFieldNames() {
			// Null when no field check button was ever toggled, and passed to the layer as is.
			return control.selection;
		}

		public HashMap<String, String> getAlias() {
			// Null until some alias text is edited. Otherwise it holds only the names whose alias
			// differs.
			return control.alias;
		}		

		/**
		 * Updates the symbol and MapTip properties of the given layer.
		 * <p>
		 * @param layer
		 */
		public void update(Layer layer) {
			// Points take both markers and their file names. Lines take the line values for both
			// symbols, and polygons take those plus the fill values. Other types get no symbol
			// update, but the field and MapTip settings below still apply.
			switch (layer.getType()) {
			case Layer.POINT: //point
				layer.setMarker(getMarker());
				layer.setMarker_high(getMarker_high());
				layer.setMarkername(getMarkername());
				layer.setMarker_highname(getMarker_highname());
				break;
			case Layer.LINE: //polyline
				setLayerProperties(layer);
				break;
			case Layer.POLYGON: //polygon
				setLayerProperties(layer);
				layer.setFillcolor(getFillcolor());
				layer.setFilltransparency(getFilltransparency());
				layer.setFillcolor_high(getFillcolor_high());
				layer.setFilltransparency_high(getFilltransparency_high());
				break;
			}
			String name = getDisplayFieldName();
			// Only a display field the user picked overrides the layer's current one.
			if (name != null)
				layer.setDisplayFieldName(name);
			layer.setDisplayFieldNames(getFieldNames());
			layer.setCustomFormat(isCustomFormat());
			// Header, content and footer are copied only for the custom format. Otherwise the
			// layer keeps whatever it had.
			if(isCustomFormat()){
				layer.setHeader(getHeader());
				layer.setContent(getContent());
				layer.setFooter(getFooter());
			}
			layer.setAlias(getAlias());
		}

		/**
		 * The line values for the normal and high symbols, shared by the line and polygon cases.
		 */
		private void setLayerProperties(Layer layer){
			layer.setLinecolor(getLinecolor());
			layer.setLinewidth(getLinewidth());
			layer.setLinetransparency(getLinetransparency());

			layer.setLinecolor_high(getLinecolor_high());
			layer.setLinewidth_high(getLinewidth_high());
			layer.setLinetransparency_high(getLinetransparency_high());
		}
	}
	/**
	 * Edits one symbol. Two constructors build a color swatch, a transparency scale and an
	 * optional width spinner; the third builds a marker gallery. Being a static nested class, it
	 * works only from the values passed in.
	 */
	static class LayerSymbolControl extends Composite {
		Color color;
		int transparency;
		int width;
		private boolean showWidthSpinner;
		Image marker;
		File file;
		/**
		 * For lines and polygon outlines, with the width spinner shown.
		 */
		public LayerSymbolControl(Composite parent, int style, 
				Color color , int width, int transparency) {
			super(parent, style);
			this.color = color;
			this.width = width;
			this.transparency = transparency;
			showWidthSpinner = true;
			initialize();
		}
		/**
		 * For polygon fills. No spinner is shown, and width keeps its default of 0.
		 */
		public LayerSymbolControl(Composite parent, int style, Color color, int transparency) {
			super(parent, style);
			this.color = color;
			this.transparency = transparency;
			showWidthSpinner = false;
			initialize();
		}

		/**
		 * For points. The preview and gallery go in a new container under parent, beside this
		 * composite. This composite itself gets no children or layout from this constructor.
		 */
		public LayerSymbolControl(final Composite parent, int style, Image marker) {
			super(parent, style);
			this.marker = marker;
			final Composite container = new Composite(parent, SWT.NONE);
			container.setLayout(new GridLayout());
			container.setLayoutData(new GridData(GridData.FILL_BOTH));
			final Canvas canvas = new Canvas(container, SWT.NONE);
			canvas.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			canvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					// Reads the field on every paint, so the preview always shows the latest
					// picked marker.
					drawPoint(gc, canvas.getClientArea(), LayerSymbolControl.this.marker);
				}
			});
			Label label0 = new Label(container, SWT.HORIZONTAL|SWT.SEPARATOR);
			label0.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			final ScrolledComposite sc = new ScrolledComposite(container, SWT.V_SCROLL);
			GridData gd = new GridData();
			gd.heightHint = 350;
			gd.widthHint = 420;
			sc.setLayoutData(gd);
			final Composite composite = new Composite(sc, SWT.NONE);
			// The gallery is a grid of ten equal-width columns of thumbnail labels.
			GridLayout layout = new GridLayout(10, true);
			composite.setLayout(layout);
			// A thumbnail click makes its image the marker and its File the chosen file, then
			// repaints the preview.
			final Listener listener = new Listener() {
				public void handleEvent(Event e) {
					Label label = (Label) e.widget;
					LayerSymbolControl.this.marker = label.getImage();
					file = (File)label.getData();
					canvas.redraw();
				}
			};
			// Each thumbnail label owns the Image it shows, and this disposes it together with the
			// label.
			final Listener disposer = new Listener() {
				public void handleEvent(Event e) {
					Image image = ((Label) e.widget).getImage();
					// The chosen marker outlives the gallery, since the caller keeps it.
					if (image != null && image != LayerSymbolControl.this.marker)
						image.dispose();
				}
			};
			//loads every PNG marker found in the MapTips folder
			Runnable runnable = new Runnable() {
				public void run() {
					// If the folder is missing, the gallery stays empty, and the marker and file
					// keep their starting values.
					File folder = new File(maptipsfolder);
					if(folder.exists()){
						File[] files = folder.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								// The match ignores case, so "Pin.PNG" is listed just like
								// "pin.png".
								return name.toLowerCase().endsWith(".png");
							}
						});
						for (int i = 0;i<files.length;i++){
							try {
								FileInputStream in = new FileInputStream(files[i]);
								Image image;
								try {
									image = new Image(getDisplay(), in);
								} finally {
									try {
										in.close();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
								}
								Label label = new Label(composite, SWT.NONE);
								label.setImage(image);
								label.setData(files[i]);
								label.addListener(SWT.MouseUp, listener);
								label.addListener(SWT.Dispose, disposer);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
			// Runs the loading on the UI thread and shows a busy cursor until it finishes.
			BusyIndicator.showWhile(getDisplay(), runnable);
			sc.setContent(composite);
			// Computed after the thumbnails are added, so the vertical scrollbar covers the whole
			// gallery.
			sc.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			sc.setExpandHorizontal(true);
			sc.setExpandVertical(true);
		}

		/**
		 * Lays out two columns: the color swatch, the transparency scale with a percent label
		 * under it, and, for outlines, the width spinner. Each widget writes its value into the
		 * matching field as it changes.
		 */
		private void initialize() {
			setLayoutData(new GridData(GridData.FILL_BOTH));
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 10;
			layout.marginWidth = 10;
			setLayout(layout);			
			Label label = new Label(this, SWT.NONE);
			label.setText(Messages.getString("LayerDefinitionControl.24"));
			final Canvas canvas = new Canvas(this, SWT.NONE);
			canvas.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent event) {
					GC gc = event.gc;
					Rectangle rect = canvas.getClientArea();
					gc.setBackground(color);
					gc.fillRectangle(rect);
				}
			});
			canvas.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					ColorDialog dialog = new ColorDialog(canvas.getShell());
					// A null result means the color dialog was cancelled, so the color stays as it
					// was.
					RGB rgb = dialog.open();
					if (rgb != null) {
						color = new Color(getDisplay(), rgb);
						canvas.redraw();
					}
				}
			});
			Label label1 = new Label(this, SWT.NONE);
			label1.setText(Messages.getString("LayerDefinitionControl.25"));
			final Scale scale = new Scale(this, SWT.HORIZONTAL);
			// The scale keeps its default 0 to 100 range, so the stored transparency reads as a
			// percentage.
			scale.setSelection(transparency);
			// The empty label fills the first column, which puts the percent label under the
			// scale.
			new Label(this, SWT.NONE);
			final Label label2 = new Label(this, SWT.NONE);
			// The trailing spaces widen the label's first computed size, which leaves room for
			// longer values set later.
			label2.setText(String.valueOf(scale.getSelection())+"%   ");
			label2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			scale.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					Scale scale = (Scale)e.widget;
					transparency = scale.getSelection();
					label2.setText(String.valueOf(transparency)+"%");
				}
				public void widgetDefaultSelected(SelectionEvent e) {					
				}
			});
			if(showWidthSpinner){
				Label label4 = new Label(this, SWT.NONE);
				label4.setText(Messages.getString("LayerDefinitionControl.28"));
				Spinner spinner = new Spinner(this, SWT.V_SCROLL);
				// Shows the incoming width. Later spinner changes reach the width field through
				// the modify listener.
				spinner.setSelection(width);
				spinner.setMinimum(1);
				spinner.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						width = ((Spinner)e.widget).getSelection();
					}
				});
			}
		}
		public Color getColor() {
			return color;
		}
		public int getTransparency() {
			return transparency;
		}
		public int getWidth() {
			return width;
		}
		public Image getMarker() {
			return marker;
		}
		public File getFile() {
			return file;
		}
	}
	/**
	 * An inner class, so it can read the outer control's layer type to choose which controls to
	 * build. It holds the incoming values, and those values come back unchanged from the getters
	 * when the dialog is cancelled.
	 */
	class LayerSymbolDialog extends TrayDialog {
		private Color color;
		private int transparency;
		private int width;
		private Color color2;
		private int transparency2;
		private LayerSymbolControl control;
		private LayerSymbolControl control2;
		private Image marker;
		private File file;
		/**
		 * Line symbol dialog
		 * <p>
		 * @param shell
		 * @param color
		 * @param width
		 * @param transparency
		 * <p>
		 * @see org.eclipse.jface.dialogs.Dialog#Dialog(Shell)
		 */
		protected LayerSymbolDialog(Shell shell, Color color, int width, int transparency) {
			super(shell);
			setShellStyle(getShellStyle() | SWT.RESIZE);
			this.color = color;
			this.width = width;
			this.transparency = transparency;
		}
		public Image getMarker() {
			return marker;
		}
		public File getFile() {
			return file;
		}
		/**
		 * Polygon symbol dialog
		 * <p>
		 * @param shell
		 * @param color
		 * @param width
		 * @param transparency
		 * @param color2
		 * @param transparency2
		 * <p>
		 * @see org.eclipse.jface.dialogs.Dialog#Dialog(Shell)
		 */
		protected LayerSymbolDialog(Shell shell, Color color, int width,
				int transparency, Color color2, int transparency2) {
			super(shell);
			setShellStyle(getShellStyle() | SWT.RESIZE);
			this.color = color;
			this.width = width;
			this.transparency = transparency;
			this.color2 = color2;
			this.transparency2 = transparency2;
		}
		/**
		 * 
		 * Point symbol dialog
		 * <p>
		 * @param shell
		 * @param marker
		 * <p>
		 * @see org.eclipse.jface.dialogs.Dialog#Dialog(Shell)
		 */
		protected LayerSymbolDialog(Shell shell, Image marker) {
			super(shell);
			setShellStyle(getShellStyle() | SWT.RESIZE);
			this.marker = marker;
		}
		/**
		 * Reads from the controls before super.okPressed closes the dialog. control2 exists only
		 * for polygons, which is why it is read only in that case.
		 */
		protected void okPressed() {
			if (layer.getType() == Layer.POINT) {
				marker = control.getMarker();
				file = control.getFile();
			}else{
				color = control.getColor();
				width = control.getWidth();
				transparency = control.getTransparency();
				if (layer.getType() == Layer.POLYGON) {
					color2 = control2.getColor();
					transparency2 = control2.getTransparency();
				}	
			}
			super.okPressed();
		}

		/**
		 * Builds a marker gallery for points, a single outline control for lines, and for polygons
		 * a folder with an outline tab and a fill tab.
		 */
		protected Control createDialogArea(Composite parent) {
			getShell().setText(Messages.getString("LayerDefinitionControl.29"));
			switch (layer.getType()) {
			case Layer.POINT: //point
				control = new LayerSymbolControl(parent, SWT.NONE, marker);
				break;
			case Layer.LINE: //polyline
				control = new LayerSymbolControl(parent, SWT.NONE, color, width, transparency);
				break;
			case Layer.POLYGON: //polygon
				TabFolder folder = new TabFolder(parent, SWT.TOP);
				folder.setLayoutData(new GridData(GridData.FILL_BOTH));
				TabItem tab = new TabItem(folder, SWT.NONE);
				control = new LayerSymbolControl(folder, SWT.NONE, color, width, transparency);
				tab.setText(Messages.getString("LayerDefinitionControl.30"));
				tab.setControl(control);
				TabItem tab2 = new TabItem(folder, SWT.NONE);
				// The fill control uses the constructor without a width spinner, since only the
				// outline has a width.
				control2 = new LayerSymbolControl(folder, SWT.NONE, color2, transparency2);
				tab2.setText(Messages.getString("LayerDefinitionControl.31"));
				tab2.setControl(control2);
				break;
			}
			// The returned area is the superclass's own composite, created in the same parent as
			// the symbol controls.
			return super.createDialogArea(parent);
		}
		public Color getColor() {
			return color;
		}
		public int getWidth() {
			return width;
		}
		public int getTransparency() {
			return transparency;
		}
		public int getTransparency2() {
			return transparency2;
		}
		public Color getColor2() {
			return color2;
		}
	}
}
