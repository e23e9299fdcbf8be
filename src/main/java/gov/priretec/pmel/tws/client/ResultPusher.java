/*
 * Uploads one results file by HTTP POST to an upload service, either on the caller's thread
 * (pushResults) or on a new thread (uploadResults). Each attempt resolves a base URL from the
 * destination or from configuration, appends an event/solution/sim path with query parameters,
 * opens a POST connection with Basic credentials, signs it with the client id and private key,
 * streams the file as the body, and checks the status. Authorization rejections (401/403) surface
 * as UploadException, which tryUpload retries; any other exception ends the upload at once.
 * Constructor values stay fixed, while apiURL and authorization are filled in during each attempt.
 */
package gov.priretec.pmel.tws.client;

import gov.priretec.pmel.tws.auth.HttpRequestSigner;
import gov.priretec.pmel.tws.util.ApplicationConfiguration;
import gov.priretec.pmel.tws.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.security.PrivateKey;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Uploads result files to the configured upload service.
 *
 */

public class ResultPusher implements Runnable {

    /**
     * Signals an authorization rejection; it is the only exception type tryUpload catches and
     * retries.
     */
    private static class UploadException extends Exception {
        UploadException(String msg) {
            super(msg);
        }

        UploadException(Throwable cause) {
            super(cause);
        }

        UploadException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    private static Logger logger = Logger.getLogger(ResultPusher.class);

    private static final String DEFAULT_UPLOAD_HOST = "https://upload.example";
    private static final String DEFAULT_UPLOAD_PATH = "/tweb/api/1/upload/";
    private static final String UTF8 = "UTF-8";

    /**
     * Counts retries after the first attempt, so the loop in tryUpload allows up to four attempts
     * in total.
     */
    private static final int MAX_TRIES = 3;

    private File resultsFile;
    private String authorization;
    private String clientId;
    private String eventName;
    private String solutionName;
    private String simCode;
    private String mostVersion;
    private String gridsVersion;
    private PrivateKey pkey;
    private String destination;

    /**
     * Base URL for the current attempt; apiDataPost resolves its fragment against it, so it relies
     * on uploadFile having set it first.
     */
    private URL apiURL;

    /**
     * Stores values without checks; destination may be null (default URL), but clientId,
     * mostVersion and gridsVersion must be non-null because addMsgParams URL-encodes them.
     */
    private ResultPusher(String destination, String clientId, String eventName, String solutionName, String simCode,
                         String mostVersion,
                         String gridsVersion,
                         File resultsFile,
                         PrivateKey privateKey) {
        this.destination = destination;
        this.clientId = clientId;
        this.eventName = eventName;
        this.solutionName = solutionName;
        this.simCode = simCode;
        this.mostVersion = mostVersion;
        this.gridsVersion = gridsVersion;
        this.resultsFile = resultsFile;
        this.pkey = privateKey;
    }

    /**
     * Synchronous push using multiple tries, no alteration of file.
     * @return the server's response
     * @throws Exception
     */
    public static String pushResults(String destination, String clientId, String eventName, String solutionName, String simCode, String modelName, String mostVersion,
                                   String gridsVersion, File resultsFile, PrivateKey privateKey) throws Exception {
        logger.debug(eventName + "," + solutionName + ",," + simCode + "," + mostVersion + "," + resultsFile);
        ResultPusher pushy = new ResultPusher(destination, clientId, eventName, solutionName, simCode, mostVersion, gridsVersion, resultsFile, privateKey);
        // Runs all attempts on the caller's thread and returns the response body of the first
        // successful attempt.
        return pushy.tryUpload();
    }

    /**
     * Try to upload, retrying up to {@value MAX_TRIES} times after the first attempt
     * when an authorization failure occurs.
     * If successful, return, otherwise, throw an error.
     * @throws Exception if attempt unsuccessful
     */
    private String tryUpload() throws Exception {
        boolean successful = false;
        int nTries = 0;
        String msg = null;
        // Trace: each UploadException leaves successful false; the checks nTries 0<3, 1<3, 2<3
        // pass and 3<3 fails, so the fourth failure exits the loop.
        do {
            try {
                msg = uploadFile();
                successful = true;
            } catch (UploadException ex) {
                logger.warn(ex);
            }
        } while ( !successful && nTries++ < MAX_TRIES);
        // Reached only after four UploadExceptions; the thrown message names the file but not the
        // last status.
        if ( !successful) {
            throw new Exception("Failed to upload file: " + resultsFile);
        }
        return msg;
    }

    /**
     * Setup and push the file up on a new thread.
     */
    public static void uploadResults(String destination, String clientId, String eventName, String solutionName, String simCode, String modelName,
                                     String mostVersion,
                                     String gridsVersion, File resultsFile, PrivateKey privateKey) throws Exception {
        logger.debug(eventName + "," + solutionName + ",," + simCode + "," + mostVersion + "," + resultsFile);
        ResultPusher pushy = new ResultPusher(destination, clientId, eventName, solutionName, simCode, mostVersion, gridsVersion, resultsFile, privateKey);
        // The caller returns once the thread starts; run only logs failures, so the caller gets no
        // result or error.
        Thread t = new Thread(pushy);
        t.start();
    }

