package com.telviro.apex.mobilegateway.util;

import com.telviro.apex.mobilegateway.view.MobileGatewayUser;
import com.invoqsystems.apex.exceptions.TelviRoDatabaseException;
import com.invoqsystems.apex.exceptions.TelviRoNetworkException;
import com.invoqsystems.apex.exceptions.TelviRoNonMobileUserException;
import com.invoqsystems.apex.model.Authentication;
import com.invoqsystems.apex.model.AuthenticationResultType;
import com.invoqsystems.apex.model.Person;
import com.invoqsystems.apex.model.agent.integration.IntegrationAgent;
import com.invoqsystems.apex.model.agent.integration.IntegrationAgentStatus;
import com.invoqsystems.apex.model.agent.integration.IntegrationService;
import com.invoqsystems.apex.model.agent.integration.IntegrationServiceStatus;
import com.invoqsystems.apex.services.IntegrationManagementService;
import com.invoqsystems.apex.services.view.AuthenticationService;
import com.invoqsystems.apex.web.exceptions.TelviRoTimeOutException;
import com.invoqsystems.foundation.httpclient.ssl.EasySSLProtocolSocketFactory;
import com.invoqsystems.foundation.utility.StringUtility;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.StringReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionException;

/**
 * MobileGatewaySession provides means to authenticate the current session and to submit external service requests to agents, if they exist.
 * A MobileGatewaySession is required to be authorized before allowing submission of external service requests.  It can be authorized either
 * with a username, password and company name, or by setting an existing Authentication.
 */
@Configurable(MobileGatewaySession.MOBILE_GATEWAY_SESSION)
public class MobileGatewaySession {

	/********************************* Instance Properties **********************************/

	protected final Logger log = Logger.getLogger(this.getClass());
	public static final String MOBILE_GATEWAY_SESSION = "mobileGatewaySession";
	private IntegrationManagementService integrationManagmentService;
	private AuthenticationService authenticationService;
	private MobileGatewayUser user;
	/**
	 * Null means no attempt has been made, and false means the last attempt failed. isAuthorized()
	 * treats both as not authorized.
	 */
	private Boolean authorized = null;

	/********************************** Public Methods **************************************/

	public synchronized MobileGatewayUser getUser() {

		return user;
	}

	/**
	 * Returns true if the session has been authorized, either through authenticateUser() or
	 * by setting an Authentication using setAuthentication().
	 * @return true if authorized.
	 */
	public synchronized boolean isAuthorized() {

		if (authorized != null && authorized)
			return true;
		else
			return false;
	}
	
	/**
	 * Sets the Authentication and authorizes the session.  This method is used
	 * when the session is shared with servlet context that has already authenticated the user.
	 * @param auth The authentication object (cannot be null).
	 */
	public synchronized void setAuthentication(Authentication auth) {
		
		// auth must not be null. The user captures the integration service held at this moment, so
		// setIntegrationManagmentService must be called first.
		this.user = new MobileGatewayUser(auth.getAuthenticatedPerson(), this.integrationManagmentService);
		this.authorized = true;
	}
	
