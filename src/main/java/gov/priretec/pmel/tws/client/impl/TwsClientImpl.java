/*
 * Sends the TWS client calls over HttpURLConnection. Every public call funnels into send (GET and
 * DELETE, signed or not) or post (always signed, multipart through SignedMultipartUtility), and
 * both start by building the full URL with requestUrl. The noop flag and the timeout are instance
 * state read at each call, so setNoop and setTimeout affect every later request. Exceptions raised
 * while building or sending a request come back as an error response with code -1 and the
 * exception text.
 */
package gov.priretec.pmel.tws.client.impl;

import gov.priretec.pmel.tws.auth.HttpRequestSigner;
import gov.priretec.pmel.tws.client.HttpServiceResponse;
import gov.priretec.pmel.tws.client.MessageConstants;
import gov.priretec.pmel.tws.client.TwsClient;
import gov.priretec.pmel.tws.client.util.MultipartUtility;
import gov.priretec.pmel.tws.client.util.SignedMultipartUtility;
import gov.priretec.pmel.tws.util.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import lombok.Builder;

/**
 * Default TwsClient: each call sends one HTTP request to the service URL joined with the call's
 * path and query parameters; the signed calls carry the HttpRequestSigner headers.
 */
public class TwsClientImpl implements TwsClient {

    /** Query parameter that carries a call's aqc value. */
    static final String p_AQC = "aqc";

    private URL serviceUrl;
    private String clientId;
    private PrivateKey privateKey;
    /**
     * When true, calls build their URL but return a canned 200 response instead of connecting.
     */
    private boolean noop;
    /** Connect and read timeout in milliseconds; 0 waits without limit. */
    private int _timeout;

    /**
     * Starts with noop off and timeout 0.
     */
    public TwsClientImpl(URL serviceUrl, String clientId, PrivateKey privateKey) {
        this(serviceUrl, clientId, privateKey, false);
    }

    /**
     * Lombok generates a builder from this constructor, and a toBuilder that copies the four
     * constructor fields. _timeout is not among them, so a built or copied client starts with
     * timeout 0.
     */
    @Builder(toBuilder = true)
    private TwsClientImpl(URL serviceUrl, String clientId, PrivateKey privateKey, boolean noop) {
        this.serviceUrl = serviceUrl;
        this.clientId = clientId;
        this.privateKey = privateKey;
        this.noop = noop;
    }

    @Override
    public HttpServiceResponse signedGet(String path, String aqc, Map<String, String> params) {
        return send("GET", path, aqc, params, true);
    }

    @Override
    public HttpServiceResponse signedDownload(String path, String aqc, String eid, Map<String, String> params) {
        // Copies params so the caller's map is left untouched. The eid replaces any p_EID entry,
        // and a null eid still adds the parameter with an empty value.
        Map<String, String> withEid = params == null ? new HashMap<>() : new HashMap<>(params);
        withEid.put(MessageConstants.p_EID, eid);
        return send("GET", path, aqc, withEid, true);
    }

    @Override
    public HttpServiceResponse unsignedGet(String path, String aqc, Map<String, String> params) {
        return send("GET", path, aqc, params, false);
    }

    @Override
    public HttpServiceResponse signedPostForm(String path, String aqc, Map<String, String> params, Map<String, String> formParams) {
        return post(path, aqc, params, formParams, null, null, null, null);
    }

    @Override
    public HttpServiceResponse signedPostFile(String path, String aqc, String formControlName, File file, String fileName) {
        return post(path, aqc, null, null, formControlName, file, null, fileName);
    }

    @Override
    public HttpServiceResponse signedPostFileContent(String path, String aqc, String formControlName, byte[] content, String fileName) {
        return post(path, aqc, null, null, formControlName, null, content, fileName);
    }

    @Override
    public HttpServiceResponse signedMultipartPostFile(String path, String aqc, Map<String, String> params,
                                                       Map<String, String> formParams, File file, String fileName) {
        // The file part always uses the form control name "file".
        return post(path, aqc, params, formParams, "file", file, null, fileName);
    }

