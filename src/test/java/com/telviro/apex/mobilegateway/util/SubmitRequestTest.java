/*
 * Sends integration requests through MobileGatewaySession to IntegrationAgentStub, which is
 * started once for the class on the sample agent's port. The tests check the response code for
 * each way a request can end. The session helper builds a logged-in session whose
 * IntegrationManagementServiceImpl holds at most one service, "echo" in domain "demo", with agents
 * made by agent. code submits a "ping" through such a session and returns only its code. The stub
 * echoes the action name and the parameters back, so the tests read them from the response map.
 */
package com.telviro.apex.mobilegateway.util;

import static com.telviro.apex.mobilegateway.GatewayTestSupport.context;
import static com.telviro.apex.mobilegateway.GatewayTestSupport.loggedInSession;
import static com.telviro.apex.mobilegateway.GatewayTestSupport.startAgentStub;
import static com.telviro.apex.mobilegateway.GatewayTestSupport.startSampleAgent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.invoqsystems.apex.exceptions.TelviRoNetworkException;
import com.invoqsystems.apex.model.Organization;
import com.invoqsystems.apex.model.agent.integration.IntegrationAgent;
import com.invoqsystems.apex.model.agent.integration.IntegrationAgentStatus;
import com.invoqsystems.apex.model.agent.integration.IntegrationService;
import com.invoqsystems.apex.model.agent.integration.IntegrationServiceStatus;
import com.invoqsystems.apex.services.IntegrationManagementServiceImpl;
import com.invoqsystems.apex.web.exceptions.TelviRoTimeOutException;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class SubmitRequestTest {

	/**
	 * Same port as GatewayTestSupport.SAMPLE_AGENT_PORT, where startSampleAgent makes the stub
	 * listen.
	 */
	private static final String SAMPLE_URL = "http://localhost:8091/";
	/**
	 * Filled once in the static block and only read afterwards. The stub echoes "city" back.
	 */
	private static final Map<String, Object> PARAMS = new HashMap<String, Object>();

	static {
		PARAMS.put("city", "Oslo");
	}

	@BeforeClass
	public static void startAgent() throws Exception {

		// startSampleAgent is guarded by a flag, so another test class calling it does not bind
		// the port a second time.
		startSampleAgent();
	}

	@Test
	public void requestReachesTheSampleAgent() {

		ExternalServiceResponse response = loggedInSession().submitRequest("ping", "echo", "demo", PARAMS);

		assertEquals(ExternalServiceResponseCode.SUCCESSFUL, response.getResponseCode());
		// The reply is an XStream map of the parameters plus "actionName", which the session
		// returns as a Map.
		assertEquals("Oslo", ((Map<?, ?>)response.getResponse()).get("city"));
		assertEquals("ping", ((Map<?, ?>)response.getResponse()).get("actionName"));
	}

	@Test
	public void builtRequestIsSent() {

		MobileGatewaySession session = loggedInSession();
		ExternalServiceRequest request = session.createExternalServiceRequest();
		request.setAction("lookup");
		request.setService("echo");
		request.setDomain("demo");
		// This path sets the action, service, domain, timeout and tokens by hand instead of
		// through submitRequest. The Integer token comes back as an Integer, so it equals the
		// boxed 3.
		request.setTimeout(5000L);
		request.getTokens().put("count", 3);

		ExternalServiceResponse response = session.send(request);

		assertEquals(ExternalServiceResponseCode.SUCCESSFUL, response.getResponseCode());
		assertEquals(3, ((Map<?, ?>)response.getResponse()).get("count"));
	}

	@Test
	public void serviceCodesBeforeAnyAgentIsAsked() {

		context();
		// An unauthenticated session is refused. A null status leaves no service, and the domain
		// "other" matches none. Each non-active service status maps to its own code. None of these
		// sessions has an agent to ask.
		assertEquals(ExternalServiceResponseCode.UNAUTHORIZED, new MobileGatewaySession().submitRequest("ping", "echo", "demo", PARAMS).getResponseCode());
		assertEquals(ExternalServiceResponseCode.UNDEFINED_SERVICE, code(null));
		assertEquals(ExternalServiceResponseCode.UNDEFINED_SERVICE, loggedInSession().submitRequest("ping", "echo", "other", PARAMS).getResponseCode());
		assertEquals(ExternalServiceResponseCode.INACTIVE_SERVICE, code(IntegrationServiceStatus.INACTIVE));
		assertEquals(ExternalServiceResponseCode.SUSPENDED_SERVICE, code(IntegrationServiceStatus.SUSPENDED));
		assertEquals(ExternalServiceResponseCode.SERVICE_SHUTDOWN, code(IntegrationServiceStatus.SHUTDOWN));
	}

	@Test
	public void agentsThatCannotTakeTheRequestAreSkipped() {

		IntegrationAgent inactive = agent(SAMPLE_URL, "agent-secret");
		inactive.setStatus(IntegrationAgentStatus.INACTIVE);
		IntegrationAgent stale = agent(SAMPLE_URL, "agent-secret");
		// 120000 ms is twice the 60000 ms heartbeat interval that agent sets, so this agent is
		// expected to count as stale. The other three fail on agent status, on a suspended
		// "demo/echo" entry, or by offering only "demo/other".
		stale.setLastHeartbeat(new Date(System.currentTimeMillis() - 120000));
		IntegrationAgent serviceSuspended = agent(SAMPLE_URL, "agent-secret");
		serviceSuspended.setServiceStatuses(Collections.singletonMap("demo/echo", IntegrationServiceStatus.SUSPENDED));
		IntegrationAgent otherService = agent(SAMPLE_URL, "agent-secret");
		otherService.setServiceStatuses(Collections.singletonMap("demo/other", IntegrationServiceStatus.ACTIVE));

		// None of the four agents can take the request, so the result is NO_AGENT rather than
		// ERROR.
		assertEquals(ExternalServiceResponseCode.NO_AGENT, code(IntegrationServiceStatus.ACTIVE, inactive, stale, serviceSuspended, otherService));
	}

	@Test
	public void faultingAgentsFailOverOrEndInError() {

		assertEquals(ExternalServiceResponseCode.ERROR,
				code(IntegrationServiceStatus.ACTIVE, agent(SAMPLE_URL, "wrong"), agent(SAMPLE_URL, "wrong")));

		// The agent is picked at random: within 20 tries the faulting one comes first at least once.
		Set<ExternalServiceResponseCode> codes = EnumSet.noneOf(ExternalServiceResponseCode.class);
		// The code is FAILOVER when the faulting agent is tried first and SUCCESSFUL otherwise. If
		// the first pick is uniform, all 20 tries avoid the faulting agent with odds of 1 in 2^20,
		// about one in a million.
		for (int i = 0; i < 20; i++)
			codes.add(code(IntegrationServiceStatus.ACTIVE, agent(SAMPLE_URL, "wrong"), agent(SAMPLE_URL, "agent-secret")));
		assertTrue(codes.toString(), codes.contains(ExternalServiceResponseCode.FAILOVER));
		assertTrue(codes.toString(), EnumSet.of(ExternalServiceResponseCode.FAILOVER, ExternalServiceResponseCode.SUCCESSFUL).containsAll(codes));
	}

	@Test(expected = TelviRoNetworkException.class)
	public void agentNotListeningIsANetworkError() throws Exception {

		// freePort closes its socket before returning, so the connection is refused and the
		// session throws TelviRoNetworkException instead of returning a code.
		code(IntegrationServiceStatus.ACTIVE, agent("http://localhost:" + freePort() + "/", "agent-secret"));
	}

	@Test(expected = TelviRoTimeOutException.class)
	public void agentNotAnsweringTimesOut() throws Exception {

		// The socket accepts connections but never reads or answers, so the 1000 ms timeout passed
		// to submitRequest expires. The socket stays open until the try block ends.
		try (ServerSocket silent = new ServerSocket(0)) {
			MobileGatewaySession session = session(IntegrationServiceStatus.ACTIVE, agent("http://localhost:" + silent.getLocalPort() + "/", "agent-secret"));
			session.submitRequest("ping", "echo", "demo", PARAMS, 1000L);
		}
	}

	@Test(expected = XStreamException.class)
	public void replyOfATypeThatParametersAreNotMadeOfIsNotRead() throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		// The stub echoes this URL entry inside its reply map, and reading that reply is expected
		// to fail with XStreamException.
		params.put("site", new URL("http://www.example.com/"));

		loggedInSession().submitRequest("ping", "echo", "demo", params);
	}

	@Test
	public void httpsAgentIsReachedOnlyWithATrustedCertificateForItsHost() throws Exception {

		File keystore = File.createTempFile("agent", ".p12");
		// keytool must create the keystore file itself, so the empty temp file is deleted and only
		// its path is kept.
		keystore.delete();
		keystore.deleteOnExit();
		// Makes a self-signed RSA key for CN=localhost, valid for two days, in a PKCS12 store.
		// waitFor must return exit code 0.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "agent",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		int port = freePort();
		// With three arguments the stub serves https with this keystore on a new port.
		startAgentStub(String.valueOf(port), keystore.getPath(), "changeit");

		// Before the trust store is set, the self-signed certificate is not trusted and the
		// request ends in ERROR.
		assertEquals(ExternalServiceResponseCode.ERROR, code(IntegrationServiceStatus.ACTIVE, agent("https://localhost:" + port + "/", "agent-secret")));
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try {
			assertEquals(ExternalServiceResponseCode.SUCCESSFUL, code(IntegrationServiceStatus.ACTIVE, agent("https://localhost:" + port + "/", "agent-secret")));
			assertEquals(ExternalServiceResponseCode.ERROR, code(IntegrationServiceStatus.ACTIVE, agent("https://127.0.0.1:" + port + "/", "agent-secret")));
		}
		finally {
			// Cleared in finally so that later tests in this JVM do not pick up these properties.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	/**
	 * @return a port that nothing listens on.
	 */
	private static int freePort() throws Exception {

		try (ServerSocket free = new ServerSocket(0)) {
			// The socket is closed on return, so the port is known but nothing listens on it.
			return free.getLocalPort();
		}
	}

	private static IntegrationAgent agent(String url, String password) {

		IntegrationAgent agent = new IntegrationAgent();
		agent.setUrl(url);
		agent.setPassword(password);
		agent.setStatus(IntegrationAgentStatus.ACTIVE);
		// Keys take the form domain/service. Tests replace this single active "demo/echo" entry to
		// make an agent unable to take the request.
		agent.setServiceStatuses(Collections.singletonMap("demo/echo", IntegrationServiceStatus.ACTIVE));
		agent.setHeartbeatInterval(60000);
		return agent;
	}

	/**
	 * @return a session logged in as the sample user whose organisation has only the service "echo" in "demo"
	 *         (none if status is null), with the given status and agents.
	 */
	private static MobileGatewaySession session(IntegrationServiceStatus status, IntegrationAgent... agents) {

		MobileGatewaySession session = loggedInSession();
		List<IntegrationService> services = new ArrayList<IntegrationService>();
		// A null status leaves the list empty, so the session finds no "echo" service at all.
		if (status != null) {
			IntegrationService service = new IntegrationService();
			service.setName("echo");
			service.setDomain("demo");
			// The service belongs to the context's sample organisation bean.
			service.setOrganization(context().getBean("telviro", Organization.class));
			service.setStatus(status);
			List<IntegrationAgent> agentList = new ArrayList<IntegrationAgent>();
			Collections.addAll(agentList, agents);
			service.setAgents(agentList);
			services.add(service);
		}
		IntegrationManagementServiceImpl management = new IntegrationManagementServiceImpl();
		management.setIntegrationServices(services);
		// Replaces the session's management service, so only the services built here are seen, not
		// the context's.
		session.setIntegrationManagmentService(management);
		return session;
	}

	private static ExternalServiceResponseCode code(IntegrationServiceStatus status, IntegrationAgent... agents) {

		// Always sends "ping" for "echo" in "demo" with PARAMS, through the overload without a
		// timeout.
		return session(status, agents).submitRequest("ping", "echo", "demo", PARAMS).getResponseCode();
	}
}
