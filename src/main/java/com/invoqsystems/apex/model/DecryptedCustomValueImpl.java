package com.invoqsystems.apex.model;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A copy of a custom value that holds the plain text: the value of an encrypted custom field
 * (AES, Base64 encoded) is decrypted with the key set through setEncryptionKey().
 */
public class DecryptedCustomValueImpl extends CustomValue {

	private static final String CIPHER = "AES";
	/**
	 * Static and shared by every instance, so it must be set before any encrypted value is
	 * decrypted.
	 */
	private static SecretKeySpec encryptionKey;

	/********************************** Constructors ****************************************/

	public DecryptedCustomValueImpl(CustomValue storedValue) {

		this.setId(storedValue.getId());
		// The stored value's custom field must not be null; its encrypted flag picks copy or
		// decrypt.
		this.setCustomField(storedValue.getCustomField());

		// A value that is already decrypted, or that was never encrypted, is copied as it is.
		if (storedValue instanceof DecryptedCustomValueImpl || storedValue.getCustomField().isEncrypted() == false)
			this.setValue(storedValue.getValue());
		else
			this.setValue(decrypt(storedValue.getValue()));
	}

	/********************************** Public Methods **************************************/

	public static void setEncryptionKey(String key) {

		// The string's UTF-8 bytes are the key as they are, so they must be 16, 24 or 32 bytes
		// long for AES.
		encryptionKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), CIPHER);
	}

	/********************************** Private Methods *************************************/

	private static String decrypt(String encryptedValue) {

		if (encryptedValue == null)
			return null;

		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			// Plain "AES" takes the provider's default mode and padding, so stored values must
			// have been encrypted with the same.
			cipher.init(Cipher.DECRYPT_MODE, encryptionKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValue)), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e) {
			// A wrong key or bad padding becomes an unchecked exception; malformed Base64 throws
			// IllegalArgumentException from the decoder instead.
			throw new IllegalStateException("Unable to decrypt custom value: " + e.getMessage(), e);
		}
	}
}
