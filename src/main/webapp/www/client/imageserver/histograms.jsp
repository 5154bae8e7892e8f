<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="histograms" links="true"/>
