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
import com.invoqsystems.foundation.ConfigurableAnnotationSupport;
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
 * The bean name is the same key the tag uses to find this object in session scope.
 */
@Configurable(MobileGatewaySession.MOBILE_GATEWAY_SESSION)
public class MobileGatewaySession
{
	/** Stores the logging class */
	protected final Logger log = Logger.getLogger(getClass());

	public static final String MOBILE_GATEWAY_SESSION = "mobileGatewaySession";

	private IntegrationManagementService integrationManagmentService;
	private AuthenticationService authenticationService;

	private MobileGatewayUser user;

	/**
	 * Null is unknown, use unauthorized/authorized booleans
	 */
	private Boolean authorized = null;

	public MobileGatewaySession()
	{
		ConfigurableAnnotationSupport.configure(this);
	}

	/**
	 * @return the user
	 */
	public synchronized MobileGatewayUser getUser()
	{
		return this.user;
	}

	/**
	 * @return true if authorized
	 */
	public synchronized boolean isAuthorized()
	{
		return authorized != null && authorized.booleanValue();
	}

	/**
	 * set the user and authorize.
	 */
	public synchronized void setAuthentication(final Authentication auth)
	{
		// The wrapped person is what submitRequest passes to the service lookup.
		this.user = new MobileGatewayUser(auth.getAuthenticatedPerson(), integrationManagmentService);
		this.authorized = Boolean.TRUE;
	}

	public synchronized boolean authenticateUser(String strUserName, String strPassword, final String companyName, final int clientSessionTimeout)
		throws TelviRoNonMobileUserException, TelviRoDatabaseException
	{
		// Once authorized, later calls return true without checking the credentials again.
		if (authorized != null && isAuthorized())
		{
			return true;
		}

		// Set before the attempt so that an empty credential, a failed login or an exception
		// leaves the state false rather than unknown.
		this.authorized = false;

		if (log.isDebugEnabled())
		{
			log.debug("Attempting authentication for: " + strUserName + " in " + companyName);
		}

		// An empty user name or password returns false without calling the authentication service.
		if (!StringUtility.isEmptyString(strUserName) && !StringUtility.isEmptyString(strPassword))
		{
			try
			{

				Authentication auth = authenticationService.authenticateMobileGatewayLogin(strUserName, strPassword, companyName, clientSessionTimeout);
				Person p = auth.getAuthenticatedPerson();
				// Both the result type and the person's own flag must agree. Any other failure
				// returns false unless the person exists and lacks mobile access, which throws
				// instead.
				if (auth.getAuthenticationResult() == AuthenticationResultType.SUCCESSFUL && p.isAuthenticated())
				{
					setAuthentication(auth);
				}
				else if (auth.getAuthenticatedPerson() != null && !auth.getAuthenticatedPerson().getHasMobileAccess())
				{
					if (log.isDebugEnabled())
					{
						log.debug("Mobile user " + p.getTargetName() + " does not have mobile access.");
					}
					log.error("Unauthorized Access.  This user is does not have mobile access.");
					throw new TelviRoNonMobileUserException("Unauthorized Access.  This user is does not have mobile access.");
				}
			}
			catch (final HibernateException he)
			{
				throw new TelviRoDatabaseException(he.getMessage());
			}
			catch (final DataAccessException dae)
			{
				throw new TelviRoDatabaseException(dae.getMessage());
			}
			catch (final TransactionException te)
			{
				throw new TelviRoDatabaseException(te.getMessage());
			}
		}

		// Never null here, because it was set to false above.
		return this.authorized;

	}

