<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><% String ctx = request.getContextPath(); %>
<r:json name="serverInfo"/>
<p><a href="<%= ctx %>/info/healthcheck?f=html">Health Check</a> | <a href="<%= ctx %>/info/serviceproperties?f=html">Service Properties</a></p>
