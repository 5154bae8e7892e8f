package com.esri.arcgis.server.core;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's bundle activator. It keeps the bundle (whose icons the dialogs and tree entries load)
 * and the dialog settings, which remember the last server connection between sessions.
 */
public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.esri.arcgis.server.core"; //$NON-NLS-1$
	private static final String SETTINGS_FILE = "dialog_settings.xml"; //$NON-NLS-1$

	private static Activator plugin;
	private Bundle bundle;
	private File settingsFile;
	private IDialogSettings dialogSettings;

	public void start(BundleContext context) throws Exception {
		bundle = context.getBundle();
		settingsFile = context.getDataFile(SETTINGS_FILE);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		if (dialogSettings != null && settingsFile != null)
			dialogSettings.save(settingsFile.getAbsolutePath());
		plugin = null;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * The settings are read from the bundle's data area on first use and written back when the
	 * bundle stops.
	 */
	public IDialogSettings getDialogSettings() {
		if (dialogSettings == null) {
			dialogSettings = new DialogSettings("Workbench"); //$NON-NLS-1$
			if (settingsFile != null && settingsFile.exists()) {
				try {
					dialogSettings.load(settingsFile.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return dialogSettings;
	}
}
