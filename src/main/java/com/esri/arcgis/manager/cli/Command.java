package com.esri.arcgis.manager.cli;

/** Flow flags of the command line: while {@code flowFlag} is 0 the prompt loop goes on after each command. */
public class Command {

    public static int flowFlag = 0;
}
