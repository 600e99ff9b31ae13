package com.invoqsystems.apex.model;

/**
 * The stored value of a custom field of a person (encrypted if the field is).
 */
public class CustomValue {

	private Long id;
	private CustomField customField;
	/**
	 * Holds Base64 ciphertext when the custom field is encrypted, else the plain value.
	 */
	private String value;

	/********************************** Public Methods **************************************/

	public Long getId() {

		return this.id;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public CustomField getCustomField() {

		return this.customField;
	}

	public void setCustomField(CustomField customField) {

		this.customField = customField;
	}

	public String getValue() {

		return this.value;
	}

	public void setValue(String value) {

		this.value = value;
	}
}