	/**
	 * Authenticates the current session using the provided parameters.
	 * @param user The username of the user to authenticate.
	 * @param password The password of the user to authenticate.
	 * @param companyName The company in which to authenticate the user.
	 * @param timeout - timeout passed to the authentication service
	 * @return true if authentication is successful.
	 * @throws TelviRoNonMobileUserException thrown if the integration user does not have mobile access.
	 */
	public synchronized boolean authenticateUser(String user, String password, String companyName, int timeout) throws TelviRoNonMobileUserException, TelviRoDatabaseException {

		// Once authorized, it returns true without checking the given credentials, even for a
		// different username.
		if (this.authorized != null && this.isAuthorized())
			return true;

		// Set before the attempt, so a failure, an empty credential or an exception leaves the
		// session unauthorized.
		this.authorized = false;

		if (log.isDebugEnabled())
			log.debug("Attempting authentication for: " + user + " in " + companyName);

		// First ensure all the data required to perform the query is defined.
		if (StringUtility.isEmptyString(user) == false && StringUtility.isEmptyString(password) == false) {

			// Reached only with a non-empty user and password. Otherwise false is returned without
			// calling the service.
			try {
				Authentication auth = authenticationService.authenticateMobileGatewayLogin(user, password, companyName, timeout);

				Person p = auth.getAuthenticatedPerson();

				// Failures other than missing mobile access return false without an exception.
				if (auth.getAuthenticationResult() == AuthenticationResultType.SUCCESSFUL && p.isAuthenticated()) {
					this.setAuthentication(auth);
				}
	            else if (auth.getAuthenticatedPerson() != null && auth.getAuthenticatedPerson().getHasMobileAccess() == false) {
	            	if (log.isDebugEnabled())
	            		log.debug("Mobile user " + p.getTargetName() + " does not have mobile access.");
	            	String errorMessage = "Unauthorized Access.  This user is does not have mobile access.";
	            	log.error(errorMessage);
	            	throw new TelviRoNonMobileUserException(errorMessage);
	            }
			}
			catch (HibernateException e) {
				// Only the message is kept; authorized stays false.
				throw new TelviRoDatabaseException(e.getMessage());
			}
			catch (DataAccessException e) {
				throw new TelviRoDatabaseException(e.getMessage());
			}
			catch (TransactionException e) {
				throw new TelviRoDatabaseException(e.getMessage());
			}
		}

		return this.authorized;
	}
	/**
	 * Submits a request to an external service given the specified parameters.  This method tries to get the IntegrationService
	 * instance for the given serviceName and domainName, then tries to find an active IntegrationAgent on which to send the request.  It constructs
	 * the request payload to be sent to the agent given the specified actionName and paramMap.
	 * @param actionName - the name of the action to be executed on the agent.
	 * @param serviceName - the name of the service on which to execute the action.
	 * @param domainName - the name of the domain in which the service lives.
	 * @param paramMap - a String->Object mapping of parameter names to their values for the action.
	 * @param timeout - timeout in milliseconds
	 * @return a record of the result code and returned objects from the external service request call once completed.
	 */
	public synchronized ExternalServiceResponse submitRequest(String actionName, String serviceName, String domainName, Map<String, Object> paramMap, Long timeout) throws TelviRoDatabaseException, TelviRoTimeOutException, TelviRoNetworkException {

		// Lack of authorization is reported as a response code, not thrown.
		if (this.authorized == null || this.isAuthorized() == false)
			return new ExternalServiceResponse(ExternalServiceResponseCode.UNAUTHORIZED);

		if (log.isDebugEnabled())
			log.debug("Submitting external request: " + actionName + " on " + serviceName + " in " + domainName);

		IntegrationService service = null;
		try {
			// The service lookup is made for the authenticated user's person.
			service = this.integrationManagmentService.getIntegrationService(serviceName, domainName, this.user.getPerson());
		}
		catch (HibernateException e) {
			throw new TelviRoDatabaseException(e.getMessage());
		}
		catch (DataAccessException e) {
			throw new TelviRoDatabaseException(e.getMessage());
		}
		catch (TransactionException e) {
			throw new TelviRoDatabaseException(e.getMessage());
		}

		if (service == null)
			return new ExternalServiceResponse(ExternalServiceResponseCode.UNDEFINED_SERVICE);
		else if (service.getStatus() == IntegrationServiceStatus.INACTIVE)
			return new ExternalServiceResponse(ExternalServiceResponseCode.INACTIVE_SERVICE);
		else if (service.getStatus() == IntegrationServiceStatus.SUSPENDED)
			return new ExternalServiceResponse(ExternalServiceResponseCode.SUSPENDED_SERVICE);
		else if (service.getStatus() == IntegrationServiceStatus.SHUTDOWN)
			return new ExternalServiceResponse(ExternalServiceResponseCode.SERVICE_SHUTDOWN);

		// A copy, so removing tried agents leaves the service's own collection untouched.
		List<IntegrationAgent> agents = new ArrayList<IntegrationAgent>(service.getAgents());

		// Send the request to an agent that supports this service.
		boolean requestFailed = false;
		// Each pass sends to one agent. A fault that is not a timeout or connection failure moves
		// on to another agent. With no agents at all, the loop is skipped and ERROR is returned.
		while (agents.isEmpty() == false) {

			try {
				// Get an active agent that supports this integration service.
				IntegrationAgent agent = null;
				while (agent == null && agents.isEmpty() == false) {

					int numOfAgents = agents.size();
					double rand = Math.random();
					// Picks a random index below numOfAgents. For example, 4 agents and rand 0.6
					// give ceil(2.4) - 1 = 2.
					int targetAgent = (int)Math.ceil(numOfAgents * rand) - 1;

					// Removed whether usable or not, so no agent is tried twice.
					agent = agents.remove(targetAgent);

					// Verify agent is active and has valid heart beat.
					if (agent.isHeartbeatStale() || agent.getStatus() != IntegrationAgentStatus.ACTIVE)
						agent = null;
					else if (agent.getStatus(domainName, serviceName) != IntegrationServiceStatus.ACTIVE)
						agent = null;
				}

				// NO_AGENT means no agent was usable. ERROR means an earlier send to another agent
				// had failed.
				if (agent == null)
					if (requestFailed)
						return new ExternalServiceResponse(ExternalServiceResponseCode.ERROR);
					else
						return new ExternalServiceResponse(ExternalServiceResponseCode.NO_AGENT);

				// Create payload & send to agent.
				OMElement payload = this.constructRequest(actionName, paramMap, agent.getPassword());

				// Each agent has its own URL for each domain and service pair.
				EndpointReference targetEPR = new EndpointReference(agent.getUrl(domainName, serviceName));
				Options options = new Options();
				options.setTo(targetEPR);

				options.setAction("urn:IntegrationServiceRequest");

				// Only addresses starting with "https" get the custom handler, with 443 as its
				// default port.
				if (targetEPR.getAddress().startsWith("https")) {
					// Use the SSL socket factory that checks the agent's certificate and host name for https endpoints
					Protocol easyHttps = new Protocol("https", new EasySSLProtocolSocketFactory(), 443);
					options.setProperty("CUSTOM_PROTOCOL_HANDLER", easyHttps);
				}

				if (timeout != null) {
					options.setTimeOutInMilliSeconds(timeout);
					// The HTTP transport reads the socket timeout from this property, not from the timeout above
					options.setProperty("SO_TIMEOUT", timeout.intValue());
				}

				ServiceClient serviceClient = new ServiceClient();
				try {
					serviceClient.setOptions(options);
					OMElement response = serviceClient.sendReceive(payload);

					// FAILOVER tells the caller that the answer came from an agent other than the
					// first one tried.
					if (requestFailed)
						return new ExternalServiceResponse(this.parseResult(response), ExternalServiceResponseCode.FAILOVER);
					else
						return new ExternalServiceResponse(this.parseResult(response), ExternalServiceResponseCode.SUCCESSFUL);
				}
				finally {
					// Release the connection and the client's context once the response has been read
					serviceClient.cleanupTransport();
					// Runs on the return paths too, so each agent's client is released before the
					// next is tried.
					serviceClient.cleanup();
				}
			}
			catch (AxisFault failure) {

				// Only three cases end the failover by throwing: a fault code with local part
				// "Server.ServiceTimeoutException", a cause that is a socket timeout, or a cause
				// that is a connection failure. A non-null fault code is never examined for its
				// cause.
				requestFailed = true;

				if (failure.getFaultCode() != null) {

					QName qName = failure.getFaultCode();
					if (qName.getLocalPart().equals("Server.ServiceTimeoutException"))
						throw new TelviRoTimeOutException();
				}
				else if (failure.getCause() != null) {

					if (failure.getCause() instanceof SocketTimeoutException)
						throw new TelviRoTimeOutException();
					else if (failure.getCause() instanceof ConnectException)
						throw new TelviRoNetworkException();
				}
			}
		}

		// Reached when the last agent tried failed with an unrecognised fault, or when the service
		// had no agents.
		return new ExternalServiceResponse(ExternalServiceResponseCode.ERROR);
	}

