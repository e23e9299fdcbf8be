/*
 * Checks an incoming servlet request's HMAC-SHA256 signature against a key derived from the
 * client's configured secret. getInstance reads tw-client-id to choose the key.
 * authenticateRequest then checks that headers are present, rebuilds the signing string the way
 * HmacSigner does, recomputes the MAC and throws AccessControlException on a mismatch. Keys are
 * cached in a static map shared by all instances, guarded by synchronizing on that map.
 */
package gov.priretec.pmel.tws.auth;

import gov.priretec.pmel.tws.util.ApplicationConfiguration;
import gov.priretec.pmel.tws.util.Logging;
import gov.priretec.pmel.tws.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class HmacValidator  extends Hmac{

	private static Logger logger = Logging.getLogger(HmacValidator.class);
	
	/**
	 * Maps client id to key; an entry is added on a client's first lookup and is not removed by
	 * this class, so a cached client keeps its first key.
	 */
	private static Map<String, Key> clientKeyMap = new HashMap<String, Key>();
	
	private String _verifyData;

	public static HmacValidator getInstance(HttpServletRequest request) throws GeneralSecurityException {
		String clientId = request.getHeader("tw-client-id");
		Key clientKey = getClientKey(clientId);
		return new HmacValidator(clientKey);
	}
	
	private HmacValidator(Key clientKey) {
		_key = clientKey;
	}
	
	public void authenticateRequest(HttpServletRequest request) throws IOException, FileNotFoundException, GeneralSecurityException {

		validateParams(request);
		
		String signature = request.getHeader("tw-signature");
		// HexFormat.parseHex throws IllegalArgumentException if the header is not an even-length
		// hex string.
		byte[] sigBytes = HexFormat.of().parseHex(signature);

		addData(request);
		
		byte[] requestBytes = doSignature();
		
		if (!verify(sigBytes, requestBytes)) throw new AccessControlException("Signature did not verify");	
	}
	
	private static boolean verify(byte[] sigBytes, byte[] requestBytes) {
		// MACs of different lengths cannot match; equal-length values go to MessageDigest.isEqual
		// for the byte comparison.
		if (sigBytes.length != requestBytes.length) return false;
		return MessageDigest.isEqual(sigBytes, requestBytes);
	}

	private static void validateParams(HttpServletRequest request) throws GeneralSecurityException {
	    
	    boolean isOk = true;
	    
	    for (String h:getRequiredParameters()) {
	        String v = request.getHeader(h);
	        if (v == null || v.length() == 0) {
	            logger.warn("request missing required header:" + h);
	            isOk = false;
	        }
	    }
	    
	    // The signed-name list is read only when every required header was present, and every name
	    // it lists must also have a non-empty value.
	    if (isOk) {
	        String signedHeaders = request.getHeader("tw-signed-params");
	        String[] signedNames = signedHeaders.split(";");
	        for (String h:signedNames) {
	            String v = request.getHeader(h);
	            if (v == null || v.length() == 0) {
	                logger.warn("request missing signed header:" + h);
	                isOk = false;
	            }
	        }
	    }
	    
	    if (!isOk) {
	        throw new GeneralSecurityException("Missing required header(s).");
	    }
	}

	
	private static Key getClientKey(String clientId) throws GeneralSecurityException {
		Key clientKey = null;
		
		// Lookup and insert happen under one lock, so two threads cannot both load the same
		// client's secret.
		synchronized(clientKeyMap) {
			if (!clientKeyMap.containsKey(clientId)) {
				// get the client secret from the property store and create a key
				String secret = ApplicationConfiguration.getLatestProperty("ws.client." + clientId);
				// A missing or empty property rejects the client instead of caching a key.
				if (StringUtils.emptyOrNull(secret)) {
					throw new GeneralSecurityException("No secret found for client: " + clientId);
				}
				Key secretKey = HmacSigner.generateKey(secret);
				clientKeyMap.put(clientId, secretKey);
			}
			clientKey = clientKeyMap.get(clientId);
			
		}
		
		return clientKey;
	}

	private void addData(HttpServletRequest request) throws SignatureException {
		StringBuffer b = new StringBuffer();
		String method = request.getMethod();
		b.append(method);
		String uri = request.getRequestURI();
		b.append(uri);
		String query = request.getQueryString();
		// Rebuilds path?query so that the string equals the signer's URL.getFile() form.
		if (query != null) b.append('?').append(query);
		String signedHeaders = request.getHeader("tw-signed-params");
		String[] signedNames = signedHeaders.split(";");
		// Names are replayed in the order the client listed them, which is the signer's sorted
		// order, and each value list is joined with commas as the signer did.
		for (String header:signedNames) {
			String hval = getHeaderString(request.getHeaders(header));
			b.append(header);
			b.append(hval);
			
		}
	    _signedData = b.toString();
	   
	}
	
	private static String getHeaderString(Enumeration<String> headerValues) {
		StringBuilder b = new StringBuilder();
		String separator = "";
		while (headerValues.hasMoreElements()) {
			String v = headerValues.nextElement();
			b.append(separator).append(v);
			separator = ",";
		}
		return b.toString();
	}

	
}
