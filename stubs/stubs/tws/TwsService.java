package stubs.tws;

import gov.priretec.pmel.tws.auth.HmacValidator;
import gov.priretec.pmel.tws.auth.HttpRequestValidator;
import gov.priretec.pmel.tws.auth.RequestSignature;
import gov.priretec.pmel.tws.util.ApplicationConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the TWS web service and its result upload service, which these machines lack.
 * Runs on Jetty (javax.servlet). Every request that names a client (tw-client-id) is
 * authenticated with the project's own validators: HmacValidator when the configuration holds a
 * secret ws.client.{id} for the client, else HttpRequestValidator with the client's certificate
 * {id}.crt from tws.pkauth.certificates_dir. Requests under twtrigger.upload.svc.path are uploads:
 * they must be signed and carry the login twtrigger.upload.user / twtrigger.upload.pass.
 * What fails is refused (401 login, 403 signature); the rest is answered, as plain text, with what
 * was received: method, path, client, parameters, form fields, file names and sizes, body size.
 * Answers to GET are gzipped for clients that accept it.
 */
public class TwsService extends HttpServlet {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpRequestValidator.checkConfiguration();
        Server server = start(port);
        System.out.println("TWS stand-in service listening on http://localhost:" + port + "/");
        server.join();
    }

    /** Starts the service on localhost; port 0 takes a free port (see server.getURI()). */
    public static Server start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(TwsService.class, "/*");
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        GzipHandler gzip = new GzipHandler();
        gzip.setHandler(context);
        server.setHandler(gzip);
        server.start();
        return server;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String client = request.getHeader(RequestSignature.MSG_CLIENT);
        String uploadPath = ApplicationConfiguration.getProperty("twtrigger.upload.svc.path", "/tweb/api/1/upload/");
        boolean upload = request.getRequestURI().startsWith(uploadPath);
        if (upload && !loginMatches(request.getHeader("Authorization"))) {
            answer(request, response, HttpServletResponse.SC_UNAUTHORIZED, "Upload login required or wrong\n");
            return;
        }
        if (client != null || upload) {
            try {
                if (ApplicationConfiguration.getOptionalProperty("ws.client." + client) != null) {
                    HmacValidator.getInstance(request).authenticateRequest(request);
                } else {
                    HttpRequestValidator.authenticateRequest(request);
                }
            } catch (Exception ex) {
                answer(request, response, HttpServletResponse.SC_FORBIDDEN, "Request refused: " + ex + "\n");
                return;
            }
        }
        StringBuilder b = new StringBuilder();
        b.append("method: ").append(request.getMethod()).append("\n");
        b.append("path: ").append(request.getRequestURI()).append("\n");
        b.append("client: ").append(client == null ? "none (unsigned)" : client + " (signed)").append("\n");
        Set<String> partNames = new HashSet<>();
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            for (Part part : request.getParts()) {
                partNames.add(part.getName());
                if (part.getSubmittedFileName() != null) {
                    b.append("file ").append(part.getName()).append(": ").append(part.getSubmittedFileName())
                            .append(" (").append(part.getSize()).append(" bytes)\n");
                } else {
                    try (InputStream in = part.getInputStream()) {
                        b.append("field ").append(part.getName()).append(": ")
                                .append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append("\n");
                    }
                }
            }
        } else if (contentType != null) {
            try (InputStream in = request.getInputStream()) {
                b.append("body: ").append(in.readAllBytes().length).append(" bytes\n");
            }
        }
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            if (!partNames.contains(param.getKey())) {
                b.append("param ").append(param.getKey()).append(": ").append(String.join(",", param.getValue())).append("\n");
            }
        }
        answer(request, response, HttpServletResponse.SC_OK, b.toString());
    }

    private static boolean loginMatches(String authorization) {
        String user = ApplicationConfiguration.getOptionalProperty("twtrigger.upload.user");
        String pass = ApplicationConfiguration.getOptionalProperty("twtrigger.upload.pass");
        if (user == null || pass == null || authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        try {
            String login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return login.equals(user + ":" + pass);
        } catch (IllegalArgumentException badBase64) {
            return false;
        }
    }

    private static void answer(HttpServletRequest request, HttpServletResponse response, int status, String text) throws IOException {
        System.out.println(request.getMethod() + " " + request.getRequestURI() + " -> " + status);
        response.setStatus(status);
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().print(text);
    }
}
