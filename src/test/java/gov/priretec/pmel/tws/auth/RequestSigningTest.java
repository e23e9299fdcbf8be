/*
 * Starts an embedded Jetty server on a free localhost port. Its servlet runs the HMAC validator
 * for /hmac paths and the RSA validator otherwise. The tests sign HttpURLConnection requests with
 * the matching signer and read the servlet's verdict. SigningFixture.configure runs first, so the
 * validators read the fixture's certificates folder and client secret. Each signing test sends one
 * correct request that must be accepted, then variants with a header changed or blanked, a wrong
 * client, a wrong secret or an expired certificate, and checks the refusal text. Further cases
 * check the hex form of signatures, a content hash, and PublicKeyReader.
 */
package gov.priretec.pmel.tws.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.pmel.tws.auth.util.PublicKeyReader;
import gov.priretec.pmel.tws.util.ApplicationConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.PrivateKey;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signed requests checked by the validators inside a servlet container (Jetty). */
class RequestSigningTest {

    /** Paths under /hmac are checked by HmacValidator, the rest by HttpRequestValidator. */
    public static class CheckServlet extends HttpServlet {
        /**
         * Overriding service covers every HTTP method. A thrown exception becomes status 403 with
         * the exception's toString as the body, so tests can match its message. Success writes
         * "accepted" with the default status 200.
         */
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                if (request.getRequestURI().startsWith("/hmac")) {
                    HmacValidator.getInstance(request).authenticateRequest(request);
                } else {
                    HttpRequestValidator.authenticateRequest(request);
                }
                response.getWriter().print("accepted");
            } catch (Exception ex) {
                response.setStatus(403);
                response.getWriter().print(ex);
            }
        }
    }

    private static Server server;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        SigningFixture.configure();
        // Port 0 binds a free port, which startServer reads back through SigningFixture.port once
        // the server has started.
        server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(CheckServlet.class, "/*");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + SigningFixture.port(server);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    private static HttpURLConnection rsaSigned(String clientId, PrivateKey key, String nonce) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/rsa/messages").openConnection();
        HttpRequestSigner signer = HttpRequestSigner.getInstance(c, clientId, key);
        // Without an explicit nonce, the nonce header is left to the signer. With one, it is added
        // as a signed header before signRequest.
        if (nonce != null) {
            signer.addSignedHeader(RequestSignature.MSG_NONCE, nonce);
        }
        signer.signRequest();
        return c;
    }

    private static HttpURLConnection hmacSigned(String clientId, String secret, String nonce) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/hmac/messages").openConnection();
        HmacSigner signer = HmacSigner.getInstance(c, clientId, secret);
        if (nonce != null) {
            signer.addSignedHeader(RequestSignature.MSG_NONCE, nonce);
        }
        signer.signRequest();
        return c;
    }

    /** The service's answer: "accepted", or the reason it refused the request. */
    private static String answer(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // For a non-200 code the body is read from the error stream, since HttpURLConnection's
        // getInputStream throws for 4xx responses.
        try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
            String text = new String(in.readAllBytes());
            // A cross-check of code against body: "accepted" must come with 200, and any other
            // text with 403.
            assertEquals(text.equals("accepted") ? 200 : 403, code, text);
            return text;
        }
    }

    @Test
    void rsaSignedRequestIsAcceptedAndRefusedWhenAltered() throws Exception {
        PrivateKey key = SigningFixture.privateKey(SigningFixture.CLIENT);
        assertEquals("accepted", answer(rsaSigned(SigningFixture.CLIENT, key, null)));

        HttpURLConnection changed = rsaSigned(SigningFixture.CLIENT, key, null);
        // Changing the timestamp after signing leaves the signature over the old value, so
        // verification fails.
        changed.setRequestProperty(RequestSignature.MSG_TIMESTAMP, "1");
        assertTrue(answer(changed).contains("Signature did not verify"));

        HttpURLConnection missing = rsaSigned(SigningFixture.CLIENT, key, null);
        // A blank nonce is reported as a missing header, not as a bad signature.
        missing.setRequestProperty(RequestSignature.MSG_NONCE, "");
        assertTrue(answer(missing).contains("Missing required header"));

        // A valid key under an unknown client id is refused before any signature check, because no
        // certificate is found for that id.
        assertTrue(answer(rsaSigned("mallory", key, null)).contains("No certificate found for client: mallory"));
        // The EXPIRED certificate's validity period has already ended, so it is refused even
        // though the signature matches.
        assertTrue(answer(rsaSigned(SigningFixture.EXPIRED, SigningFixture.privateKey(SigningFixture.EXPIRED), null))
                .contains("CertificateExpiredException"));
    }

    @Test
    void hmacSignedRequestIsAcceptedAndRefusedWhenAltered() throws Exception {
        String secret = ApplicationConfiguration.getProperty("ws.client." + SigningFixture.HMAC_CLIENT);
        assertEquals("accepted", answer(hmacSigned(SigningFixture.HMAC_CLIENT, secret, null)));

        HttpURLConnection changed = hmacSigned(SigningFixture.HMAC_CLIENT, secret, null);
        changed.setRequestProperty(RequestSignature.MSG_TIMESTAMP, "1");
        assertTrue(answer(changed).contains("Signature did not verify"));

        HttpURLConnection missing = hmacSigned(SigningFixture.HMAC_CLIENT, secret, null);
        // A blank signature header is reported as missing.
        missing.setRequestProperty(RequestSignature.MSG_SIGNATURE, "");
        assertTrue(answer(missing).contains("Missing required header"));

        // The right client with a different secret produces a signature that does not match.
        assertTrue(answer(hmacSigned(SigningFixture.HMAC_CLIENT, secret + "x", null)).contains("Signature did not verify"));
        assertTrue(answer(hmacSigned("mallory", secret, null)).contains("No secret found for client: mallory"));
    }

    /** Signatures and content hashes travel as plain hex, also when their first byte is 0x80 or above. */
    @Test
    void signaturesAndHashesArePlainHexAndVerify() throws Exception {
        String secret = ApplicationConfiguration.getProperty("ws.client." + SigningFixture.HMAC_CLIENT);
        PrivateKey key = SigningFixture.privateKey(SigningFixture.CLIENT);
        // Sixteen nonces give 32 different signatures, which makes one whose first byte is 0x80 or
        // above practically certain.
        for (int i = 0; i < 16; i++) {
            for (HttpURLConnection c : List.of(hmacSigned(SigningFixture.HMAC_CLIENT, secret, "n" + i), rsaSigned(SigningFixture.CLIENT, key, "n" + i))) {
                String hex = c.getRequestProperty(RequestSignature.MSG_SIGNATURE);
                // 64 hex digits is 32 bytes, and 512 is 256 bytes, the size of a 2048-bit RSA
                // signature. Requiring lowercase and exact length rules out a sign byte or a
                // dropped leading zero.
                assertTrue(hex.matches("[0-9a-f]{64}|[0-9a-f]{512}"), hex);
                assertEquals("accepted", answer(c));
            }
        }
        // The expected value is the SHA-256 digest of "abc" in lowercase hex.
        HmacSigner signer = HmacSigner.getInstance((HttpURLConnection) new URL(base).openConnection(), "c", secret).msgContent("abc");
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", signer.getMessageHash());
    }

    @Test
    void publicKeyReaderReadsTheCertificatesKey() throws Exception {
        // The certificate file is the PEM export written by SigningFixture.
        File cert = new File(SigningFixture.DIR, "certs/" + SigningFixture.CLIENT + ".crt");
        assertEquals(SigningFixture.publicKey(SigningFixture.CLIENT), PublicKeyReader.readPublicKeyFromCertificateFile(cert));
    }
}
