package com.esri.arcgis.webgis;

/**
 * How a component is backed up or restored: a full backup, an incremental one on top of the last
 * full backup, or the component's own backup operation.
 */
public enum BackupRestoreMode {
    FULL, INCREMENTAL, BACKUP;

    public static int flowState;
}
