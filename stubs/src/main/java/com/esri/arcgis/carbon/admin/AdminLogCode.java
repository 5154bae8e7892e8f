// Stand-in for the platform's admin log codes (not in this repo): the codes the notebook admin core uses,
// messages in com/esri/arcgis/carbon/admin/messages.properties.
package com.esri.arcgis.carbon.admin;

import com.esri.arcgis.carbon.logging.LogCode;
import com.esri.arcgis.carbon.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

public enum AdminLogCode implements LogCode {
	ADMIN_PROP_FILE_NOT_FOUND(1001), ADMIN_MISSING_KEY_PROP(1002), ERROR_SITE_IS_NOT_CONFIGURED(1003),
	FAILED_TO_GET_SYSTEM_MANAGER(1004), ADMIN_URL_SHOULD_BE_HTTPS(1005), INVALID_URL_STRUCTURE(1006),
	CLEANED_ASYNC_JOBS(1007), ERROR_DELETING_CONFIG_STORE_CONN_FILE(1008), CHANGING_SERVER_ROLE(1009),
	CHANGED_SERVER_ROLE_SUCCESSFULLY(1010), ERROR_ENCOUNTERED_WHILE_CHANGING_SERVER_ROLE(1011),
	FAILED_TO_UPDATE_SYSTEM_PROPERTIES(1012), SERVER_NOT_FEDERATED(1013), SITE_ALREADY_EXISTS(1014);

	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.carbon.admin.messages");
	private final LogCodeImpl logCode;

	AdminLogCode(int value) { logCode = new LogCodeImpl(value, this.toString()); }

	public int value() { return logCode.value(); }

	public String message() { return logCode.message(resourceBundle); }

	public LogCode params(Object... params) { logCode.params(params); return this; }
}