    private URL getUploadApiURL() throws Exception {
        URL url = null;
        if ( destination == null ) {
            url = getDefaultUploadApiURL();
        } else {
            // A destination name maps to a URL through a configuration key; with no such key, the
            // destination string itself is parsed as the URL.
            String tryConfigProp = ApplicationConfiguration.getOptionalProperty("twtrigger.upload.target."+destination);
            if ( tryConfigProp != null ) {
                // The trailing slash matters because resolving "ev/sol/sim?..." against a base
                // ending in "/upload" would replace "upload" instead of appending beneath it.
                if ( !tryConfigProp.endsWith("/") ) {
                    tryConfigProp = tryConfigProp + "/";
                }
                url = new URL(tryConfigProp);
            } else {
                if ( !destination.endsWith("/") ) {
                    // This changes the field, so later attempts find the slash already present and
                    // skip the append.
                    destination = destination + "/";
                }
                url = new URL(destination);
            }
        }
        return url;
    }

    private static URL getDefaultUploadApiURL() throws Exception {

        String uploadHost = ApplicationConfiguration.getProperty("twtrigger.upload.svc.host", DEFAULT_UPLOAD_HOST);
        String uploadPath = ApplicationConfiguration.getProperty("twtrigger.upload.svc.path", DEFAULT_UPLOAD_PATH);

        // A slash is inserted only when neither side has one: host "h" and path "api" give
        // "h/api/", while host "h" and path "/api/" give "h/api/" unchanged.
        String leading = ((!uploadHost.endsWith("/") && !uploadPath.startsWith("/")) ? "/" : "");
        String ending = (uploadPath.endsWith("/")) ? "" : "/";
        uploadPath = leading + uploadPath + ending;
        return new URL(uploadHost + uploadPath);

    }

    /**
     * Performs one attempt and returns the response body; the fragment has no leading slash so it
     * resolves beneath the base path rather than replacing it.
     */
    public String uploadFile() throws Exception {

        // Resolve the upload target on every attempt.
        apiURL = getUploadApiURL();

        /*
         * Path is event/solution/sim, followed by the parameters:
         *
         *   "?sim=...&client=...&eid=...&sid=...&most=...&grids=...&name=..."
         */
        String uriPathBase = eventName + "/" + solutionName + "/" + simCode;

        StringBuilder uriBldr = new StringBuilder(uriPathBase);
        addMsgParams(uriBldr);

        String uploadUri = uriBldr.toString();
        logger.info("TIME: POST " + resultsFile.getPath() + " to " + uploadUri + ":" + System.currentTimeMillis());
        return apiDataPost(uploadUri, resultsFile, "application/netcdf", "text/plain");
    }

    private void addMsgParams(StringBuilder b) throws UnsupportedEncodingException {

        // Add the necessary parameter items to URI here.

        b.append("?").append(MessageConstants.p_SIM).append("=").append(simCode);
        // Only client, most, grids and the file name are URL-encoded; sim, eid and sid are
        // appended as given.
        b.append("&").append(MessageConstants.p_CLIENT).append("=").append(URLEncoder.encode(clientId, UTF8));
        b.append("&").append(MessageConstants.p_EID).append("=").append(eventName);
        b.append("&").append(MessageConstants.p_SID).append("=").append(solutionName);
        b.append("&").append(MessageConstants.p_MOST_VERSION).append("=").append(URLEncoder.encode(mostVersion, UTF8));
        b.append("&").append(MessageConstants.p_GRID_VERSION).append("=").append(URLEncoder.encode(gridsVersion, UTF8));
        b.append("&").append(MessageConstants.p_NAME).append("=").append(URLEncoder.encode(resultsFile.getName(), UTF8));

    }

    /**
     * Pull the output from the server
     * @param responseStream stream read from the server
     * @return the response text, or null if there is no stream
     */

    protected String readResponse(InputStream responseStream) throws IOException {
        if (responseStream == null) {
            return null;
        }
        // The loop stops when read returns -1 at end of stream; the 64K buffer only sets the chunk
        // size.
        Reader reader = new BufferedReader(new InputStreamReader(responseStream, UTF8));
        StringBuilder response = new StringBuilder();

        char[] buf = new char[65536];
        int nchars;
        do {
            nchars = reader.read(buf);
            if (nchars > 0) {
                response.append(buf, 0, nchars);
            }
        } while (nchars > 0);

        return response.toString();
    }

    public void setLogin(String username, String password) {
        if ((username != null) && (password != null)) {
            // getBytes() uses the platform default charset; user "a" and password "b" yield "Basic
            // " plus the Base64 of "a:b".
            authorization = "Basic " + Base64.encodeBytes((username + ":" + password).getBytes());
        }
    }

