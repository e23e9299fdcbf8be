/*
 * Holds the HMAC-SHA256 state shared by the signer and the validator. A subclass sets _key and
 * _signedData, and then doSignature computes the MAC over that string's bytes.
 */
package gov.priretec.pmel.tws.auth;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Common behavior for the SHA-256 Message Authentication Code (HMAC) utilities. 
 * 
 */
public abstract class Hmac  extends RequestSignature{

	protected byte[] _digitalSig;
	protected String _clientId;
	protected Key _key;
	protected String _signedData;
	
	protected static final String DEFAULT_HMAC_ALGORITHM = "HmacSHA256";
	
	/**
	 * Builds an HmacSHA256 key straight from the secret's bytes in CHARSET, so the signer and the
	 * validator must derive their keys from the same secret text.
	 */
	protected static Key generateKey(String fromSecret) {
		return new SecretKeySpec(fromSecret.getBytes(CHARSET), DEFAULT_HMAC_ALGORITHM);
	}
	
	protected Hmac() {
		super(DEFAULT_HMAC_ALGORITHM);
	}
	
	protected Hmac(String algorithm) {
		super(algorithm);
	}
	
	protected String getSignatureData() {
		return _signedData;
	}
	
	public String getSignatureAsString() {
		return toString(_digitalSig);
	}
	
	
	protected byte[] doSignature() throws GeneralSecurityException{
		Mac signer = Mac.getInstance(DEFAULT_HMAC_ALGORITHM);
		signer.init(_key);
		return signer.doFinal(getSignatureData().getBytes(CHARSET));
	}
	
}
