package com.invoqsystems.apex.model.agent.integration;

import com.invoqsystems.apex.access.AdministrativeGroup;
import com.invoqsystems.apex.model.Organization;
import com.invoqsystems.apex.model.Person;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An integration service of an organisation: a named service in a domain, run by integration agents
 * and open to the people of the groups it names.
 */
public class IntegrationService {

	private String name;
	private String domain;
	private Organization organization;
	private IntegrationServiceStatus status;
	private List<IntegrationAgent> agents = new ArrayList<IntegrationAgent>();
	/**
	 * Empty means no person can use the service; sharing any one group name is enough.
	 */
	private Set<AdministrativeGroup> administrativeGroups = new HashSet<AdministrativeGroup>();

	/********************************** Public Methods **************************************/

	/**
	 * @param person the person to check.
	 * @return true if the person belongs to one of the groups that may use this service.
	 */
	public boolean isAccessibleBy(Person person) {

		// Compares by group name through Person.hasRole, so distinct group objects with equal
		// names match.
		for (AdministrativeGroup group : this.administrativeGroups) {
			if (person.hasRole(group.getName()))
				return true;
		}
		return false;
	}

	/********************************** Instance Accessor Methods ***************************/

	public String getName() {

		return this.name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public String getDomain() {

		return this.domain;
	}

	public void setDomain(String domain) {

		this.domain = domain;
	}

	public Organization getOrganization() {

		return this.organization;
	}

	public void setOrganization(Organization organization) {

		this.organization = organization;
	}

	public IntegrationServiceStatus getStatus() {

		return this.status;
	}

	public void setStatus(IntegrationServiceStatus status) {

		this.status = status;
	}

	public List<IntegrationAgent> getAgents() {

		return this.agents;
	}

	public void setAgents(List<IntegrationAgent> agents) {

		this.agents = agents;
	}

	public void setAdministrativeGroups(Set<AdministrativeGroup> administrativeGroups) {

		this.administrativeGroups = administrativeGroups;
	}
}
