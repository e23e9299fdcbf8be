/*
 * Tests the TWS client library against the TwsService stub started on a free port. It also tests
 * ResultPusher against both that stub and a small in-process HttpServer that answers with queued
 * status codes. Before any test, a twtrigger.props naming the stub as upload host, with a login,
 * is written into the fixture folder, and only then is SigningFixture.configure called. The stub
 * answers with lines such as "method: GET" or "param eid: e 1", which assertAnswer searches for.
 * The cases cover each client call, noop mode, failure responses, timeouts, gzip bodies,
 * MultipartUtility, and ResultPusher's retry rules.
 */
package gov.priretec.pmel.tws.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.pmel.tws.auth.SigningFixture;
import gov.priretec.pmel.tws.client.util.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import stubs.tws.TwsService;

/** The client library against the stand-in service (stubs.tws.TwsService) on a free localhost port. */
class TwsClientTest {

    private static Server service;
    private static URL serviceUrl;
    private static PrivateKey key;
    private static final String CLIENT = SigningFixture.CLIENT;
    /**
     * One static temp folder is shared by all tests, so each test uses its own file names.
     */
    @TempDir
    static Path tmp;

    @BeforeAll
    static void startService() throws Exception {
        service = TwsService.start(0);
        int port = SigningFixture.port(service);
        // The file is written before configure, so the reload sees the upload host, user and
        // password.
        Files.writeString(new File(SigningFixture.DIR, "twtrigger.props").toPath(),
                "twtrigger.upload.svc.host=http://localhost:" + port + "\n"
                        + "twtrigger.upload.user=tester\ntwtrigger.upload.pass=test-pass\n");
        SigningFixture.configure();
        // The trailing slash makes relative URLs resolve under /tws/. For example, "zipped?x=1"
        // becomes /tws/zipped.
        serviceUrl = new URL("http://localhost:" + port + "/tws/");
        key = SigningFixture.privateKey(CLIENT);
    }

    @AfterAll
    static void stopService() throws Exception {
        service.stop();
    }

    /**
     * Writes a file of the given number of zero bytes, so the stub's reported size equals size.
     */
    private static File file(String name, int size) throws IOException {
        return Files.write(tmp.resolve(name), new byte[size]).toFile();
    }

    /**
     * Requires status 200 first, with the full response in the failure message.
     */
    private static void assertAnswer(HttpServiceResponse response, String... lines) {
        assertEquals(200, response.getCode(), response.fullString());
        for (String line : lines) {
            // Each line must be followed by "\n". For example, "path: /tws/messages" then cannot
            // match "path: /tws/messages/7".
            assertTrue(response.getContentAsString().contains(line + "\n"), line + " not in " + response.getContentAsString());
        }
    }

    @Test
    void everyClientCallReachesTheServiceSigned() throws Exception {
        TwsClient client = TwsClientFactory.Instance().serviceUrl(serviceUrl).clientId(CLIENT).privateKey(key).build();
        Map<String, String> params = Map.of("eid", "e 1");
        Map<String, String> form = Map.of("desc", "a b");
        File file = file("result.nc", 5);
        byte[] content = "abc".getBytes(StandardCharsets.UTF_8);

        // The second argument arrives as the aqc parameter, and the value with a space arrives
        // decoded as "e 1".
        assertAnswer(client.signedGet("messages", "q1", params),
                "method: GET", "path: /tws/messages", "client: alice (signed)", "param aqc: q1", "param eid: e 1");
        assertAnswer(client.signedDownload("results/r1", null, "e2", null), "path: /tws/results/r1", "param eid: e2");
        // A leading slash on the path still lands under /tws/.
        assertAnswer(client.unsignedGet("/list", null, params), "path: /tws/list", "client: none (unsigned)");
        assertAnswer(client.signedPostForm("messages", null, params, form),
                "method: POST", "client: alice (signed)", "field desc: a b", "param eid: e 1");
        // The part carries the given file name "named.nc", not the file's own name.
        assertAnswer(client.signedPostFile("files", null, "upload", file, "named.nc"), "file upload: named.nc (5 bytes)");
        assertAnswer(client.signedPostFileContent("files", null, "upload", content, "c.txt"), "file upload: c.txt (3 bytes)");
        // With a null name, the part is called "file" and carries the file's own name, result.nc.
        assertAnswer(client.signedMultipartPostFile("files", null, params, form, file, null),
                "file file: result.nc (5 bytes)", "field desc: a b", "param eid: e 1");
        assertAnswer(client.signedMultipartPostFileContent("files", null, params, form, "data", content, "d.bin"),
                "file data: d.bin (3 bytes)", "field desc: a b", "param eid: e 1");
        assertAnswer(client.signedDelete("messages/7", null, params), "method: DELETE", "path: /tws/messages/7");
        // The three-argument factory gives a signed client like the builder's.
        assertAnswer(TwsClientFactory.Instance(serviceUrl, CLIENT, key).signedGet("x", null, null), "client: alice (signed)");
    }

