/*
 * Signs an outgoing HttpURLConnection with SHA256withRSA, using the client's private key, and adds
 * the signing headers. Callers add lower-cased headers and an optional body hash, then call
 * signRequest. signRequest supplies a missing nonce and timestamp, adds tw-client-id, streams the
 * method, the path with query and each sorted parameter name and value into the Signature, and
 * then sets tw-signature and tw-signed-params. Parameter headers are added to the connection in
 * the same pass that feeds the signer, so the sent values match the signed bytes. signRequest must
 * run before the connection is connected, because HttpURLConnection refuses new request properties
 * after that.
 */
package gov.priretec.pmel.tws.auth;

import gov.priretec.pmel.tws.util.StringUtils;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class HttpRequestSigner extends RequestSignature {

	private static Logger logger = Logger.getLogger(HttpRequestSigner.class);
	
	/**
	 * Sorted by name, so the order fed to the signer equals the order listed in tw-signed-params.
	 */
	private Map<String, Collection<String>> _params = new TreeMap<String, Collection<String>>();

	private byte[] _digitalSig;
	private byte[] _nonce;
	private String _requestMethod;
	private URL _targetUrl;
	private String _clientId;
	private PrivateKey _pkey;
	private HttpURLConnection _connection;


	public static HttpRequestSigner getInstance(HttpURLConnection forConnection, String clientId, PrivateKey privateKey) {
		return new HttpRequestSigner(forConnection, clientId, privateKey);
	}

	private HttpRequestSigner(HttpURLConnection forConnection, String clientId, PrivateKey privateKey) {
		if (forConnection == null) throw new IllegalStateException("null http connection");
		if (StringUtils.emptyOrNull(clientId)) throw new IllegalStateException("invalid clientID");
		if (privateKey == null) throw new IllegalStateException("null client key");
		_connection = forConnection;
		_requestMethod = forConnection.getRequestMethod();
		_targetUrl = forConnection.getURL();
		_clientId = clientId;
		_pkey = privateKey;
	}

	public HttpRequestSigner addSignedHeader(String paramName, String paramValue) {

		multimapAdd(_params, paramName.toLowerCase(), paramValue);

		debug(paramName, paramValue);

		return this;

	}

	public HttpRequestSigner msgContent(String msgContent) throws Exception {
		if (msgContent == null) return this;

		// A body hash can be signed only once; a repeat call is rejected.
		if (_params.containsKey("tw-msg-hash")) throw new IllegalStateException("MessageContent already added.");

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(msgContent.getBytes(CHARSET));
		byte[] digest = md.digest();
		String hashedContent = toString(digest);
		
		multimapAdd(_params, "tw-msg-hash", hashedContent);
		return this;		
	}



	public void signRequest() throws Exception {

		checkDebug();

		checkNonce();
		checkTimestamp();
		addSignedHeader("tw-client-id", _clientId);

		Signature signer = Signature.getInstance("SHA256withRSA");
		debug("signer:" + signer.getClass().getCanonicalName());
		// initSign must come before any update, so the signer is ready before addSignatureData
		// streams data into it.
		signer.initSign(_pkey);

		addSignatureData(signer);

		_digitalSig = signer.sign();
		debug("signature", _digitalSig);
		addSigningHeaders();
	}

	private void addSignatureData(Signature sig) throws SignatureException {

		// add method
		byte[] methodBytes = _requestMethod.getBytes(CHARSET); 
		debug("method", methodBytes);
		sig.update(methodBytes);

		// add path and query
		byte[] uriBytes = _targetUrl.getFile().getBytes(CHARSET);
		debug("uri", uriBytes);
		// Method and path bytes are fed with no separator, e.g. GET followed by /api?x=1, which is
		// the same sequence the validator feeds.
		sig.update(uriBytes);

		for (String param:_params.keySet()) {
			// Multiple values under one name become a single comma-joined header, e.g. [a, b]
			// becomes a,b.
			String hval = buildList(_params.get(param), ",");
			byte[] pbytes = param.getBytes(CHARSET); 
			debug("param",pbytes);
			sig.update(pbytes);

			byte[] hbytes = hval.getBytes(CHARSET); 
			debug("hval", hbytes);
			sig.update(hbytes);

			_connection.addRequestProperty(param, hval);
		}
	}

	private void addSigningHeaders() {
		debug("tw-signature", getSignatureAsString());
		_connection.addRequestProperty("tw-signature", getSignatureAsString());
		debug("tw-signed-params", getSignedParameters());
		_connection.addRequestProperty("tw-signed-params", getSignedParameters());		
	}

	private void checkNonce() {
		if (!_params.containsKey("tw-nonce")) {
			_nonce = createNonce();
			// BigInteger treats the random bytes as signed, so the hex text may start with '-' and
			// may have fewer than 32 digits.
			String nonceStr = new BigInteger(_nonce).toString(16).toLowerCase();
			debug("nonce", nonceStr);
			multimapAdd(_params, "tw-nonce", nonceStr);
		} else {
			// A nonce the caller supplied is kept as it is; only its first value is read, and only
			// for the debug log.
			String nonceStr = _params.get("tw-nonce").iterator().next(); // take any element
			debug("nonce", nonceStr);		
		}

	}

	private byte[] createNonce() {
		_nonce = new byte[16]; // 16 bytes == 128 bits
		SecureRandom random = new SecureRandom();
		random.nextBytes(_nonce);
		return _nonce;
	}

	private void checkTimestamp() {
		if (!_params.containsKey("tw-timestamp")) {
			String tsStr = String.valueOf(System.currentTimeMillis());
			debug("timestamp", tsStr);
			multimapAdd(_params, "tw-timestamp" , tsStr);
		} else {
			String tsStr = _params.get("tw-timestamp").iterator().next(); // take any element
			debug("timestamp", tsStr);		
		}

	}

	public String getSignedParameters() {
		return buildList(_params.keySet(), ";");
	}

	/**
	 * Joins in iteration order with no trailing separator, e.g. [a, b] with ';' gives a;b, and an
	 * empty collection gives an empty string.
	 */
	private static String buildList(Collection<String> strings, String separator) {
		StringBuilder b = new StringBuilder();
		String sep = "";
		for (String s:strings) {
			b.append(sep).append(s);
			sep = separator;
		}
		return b.toString();
	}

	public String getSignatureAsString() {
		return toString(_digitalSig);
	}

	public String getMessageHash() {
		return buildList(_params.getOrDefault("tw-msg-hash", Collections.emptySet()), "");
	}



}
