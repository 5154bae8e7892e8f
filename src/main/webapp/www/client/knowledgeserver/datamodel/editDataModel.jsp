<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops label="Resources" names="namedTypes"/>
