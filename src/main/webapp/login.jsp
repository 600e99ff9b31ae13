<%@ page contentType="text/html; charset=UTF-8" import="com.invoqsystems.apex.exceptions.TelviRoNonMobileUserException" %>
<jsp:useBean id="mobileGatewaySession" scope="session" class="com.telviro.apex.mobilegateway.util.MobileGatewaySession"/>
<%
	String message = null;
	if ("POST".equals(request.getMethod())) {
		try {
			if (mobileGatewaySession.authenticateUser(request.getParameter("username"), request.getParameter("password"), request.getParameter("company"))) {
				// The logged-in user gets a new session, in place of the one the login page was opened in
				session.invalidate();
				request.getSession(true).setAttribute("mobileGatewaySession", mobileGatewaySession);
				response.sendRedirect("index.jsp");
				return;
			}
			message = "Login failed: check the user name, password and company.";
		}
		catch (TelviRoNonMobileUserException e) {
			message = "Login failed: this user does not have mobile access.";
		}
	}
%>
<html>
<head><title>Mobile Gateway - Login</title></head>
<body>
<% if (message != null) { %><p><%= message %></p><% } %>
<form method="post" action="login.jsp">
	<p>User name: <input type="text" name="username"/></p>
	<p>Password: <input type="password" name="password"/></p>
	<p>Company: <input type="text" name="company"/></p>
	<p><input type="submit" value="Log in"/></p>
</form>
</body>
</html>
