// Stand-in for the GIS engine's COM interface proxies (I...Proxy classes): a proxy views a server object (or
// another proxy's object) through one interface; an object that lacks the interface is refused, as COM does.
package gishost;

import java.io.IOException;

import com.esri.arcgis.interop.AutomationException;

public class Proxy {
	protected final Object target;

	protected Proxy(Object object, Class<?> type) throws IOException {
		target = object instanceof Proxy ? ((Proxy) object).target : object;
		if (!type.isInstance(target))
			throw new AutomationException("No such interface supported: " + type.getSimpleName());
	}
}
