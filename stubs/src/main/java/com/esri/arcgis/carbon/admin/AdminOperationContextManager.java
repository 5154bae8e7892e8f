// Stand-in for the platform's context holder (not in this repo): the admin context of the current thread's request.
package com.esri.arcgis.carbon.admin;

public class AdminOperationContextManager {
	private static final ThreadLocal<AdminOperationContext> CONTEXT = new ThreadLocal<>();

	public static AdminOperationContext getContext() { return CONTEXT.get(); }

	public static void setContext(AdminOperationContext context) { CONTEXT.set(context); }
}
