// Stand-in for the platform's file-system config store (not in this repo): each container is a folder under the
// root, each item a file. A relative root is taken from the install (home) directory.
package com.esri.arcgis.carbon.persistence.impl.filesystem;

import com.esri.arcgis.carbon.admin.util.PathFinder;
import com.esri.arcgis.carbon.persistence.AbstractItem;
import com.esri.arcgis.carbon.persistence.ConfigItem;
import com.esri.arcgis.carbon.persistence.GetAllRequest;
import com.esri.arcgis.carbon.persistence.GetAllResponse;
import com.esri.arcgis.carbon.persistence.PersistenceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FSConfigPersistence {
	private final File root;

	public FSConfigPersistence(String connectionString) {
		File r = new File(connectionString);
		this.root = r.isAbsolute() ? r : new File(PathFinder.getArcGISHomeDir(), connectionString);
	}

	public File getRoot() { return root; }

	File file(String container, String name) {
		File dir = new File(root, container);
		return name == null ? dir : new File(dir, name);
	}

	public void put(String container, String name, byte[] content) {
		try {
			File f = file(container, name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), content);
		} catch (IOException e) {
			throw new PersistenceException(e);
		}
	}

	public byte[] get(String container, String name) {
		File f = file(container, name);
		try {
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		} catch (IOException e) {
			throw new PersistenceException(e);
		}
	}

	public boolean exists(String container, String name) { return file(container, name).isFile(); }

	public void remove(String container, String name) {
		File f = file(container, name);
		if (f.exists() && !f.delete()) throw new PersistenceException("Could not remove " + f);
	}

	public List<String> list(String container) {
		String[] names = file(container, null).list((d, n) -> new File(d, n).isFile());
		if (names == null) return new ArrayList<>();
		Arrays.sort(names);
		return new ArrayList<>(Arrays.asList(names));
	}

	public GetAllResponse getAll(GetAllRequest request) {
		List<AbstractItem> items = new ArrayList<>();
		File dir = file(request.getContainerName(), null);
		for (String name : list(request.getContainerName())) {
			if (request.getFilter() != null && !request.getFilter().accept(dir, name)) continue;
			items.add(new ConfigItem(name, request.isContentRequired() ? get(request.getContainerName(), name) : null));
		}
		return new GetAllResponse(items);
	}
}
