<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="solve"/>
<r:json name="networkLayer" links="true"/>
