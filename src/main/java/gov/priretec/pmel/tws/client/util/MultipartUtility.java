/*
 * Builds a multipart/form-data request body in memory and sends it over an HttpURLConnection in a
 * single write. Text form fields and part headers accumulate in msg. Adding file bytes first
 * pushes msg through writer into outputStream, so text and raw bytes land in order. finish()
 * writes any leftover text and the closing boundary, then copies the whole buffer to the
 * connection. Request headers must be added before finish(), because the connection's output
 * stream is only opened there.
 */
package gov.priretec.pmel.tws.client.util;

import gov.priretec.pmel.tws.client.HttpServiceResponse;
import gov.priretec.pmel.tws.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivateKey;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 */
public class MultipartUtility {
    /**
     * Fixed per instance: every part delimiter and the closing marker reuse it, so it must not
     * occur inside any field value or file content.
     */
    private final String boundary;
    private static final String LINE_FEED = "\r\n";
    private HttpURLConnection httpConn;
    private String charset = "UTF-8";
    /**
     * Holds the complete body until finish(). writer encodes text into it as UTF-8, while file
     * bytes are written into it directly.
     */
    private ByteArrayOutputStream outputStream;
    private PrintWriter writer;
    /**
     * Pending text that has not yet been written to outputStream.
     */
    private StringBuilder msg;

    private String _clientId;


    /**
     * Builds an instance with the TwsClient user agent and stores clientId in _clientId.
     */
    public static MultipartUtility UnsignedMultipartUtility(String requestURL, String clientId) throws IOException {
        MultipartUtility mpu = new MultipartUtility(requestURL, "TwsClient");
        mpu._clientId = clientId;
        return mpu;
    }

    public static SignedMultipartUtility SignedMultipartUtility(String requestURL, String clientId, PrivateKey privateKey) throws IOException {
        return SignedMultipartUtility.Instance(requestURL, clientId, privateKey);
    }

    private MultipartUtility(String requestURL,  String userAgent) throws IOException {
        this(new URL(requestURL), userAgent);
    }

    private MultipartUtility(URL requestURL, String userAgent) throws IOException {
        this((HttpURLConnection)requestURL.openConnection(), userAgent);
    }

    /**
     * No request method is set here; HttpURLConnection turns a GET with setDoOutput(true) into a
     * POST when the output stream is requested.
     */
    private MultipartUtility(HttpURLConnection connection, String userAgent) throws IOException {
        boundary = StringUtils.generateRandomAlphaNumeric(24);
        this.httpConn = connection;
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("User-Agent", userAgent);
        outputStream = new ByteArrayOutputStream(); // sent in finish, once the headers are set
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
        msg = new StringBuilder();
    }

    /**
     * Example: name a and value 1 append --<boundary>, a Content-Disposition line naming a, a
     * blank line, and then 1, each ending in CRLF. Nothing is written until a file part or
     * finish() flushes msg.
     */
    public void addFormField(String name, String value) {
        msg.append("--" + boundary).append(LINE_FEED);
        msg.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append(LINE_FEED);
        msg.append(LINE_FEED);
        msg.append(value).append(LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile, String contentType) throws IOException {
        String uploadFileName = uploadFile.getName();
        addFilePartBits(fieldName, uploadFileName, contentType);
        addFile(uploadFile);
    }

    public void addFileContent(String fieldName, String fileName, byte[] uploadContent, String contentType) throws IOException {
        addFilePartBits(fieldName, fileName, contentType);
        addFileContent(uploadContent);
    }

    /**
     * Only queues the part header in msg; the header reaches outputStream the next time addFile,
     * addFileContent or finish() flushes msg. A null contentType is replaced by a guess from the
     * file name's extension.
     */
    public void addFilePartBits(String fieldName, String fileName, String contentType) throws IOException {
        msg.append("--" + boundary).append(LINE_FEED);
        msg.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\""
        )
                .append(LINE_FEED);
        msg.append(
                "Content-Type: "
                        + (contentType == null ? URLConnection.guessContentTypeFromName(fileName) : contentType)
        )
                .append(LINE_FEED);
        msg.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        msg.append(LINE_FEED);
    }

    /**
     * msg must be written and the writer flushed before raw bytes go to outputStream; otherwise
     * the part header could end up after the file content.
     */
    public void addFile(File uploadFile) throws IOException {
        writer.write(msg.toString());
        writer.flush();
        msg.setLength(0);

        byte[] buffer = new byte[8192];
        int bytesRead = -1;
        int loops = 0;
        try (
                FileInputStream inputStream = new FileInputStream(uploadFile)
        ) {
            while ((bytesRead = inputStream.read(buffer)) != -1	) {
                outputStream.write(buffer, 0, bytesRead);
                loops += 1;
                if ( loops%10 == 0 ) {
                    outputStream.flush();
                }
            }
        } catch ( Error err ) {
            // Prints and rethrows Errors, such as an OutOfMemoryError from a large file.
            // IOExceptions from reading reach the caller without passing through here.
            System.out.println(err);
            throw err;
        }
        outputStream.flush();
        // This CRLF after the content ends the part before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    public void addFileContent(byte[] uploadContent) throws IOException {
        writer.write(msg.toString());
        writer.flush();
        msg.setLength(0);

        try {
            outputStream.write(uploadContent);
        } catch ( Error err ) {
            System.out.println(err);
            throw err;
        }
        outputStream.flush();
        writer.append(LINE_FEED);
        writer.flush();
    }

    public void addHeaderField(String name, String value) {
        httpConn.addRequestProperty(name, value);
    }

    /**
     * Call once, after all parts and headers are added. It closes the writer, and the connection's
     * headers are fixed once getOutputStream() is called.
     */
    public HttpServiceResponse finish() throws IOException {
        HttpServiceResponse response = null;

        // send any form fields not yet written with a file part
        writer.write(msg.toString());
        msg.setLength(0);
        writer.flush(); // each part already ends with its line feed
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.flush();
        // Closing the writer also closes outputStream, but a closed ByteArrayOutputStream keeps
        // its bytes, so writeTo still copies the whole body.
        writer.close();


        try {
            try (OutputStream body = httpConn.getOutputStream()) {
                outputStream.writeTo(body);
            }
            // Built while the connection is still open, since the finally block disconnects right
            // after.
            response = new HttpServiceResponse(httpConn);
        } finally {
            httpConn.disconnect();
        }
        return response;
    }
}
