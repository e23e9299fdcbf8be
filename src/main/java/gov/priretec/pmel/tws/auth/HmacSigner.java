/*
 * Signs an outgoing HttpURLConnection with HMAC-SHA256 and writes the signed values and the
 * signature as request headers. Callers add headers and an optional body through the fluent
 * methods, then call signRequest before the connection is connected, since HttpURLConnection
 * rejects new request properties after that. signRequest supplies a nonce and a timestamp if they
 * are absent, adds the client id, builds the signing string from the method, the path with query
 * and every parameter, computes the MAC and attaches tw-signature and tw-signed-params. The
 * TreeMap keeps parameter names sorted, and that one order is used both for the signing string and
 * for the tw-signed-params list.
 */
package gov.priretec.pmel.tws.auth;

import gov.priretec.pmel.tws.util.StringUtils;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class HmacSigner extends Hmac {
	
	static Logger logger = Logger.getLogger(HmacSigner.class);

	/**
	 * Maps lower-cased header names to their values; the sorted iteration fixes the order that the
	 * validator later replays from tw-signed-params.
	 */
	Map<String, Collection<String>> _params = new TreeMap<String, Collection<String>>();

	private byte[] _nonce;
	private String _requestMethod;
	private URL _targetUrl;
	private HttpURLConnection _connection;


	public static HmacSigner getInstance(HttpURLConnection forConnection, String clientId, String secret) {
		return new HmacSigner(forConnection, clientId, secret);
	}

	private HmacSigner(HttpURLConnection forConnection, String clientId, String secret) {
		if (forConnection == null) throw new IllegalStateException("null http connection");
		if (StringUtils.emptyOrNull(clientId)) throw new IllegalStateException("invalid clientID");
		if (StringUtils.emptyOrNull(secret)) throw new IllegalStateException("empty secret");
		_connection = forConnection;
		_requestMethod = forConnection.getRequestMethod();
		_targetUrl = forConnection.getURL();
		_clientId = clientId;
		_key = generateKey(secret);
	}

	public HmacSigner addSignedHeader(String paramName, String paramValue) {

		// Lower-casing keeps the TreeMap order and the advertised names consistent whatever case
		// the caller used.
		multimapAdd(_params, paramName.toLowerCase(), paramValue);

		return this;

	}

	public HmacSigner msgContent(String msgContent) throws Exception {
		if (msgContent == null) return this;

		// Only one body hash may be signed; a second call fails instead of adding a second value.
		if (_params.containsKey("tw-msg-hash")) throw new IllegalStateException("MessageContent already added.");

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(msgContent.getBytes(CHARSET));
		byte[] digest = md.digest();
		String hashedContent = toString(digest);
		multimapAdd(_params, "tw-msg-hash", hashedContent);
		return this;		
	}



	public void signRequest() throws GeneralSecurityException {

		checkNonce();
		checkTimestamp();
		addSignedHeader("tw-client-id", _clientId);

        addSignatureData();

		_digitalSig = doSignature();
		logger.debug(new StringBuilder().append(_digitalSig.length).append(":").append(getSignatureAsString()).toString());
		addSigningHeaders();
	}

	public String getSignedParameters() {
		return buildList(_params.keySet(), ";");
	}
	
	public String getMessageHash() {
		return buildList(_params.getOrDefault("tw-msg-hash", Collections.emptySet()), "");
	}
	
	void addSignatureData() {
		StringBuffer b = new StringBuffer();
		b.append(_requestMethod);		
		// getFile gives the path plus the query, e.g. /a/b?x=1, which matches the validator's URI
		// plus '?' plus query string.
		String uri = _targetUrl.getFile(); // path and query
		b.append(uri);

		for (String param:_params.keySet()) {
        	String hval = buildList(_params.get(param), ",");
			b.append(param);
			b.append(hval);

			// Each signed value is sent as one header whose text is exactly what went into the
			// signing string, with multiple values joined by commas.
			_connection.addRequestProperty(param, hval);
        }
		_signedData = b.toString();
	}

	void addSigningHeaders() {
		_connection.addRequestProperty("tw-signature", getSignatureAsString());
		_connection.addRequestProperty("tw-signed-params", getSignedParameters());		
	}

	void checkNonce() {
		if (!_params.containsKey("tw-nonce")) {
			_nonce = createNonce();
			// BigInteger reads the 16 bytes as a signed number, so the hex text can begin with '-'
			// and can drop leading zero digits.
			String nonceStr = new BigInteger(_nonce).toString(16).toLowerCase();
			multimapAdd(_params, "tw-nonce", nonceStr);
		}		
	}

	void checkTimestamp() {
		if (!_params.containsKey("tw-timestamp")) {
			String tsStr = String.valueOf(System.currentTimeMillis());
			multimapAdd(_params, "tw-timestamp", tsStr);
		}
	}

	private byte[] createNonce() {
		_nonce = new byte[16]; // 16 bytes == 128 bits
		SecureRandom random = new SecureRandom();
		random.nextBytes(_nonce);
		return _nonce;
	}

    static String buildList(Collection<String> strings, String separator) {
        StringBuilder b = new StringBuilder();
        String sep = "";
        for (String s:strings) {
            b.append(sep).append(s);
            sep = separator;
        }
        return b.toString();
    }

}
