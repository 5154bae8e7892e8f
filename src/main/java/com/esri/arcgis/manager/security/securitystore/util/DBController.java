/*
 * Starts, stops and queries a database server through DBServerUtil, exposing those three calls as
 * a management bean. Main starts the server with a built-in default name.
 */
package com.esri.arcgis.manager.security.securitystore.util;

public class DBController implements DBControllerMBean {
    private static final String defaultDbName = decode("");

    // Reverses the XOR masking applied to the string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so each character's result depends on its
            // position as well as its value.
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void startDB(String dbName) {
        DBServerUtil dbInfo = null;
        // A null name falls back to DBServerUtil's no-argument get instead of a named lookup.
        if (dbName != null) {
            dbInfo = DBServerUtil.get(dbName);
        } else {
            dbInfo = DBServerUtil.get();
        }

        dbInfo.startDB();
    }

    @Override
    public void stopDB(boolean quiet) {
        // StopDB and isStarted both use the no-argument get, whatever name startDB received.
        DBServerUtil.get().stopDB(quiet);
    }

    @Override
    public boolean isStarted() {
        return DBServerUtil.get().isStarted();
    }

    public static void main(String[] args) {
        DBController controller = new DBController();
        controller.startDB(defaultDbName);
    }
}
