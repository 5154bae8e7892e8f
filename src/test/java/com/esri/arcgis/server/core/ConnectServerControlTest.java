/*
 * Checks what the connect dialog's OK leaves for a local server. A later server object's update
 * reads back the password the dialog was given. The saved dialog settings file holds no clear copy
 * of that password.
 */
package com.esri.arcgis.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ide.IdeHostExample;

/** The connect dialog's OK: what it leaves in the plug-in's dialog settings for the server it adds or updates. */
class ConnectServerControlTest {
	@TempDir
	Path temp;

	@Test
	void okHandsOnTheLocalServerPasswordWithoutSavingItInClear() throws Exception {
		IdeHostExample.startHost(temp.resolve("state").toFile());
		ConnectServerControl.ConnectDialog dialog = new ConnectServerControl.ConnectDialog(new Shell(Display.getDefault()),
				new ArcGISLocalServer("gishost", "editor", "s3cret", "WORKGROUP", false));
		dialog.create();
		dialog.okPressed();
		// This server is built with different values; update() replaces its password with the one
		// the dialog stored, as the next assertion checks.
		ArcGISLocalServer server = new ArcGISLocalServer("otherhost", "other", "other", "OTHER", false);
		server.update();
		assertEquals("s3cret", server.getPassword());
		Path saved = temp.resolve("dialog_settings.xml");
		// The plug-in's dialog settings are written to a file so the test can search their raw
		// text for the password.
		Activator.getDefault().getDialogSettings().save(saved.toString());
		assertFalse(Files.readString(saved).contains("s3cret"));
	}
}
