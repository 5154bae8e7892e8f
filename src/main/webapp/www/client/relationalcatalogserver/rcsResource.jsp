<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="itemInfo" links="true"/>
<r:json name="parentUrl" links="true"/>
<r:json name="rcsResponse" links="true"/>
<r:json name="resource" links="true"/>
