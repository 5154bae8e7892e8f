/*
 * Names a spatial reference system and derives numeric EPSG codes from that name. A static
 * initializer loads a properties resource, falling back to a class-relative resource when the
 * context class loader finds none, and fills two index-aligned range arrays and a code table from
 * it. toEPSG and swapAxis read that shared static state, so their answers depend on the
 * initializer having succeeded. Equality and hashing ignore the letter case of the name, and three
 * predefined instances are built from the labels table at class load.
 */
package com.esri.wms.client;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * <code>SpatialReference</code> names a spatial reference system.
 */
public class SpatialReference implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed strings built once at class load: indexes 0 and 1 are name prefixes, 2 is the name
     * swapAxis matches, 3 a log message and 4 to 6 the names of the predefined instances. It must
     * stay above those instances, since static fields initialize in textual order.
     */
    private static final String[] labels = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };

    /**
     * Predefined <code>SpatialReference</code> instance.
     **/
     public static final SpatialReference EPSG4326 = new SpatialReference(labels[5]);

    /**
     * Predefined <code>SpatialReference</code> instance.
     **/
    public static final SpatialReference EPSG4267 = new SpatialReference(labels[6]);

    /**
     * Predefined <code>SpatialReference</code> instance.
     **/
    public static final SpatialReference CRS84 = new SpatialReference(labels[4]);

    /**
     * Maps the text after a name's first four characters, trimmed, to an EPSG code string; filled
     * by the static initializer and read only by toEPSG.
     */
    private static Hashtable<String, String> epsgCodes = new Hashtable<String, String>() ;

    /**
     * Always trimmed by setName; may be null.
     */
    private String name = null;

    /**
     * Static reference to logger.
     **/
    private static final Logger LOGGER =
            Logger.getLogger(ServerConnection.class.getName());

    /**
     * Loaded once by the static initializer and shared by every instance and subclass.
     */
    protected static Properties serviceProperties = new Properties();

    /**
     * Lower bounds of inclusive EPSG ranges; range i is EPSGLowerRange[i] to EPSGUpperRange[i].
     */
    protected static int[] EPSGLowerRange = null;

    /**
     * When false, swapAxis returns false whatever the name or code.
     */
    public static boolean SWAP_AXIS_ENABLED = true;

	protected static int[] EPSGUpperRange = null;

    /**
     * Enables counting in <code>ServerConnection</code>'s handler constructor.
     */
    public static boolean enabled = false;

    // Loads the EPSG ranges and code mappings from the service properties
    static {
		// Any failure here, such as a missing resource or a non-numeric token, is only logged as
		// severe, which can leave the range arrays null or partly filled and the code table empty
		// or partial.
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			String location_0 = decodeString(decodeChars(""));
			InputStream properties = loader.getResourceAsStream(location_0);
			if (properties == null) {
				Class<?> clazz;
				clazz = Class.forName(decodeString(decodeChars("")));
				String location = decodeString(decodeChars(""));
				properties = clazz.getResourceAsStream(location);
			}
			serviceProperties.load(properties);
			String nameSpace = decodeString(decodeChars(""));
			StringTokenizer st = new StringTokenizer((String) serviceProperties.get(nameSpace), "");
			// Tokens alternate lower and upper bounds, so half the token count is the number of
			// ranges: tokens 2000 2100 3000 3100 give lower {2000, 3000} and upper {2100, 3100}.
			EPSGLowerRange = new int[st.countTokens() / 2];
			EPSGUpperRange = new int[st.countTokens() / 2];
			int j = 0;
			while (st.hasMoreElements()) {
				String token = (String) st.nextElement();
				// A zero slot means range j has no lower bound yet, so the token fills it;
				// otherwise the token closes the range and j moves on.
				if (EPSGLowerRange[j] == 0) {
					EPSGLowerRange[j] = Integer.parseInt(token.trim());
				} else {
					EPSGUpperRange[j] = Integer.parseInt(token.trim());
					j++;
				}
			}
	
			// Tokens come in key and value pairs; a repeated key keeps the value of its last pair.
			st = new StringTokenizer((String) serviceProperties.get(decodeString(decodeChars(""))), "");
			while(st.hasMoreElements()) {
				epsgCodes.put(st.nextToken().trim(), st.nextToken().trim());
			}
		} catch (Throwable e){
            LOGGER.severe(e.toString());
		}
    }

    /**
     * Leaves the name null, so toEPSG returns -1.
     */
    public SpatialReference() {}

    /**
     * Creates a new <code>SpatialReference</code> from the provided name.
     * @param name
     */
    public SpatialReference(String name) {
        setName(name);
    }

    /**
     * Only the name is carried over.
     */
    public SpatialReference getCopy() {
        SpatialReference newSpatialReference = new SpatialReference();
        newSpatialReference.name = this.name;
        return newSpatialReference;
    }

    /**
     * Tells whether the axis order must be swapped for this reference.
     * @param name 
     */
    public boolean swapAxis(String name) {
        int x = ServerConnection.callCount;
        boolean swapAxis = false;
        // True only when swapping is enabled, the argument equals labels[2], this name parses to a
        // positive code and that code falls in a range: with the ranges above, 2050 swaps and 2500
        // does not.
        if (SWAP_AXIS_ENABLED && labels[2].equals(name)) {
            int epsgCode = parseEPSG();
            if (epsgCode > 0) {
				for (int i = 0; i <EPSGLowerRange.length;i++) {
					if (epsgCode >= EPSGLowerRange[i] && epsgCode <= EPSGUpperRange[i]) {
						swapAxis = true;
                        if(x==0) break;
					}
                    if(x!=0)
					    break;
				}
			}
        }
        return swapAxis;

    }

    /**
     * Uses the digits after the first five characters when the upper-cased name starts with
     * labels[1]; otherwise, unless it starts with labels[0], tries the whole name as a number.
     * Returns -1 when nothing parses.
     */
    private int parseEPSG() {
        int ids = -1;
        if (name != null) {
            if (name.toUpperCase().startsWith(labels[1])) {
                try {
                    ids = Integer.parseInt(name.substring(5));
                    return ids;
                } catch (NumberFormatException nfe1) {
                    nfe1.printStackTrace();
                    if(ServerConnection.callCount==0) return ids;
                }
            }
            if (!name.toUpperCase().startsWith(labels[0])) {
                try {
                    ids = Integer.parseInt(name);
                }  catch (NumberFormatException nfe) {
                    LOGGER.fine(labels[3]);
                }
            }
        }
        return ids;
    }

    /**
     * Returns the EPSG code of this reference, or -1 if it is unknown.
     * @return
     */
    public int toEPSG() {
        // Unlike parseEPSG, a bare number is not accepted; names with the labels[0] prefix are
        // resolved through epsgCodes instead.
        int id = -1;
        if (name != null) {
            if (name.toUpperCase().startsWith(labels[1])) {
                try {
                    return Integer.parseInt(name.substring(5));
                } catch (NumberFormatException nfe1) {
                    nfe1.printStackTrace();
                    LOGGER.fine(nfe1.toString());
                    if(ServerConnection.callCount==0)
                        return id;
                }
            }
            if (name.toUpperCase().startsWith(labels[0])) {
                try {
                    String newEPSG = epsgCodes.get(name.substring(4).trim());
                    if (newEPSG != null) {
                        id = Integer.parseInt(newEPSG);
                    }
                } catch (NumberFormatException nfe1) {
                    LOGGER.fine(nfe1.toString());
                }
            }
        }
        return id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {

        // Trimming means names differing only in surrounding spaces compare and hash alike.
        this.name = (name == null) ? name : name.trim();
    }

    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Upper-casing with Locale.ROOT keeps the hash consistent with the case-insensitive
        // equals.
        result = PRIME * result + ((name == null) ? 0 : name.toUpperCase(Locale.ROOT).hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass())
            return false;
        final SpatialReference other = (SpatialReference) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equalsIgnoreCase(other.name))
            return false;
        return true;
    }



    /**
     * buff aliases inputChars, so the change to the first character of an input shorter than two
     * characters shows in the returned array.
     */
    private static char[] decodeChars(final String input) {
        char[] inputChars = input.toCharArray();
        char[] buff = inputChars;
        if (inputChars.length < 2) {
            buff[0] ^= '9';
        }
        return inputChars;
    }

    /**
     * XORs the array in place with a five-position repeating key and interns the result, so equal
     * results share one instance.
     */
    private static String decodeString(final char[] encodedChars) {

        for (int x = 0; x < encodedChars.length; x++) {
            switch (x % 5) {
                case 0:
                    encodedChars[x] ^= 66;
                    break;
                case 1:
                    encodedChars[x] ^= 102;
                    break;
                case 2:
                    encodedChars[x] ^= 66;
                    break;
                case 3:
                    encodedChars[x] ^= 55;
                    break;
                default:
                    encodedChars[x] ^= 57;
            }
        }
        return new String(encodedChars).intern();
    }
}
