package com.telviro.apex.mobilegateway;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.jasper.servlet.JspServlet;
import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * The pages are behind the licence check, so they are only compiled here: the JSP engine, set up as in
 * web.xml, precompiles each page (jsp_precompile) without running it.
 */
public class PagesCompileTest {

	@Test
	public void pagesCompileUnderTheJspEngine() throws Exception {

		// Port 0 takes any free port; the bound one is read back after start.
		Server server = new Server(0);
		Context context = new Context(server, "/mg");
		context.setResourceBase("src/main/webapp");
		// Jasper needs a URLClassLoader, as a web application's is
		context.setClassLoader(new URLClassLoader(new URL[0], this.getClass().getClassLoader()));
		ServletHolder jsp = context.addServlet(JspServlet.class, "*.jsp");
		jsp.setInitParameter("compilerSourceVM", "1.8");
		jsp.setInitParameter("compilerTargetVM", "1.8");
		server.start();
		try {
			int port = server.getConnectors()[0].getLocalPort();
			for (String page : new String[] { "login.jsp", "index.jsp" }) {
				HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + port + "/mg/" + page + "?jsp_precompile=true").openConnection();
				// A page that fails to compile answers with an error status instead of 200.
				assertEquals(page, 200, connection.getResponseCode());
			}
		}
		finally {
			// Stopped in finally so a failing page does not leave the server running.
			server.stop();
		}
	}
}
