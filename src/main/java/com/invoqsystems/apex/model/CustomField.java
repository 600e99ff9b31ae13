package com.invoqsystems.apex.model;

/**
 * The definition of a custom field of a person; the values of an encrypted field are stored encrypted.
 */
public class CustomField {

	private String name;
	/**
	 * When true, DecryptedCustomValueImpl decrypts the stored value; when false it copies it
	 * unchanged.
	 */
	private boolean encrypted;

	/********************************** Public Methods **************************************/

	public String getName() {

		return this.name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public boolean isEncrypted() {

		return this.encrypted;
	}

	public void setEncrypted(boolean encrypted) {

		this.encrypted = encrypted;
	}
}
