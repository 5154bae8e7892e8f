package com.esri.arcgis.manager.cli;

import java.io.PrintStream;
import java.util.List;

/** The help of one command of the command line: its name, its text and the names of its arguments. */
public class AGSCommandHelp {

    private final String command;
    private final String helpText;
    private final List parameters;

    public AGSCommandHelp(String command, String helpText, List parameters) {
        this.command = command;
        this.helpText = helpText;
        this.parameters = parameters;
    }

    private String usage() {
        StringBuilder sb = new StringBuilder(command);
        if (parameters != null) {
            for (Object p : parameters) {
                sb.append(" <").append(p).append('>');
            }
        }
        return sb.toString();
    }

    public void printUsageString() {
        System.out.println("Usage: " + usage());
    }

    public void printHelpString(PrintStream out) {
        out.println(usage());
        out.println("    " + helpText);
    }
}
