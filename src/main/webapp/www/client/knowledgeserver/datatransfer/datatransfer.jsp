<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="export"/>
