package com.invoqsystems.apex.model;

/**
 * An organisation (company) whose people log in to the mobile gateway.
 */
public class Organization {

	/**
	 * Compared with equals in the id-based alias login; other lookups compare organisations by
	 * name or identity.
	 */
	private Long id;
	private String name;

	/********************************** Public Methods **************************************/

	public Long getId() {

		return this.id;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public String getName() {

		return this.name;
	}

	public void setName(String name) {

		this.name = name;
	}
}
