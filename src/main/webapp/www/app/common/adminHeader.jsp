<%-- The header of the REST admin pages. --%>
<% String ctx = request.getContextPath(); %><p><b>REST Admin</b> | <a href="<%= ctx %>/services">Services Directory</a> | <a href="<%= ctx %>/admin">Admin Home</a> | <a href="<%= ctx %>/admin/logout">Logout</a></p>
<hr/>
