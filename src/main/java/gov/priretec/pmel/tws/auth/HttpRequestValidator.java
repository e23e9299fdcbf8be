/*
 * Verifies SHA256withRSA signatures on incoming servlet requests, using public keys read from
 * per-client X.509 certificate files. authenticateRequest checks the required and signed headers,
 * decodes the hex signature and left-pads it to SIGNATURE_LENGTH. It then loads the client's key,
 * replays the method, the URI with query and each listed header into a Signature, and throws
 * AccessControlException if verification fails. Each certificate is a file named by the client id
 * followed by .crt, in a directory set by configuration. The directory and each loaded key are
 * cached in static fields shared across requests.
 */
package gov.priretec.pmel.tws.auth;

import gov.priretec.pmel.tws.util.ApplicationConfiguration;
import gov.priretec.pmel.tws.util.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class HttpRequestValidator extends RequestSignature {
    
	private static Logger logger = Logging.getLogger(HttpRequestValidator.class);

	/**
	 * Maps client id to public key and is filled on each client's first request; a certificate's
	 * expiry is checked only when it is loaded, not on later cache hits.
	 */
	private static Map<String, PublicKey> clientKeyMap = new HashMap<String, PublicKey>();

	/**
	 * Recover the public key from a certificate file.
	 * Throws a CertificateExpiredException if the certificate has expired.
	 * @param certFile File that has the certificate.
	 * @return The public key associated with the certificate.
	 * @throws IOException Error reading the file
	 * @throws GeneralSecurityException Certificate is expired
	 */
	public static PublicKey getPublicKey(File certFile) throws IOException, GeneralSecurityException {
		X509Certificate cert = getCertificate(certFile);
		Date certEnd = cert.getNotAfter();
		Date now = new Date();
		
		if (now.after(certEnd)) {
			throw new CertificateExpiredException();
		}
		
		return cert.getPublicKey();
	}

	public static X509Certificate getCertificate(File certFile) throws IOException, GeneralSecurityException {

		try (FileInputStream inputStream = new FileInputStream(certFile)) {

			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// generateCertificate reads one certificate from the stream, and the try block closes
			// the file on every path.
			return (X509Certificate) factory.generateCertificate(inputStream);
		}

	}

	public static boolean checkConfiguration() {
		try {
			File certsDir = getCertsDir();
			ApplicationConfiguration.console("certs dir: " + certsDir);
			// A missing or unreadable directory returns false after a warning; any exception, such
			// as an unset property, also yields false.
			boolean isGood = certsDir.exists() && certsDir.canRead();
			if (!isGood) {
				logger.warn("There is a problem (reading or does not exist) " +
						"with the certificates dir: " + certsDir.getPath());
			}
			return isGood;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static void authenticateRequest(HttpServletRequest request) throws IOException, FileNotFoundException, GeneralSecurityException {
		checkDebug();
		validateParams(request);
		String signature = request.getHeader("tw-signature");
		byte[] sigBytes = HexFormat.of().parseHex(signature);
		debug("sigbytes",sigBytes);
		debug("signature", signature);
		// A decoded signature shorter than SIGNATURE_LENGTH is padded with leading zeros, so that
		// verify sees a full-length value.
		if (sigBytes.length < SIGNATURE_LENGTH) {
			sigBytes = zeroPad(sigBytes);
		}

		PublicKey pkey = getKeyForRequest(request);

		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pkey);
		addData(verifier, request);
		if (!verifier.verify(sigBytes)) throw new AccessControlException("Signature did not verify");	
	}

	private static byte[] zeroPad(byte[] sigBytes) {
		return zeroPad(sigBytes, SIGNATURE_LENGTH);
	}

	/**
	 * Copies the input to the end of a zeroed array, e.g. expected 4 and input {a, b, c} gives
	 * needs 1 and the result {0, a, b, c}; the shown caller passes only shorter input.
	 */
	private static byte[] zeroPad(byte[] sigBytes, int expected) {
		byte[] padded = new byte[expected];
		int needs = expected - sigBytes.length;
		int pos = 0; // from beginning
		while (pos < needs) {
			padded[pos] = 0;
			pos ++;
		}
		int len = Math.min(expected, sigBytes.length);
		System.arraycopy(sigBytes, 0, padded, pos, len);
		return padded;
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

		if (isOk) {
			String signedHeaders = request.getHeader("tw-signed-params");
			// Every name in the signed list must be present and non-empty, not just the fixed
			// required headers.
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


	private static PublicKey getKeyForRequest(HttpServletRequest request)
			throws IOException, FileNotFoundException, GeneralSecurityException {
		String clientId = request.getHeader("tw-client-id");
		return getClientKey(clientId);
	}


	public static PublicKey getClientKey(String clientId)
			throws IOException, FileNotFoundException, GeneralSecurityException {
		PublicKey clientKey = null;

		synchronized(clientKeyMap) {
			// Loading and caching happen under the map's lock, so each client's certificate is
			// read at most once while it stays cached.
			if (!clientKeyMap.containsKey(clientId)) {

				File certsDir = getCertsDir();

				// The client id becomes part of a file name, so the canonical-path check below
				// rejects ids that resolve outside the directory, such as ones containing ../.
				File certFile = new File(certsDir, clientId + ".crt");
				if (!isWithinDir(certsDir, certFile) || !certFile.exists()) {
					throw new GeneralSecurityException("No certificate found for client: " + clientId);
				}
				PublicKey pubkey = getPublicKey(certFile);
				clientKeyMap.put(clientId, pubkey);
			}
			clientKey = clientKeyMap.get(clientId);

		}

		return clientKey;
	}
	
	
	private static boolean isWithinDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling path such as /certs2/x.crt from matching the base
		// /certs.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	private static File _certsDir = null;

	private static File getCertsDir() throws FileNotFoundException {
		// The directory is resolved from configuration on first use and then kept for the life of
		// the class.
		if (_certsDir == null) {
			String certsDirProp = "tws.pkauth.certificates_dir";
			try {
				String certsProp = ApplicationConfiguration.getProperty(certsDirProp);
				ApplicationConfiguration.console("certsProp:" + certsProp);
				_certsDir = new File(certsProp);
				ApplicationConfiguration.console("certsDir File:" + _certsDir);
			} catch (ApplicationConfiguration.PropertyNotFoundException e) {
				throw new FileNotFoundException("Certificates dir not specified:" + certsDirProp);
			}


		}
		return _certsDir;
	}


	private static void addData(Signature sig, HttpServletRequest request) throws SignatureException {
		String method = request.getMethod();
		byte[] methodBytes = method.getBytes(CHARSET);
		debug("method", methodBytes);
		sig.update(methodBytes);
		String query = request.getQueryString();
		// Rebuilds path?query so the bytes equal the signer's URL.getFile() bytes; with no query
		// string, no '?' is added.
		byte[] uriBytes = (request.getRequestURI() + (query == null ? "" : "?" + query)).getBytes(CHARSET);
		debug("uri", uriBytes);
		sig.update(uriBytes);
		String signedHeaders = request.getHeader("tw-signed-params");
		debug("tw-signed-params",signedHeaders);
		String[] signedNames = signedHeaders.split(";");
		// Headers are fed in the order tw-signed-params lists them, and each name's values are
		// joined with commas, matching the single comma-joined header the signer sent.
		for (String header:signedNames) {
			String hval = getHeaderString(request.getHeaders(header));
			byte[] pbytes = header.getBytes(CHARSET);
			debug("header", pbytes);
			sig.update(pbytes);
			byte[] hbytes = hval.getBytes(CHARSET);
			debug("hval",hbytes);
			sig.update(hbytes);
		}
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
