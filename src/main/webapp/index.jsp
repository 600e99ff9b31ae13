<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="mg" uri="/WEB-INF/mobilegateway.tld" %>
<html>
<head><title>Mobile Gateway</title></head>
<body>
<p>Logged in as ${mobileGatewaySession.user.firstName} ${mobileGatewaySession.user.lastName}</p>
<form method="get" action="index.jsp">
	<p>Action: <input type="text" name="action"/> Service: <input type="text" name="service"/> Domain: <input type="text" name="domain"/></p>
	<p>Argument: <input type="text" name="name"/> = <input type="text" name="value"/></p>
	<p><input type="submit" value="Send"/></p>
</form>
<mg:request action='<%= request.getParameter("action") %>' service='<%= request.getParameter("service") %>' domain='<%= request.getParameter("domain") %>'>
	<mg:argument name='<%= request.getParameter("name") %>' type="string"><%= request.getParameter("value") %></mg:argument>
</mg:request>
<% if (pageContext.getAttribute("result") != null) { %>
<p>Result: ${result.responseCode}</p>
<p>Response: ${result.response}</p>
<% } %>
</body>
</html>