	/**
	 * Only the HTTP session is touched. This object's user and authorized fields keep their
	 * values.
	 */
	public void logoutUser(HttpServletRequest request) {

		// Get session
		HttpSession session = request.getSession(false);

		// Remove MobileUser from session and destroy session, if exists
		if (session != null) {
			session.removeAttribute(MOBILE_GATEWAY_SESSION);
			session.invalidate();
		}
	}

	/**
	 * Authenticates the current session using the provided parameters.
	 * @param user The username of the user to authenticate.
	 * @param password The password of the user to authenticate.
	 * @param companyName The company in which to authenticate the user.
	 * @return true if authentication is successful.
	 * @throws TelviRoNonMobileUserException thrown if the integration user does not have mobile access.
	 */
	public boolean authenticateUser(String user, String password, String companyName) throws TelviRoNonMobileUserException, TelviRoDatabaseException {

		// 30 is handed to the authentication service, which decides its unit.
		return authenticateUser(user, password, companyName, 30);
	}

	public ExternalServiceRequest createExternalServiceRequest() {

		return new ExternalServiceRequest(this);
	}

	public ExternalServiceResponse send(ExternalServiceRequest request) throws TelviRoDatabaseException, TelviRoTimeOutException, TelviRoNetworkException {

		// A null timeout passes through as no timeout.
		return this.submitRequest(request.getAction(), request.getService(), request.getDomain(), request.getTokens(), request.getTimeout());
	}

