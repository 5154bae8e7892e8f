package com.esri.arcgisws.runtime.handlers;

import com.esri.arcgisws.runtime.exception.ArcGISWebServiceException;
import com.esri.arcgisws.runtime.message.GenericMessageContext;

/**
 * Checks the service version on a call's way back: a reply whose envelope names another version
 * than the one the client asked for (the in-parameter "version") is refused.
 */
public class VersionHandler {

	public boolean handleMessage(GenericMessageContext ctx) {
		if (ctx.isOutbound() || (ctx.getResponseMessage() == null) || (ctx.getInParameters() == null)) {
			return true;
		}
		Object wanted = ctx.getInParameters().get("version");
		String reply = ctx.getResponseMessage();
		int from = reply.trim().startsWith("<?xml") ? reply.indexOf("?>") + 2 : 0;
		int at = reply.indexOf("version=\"", from);
		if ((wanted != null) && (at >= 0)) {
			String got = reply.substring(at + 9, reply.indexOf('"', at + 9));
			if (!got.equals(wanted.toString())) {
				throw new ArcGISWebServiceException(got);
			}
		}
		return true;
	}
}
