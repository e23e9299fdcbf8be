/*
 * Builds a signed multipart/form-data POST. Text form fields accumulate in formContentBldr and
 * file parts as bytes in filePartContent, and finish() sends them with the form text first. Before
 * sending, finish() appends the closing boundary to the file bytes and adds their MD5 digest, in
 * Base64, as the FileContentDigest form field. It then hands the full form text to the
 * HttpRequestSigner to sign, so the file bytes are covered only through that digest. Because the
 * two buffers go out in a fixed order, every form field precedes every file part whatever the call
 * order.
 */
package gov.priretec.pmel.tws.client.util;

import gov.priretec.pmel.tws.auth.HttpRequestSigner;
import gov.priretec.pmel.tws.client.HttpServiceResponse;
import gov.priretec.pmel.tws.util.Base64;
import gov.priretec.pmel.tws.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

public class SignedMultipartUtility {
    private static final String charset = "UTF-8";
    private static final String LINE_FEED = "\r\n";
    /**
     * Set in the constructor to CRLF encoded as UTF-8, and appended after each file part's
     * content.
     */
    private byte[] LINE_FEED_BYTES;
    private final String _boundary;
    private HttpURLConnection httpConn;
    private StringBuilder formContentBldr;
    private ByteArrayOutputStream filePartContent;

    private Map<String,String> formFields = new HashMap<>();

    /**
     * Bound to httpConn at construction. Signed headers and the form text are given to it before
     * signRequest() runs in finish().
     */
    private HttpRequestSigner signer;

    public static SignedMultipartUtility Instance(String requestURL,
                                                  String clientId,
                                                  PrivateKey privateKey) throws IOException {
        return new SignedMultipartUtility(requestURL, clientId, privateKey, "TwsClient");
    }

    private SignedMultipartUtility(String requestURL,
                                   String clientId,
                                   PrivateKey privateKey,
                                   String userAgent) throws IOException {
        this(new URL(requestURL), clientId, privateKey, userAgent);
    }

    private SignedMultipartUtility(URL requestURL,
                                   String clientId,
                                   PrivateKey privateKey,
                                   String userAgent) throws IOException {
        this((HttpURLConnection) requestURL.openConnection(), clientId, privateKey, userAgent);
    }

