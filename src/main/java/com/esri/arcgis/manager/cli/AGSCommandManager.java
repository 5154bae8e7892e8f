package com.esri.arcgis.manager.cli;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

/** Runs script files of the command line in the scripting engine their file name names. */
public class AGSCommandManager extends BSFManager {

    private static AGSCommandManager instance;

    public static synchronized AGSCommandManager getInstance() {
        if (instance == null) {
            instance = new AGSCommandManager();
        }
        return instance;
    }

    /** Runs the script text read from the file, in the language its name gives. */
    public Object exec(String fileName, int lineNo, int columnNo, String script) throws BSFException {
        String lang = getLangFromFilename(fileName);
        exec(lang, fileName, lineNo, columnNo, script);
        return null;
    }
}