    @Test
    void noopSendsNothingAndFailuresComeBackAsResponses() throws Exception {
        // Binding and then closing a socket yields a port with nothing listening on it.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        URL closed = new URL("http://127.0.0.1:" + closedPort + "/tws");
        TwsClient direct = TwsClientFactory.Instance(closed, CLIENT, key);
        // The refused connection comes back as a response with code -1 rather than as an
        // exception.
        assertEquals(-1, direct.signedGet("m", null, null).getCode());

        // The copy keeps the URL, client and key of `direct`, with noop added.
        TwsClient copy = TwsClientFactory.Instance(direct).noop(true).build();
        HttpServiceResponse noop = copy.signedPostForm("m", null, Map.of("k", "v"), Map.of("a", "b"));
        assertEquals(200, noop.getCode());
        // The message names the method and the full URL with its query. A code of 200 here shows
        // that nothing reached the closed port, since that would have given -1.
        assertEquals("NOOP POST " + closed + "/m?k=v", noop.getMessage());
        // setNoop turns noop on for an existing client too.
        direct.setNoop(true);
        assertEquals(200, direct.signedDelete("m", null, null).getCode());

        // An unknown client gets 403 with no content bytes, and the server's refusal text is
        // available from getError.
        HttpServiceResponse refused = TwsClientFactory.Instance(serviceUrl, "nobody", key).signedGet("m", null, null);
        assertEquals(403, refused.getCode());
        assertNull(refused.getContentBytes());
        assertTrue(refused.getError().contains("No certificate found for client: nobody"), refused.getError());
        assertTrue(refused.toString().startsWith("Forbidden [403] : Request refused"), refused.toString());
    }

