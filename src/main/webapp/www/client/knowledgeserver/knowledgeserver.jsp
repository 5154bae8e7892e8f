<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops label="Resources" names="graph,dataModel,clientData,dataTransfer"/>
<r:json name="serviceInfo" links="true"/>
