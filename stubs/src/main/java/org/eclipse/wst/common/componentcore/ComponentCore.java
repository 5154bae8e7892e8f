// Stand-in for WTP's ComponentCore (the served modulecore jar is from 2007 and needs a running WTP
// workspace): the web component of a project, whose root is the folder that the project's
// .settings/org.eclipse.wst.common.component deploys to "/" (WebContent when that file is absent).
package org.eclipse.wst.common.componentcore;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;

public class ComponentCore {
	private static final Pattern ROOT = Pattern.compile("deploy-path=\"/\"\\s+source-path=\"/?([^\"]+)\"");

	public static IVirtualComponent createComponent(IProject project) {
		String root = "WebContent";
		try {
			java.io.File settings = project.getFile(".settings/org.eclipse.wst.common.component").getLocation().toFile();
			if (settings.exists()) {
				Matcher m = ROOT.matcher(Files.readString(settings.toPath()));
				if (m.find())
					root = m.group(1);
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		IContainer folder = project.getFolder(root);
		IVirtualFolder virtualFolder = () -> folder;
		return () -> virtualFolder;
	}
}