    private HttpURLConnection setupConnection(URL url, String contentType, String acceptType) throws IOException {

        // Credentials come from configuration with built-in defaults on every connection, so when
        // both are non-null they replace any value set earlier through setLogin.
        String userName = ApplicationConfiguration.getProperty("twtrigger.upload.user", "upload-user");
        String passwd = ApplicationConfiguration.getProperty("twtrigger.upload.pass", "PASSWORD_PLACEHOLDER");
        if ( userName != null && passwd != null ) {
            setLogin(userName, passwd);
        }

        HttpURLConnection api;
        try {
            // openConnection returns a non-HTTP connection for schemes such as file:, so the cast
            // fails and is reported as an IOException.
            api = (HttpURLConnection) url.openConnection();
        } catch (ClassCastException ex) {
            throw new IOException("Server URL must begin with http: or https:");
        }
        api.addRequestProperty("Content-Type", contentType);
        api.addRequestProperty("Accept", acceptType);
        api.addRequestProperty("User-Agent", "nctr/twtrigger_0.1");
        // Output must be enabled before getOutputStream can send the file as the request body.
        api.setDoOutput(true);
        if (authorization != null) {
            api.addRequestProperty("Authorization", authorization);
        }

        api.setRequestMethod("POST");
        api.setDoOutput(true);

        return api;
    }

    /**
     * Posts the content of the input file to the URL fragment resolved against the API URL,
     * signing the request first.
     *
     * @param urlFragment url in progress for this upload
     * @param inFile input file
     * @param contentType content type
     * @param acceptType accepted response type
     * @return the server's response
     * @throws Exception
     */
    protected String apiDataPost(String urlFragment, File inFile, String contentType, String acceptType) throws Exception {
        FileInputStream fis = null;
        FileChannel inCh = null;
        OutputStream os = null;
        WritableByteChannel outCh = null;
        try {
            fis = new FileInputStream(inFile);
            inCh = fis.getChannel();
            // Relative resolution keeps the base path, e.g. base ".../upload/" plus
            // "ev/sol/sim?..." gives ".../upload/ev/sol/sim?...".
            URL url = new URL(apiURL, urlFragment);
            logger.info("posting to " + url);

            long t0 = System.currentTimeMillis();
            HttpURLConnection api = setupConnection(url, contentType, acceptType);
            // Signing comes after all other headers are added and before getOutputStream, since
            // request properties cannot be changed once the connection starts sending.
            HttpRequestSigner signer = HttpRequestSigner.getInstance(api, clientId, pkey);
            signer.signRequest();

            os = api.getOutputStream();
            outCh = Channels.newChannel(os);
            // transferTo copies the file from position zero through its size into the request
            // body.
            inCh.transferTo(0, inCh.size(), outCh);

            // getResponseCode inside checkApiResponse completes the request; the body is read only
            // if that check does not throw.
            checkApiResponse(api);
            long t1 = System.currentTimeMillis();
            logger.info("TIME: upload completed in " + (t1-t0) + "ms");
            return readResponse(api.getInputStream());

        } finally {
            // Each resource is closed separately with errors ignored, so one failing close does
            // not skip the rest; the final log line runs on success and failure alike.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignore) {}
            }
            if (outCh != null) {
                try {
                    outCh.close();
                } catch (Exception ignore) {}
            }
            if (inCh != null) {
                try {
                    inCh.close();
                } catch (Exception ignore) {}
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {}
            }
            logger.info("TIME: finish:" + urlFragment + ":" + System.currentTimeMillis());
        }

    }

    /**
     * Check the response code, throw a succinct exception appropriate for the response received from
     * the server.  Use the readResponse() method to get the "body" of the response.
     * @param connection the connection to check
     * @throws Exception with the provided status message
     */
    protected void checkApiResponse(HttpURLConnection connection) throws Exception {
        int responseCode = connection.getResponseCode();
        String responseMsg = connection.getResponseMessage();
        logger.debug(responseCode + " : " + responseMsg);
        // These two codes are the only ones turned into the retryable UploadException.
        if ( responseCode == 401 || responseCode == 403 ) {
            String url = connection.getURL().toString();
            String msg = url + " : Authorization required by remote server: " + responseCode + " : " + responseMsg;
            logger.warn(msg);
            throw new UploadException(msg);
        }
        // A redirect becomes a plain Exception whose message is the Location value, which
        // tryUpload does not retry.
        if (responseCode == 302) {
            // Report the redirect target
            Map<String, List<String>> headers = connection.getHeaderFields();
            List<String> location = headers.get("Location");
            throw new Exception(location.get(0));
        }
        // 304 only adds a log line and then passes through the success branch.
        if ( responseCode == 304 ) {
            logger.info("Event List not modified");
        }
        // Example: code 500 with error body "busy" throws IOException "busy (code 500)"; without
        // an error stream the status message replaces the body.
        if (responseCode >= 400) {
            String response = readResponse(connection.getErrorStream());
            if (response == null) {
                response = connection.getResponseMessage();
            }
            logger.warn("Error response code received: " + responseCode + " : " + response);
            throw new IOException(String.format("%s (code %d)", response, responseCode));
        } else {
            logger.info("Successful response code received: " + responseCode);
        }
    }

    /**
     * Failures are logged here because run cannot pass checked exceptions back to the thread's
     * starter.
     */
    @Override
    public void run() {
        try {
            tryUpload();
        } catch (Exception e) {
            logger.warn(e, e);
        }
    }

    public static void main(String[] args) {
    }
}