	/**
	 * Submits a request to an external service given the specified parameters.  This method tries to get the IntegrationService
	 * instance for the given serviceName and domainName, then tries to find an active IntegrationAgent on which to send the request.  It constructs
	 * the request payload to be sent to the agent given the specified actionName and paramMap.
	 * @param actionName - the name of the action to be executed on the agent.
	 * @param serviceName - the name of the service on which to execute the action.
	 * @param domainName - the name of the domain in which the service lives.
	 * @param paramMap - a String->Object mapping of parameter names to their values for the action.
	 * @return a record of the result code and returned objects from the external service request call once completed.
	 */
	public ExternalServiceResponse submitRequest(String actionName, String serviceName, String domainName, Map<String, Object> paramMap) throws TelviRoDatabaseException, TelviRoTimeOutException, TelviRoNetworkException {

		// Uses no timeout.
		return this.submitRequest(actionName, serviceName, domainName, paramMap, null);
	}

	/********************************** Private Methods *************************************/

	private OMElement constructRequest(String actionName, Map<String, Object> paramMap, String password) {

		// Builds IntegrationServiceRequest with the children actionName, params and apia_password,
		// in that order.
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMNamespace apNameSpace = factory.createOMNamespace("http://www.telviro.com/webservices/schema", "ap");
		OMElement payload = factory.createOMElement("IntegrationServiceRequest", apNameSpace);
		payload.declareDefaultNamespace("http://www.telviro.com/webservices/schema");

		OMElement action = factory.createOMElement("actionName", apNameSpace);
		action.setText(actionName);

		OMElement pass = factory.createOMElement("apia_password", apNameSpace);
		pass.setText(password);

		QNameMap qNameMap = new QNameMap();
		qNameMap.setDefaultNamespace("http://www.telviro.com/webservices/schema");

		XStream xstream = new XStream(new StaxDriver(qNameMap));
		// NO_REFERENCES writes a repeated object in full each time, and a circular reference in
		// paramMap makes toXML throw.
		xstream.setMode(XStream.NO_REFERENCES);
		xstream.alias("params", Map.class);

		OMElement params = null;

		try {
			// this creates the params OMElement
			StAXOMBuilder builder = new StAXOMBuilder(factory, StAXUtils.createXMLStreamReader(new StringReader(xstream.toXML(paramMap))));
			params = builder.getDocumentElement();
		}
		catch (XMLStreamException e) {
			// Unchecked, so a malformed parameter document fails the whole submitRequest call.
			throw new RuntimeException(e);
		}

		// Only the params root is moved into the ap namespace. Its children keep the default
		// namespace from the QNameMap.
		params.setNamespace(apNameSpace);

		payload.addChild(action);
		payload.addChild(params);
		payload.addChild(pass);

		return payload;
	}

	private Object parseResult(OMElement response) {

		// Walks down the first-child chain to the IntegrationServiceRequestResponse element, whose
		// first child holds the result.
		while (response != null && response.getLocalName().equals("IntegrationServiceRequestResponse") == false)
			response = response.getFirstElement();

		return this.parseElement(response.getFirstElement());
	}

	private Object parseElement(OMElement element) {

		// NoTypePermission.NONE drops XStream's default permissions first. Any type outside the
		// allowed set makes fromXML throw ForbiddenClassException.
		XStream xstream = new XStream(new StaxDriver());
		// Only the types that parameters and results are made of: primitives and their wrappers, strings, arrays and java.util's collections
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypesByWildcard(new String[] { "java.util.*" });

		return xstream.fromXML(element.toString());
	}

	/********************************** Instance Accessor Methods ***************************/

	public IntegrationManagementService getIntegrationManagmentService() {

		return integrationManagmentService;
	}

	public void setIntegrationManagmentService(IntegrationManagementService integrationManagmentService) {

		this.integrationManagmentService = integrationManagmentService;
	}

	public AuthenticationService getAuthenticationService() {

		return authenticationService;
	}

	public void setAuthenticationService(AuthenticationService authenticationService) {

		this.authenticationService = authenticationService;
	}

}
