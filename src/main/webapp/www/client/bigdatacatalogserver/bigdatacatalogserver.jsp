<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="datasetResource" links="true"/>
<r:json name="itemInfo" links="true"/>
