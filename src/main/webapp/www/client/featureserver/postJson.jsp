<%-- The answer of an admin definition operation and its form, whose text area is named after the operation, the parameter it reads. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page import="com.esri.arcgis.rest.framework.RRequest" %>
<r:form fields='<%= RRequest.getInstance(request).getNamedToken(RRequest.OPERATION_TOKEN) + "*,async" %>' method="post"/>
<r:json name="generateMapServiceDefinition"/>
<r:json name="json"/>
<r:json name="operation"/>
<r:json name="updateDefinition"/>
