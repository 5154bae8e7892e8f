/*
 * Holds the default line, border, fill and icon styling shared by graphic symbols, plus helpers
 * that convert colors between hex and comma-separated RGB text. The public static defaults start
 * from their field initializers and are then overwritten once, when the class loads, from a
 * properties resource found through the current thread's context class loader. Subclasses supply
 * the geometry type and the XML reading and writing through the abstract methods. Two private
 * helpers build the string constants by XOR-ing characters with keys chosen by position.
 */
package com.esri.arcgis.manager.applications;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Class that defines basic graphic symbol properties to be used for graphic selection and highlighting.
 *
 */
public abstract class Symbol implements XmlSerializable
{

	/**
	 * Shared by every subclass; the static block below uses it for its load warnings.
	 */
	protected static Logger logger = Logger.getLogger(Symbol.class.getName());

	public static final String LINE_COLOR = "lineColor";
	public static final String LINE_WIDTH = "lineWidth";
	public static final String LINE_TRANSPARENCY = "lineTransparency";
	public static final String BORDER_COLOR = "borderColor";
	public static final String BORDER_WIDTH = "borderWidth";
	public static final String BORDER_TRANSPARENCY = "borderTransparency";
	public static final String FILL_COLOR = "fillColor";
	public static final String FILL_TRANSPARENCY = "fillTransparency";
	public static final String HIGHLIGHT_LINE_COLOR = "highlightLineColor";
	public static final String HIGHLIGHT_LINE_WIDTH = "highlightLineWidth";
	public static final String HIGHLIGHT_LINE_TRANSPARENCY = "highlightLineTransparency";
	public static final String HIGHLIGHT_BORDER_COLOR = "highlightBorderColor";
	public static final String HIGHLIGHT_BORDER_WIDTH = "highlightBorderWidth";
	public static final String HIGHLIGHT_BORDER_TRANSPARENCY = "highlightBorderTransparency";
	public static final String HIGHLIGHT_FILL_COLOR = "highlightFillColor";
	public static final String HIGHLIGHT_FILL_TRANSPARENCY = "highlightFillTransparency";
	public static final String ICON = "icon";
	public static final String HIGHLIGHT_ICON = "highlightIcon";
	/**
	 * These defaults are mutable statics, so a value set here only survives if the properties load
	 * below fails before reaching that field's assignment.
	 */
	public static String defaultLineColor = xorToString(xorChars(""));
	public static String defaultHighlightLineColor = xorToString(xorChars(""));
	public static int defaultLineWidth = 5;
	public static int defaultHighlightLineWidth = 5;
	public static String defaultBorderColor = xorToString(xorChars(""));
	public static String defaultHighlightBorderColor = xorToString(xorChars(""));
	public static int defaultBorderWidth = 2;
	public static int defaultHighlightBorderWidth = 2;
	public static double defaultLineTransparency = 0.75;
	public static double defaultHighlightLineTransparency = 0.75;
	public static double defaultBorderTransparency = 0.8;
	public static double defaultHighlightBorderTransparency = 0.8;
	public static String defaultFillColor = xorToString(xorChars(""));
	public static String defaultHighlightFillColor = xorToString(xorChars(""));
	public static double defaultFillTransparency = 0.5;
	public static double defaultHighlightFillTransparency = 0.5;
	public static String defaultIcon = xorToString(xorChars(""));
	public static String defaultHighlightIcon = xorToString(xorChars(""));
	/**
	 * Must be declared above the static block, because static initializers run in textual order
	 * and the block reads this name.
	 */
	public static String SYMBOL_PROPERTIES_FILE_NAME = xorToString(xorChars(""));
	static
	{
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		InputStream symbolPropertiesStream = null;
		try
		{
			Properties symbolProperties = new Properties();
			// If no resource has this name the stream is null, load throws NullPointerException,
			// and the Throwable handler catches it, leaving every default at its initializer.
			symbolPropertiesStream = classLoader.getResourceAsStream(SYMBOL_PROPERTIES_FILE_NAME);
			symbolProperties.load(symbolPropertiesStream);
			defaultLineColor = symbolProperties.getProperty(LINE_COLOR);
			defaultHighlightLineColor = symbolProperties.getProperty(HIGHLIGHT_LINE_COLOR);
			// Assignments run in order, so a missing key (null passed to parseInt) or a malformed
			// number stops here; fields assigned earlier keep their loaded values and later ones
			// keep their initializers.
			defaultLineWidth = Integer.parseInt(symbolProperties.getProperty(LINE_WIDTH));
			defaultHighlightLineWidth = Integer.parseInt(symbolProperties.getProperty(HIGHLIGHT_LINE_WIDTH));
			defaultBorderColor = symbolProperties.getProperty(BORDER_COLOR);
			defaultHighlightBorderColor = symbolProperties.getProperty(HIGHLIGHT_BORDER_COLOR);
			defaultBorderWidth = Integer.parseInt(symbolProperties.getProperty(BORDER_WIDTH));
			defaultHighlightBorderWidth = Integer.parseInt(symbolProperties.getProperty(HIGHLIGHT_BORDER_WIDTH));
			defaultLineTransparency = Double.parseDouble(symbolProperties.getProperty(LINE_TRANSPARENCY));
			defaultHighlightLineTransparency = Double.parseDouble(symbolProperties.getProperty(HIGHLIGHT_LINE_TRANSPARENCY));
			defaultBorderTransparency = Double.parseDouble(symbolProperties.getProperty(BORDER_TRANSPARENCY));
			defaultHighlightBorderTransparency = Double.parseDouble(symbolProperties.getProperty(HIGHLIGHT_BORDER_TRANSPARENCY));
			defaultFillColor = symbolProperties.getProperty(FILL_COLOR);
			defaultHighlightFillColor = symbolProperties.getProperty(HIGHLIGHT_FILL_COLOR);
			defaultFillTransparency = Double.parseDouble(symbolProperties.getProperty(FILL_TRANSPARENCY));
			defaultHighlightFillTransparency = Double.parseDouble(symbolProperties.getProperty(HIGHLIGHT_FILL_TRANSPARENCY));
			defaultIcon = symbolProperties.getProperty(ICON);
			defaultHighlightIcon = symbolProperties.getProperty(HIGHLIGHT_ICON);
		}
		catch (FileNotFoundException e)
		{
			logger.log(Level.WARNING, xorToString(xorChars("")) + SYMBOL_PROPERTIES_FILE_NAME + xorToString(xorChars("")));
			e.printStackTrace();
		}
		catch (IOException e)
		{
			logger.log(Level.WARNING, xorToString(xorChars("")) + SYMBOL_PROPERTIES_FILE_NAME + xorToString(xorChars("")));
			e.printStackTrace();
		}
		catch (Throwable t)
		{
			// Catches failures the two handlers above miss, such as a null stream or a
			// NumberFormatException, so class initialization never fails because of the properties
			// resource.
			t.printStackTrace();
		}
		finally
		{
			// The stream is closed here rather than in the try so it is released on every path; a
			// failed close is only printed.
			if (symbolPropertiesStream != null)
			{
				try
				{
					symbolPropertiesStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Create a symbol
	 */
	public Symbol()
	{

	}

	/**
	 * Return the type of symbol
	 */
	abstract public GeometryType getType();

	/**
	 * Deserialize the symbol from xml
	 * @param symbolElement  the xml element
	 */
	public abstract void fromXml(Element symbolElement);

	/**
	 * Serialize the symbol to xml
	 * @param rootElement	the xml element
	 */
	public abstract void toXml(Element rootElement);

	/**
		 * Utility method to convert color from hex #ff0000 to rgb (255,0,0) for web applications
		 * @param hex color in (#ffffff) hex format
		 * @return color in (255,255,255) rgb format. Returns an empty string if hex is null or blank.
		 */
		public static String toRgb(String hex)
		{
			// Color.decode also accepts forms such as "0xff0000"; text it cannot parse throws
			// NumberFormatException, which is not caught here.
			if (hex == null || hex.trim().length() == 0)
				return "";
			Color color = Color.decode(hex);
			// For example, "#ff0000" gives red 255, green 0 and blue 0, so the result is
			// "255,0,0".
			return color.getRed()+","+color.getGreen()+","+color.getBlue();
		}
		
		/**
		 * Utility method to convert color from rgb (255,0,0) to hex #ff0000 for web applications
		 * @param rgb color in (255,255,255) rgb format
		 * @return color in (#ffffff) hex format. Returns an empty string if rgb is null or blank.
		 */
		public static String toHex(String rgb)
		{
			if (rgb == null || rgb.trim().length() == 0)
				return "";
			String[] colors = rgb.split(",");
			// Parts are parsed without trimming, so "255, 0, 0" throws NumberFormatException;
			// fewer than three parts throws ArrayIndexOutOfBoundsException, and a component
			// outside 0 to 255 makes the Color constructor throw IllegalArgumentException.
			Color color = new Color(Integer.parseInt(colors[0]),Integer.parseInt(colors[1]),Integer.parseInt(colors[2]));
			// Masking drops the alpha byte, and OR-ing in 0x1000000 forces seven hex digits so
			// that dropping the first one keeps leading zeros: "0,0,255" gives 0x10000ff,
			// "10000ff", then "#0000ff".
			return "#"+Integer.toHexString(color.getRGB() & 0xffffff | 0x1000000).substring(1);
		}
		/**
		 * Returns the characters of str unchanged unless there is exactly one, which is XOR-ed
		 * with 0x1c before being passed to xorToString.
		 */
		private static char[] xorChars(String str){
		    // chars of str
		    char chars[] = str.toCharArray();
		    
		    // a single-character string is masked with its own key
		    if (chars.length == 1){
		        chars[0] ^= 0x1c;
		    }
		    
		    return chars;
		}
		private static String xorToString(char[] ks){
		    StringBuilder builder = new StringBuilder();
		    
		    // buffer holding the current decoded char
		    char[] d = {' '};
		    
		    // Each character is XOR-ed with a key chosen by its index modulo 5 (9, 53, 86, 34,
		    // then 28); index 7, for instance, uses 86, and applying the same key twice restores
		    // the character.
		    for (int pk = 0; pk < ks.length;++pk){
		        // the key changes on each iteration based on the position
		        int key = 0;
		        switch (pk%5){
		            case 0:  key = 9; break;
		            case 1:  key = 53; break;
		            case 2:  key = 86; break;
		            case 3:  key = 34; break;
		            default: key = 28; break;
		        }
		        d[0] = (char) (ks[pk] ^ key);
		        builder.append(d);
		    }
		    
		    // Interning returns the canonical String instance, so equal results share one object
		    // across all the constants built here.
		    return builder.toString().intern();
		}
}