    private SignedMultipartUtility(HttpURLConnection connection,
                                   String clientId,
                                   PrivateKey privateKey,
                                   String userAgent) throws IOException {
        LINE_FEED_BYTES = LINE_FEED.getBytes("UTF-8");
        _boundary = StringUtils.generateRandomAlphaNumeric(24);
        httpConn = connection;
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + _boundary);
        signer = HttpRequestSigner.getInstance(httpConn, clientId, privateKey);
        httpConn.addRequestProperty("User-Agent", userAgent);
        formContentBldr = new StringBuilder();
    }

    public void addHeaderField(String name, String value) {
        httpConn.addRequestProperty(name, value);
    }

    /**
     * The same value, in milliseconds, is used for both connecting and reading; for
     * HttpURLConnection, 0 means no timeout.
     */
    public void setTimeout(int timeout) {
        httpConn.setConnectTimeout(timeout);
        httpConn.setReadTimeout(timeout);
    }

    /**
     * Unlike addHeaderField, this also registers the header with the signer, so it must be called
     * before finish() signs the request.
     */
    public void addSignedHeaderField(String name, String value) {
        httpConn.addRequestProperty(name, value);
        signer.addSignedHeader(name, value);
    }

    /**
     * Example: name a and value 1 append --<boundary>, a Content-Disposition line naming a, a
     * blank line, and then 1, each ending in CRLF. This text is what the signer later receives.
     */
    public void addFormField(String name, String value) {
        formContentBldr.append("--" + _boundary).append(LINE_FEED);
        formContentBldr.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        formContentBldr.append(LINE_FEED);
        formContentBldr.append(value).append(LINE_FEED);
        formFields.put(name, value);
    }

    public void addFile(String fieldName, File uploadFile, String contentType) throws IOException {
        addFile(fieldName, uploadFile.getName(), uploadFile, contentType);
    }

    /**
     * Added to a part's content length to size the buffer. It is only an initial capacity, and the
     * buffer grows when the parts are larger.
     */
    private static final int base_size = 220; // estimated size of part headers, line feeds and end boundary
    /**
     * Rejects files whose length does not fit in an int, that is, above 2147483647 bytes, since
     * the cast would otherwise change the value. Example: a 1000-byte file gives 1220.
     */
    private static int getBaseFilePartSize(File file) throws IOException {
        long fileSize = file.length();
        int size = (int)fileSize;
        if ( size != fileSize ) {
            throw new IOException("File " + file.getName() + " too large: " + fileSize);
        }
        size += base_size;
        return size;
    }
    private static int getBaseFilePartSize(byte[] fileContent) throws IOException {
        int size = fileContent.length;
        size += base_size;
        return size;
    }

    public void addFile(String fieldName, String fileName, File uploadFile, String contentType) throws IOException {
        int size = getBaseFilePartSize(uploadFile);
        // The buffer is created only for the first file part and sized for that part; later parts
        // reuse it and let it grow.
        filePartContent = filePartContent == null ? new ByteArrayOutputStream(size) : filePartContent;
        addFilePartBits(fieldName, fileName, contentType);
        addFileFile(uploadFile);
    }

    public void addFileContent(String fieldName, String fileName, byte[] uploadContent, String contentType) throws IOException {
        int size = getBaseFilePartSize(uploadContent);
        filePartContent = filePartContent == null ? new ByteArrayOutputStream(size) : filePartContent;
        addFilePartBits(fieldName, fileName, contentType);
        addFileContent(uploadContent);
    }

    /**
     * Expects filePartContent to exist, which addFile and addFileContent ensure before calling it.
     * A null contentType is replaced with a guess from the file name's extension.
     */
    public void addFilePartBits(String fieldName, String fileName, String contentType) throws IOException {
        StringBuilder filePartHeader = new StringBuilder();
        filePartHeader.append("--" + _boundary).append(LINE_FEED);
        filePartHeader.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        filePartHeader.append("Content-Type: " + (contentType == null ? URLConnection.guessContentTypeFromName(fileName) : contentType)).append(LINE_FEED);
        filePartHeader.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        filePartHeader.append(LINE_FEED);
        // The header text is UTF-8 encoded, so non-ASCII file names are sent as UTF-8 bytes.
        filePartContent.write(filePartHeader.toString().getBytes("UTF-8"));
    }

    private void addFileFile(File uploadFile) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead = -1;
        try (
                FileInputStream inputStream = new FileInputStream(uploadFile)
        ) {
            while ((bytesRead = inputStream.read(buffer)) != -1	) {
                filePartContent.write(buffer,0,bytesRead);
            }
        } catch ( Error err ) {
            System.out.println(err);
            throw err;
        }
        // This CRLF ends the part before the next boundary or the closing delimiter.
        filePartContent.write(LINE_FEED_BYTES);
    }

    public void addFileContent(byte[] uploadContent) throws IOException {
        try {
            filePartContent.write(uploadContent);
        } catch ( Error err ) {
            System.out.println(err);
            throw err;
        }
        filePartContent.write(LINE_FEED_BYTES);
    }

    /**
     * Call once, after all fields, files and headers are added; the connection's headers are fixed
     * when getOutputStream() is called below.
     */
    public HttpServiceResponse finish() throws Exception {
        HttpServiceResponse response = null;
        String END_DELIMITER = "--" + _boundary + "--" + LINE_FEED;
        // With no file parts, a fresh buffer holds only the closing delimiter, so the digest then
        // covers just that delimiter.
        filePartContent = filePartContent == null ? new ByteArrayOutputStream() : filePartContent;
        filePartContent.write((END_DELIMITER).getBytes("UTF-8"));

        byte[] fileContent = filePartContent.toByteArray();

        // the file parts are covered by the signature through their digest, sent as a form field
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(fileContent);
        byte[] digest = md.digest();
        String digestString = Base64.encodeBytes(digest);

        // Added before formContentBldr is read, so the digest field is both sent and included in
        // the signed text.
        addFormField("FileContentDigest", digestString);
        String msgContent = formContentBldr.toString();
        signer.msgContent(msgContent);
        // Runs before getOutputStream(), after which HttpURLConnection no longer accepts changes
        // to the request headers.
        signer.signRequest();
        byte[] formContent = msgContent.getBytes(charset);

        // The length is the byte count of both buffers; for example, 300 bytes of form text and a
        // 1220-byte file buffer give 1520.
        int contentSize = formContent.length;
        contentSize += fileContent.length;
        httpConn.addRequestProperty("Content-Length", String.valueOf(contentSize));
        try ( OutputStream outputStream = httpConn.getOutputStream()) {
            outputStream.write(formContent);
            outputStream.flush();
            outputStream.write(fileContent);
            outputStream.flush();

            // Created before the finally block disconnects the connection.
            response = new HttpServiceResponse(httpConn);
        } finally {
            httpConn.disconnect();
        }
        return response;
    }

}
