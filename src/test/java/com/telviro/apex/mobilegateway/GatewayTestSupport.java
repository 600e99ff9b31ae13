package com.telviro.apex.mobilegateway;

import static org.junit.Assert.assertTrue;

import com.telviro.apex.mobilegateway.util.MobileGatewaySession;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The application context of the web application (its services and sample records) and the
 * integration agent stand-in, shared by the tests.
 */
public final class GatewayTestSupport {

	/**
	 * Must match the port in SubmitRequestTest's SAMPLE_URL.
	 */
	public static final int SAMPLE_AGENT_PORT = 8091;

	private static ApplicationContext context;
	private static boolean sampleAgentStarted;

	private GatewayTestSupport() {
	}

	public static synchronized ApplicationContext context() {

		// Built once per JVM and shared by every test; the path is relative to the working
		// directory, which must hold src.
		if (context == null)
			context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
		return context;
	}

	/**
	 * @return a new session (configured by the context) logged in as the sample mobile user.
	 */
	public static MobileGatewaySession loggedInSession() {

		context();
		MobileGatewaySession session = new MobileGatewaySession();
		assertTrue(session.authenticateUser("jsmith", "secret", "Telviro"));
		return session;
	}

	/**
	 * Starts the stand-in of the sample agent once.
	 */
	public static synchronized void startSampleAgent() throws Exception {

		if (sampleAgentStarted == false) {
			startAgentStub(String.valueOf(SAMPLE_AGENT_PORT));
			sampleAgentStarted = true;
		}
	}

	/**
	 * Starts the stand-in (stubs/IntegrationAgentStub.java) in this JVM.
	 */
	public static void startAgentStub(String... args) throws Exception {

		// Loaded by name, as a class in the default package cannot be imported; the cast passes
		// the array as main's single argument instead of spreading it.
		Class.forName("IntegrationAgentStub").getMethod("main", String[].class).invoke(null, (Object)args);
	}
}
