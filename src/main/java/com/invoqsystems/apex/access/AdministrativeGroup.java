package com.invoqsystems.apex.access;

/**
 * A group (role) that people belong to and that integration services name for their access.
 */
public class AdministrativeGroup {

	/**
	 * Groups are matched by this name, both in Person.hasRole and in IntegrationService access
	 * checks.
	 */
	private String name;

	/********************************** Public Methods **************************************/

	public String getName() {

		return this.name;
	}

	public void setName(String name) {

		this.name = name;
	}
}
