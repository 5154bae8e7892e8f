<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="json" links="true"/>
<r:json name="operation" links="true"/>
<r:json name="updateDefinition" links="true"/>
<r:json name="updateFeature" links="true"/>
