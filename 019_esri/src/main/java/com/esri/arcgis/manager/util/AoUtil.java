package com.esri.arcgis.manager.util;

import com.esri.arcgis.server.IServerContext;

import java.io.IOException;

/** Creates GIS engine objects inside a server context. */
public class AoUtil {

	/** Creates the object by its program id in the server context; returns the server's reference. */
	public static Object createArcObject(IServerContext context, String progId) throws IOException {
		return context.createObject(progId);
	}

	/** Creates the object of the interop class in the server context and wraps the reference in that class. */
	public static Object createArcObject(IServerContext context, Class<?> interopClass) throws IOException {
		Object ref = context.createObject(interopClass.getName());
		try {
			return interopClass.getConstructor(Object.class).newInstance(ref);
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot wrap " + interopClass.getName(), e);
		}
	}
}
