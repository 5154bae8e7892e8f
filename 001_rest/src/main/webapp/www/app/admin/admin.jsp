<%-- The REST admin root: its resources (they answer JSON and take an admin token). --%>
<% String admin = request.getContextPath() + "/admin"; %><p>The admin resources answer JSON and need an admin token (from <code>admin/login?f=json</code>, a POST of username and password; it sets the <code>agsadmin</code> cookie).</p>
<ul>
<li><a href="<%= admin %>/login?f=json">login</a></li>
<li><a href="<%= admin %>/properties?f=json">properties</a> (<a href="<%= admin %>/properties/update">update</a>)</li>
<li><a href="<%= admin %>/cache?f=json">cache</a> (<a href="<%= admin %>/cache/clear?f=json">clear</a>)</li>
<li><a href="<%= admin %>/servicesdirectory">servicesdirectory</a></li>
<li><a href="<%= admin %>/reinitialize?f=json">reinitialize</a></li>
<li><a href="<%= admin %>/logout">logout</a></li>
</ul>
