<%-- The page of the admin image service operations, which are posted; updateDefinition takes the definition to merge. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest" %>
<r:form fields='<%= "updateDefinition".equals(RRequest.getInstance(request).getNamedToken(RRequest.OPERATION_TOKEN)) ? "updateDefinition*" : "" %>' method="post"/>
<r:json name="response" links="true"/>
