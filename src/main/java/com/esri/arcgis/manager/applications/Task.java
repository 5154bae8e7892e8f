/*
 * Holds one task menu entry: name, title, class name and folder. All four are set once by the
 * constructor and only read afterwards, and none is checked, so any of them may be null.
 */
package com.esri.arcgis.manager.applications;

/** A task of a web application's task menu. */
public class Task {

    private final String name;
    private final String title;
    private final String className;
    private final String folder;

    public Task(String name, String title, String className, String folder) {
        this.name = name;
        this.title = title;
        this.className = className;
        this.folder = folder;
    }

    public String getName() { return name; }
    public String getTitle() { return title; }
    public String getClassName() { return className; }
    public String getFolder() { return folder; }
}
