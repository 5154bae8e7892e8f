// IDE host example (stand-in for the IDE workbench, which is not started here): does the host's part for
// the web-application configuration plug-in (part 004). It starts the plug-in's Activator with a bundle
// whose entries are the class path, keeps the host's preferences (example/ide/preferences.properties) and
// the project preference scope in memory, hands the plug-in a project over a folder on disk with an
// editor open on its faces-config.xml, creates the display and shell, and runs one of the plug-in's
// starts:
//   add-services          AddServiceAction (the editor action "Add GIS Services...")
//   web-context           ArcGISFacesAction (the editor action "Add Web Context")
//   task <type>           TaskControl.Dialog for print, query, search, findaddress, findplace,
//                         geoprocessing or editing
// Usage: IdeHostExample [project folder] [start ...]. Without a folder, the sample JSF project
// (example/ide/mapapp) is copied to target/ide-sample/mapapp first and used.
package example.ide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import com.esri.arcgis.server.core.Activator;
import com.esri.arcgis.server.core.AddServiceAction;
import com.esri.arcgis.server.core.ArcGISFacesAction;
import com.esri.arcgis.server.core.TaskControl;

public class IdeHostExample {
	static final List<String> TASKS = Arrays.asList("", "print", "query", "search", "findaddress", "findplace",
			"geoprocessing", "editing");

	public static void main(String[] args) throws Exception {
		int a = args.length > 0 && new File(args[0]).isDirectory() ? 1 : 0;
		String start = args.length > a ? args[a] : "add-services";
		int task = start.equals("task") && args.length > a + 1 ? TASKS.indexOf(args[a + 1]) : -1;
		if (!start.equals("add-services") && !start.equals("web-context") && task <= 0) {
			System.err.println("Usage: IdeHostExample [project folder] [add-services | web-context | task <type>], types "
					+ TASKS.subList(1, TASKS.size()));
			return;
		}
		File folder = a == 1 ? new File(args[0]) : copySample(new File("target/ide-sample/mapapp"));
		startHost(new File(folder.getParentFile(), ".ide-state"));
		IProject project = project(folder);
		IFile facesConfig = project.getFile("WebContent/WEB-INF/faces-config.xml");
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("IDE host example: " + project.getName());
		try {
			if (start.equals("add-services")) {
				AddServiceAction action = new AddServiceAction();
				action.setActiveEditor(null, editor(facesConfig, shell));
				action.run(null);
			} else if (start.equals("web-context")) {
				ArcGISFacesAction action = new ArcGISFacesAction();
				action.setActiveEditor(null, editor(facesConfig, shell));
				action.run(null);
			} else {
				TaskControl.Dialog dialog = new TaskControl.Dialog(shell, project, task);
				if (dialog.open() == 0)
					System.out.println("Task " + dialog.getTaskId() + " on " + dialog.getResourceId());
			}
		} finally {
			display.dispose();
			stopHost();
		}
		System.out.println("Faces config: " + facesConfig.getLocation());
	}

	private static Activator activator;
	private static BundleContext context;

	/** Starts the plug-in's bundle and gives the runtime a preferences service. */
	public static synchronized void startHost(File stateFolder) throws Exception {
		if (activator != null)
			return;
		stateFolder.mkdirs();
		Bundle bundle = proxy(Bundle.class, (p, m, x) -> m.getName().equals("getEntry")
				? IdeHostExample.class.getClassLoader().getResource(x[0].toString().replaceFirst("^/", ""))
				: m.getName().equals("getSymbolicName") ? Activator.PLUGIN_ID : defaultValue(p, m, x));
		context = proxy(BundleContext.class, (p, m, x) -> m.getName().equals("getBundle") ? bundle
				: m.getName().equals("getDataFile") ? new File(stateFolder, (String) x[0]) : defaultValue(p, m, x));
		Properties hostPrefs = new Properties();
		try (InputStream in = IdeHostExample.class.getResourceAsStream("preferences.properties")) {
			hostPrefs.load(in);
		}
		EclipsePreferences root = new EclipsePreferences();
		IPreferencesService prefs = proxy(IPreferencesService.class, (p, m, x) -> m.getName().equals("getRootNode") ? root
				: m.getName().equals("getString") ? hostPrefs.getProperty(x[0] + "/" + x[1], (String) x[2])
						: defaultValue(p, m, x));
		Field tracker = InternalPlatform.class.getDeclaredField("preferencesTracker");
		tracker.setAccessible(true);
		tracker.set(InternalPlatform.getDefault(),
				new ServiceTracker<IPreferencesService, IPreferencesService>(context, IPreferencesService.class, null) {
					public IPreferencesService getService() {
						return prefs;
					}
				});
		activator = new Activator();
		activator.start(context);
	}

	static void stopHost() throws Exception {
		activator.stop(context);
		activator = null;
	}

	/** Copies the sample project to the folder, replacing an earlier copy. */
	public static File copySample(File target) throws IOException, URISyntaxException {
		Path source = Path.of(IdeHostExample.class.getResource("mapapp").toURI());
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = target.toPath().resolve(source.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target;
	}

	/** A text editor open on the file, in a site whose shell is the given one. */
	public static ITextEditor editor(IFile file, Shell shell) {
		FileEditorInput input = new FileEditorInput(file);
		IEditorSite site = proxy(IEditorSite.class, (p, m, x) -> m.getName().equals("getShell") ? shell : defaultValue(p, m, x));
		return proxy(ITextEditor.class, (p, m, x) -> m.getName().equals("getEditorInput") ? input
				: m.getName().equals("getSite") || m.getName().equals("getEditorSite") ? site : defaultValue(p, m, x));
	}

	/** The workspace's view of a project folder: the resource members the plug-in uses. */
	public static IProject project(File folder) {
		IProject[] project = new IProject[1];
		project[0] = proxy(IProject.class, (p, m, x) -> {
			switch (m.getName()) {
			case "getName":
				return folder.getName();
			case "getProject":
				return p;
			default:
				return resource(p, m, x, folder, project[0]);
			}
		});
		return project[0];
	}

	static Object resource(Object self, Method m, Object[] x, File file, IProject project) throws IOException {
		switch (m.getName()) {
		case "getFile":
			File f = new File(file, x[0].toString());
			return proxy(IFile.class, (p, m2, y) -> m2.getName().equals("getContents") ? new FileInputStream(f)
					: m2.getName().equals("setContents") ? write(f, (InputStream) y[0]) : resource(p, m2, y, f, project));
		case "getFolder":
			File d = new File(file, x[0].toString());
			return proxy(IFolder.class, (p, m2, y) -> resource(p, m2, y, d, project));
		case "getLocation":
			return org.eclipse.core.runtime.Path.fromOSString(file.getAbsolutePath());
		case "getName":
			return file.getName();
		case "getProject":
			return project;
		case "exists":
			return file.exists();
		default:
			return defaultValue(self, m, x);
		}
	}

	static Object write(File f, InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		Files.write(f.toPath(), out.toByteArray());
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(IdeHostExample.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** Object's own members by identity; anything else answers nothing. */
	static Object defaultValue(Object self, Method m, Object[] x) {
		switch (m.getName()) {
		case "equals":
			return self == x[0];
		case "hashCode":
			return System.identityHashCode(self);
		case "toString":
			return m.getDeclaringClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
		}
		Class<?> r = m.getReturnType();
		if (r == boolean.class)
			return false;
		if (r == int.class)
			return 0;
		return r == long.class ? (Object) 0L : null;
	}
}
