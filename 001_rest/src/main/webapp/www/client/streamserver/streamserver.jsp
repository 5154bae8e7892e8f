<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="arcgisViewerURL" links="true"/>
<r:json name="broadcastJSPUrl" links="true"/>
<r:json name="canBroadcast" links="true"/>
<r:json name="jsViewerURL" links="true"/>
<r:json name="serviceInfo" links="true"/>
<r:json name="subscribeJSPUrl" links="true"/>
