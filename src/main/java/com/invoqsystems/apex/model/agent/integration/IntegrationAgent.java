package com.invoqsystems.apex.model.agent.integration;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An integration agent: the server at a URL that runs the actions of the integration services it hosts.
 * It keeps a status for each domain and service it runs, keyed "domain/service", and counts as stale
 * once its last heartbeat is older than the allowed interval.
 */
public class IntegrationAgent {

	private String url;
	private String password;
	private IntegrationAgentStatus status;
	private Map<String, IntegrationServiceStatus> serviceStatuses = new HashMap<String, IntegrationServiceStatus>();
	/**
	 * Starts at construction time, so a new agent is fresh until one interval has passed.
	 */
	private Date lastHeartbeat = new Date();
	/**
	 * In milliseconds, like the currentTimeMillis difference; at zero the agent is stale as soon
	 * as any time passes.
	 */
	private long heartbeatInterval;

	/********************************** Public Methods **************************************/

	/**
	 * @param domainName the domain of the service.
	 * @param serviceName the name of the service.
	 * @return the URL to which the requests for the service are sent.
	 */
	public String getUrl(String domainName, String serviceName) {

		return this.url;
	}

	/**
	 * @param domainName the domain of the service.
	 * @param serviceName the name of the service.
	 * @return the status of the service on this agent, or null if the agent does not run it.
	 */
	public IntegrationServiceStatus getStatus(String domainName, String serviceName) {

		// Domain "sales" and service "orders" give key "sales/orders"; a map set through
		// setServiceStatuses must use that form.
		return this.serviceStatuses.get(domainName + "/" + serviceName);
	}

	/**
	 * @return true if no heartbeat came within the allowed interval.
	 */
	public boolean isHeartbeatStale() {

		// A null heartbeat counts as stale. With an interval of 30000, a beat 31000 ms ago is
		// stale; one exactly 30000 ms ago is not.
		return this.lastHeartbeat == null || System.currentTimeMillis() - this.lastHeartbeat.getTime() > this.heartbeatInterval;
	}

	/********************************** Instance Accessor Methods ***************************/

	public void setUrl(String url) {

		this.url = url;
	}

	public String getPassword() {

		return this.password;
	}

	public void setPassword(String password) {

		this.password = password;
	}

	public IntegrationAgentStatus getStatus() {

		return this.status;
	}

	public void setStatus(IntegrationAgentStatus status) {

		this.status = status;
	}

	public void setServiceStatuses(Map<String, IntegrationServiceStatus> serviceStatuses) {

		this.serviceStatuses = serviceStatuses;
	}

	public void setLastHeartbeat(Date lastHeartbeat) {

		this.lastHeartbeat = lastHeartbeat;
	}

	public void setHeartbeatInterval(long heartbeatInterval) {

		this.heartbeatInterval = heartbeatInterval;
	}
}