    @Test
    void timeoutEndsCallsToASilentServer() throws Exception {
        // The socket never accepts, so connections wait in its backlog with no reply until the 300
        // ms timeout ends them.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            TwsClient client = TwsClientFactory.Instance(new URL("http://127.0.0.1:" + silent.getLocalPort() + "/"), CLIENT, key);
            client.setTimeout(300);
            long t0 = System.nanoTime();
            HttpServiceResponse get = client.signedGet("m", null, null);
            HttpServiceResponse post = client.signedPostFileContent("m", null, "f", new byte[1], "f.bin");
            // Both calls together must finish well within 5 seconds.
            assertTrue(System.nanoTime() - t0 < 5_000_000_000L);
            assertTrue(get.getCode() == -1 && get.getMessage().contains("timed out"), get.toString());
            assertTrue(post.getCode() == -1 && post.getMessage().contains("timed out"), post.toString());
        }
    }

    @Test
    void responseGivesCodeMessageHeadersAndGzippedBody() throws Exception {
        // A plain HttpURLConnection asks for gzip, and HttpServiceResponse must still give
        // readable text while the header reports gzip.
        HttpURLConnection c = (HttpURLConnection) new URL(serviceUrl, "zipped?x=1").openConnection();
        c.setRequestProperty("Accept-Encoding", "gzip");
        HttpServiceResponse response = new HttpServiceResponse(c);
        assertEquals(200, response.getCode());
        assertEquals("OK", response.getMessage());
        assertEquals("gzip", response.getHeaderField("Content-Encoding"));
        assertTrue(response.getContentAsString().contains("path: /tws/zipped\n"), response.getContentAsString());
        assertTrue(response.getContentAsString().contains("param x: 1\n"));
    }

    @Test
    void multipartUtilityPostsFormFieldsAndFiles() throws Exception {
        // Parts are added in the order a, f, g, b, and all four are expected in the answer.
        MultipartUtility mpu = MultipartUtility.UnsignedMultipartUtility(serviceUrl + "forms", CLIENT);
        mpu.addFormField("a", "1");
        mpu.addFilePart("f", file("part.txt", 6), "text/plain");
        mpu.addFileContent("g", "g.bin", new byte[4], null);
        mpu.addFormField("b", "2");
        assertAnswer(mpu.finish(), "client: none (unsigned)", "field a: 1", "file f: part.txt (6 bytes)",
                "file g: g.bin (4 bytes)", "field b: 2");

        // The second half sends to the plain target server, which records request headers, to
        // check that the custom header was sent.
        List<Headers> received = new CopyOnWriteArrayList<>();
        HttpServer server = target(new ConcurrentLinkedDeque<>(), received);
        try {
            MultipartUtility headed = MultipartUtility.UnsignedMultipartUtility("http://127.0.0.1:" + server.getAddress().getPort() + "/", CLIENT);
            headed.addHeaderField("X-Note", "n1");
            headed.addFormField("a", "1");
            assertEquals(200, headed.finish().getCode());
            assertEquals("n1", received.get(0).getFirst("X-Note"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void pushResultsUploadsTheFileSignedWithItsLoginToTheConfiguredTarget() throws Exception {
        File result = file("result-1.nc", 7);
        // A null destination makes the upload go to the host from twtrigger.props. The path is
        // built from the event, solution and simulation ids.
        String answer = ResultPusher.pushResults(null, CLIENT, "ev1", "sol1", "sim1", "model", "most 1", "g1", result, key);
        for (String line : List.of("method: POST", "path: /tweb/api/1/upload/ev1/sol1/sim1", "client: alice (signed)",
                "body: 7 bytes", "param name: result-1.nc", "param most: most 1", "param sim: sim1")) {
            assertTrue(answer.contains(line + "\n"), line + " not in " + answer);
        }
    }

    /** A plain upload target answering with the queued status codes (then 200), recording each request. */
    private static HttpServer target(ConcurrentLinkedDeque<Integer> statuses, List<Headers> received) throws IOException {
        // Each request's body is read in full before answering. The reply text, such as "status
        // 200, 3 bytes", shows the code used and the body size.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.add(exchange.getRequestHeaders());
            // Queued codes are used first, one per request, and 200 is the answer once the queue
            // is empty.
            int status = statuses.isEmpty() ? 200 : statuses.poll();
            byte[] answer = ("status " + status + ", " + body.length + " bytes").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void pushResultsTriesAgainAfter401And403Only() throws Exception {
        // The first two attempts get 401 and 403, and the third gets 200, so three requests
        // arrive.
        ConcurrentLinkedDeque<Integer> statuses = new ConcurrentLinkedDeque<>(List.of(401, 403));
        List<Headers> received = new CopyOnWriteArrayList<>();
        HttpServer server = target(statuses, received);
        try {
            String destination = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
            File result = file("result-2.nc", 3);
            // Every attempt, not only the first, carries the Basic login from twtrigger.props
            // together with the client id and signature headers.
            assertEquals("status 200, 3 bytes", ResultPusher.pushResults(destination, CLIENT, "e", "s", "m", "model", "1", "1", result, key));
            assertEquals(3, received.size());
            String login = "Basic " + Base64.getEncoder().encodeToString("tester:test-pass".getBytes(StandardCharsets.UTF_8));
            for (Headers h : received) {
                assertEquals(login, h.getFirst("Authorization"));
                assertEquals(CLIENT, h.getFirst("tw-client-id"));
                assertTrue(h.containsKey("tw-signature"));
            }

            // With four 401s queued, the pusher gives up after four attempts, taking the count
            // from 3 to 7.
            statuses.addAll(List.of(401, 401, 401, 401));
            Exception gaveUp = assertThrows(Exception.class,
                    () -> ResultPusher.pushResults(destination, CLIENT, "e", "s", "m", "model", "1", "1", result, key));
            assertTrue(gaveUp.getMessage().startsWith("Failed to upload file"));
            assertEquals(7, received.size());

            // A 500 is not retried: exactly one request is made (7 to 8) and an IOException is
            // thrown.
            statuses.add(500);
            assertThrows(IOException.class,
                    () -> ResultPusher.pushResults(destination, CLIENT, "e", "s", "m", "model", "1", "1", result, key));
            assertEquals(8, received.size());

            // The upload finishes after uploadResults returns, so the test polls up to 100 times
            // 50 ms, about 5 seconds, for the ninth request.
            ResultPusher.uploadResults(destination, CLIENT, "e", "s", "m", "model", "1", "1", result, key);
            for (int i = 0; i < 100 && received.size() < 9; i++) {
                Thread.sleep(50);
            }
            assertEquals(9, received.size());
        } finally {
            server.stop(0);
        }
    }
}