	/**
	 * <p>
	 * Method submitRequest.
	 * </p>
	 * 
	 * @param actionName
	 *            a {@link java.lang.String} object.
	 * @param serviceName
	 *            a {@link java.lang.String} object.
	 * @param domainName
	 *            a {@link java.lang.String} object.
	 * @param paramMap
	 *            a {@link java.util.Map} object.
	 * @return a {@link com.telviro.apex.mobilegateway.util.ExternalServiceResponse} object.
	 * @param timeout
	 *            the optional timeout override value. Null means no override.
	 * @throws com.invoqsystems.apex.exceptions.TelviRoNetworkException
	 * @throws com.invoqsystems.apex.web.exceptions.TelviRoTimeOutException
	 * @throws com.invoqsystems.apex.exceptions.TelviRoDatabaseException
	 */
	public synchronized ExternalServiceResponse submitRequest(final String actionName, final String serviceName, final String domainName,
		final Map<String, Object> paramMap, final Long timeout, final boolean throwRTE) throws TelviRoDatabaseException, TelviRoTimeOutException, TelviRoNetworkException
	{
		// Flow: look up the service for this user, reject it by status, then try randomly chosen
		// usable agents one at a time until one answers. An unauthorized session gets UNAUTHORIZED
		// without any lookup.
		if (authorized != null && isAuthorized())
		{
			if (log.isDebugEnabled())
			{
				log.debug("Submitting external request: " + actionName + " on " + serviceName + " in " + domainName);
			}

			// Persistence exceptions from the lookup surface as the database exception, as in
			// authenticateUser.
			IntegrationService service = null;
			try
			{
				service = integrationManagmentService.getIntegrationService(serviceName, domainName, user.getPerson());
			}
			catch (final HibernateException he)
			{
				throw new TelviRoDatabaseException(he.getMessage());
			}
			catch (final DataAccessException dae)
			{
				throw new TelviRoDatabaseException(dae.getMessage());
			}
			catch (final TransactionException te)
			{
				throw new TelviRoDatabaseException(te.getMessage());
			}

			// The status checks happen before any agent is contacted.
			if (service == null)
			{
				return new ExternalServiceResponse(ExternalServiceResponseCode.UNDEFINED_SERVICE);
			}

			if (service.getStatus() == IntegrationServiceStatus.INACTIVE)
			{
				return new ExternalServiceResponse(ExternalServiceResponseCode.INACTIVE_SERVICE);
			}
			else if (service.getStatus() == IntegrationServiceStatus.SUSPENDED)
			{
				return new ExternalServiceResponse(ExternalServiceResponseCode.SUSPENDED_SERVICE);
			}
			else if (service.getStatus() == IntegrationServiceStatus.SHUTDOWN)
			{
				return new ExternalServiceResponse(ExternalServiceResponseCode.SERVICE_SHUTDOWN);
			}

			// Make a copy of service.getAgents() because we modify it below.
			final List<IntegrationAgent> agents = new ArrayList<IntegrationAgent>(service.getAgents());
			// True once any agent has faulted. A later success then reports FAILOVER, and running
			// out of agents reports ERROR instead of NO_AGENT.
			boolean requestFailed = false;
			// loop until agents are exhausted or agent is located or an exception is thrown.
			while (!agents.isEmpty())
			{
				try
				{
					// Find a valid agent, if possible.
					IntegrationAgent agent = null;
					while (agent == null && !agents.isEmpty())
					{
						int numOfAgents = agents.size();
						double rand = Math.random();
						// rand is in [0,1). With 3 agents and rand 0.5, ceil(1.5) - 1 gives index
						// 1.
						int targetAgent = (int)Math.ceil(numOfAgents * rand) - 1;
						// Removing the pick means each agent is tried at most once per call, so
						// both loops end.
						agent = agents.remove(targetAgent);
						// The agent must be ACTIVE with a fresh heartbeat, and also ACTIVE for
						// this particular domain and service.
						if (agent.isHeartbeatStale() || agent.getStatus() != IntegrationAgentStatus.ACTIVE)
						{
							agent = null;
							continue;
						}

						if (agent.getStatus(domainName, serviceName) != IntegrationServiceStatus.ACTIVE)
						{
							agent = null;
						}
					}

					// Re-validate agent in case no usable agent was found above.
					if (agent == null)
						if (requestFailed)
							return new ExternalServiceResponse(ExternalServiceResponseCode.ERROR);
						else
							return new ExternalServiceResponse(ExternalServiceResponseCode.NO_AGENT);

					// The payload carries the chosen agent's password, so it is rebuilt for each
					// agent tried.
					OMElement payload = constructRequest(actionName, paramMap, agent.getPassword());
					EndpointReference targetEPR = new EndpointReference(agent.getUrl(domainName, serviceName));
					Options options = new Options();
					options.setTo(targetEPR);
					options.setAction("urn:IntegrationServiceRequest");

					// https endpoints use the socket factory from this handler on port 443 instead
					// of the transport default.
					if (targetEPR.getAddress().startsWith("https"))
					{
						Protocol easyhttps = new Protocol("https", new EasySSLProtocolSocketFactory(), 443);
						options.setProperty("CUSTOM_PROTOCOL_HANDLER", easyhttps);
					}

					// override timeout if set
					if (timeout != null)
						options.setTimeOutInMilliSeconds(timeout);

					// Each attempt gets its own client. The finally block runs before the
					// AxisFault catch below.
					ServiceClient serviceClient = new ServiceClient();
					try
					{
						serviceClient.setOptions(options);
						OMElement response = serviceClient.sendReceive(payload);
						if (requestFailed)
						{
							return new ExternalServiceResponse(parseResult(response), ExternalServiceResponseCode.FAILOVER);
						}
						return new ExternalServiceResponse(parseResult(response), ExternalServiceResponseCode.SUCCESSFUL);
					}
					finally
					{
						// release the connection and the client's context once the response has been read
						serviceClient.cleanupTransport();
						serviceClient.cleanup();
					}
				}
				catch (AxisFault axisFault)
				{
					// Set before the fault checks, so a later attempt counts as failover.
					requestFailed = true;

					// get the fault code and check it
					if (axisFault.getFaultCode() != null)
					{
						// Service timeouts, socket timeouts and refused connections end the whole
						// call without trying another agent.
						if (axisFault.getFaultCode().getLocalPart().equals("Server.ServiceTimeoutException"))
							// throw the timeoutException
							throw new TelviRoTimeOutException();
					}
					else if (axisFault.getCause() != null)
					{

						// check for socket timeout
						if (axisFault.getCause() instanceof SocketTimeoutException)
							throw new TelviRoTimeOutException();

						if (axisFault.getCause() instanceof ConnectException)
							throw new TelviRoNetworkException();
					}

					// if we are to throw the runtimeexception rethrow it
					if (throwRTE)
						throw new RuntimeException(axisFault);

					// Any other fault moves on to the next remaining agent.
					continue;
				}
			}
		}
		else
		{
			return new ExternalServiceResponse(ExternalServiceResponseCode.UNAUTHORIZED);
		}
		// Reached when the service has no agents at all, or when the last remaining agent faulted.
		return new ExternalServiceResponse(ExternalServiceResponseCode.ERROR);
	}