    @Override
    public HttpServiceResponse signedMultipartPostFileContent(String path, String aqc, Map<String, String> params,
                                                              Map<String, String> formParams, String fileParam,
                                                              byte[] content, String fileName) {
        return post(path, aqc, params, formParams, fileParam, null, content, fileName);
    }

    @Override
    public HttpServiceResponse signedDelete(String path, String aqc, Map<String, String> params) {
        return send("DELETE", path, aqc, params, true);
    }

    @Override
    public void setNoop(boolean noop) {
        this.noop = noop;
    }

    @Override
    public void setTimeout(int timeout) {
        _timeout = timeout;
    }

    /**
     * The URL is built before the noop check, so a malformed URL yields an error response even in
     * noop mode. The response object is created while the connection is open; once a connection
     * exists, finally disconnects it on every path.
     */
    private HttpServiceResponse send(String method, String path, String aqc, Map<String, String> params, boolean signed) {
        HttpURLConnection connection = null;
        try {
            URL url = requestUrl(path, aqc, params);
            if (noop) {
                return noopResponse(method, url);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(_timeout);
            connection.setReadTimeout(_timeout);
            if (signed) {
                HttpRequestSigner.getInstance(connection, clientId, privateKey).signRequest();
            }
            return new HttpServiceResponse(connection);
        } catch (Exception ex) {
            return HttpServiceResponse.Error(-1, String.valueOf(ex));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Unlike send, every POST goes through the signed multipart utility, with form fields added
     * before the file part; a File wins over byte content when both are given.
     */
    private HttpServiceResponse post(String path, String aqc, Map<String, String> params, Map<String, String> formParams,
                                     String fileParam, File file, byte[] content, String fileName) {
        try {
            URL url = requestUrl(path, aqc, params);
            if (noop) {
                return noopResponse("POST", url);
            }
            SignedMultipartUtility mpu = MultipartUtility.SignedMultipartUtility(url.toString(), clientId, privateKey);
            mpu.setTimeout(_timeout);
            if (formParams != null) {
                for (Map.Entry<String, String> field : formParams.entrySet()) {
                    mpu.addFormField(field.getKey(), field.getValue());
                }
            }
            if (file != null) {
                // A null or empty fileName falls back to the file's own name; byte content has no
                // such fallback.
                mpu.addFile(fileParam, StringUtils.emptyOrNull(fileName) ? file.getName() : fileName, file, null);
            } else if (content != null) {
                mpu.addFileContent(fileParam, fileName, content, null);
            }
            return mpu.finish();
        } catch (Exception ex) {
            return HttpServiceResponse.Error(-1, String.valueOf(ex));
        }
    }

    /**
     * For example, a noop GET gives code 200 and the text "NOOP GET " followed by the URL.
     */
    private static HttpServiceResponse noopResponse(String method, URL url) {
        return HttpServiceResponse.Success(HttpURLConnection.HTTP_OK, "NOOP " + method + " " + url);
    }

    /**
     * The service URL joined with the path by one slash, then the aqc value and the parameters
     * as an encoded query.
     */
    private URL requestUrl(String path, String aqc, Map<String, String> params) throws Exception {
        String base = serviceUrl.toString();
        String relative = path == null ? "" : path;
        if (base.endsWith("/") && relative.startsWith("/")) {
            relative = relative.substring(1);
        } else if (!base.endsWith("/") && !relative.isEmpty() && !relative.startsWith("/")) {
            relative = "/" + relative;
        }
        StringBuilder b = new StringBuilder(base).append(relative);
        String sep = "?";
        // aqc comes first in the query, then params in the map's iteration order; with aqc "a b"
        // and params {k=v} the URL ends "?aqc=a+b&k=v".
        if (!StringUtils.emptyOrNull(aqc)) {
            b.append(sep).append(p_AQC).append("=").append(encode(aqc));
            sep = "&";
        }
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                b.append(sep).append(encode(param.getKey())).append("=").append(encode(param.getValue()));
                sep = "&";
            }
        }
        // A malformed result throws here; send and post turn that into an error response.
        return new URL(b.toString());
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // A null key or value becomes the empty string, so {k=null} adds "k="; UTF-8 form encoding
        // turns a space into "+".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
