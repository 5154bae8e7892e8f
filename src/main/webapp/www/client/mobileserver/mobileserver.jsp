<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="generateReplica,upload"/>
<r:json name="serviceInfo" links="true"/>
