package gov.priretec.pmel.tws.client;

import gov.priretec.pmel.tws.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Wraps the minimum elements of a response message from an Http service call
 * along with the content returned.
 *
 */
public class HttpServiceResponse {

    /**
     * Factory for a response without headers, typically used to report
     * a failed response.
     * @param code
     * @param message
     * @return
     */
    public static HttpServiceResponse Error(int code, String message) {
        return new HttpServiceResponse(code, message, new HashMap<>());
    }

    /**
     * Factory for a response without headers, typically used to report
     * a success response.
     * @param code
     * @param message
     * @return
     */
    public static HttpServiceResponse Success(int code, String message) {
        return new HttpServiceResponse(code, message, new HashMap<>());
    }

    /**
     * Reads status, message and headers first, then the body and the error stream; either read
     * yields null rather than throwing when its stream fails.
     */
    public HttpServiceResponse(HttpURLConnection connection) throws IOException {
        this(connection.getResponseCode(), connection.getResponseMessage(), connection.getHeaderFields());
        _content = getContentBytes(connection);
        _error = getError(connection);
    }

    /**
     * Headers are kept as given, not copied, so the map passed in is the one later read by
     * getHeaderField.
     */
    public HttpServiceResponse(int code, String message, Map<String, List<String>> headers) {
        _code = code;
        _message = message;
        _headers = headers;
    }

    /**
     * To stringify response.
     * @return A string containing basic response message data (i.e., not headers or content).
     */
    @Override
    public String toString() {
        return _message +
                " [" + _code + "]" +
                appendError();
    }

    /**
     * Both null and empty errors add nothing, so toString gives "message [code]" with no trailing
     * colon.
     */
    private String appendError() {
        return StringUtils.emptyOrNull(_error) ? "" : " : " + _error;
    }

    /**
     * toString plus headers, content and error info.
     * @return Full expression of response message.
     */
    public String fullString() {
        // Unlike toString, this tests only for null, so an empty error still prints an "ERROR:"
        // line.
        return toString() +
                "\n" +
                "Headers:" + _headers +
                (_content != null ? "\n" + getContentAsString() : "") +
                (_error != null ? "\nERROR: " + _error : "");
    }

    /**
     * Response body content as a byte array
     * @return response content bytes (null if none available)
     */
    public byte[] getContentBytes() {
        return _content;
    }

    /**
     * As string as UTF-8 characters
     * @return content or string "null".
     */
    public String getContentAsString() {
        return getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Content as string using the provided encoding
     * @param encoding
     * @return content or string "null" in provided encoding
     */
    public String getContentAsString(Charset encoding) {
        // An absent body gives the four-character text "null", not an empty string, so callers
        // cannot tell it from a body that literally says null.
        return _content != null ? new String(_content, encoding) : "null";
    }

    /**
     * Update content field
     * @param content new payload
     */
    public void setContent(byte[] content) {
        _content = content;
    }

    /**
     * Error ... if available
     * @return error message or null
     */
    public String getError() {
        return _error;
    }

    /**
     * Update error field
     * @param error
     */
    public void setError(String error) {
        _error = error;
    }

    /**
     * HTTP response code
     * @return Response code
     */
    public int getCode() {
        return _code;
    }

    /**
     * HTTP response message
     * @return response message
     */
    public String getMessage() {
        return _message;
    }

    /**
     * All response headers.
     * @return All response headers.
     */
    public Map<String, List<String>> getHeaders() {
        return _headers;
    }

    /**
     * Single response header value
     * @param name of header
     * @return first value when multiple values exist for the same header field.
     */
    public String getHeaderField(String name) {
        // Lookup is an exact map get, so the name must match the key's case as stored; a missing
        // or empty value list gives null.
        String firstHeader = null;
        List<String> headerValues = _headers.get(name);
        if (headerValues != null && headerValues.size() > 0) {
            firstHeader = headerValues.get(0);
        }
        return firstHeader;
    }

    /**
     * Byte array from HttpURLConnection
     * @param uc Http connection.
     * @return payload or null if an IOException is thrown.
     */
    public static byte[] getContentBytes(HttpURLConnection uc) {
        // Any IOException, including the one HttpURLConnection throws for error status codes,
        // becomes null, so a failed call has no content bytes.
        try {
            byte[] rval = null;
            String encoding = uc.getHeaderField("Content-Encoding");
            // Only an explicit gzip Content-Encoding is unwrapped; any other encoding is returned
            // as raw bytes.
            boolean gzipped = encoding != null && encoding.equalsIgnoreCase("gzip");
            try (InputStream is = gzipped
                    ? new GZIPInputStream(uc.getInputStream())
                    : uc.getInputStream()
            ) {
                rval = getContent(is);
            }
            return rval;
        } catch (IOException ex) {
            return null;
        }
    }

    public static String getError(HttpURLConnection uc) {
        try {
            // A connection with no error stream yields an empty string, not null, because
            // getContent maps a null stream to zero bytes.
            return new String(getContent(uc.getErrorStream()), "UTF8");
        } catch (IOException ex) {
            return null;
        }
    }

    private static byte[] getContent(InputStream is) throws IOException {
        // A null stream counts as an empty body so callers never need to test for null here.
        if (is == null) {
            return new byte[0];
        }
        byte[] bytes = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
            getContent(is, baos);
            bytes = baos.toByteArray();
        }
        return bytes;
    }

    /**
     * Closing the channels also closes both the given streams, so callers must not reuse them
     * afterwards.
     */
    public static void getContent(InputStream is, OutputStream os) throws IOException {
        try (
                ReadableByteChannel in = Channels.newChannel(is);
                WritableByteChannel out = Channels.newChannel(os);
        ) {
            // Read into the buffer and write it out until the input is exhausted
            int bufSize = 16 * 1024;
            ByteBuffer buf = ByteBuffer.allocateDirect(bufSize);
            // A read of 0 bytes also ends the loop, so a non-blocking source with no data ready
            // would stop early; the streams used here block.
            while (in.read(buf) > 0) {
                buf.flip();         // Prepare the buffer for writing out
                out.write(buf);     // Write what is in the buffer
                buf.compact();      // Keep any unwritten bytes at the start of the buffer
            }
            // Drain anything left in the buffer
            buf.flip();
            // Channel writes may be partial, so this loops until the tail left by compact is fully
            // written.
            while (buf.hasRemaining()) {
                out.write(buf);
            }
        }
    }

    private int _code;
    private String _message;
    private Map<String, List<String>> _headers;
    private byte[] _content;
    private String _error;

}
