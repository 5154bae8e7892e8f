<%-- f=jsapi of a map service (jsapiMap.tag). --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><r:jsapiMap/>
