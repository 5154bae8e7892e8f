<% String ctx = request.getContextPath(); %><p>You have been logged out.</p>
<p><a href="<%= ctx %>/login">Login</a> | <a href="<%= ctx %>/services">Services</a></p>
