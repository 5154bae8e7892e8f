// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): log codes; params fills in the message values.
package com.esri.gw.logging;

import java.util.Arrays;

public enum GWLogCode {
    UNABLE_TO_CLEAR_CACHE, FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME, FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY,
    FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR, ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED,
    FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE, FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE, PORTAL_HAS_VALID_LICENSE,
    PORTAL_IS_NOT_LICENSED_OR_LICENSE_EXPIRED, ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED,
    FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS;

    private Object[] params = new Object[0];

    public GWLogCode params(Object[] params) {
        this.params = params;
        return this;
    }

    @Override
    public String toString() {
        return name() + " " + Arrays.toString(params);
    }
}