	/**
	 * Not synchronized. getSession(false) avoids creating a session only to discard it.
	 */
	public void logoutUser(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			session.removeAttribute(MOBILE_GATEWAY_SESSION);
			session.invalidate();
		}
	}
	
	public boolean authenticateUser(String strUserName, String strPassword, String companyName)
	throws TelviRoNonMobileUserException, TelviRoDatabaseException
	{
		// Uses 30 as the default client session timeout.
		return authenticateUser(strUserName, strPassword, companyName, 30);
	}

	/**
	 * <p>
	 * Method createExternalServiceRequest.
	 * </p>
	 * 
	 * @return a {@link com.telviro.apex.mobilegateway.util.ExternalServiceRequest} object.
	 */
	public ExternalServiceRequest createExternalServiceRequest()
	{
		return new ExternalServiceRequest(this);
	}

	/**
	 * <p>
	 * Method send.
	 * </p>
	 * 
	 * @param request
	 *            a {@link com.telviro.apex.mobilegateway.util.ExternalServiceRequest} object.
	 * @return a {@link com.telviro.apex.mobilegateway.util.ExternalServiceResponse} object.
	 * @throws com.invoqsystems.apex.exceptions.TelviRoNetworkException
	 * @throws com.invoqsystems.apex.web.exceptions.TelviRoTimeOutException
	 * @throws com.invoqsystems.apex.exceptions.TelviRoDatabaseException
	 */
	public ExternalServiceResponse send(final ExternalServiceRequest request) throws TelviRoDatabaseException, TelviRoTimeOutException, TelviRoNetworkException
	{
		// The request may carry a timeout override. throwRTE is false, so unmapped faults fail
		// over to the next agent.
		return submitRequest(request.getAction(), request.getService(), request.getDomain(), request.getTokens(), request.getTimeout(), false);
	}

	/**
	 * <p>
	 * Method submitRequest.
	 * </p>
	 * 
	 * @param actionName
	 *            a {@link java.lang.String} object.
	 * @param serviceName
	 *            a {@link java.lang.String} object.
	 * @param domainName
	 *            a {@link java.lang.String} object.
	 * @param paramMap
	 *            a {@link java.util.Map} object.
	 * @return a {@link com.telviro.apex.mobilegateway.util.ExternalServiceResponse} object.
	 * @throws com.invoqsystems.apex.exceptions.TelviRoNetworkException
	 * @throws com.invoqsystems.apex.web.exceptions.TelviRoTimeOutException
	 * @throws com.invoqsystems.apex.exceptions.TelviRoDatabaseException
	 */
	public ExternalServiceResponse submitRequest(final String actionName, final String serviceName, final String domainName, final Map<String, Object> paramMap)
		throws TelviRoDatabaseException,
		TelviRoTimeOutException, TelviRoNetworkException
	{
		// No timeout override is set, and unmapped faults fail over to the next agent.
		return submitRequest(actionName, serviceName, domainName, paramMap, null, false);
	}

	/**
	 * the submitRequest method for String based variables.
	 * 
	 * @param actionName
	 * @param serviceName
	 * @param domainName
	 * @param paramMap
	 *            the parameters
	 * @param throwRTE
	 *            true if want to throw RTE
	 * @return the ExternalServiceResonse
	 */
	public ExternalServiceResponse submitRequest(final String actionName, final String serviceName, final String domainName, final Map<String, Object> paramMap, final boolean throwRTE)
		throws TelviRoDatabaseException,
		TelviRoTimeOutException, TelviRoNetworkException
	{
		return submitRequest(actionName, serviceName, domainName, paramMap, null, throwRTE);
	}

	// /////////////////////////
	// Private Methods
	/**
	 * <p>
	 * Method constructRequest.
	 * </p>
	 * 
	 * @return a {@link org.apache.axiom.om.OMElement} object.
	 */
	private OMElement constructRequest(final String actionName, final Map<String, Object> paramMap, final String password)
	{
		// The children are added in the order action, params, password.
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
		// Without references, an object that appears twice in paramMap is written out in full both
		// times.
		xstream.setMode(XStream.NO_REFERENCES);
		// The alias makes the serialized map's root element <params>.
		xstream.alias("params", Map.class);
		OMElement params = null;
		try
		{
			StAXOMBuilder builder = new StAXOMBuilder(factory, StAXUtils.createXMLStreamReader(new StringReader(xstream.toXML(paramMap))));
			params = builder.getDocumentElement();
		}
		catch (XMLStreamException e)
		{
			log.error(e.toString(), e);
			// An unparseable serialization aborts the request unchecked instead of sending a
			// partial payload.
			throw new RuntimeException(e);
		}
		// Moves the parsed params root into the ap namespace so it matches its siblings.
		params.setNamespace(apNameSpace);

		payload.addChild(action);
		payload.addChild(params);
		payload.addChild(pass);

		return payload;
	}

	/**
	 * <p>
	 * Method parseResult.
	 * </p>
	 * 
	 * @param response
	 *            a {@link org.apache.axiom.om.OMElement} object.
	 * @return a {@link java.lang.Object} object.
	 */
	private Object parseResult(OMElement response)
	{
		// Descends through first children (for example, an envelope and a body) until it reaches
		// the response element. The result is that element's first child.
		while (response != null && !response.getLocalName().equals("IntegrationServiceRequestResponse"))
		{
			response = response.getFirstElement();
		}

		return parseElement(response.getFirstElement());
	}

	/**
	 * <p>
	 * Method parseElement.
	 * </p>
	 * 
	 * @param element
	 *            a {@link org.apache.axiom.om.OMElement} object.
	 * @return a {@link java.lang.Object} object.
	 */
	private Object parseElement(OMElement element)
	{
		XStream xstream = new XStream(new StaxDriver());
		// only the types that parameters and results are made of: primitives and their wrappers, strings, arrays and java.util's collections
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypesByWildcard(new String[] { "java.util.*" });
		return xstream.fromXML(element.toString());
	}

	/**
	 * @return the integrationManagmentService
	 */
	public IntegrationManagementService getIntegrationManagmentService()
	{
		return integrationManagmentService;
	}

	/**
	 * @param integrationManagmentService
	 *            the integrationManagmentService to set
	 */
	public void setIntegrationManagmentService(final IntegrationManagementService integrationManagmentService)
	{
		this.integrationManagmentService = integrationManagmentService;
	}

	/**
	 * @return the authenticationService
	 */
	public AuthenticationService getAuthenticationService()
	{
		return authenticationService;
	}

	/**
	 * set the Authentication Service
	 * 
	 * @param authenticationService
	 */
	public void setAuthenticationService(final AuthenticationService authenticationService)
	{
		this.authenticationService = authenticationService;
	}
}
