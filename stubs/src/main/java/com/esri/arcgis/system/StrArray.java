// Stand-in for the GIS engine's COM server API (string array object), used by the search test clients (002/003)
// and the server stand-ins.
package com.esri.arcgis.system;

import java.util.ArrayList;
import java.util.List;

public class StrArray implements IStringArray {
	private final List<String> list = new ArrayList<>();

	public static String getClsid() {
		return StrArray.class.getName();
	}

	public void add(String s) {
		list.add(s);
	}

	public int getCount() {
		return list.size();
	}

	public String getElement(int index) {
		return list.get(index);
	}
}
