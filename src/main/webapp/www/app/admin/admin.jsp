<%-- The REST admin root: the admin login (it sets the agsadmin cookie and comes back here) and the admin resources,
     which answer JSON and need that cookie or a token; the properties update is posted. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><% String admin = request.getContextPath() + "/admin"; %><form method="post" action="<%= admin %>/login">
<table>
<tr><td><label for="username">Username:</label></td><td><input type="text" id="username" name="username"/></td></tr>
<tr><td><label for="password">Password:</label></td><td><input type="password" id="password" name="password"/></td></tr>
<tr><td></td><td><input type="hidden" name="f" value="json"/><input type="submit" value="Admin Login"/></td></tr>
</table>
</form>
<ul>
<li><a href="<%= admin %>/properties?f=json">properties</a></li>
<li><a href="<%= admin %>/cache?f=json">cache</a> (<a href="<%= admin %>/cache/clear?f=json">clear</a>)</li>
<li><a href="<%= admin %>/servicesdirectory">servicesdirectory</a></li>
<li><a href="<%= admin %>/reinitialize?f=json">reinitialize</a></li>
<li><a href="<%= admin %>/logout">logout</a></li>
</ul>
<p><b>Update properties:</b></p>
<r:form fields="properties*" method="post" formats="json" action='<%= admin + "/properties/update" %>'/>
