/*
 * Declares the client operations for the service's REST components, each taking a path and an aqc
 * value and returning an HttpServiceResponse. Signed and unsigned GET, download, form POST, file
 * POST, multipart POST and DELETE variants are provided, and the file variants take either a File
 * or a byte array plus a file name. Two setters adjust client behaviour for later calls.
 */
package gov.priretec.pmel.tws.client;

import java.io.File;
import java.util.Map;

/**
 * HTTP client methods for accessing TWS REST service components.  The methods provided perform
 * the various HTTP component operations with an associated signature/security header.
 *
 */
public interface TwsClient {

    /**
     * Interface fields are implicitly public, static and final, so these are shared constants for
     * implementations and callers.
     */
    static final String MSG_CLIENT = "MSG_CLIENT_ID";
    static final String USER_AGENT = "TwsClient";

    HttpServiceResponse signedGet(String path, String aqc, Map<String, String> params);

    HttpServiceResponse signedDownload(String path, String aqc, String eid, Map<String, String> params);

    HttpServiceResponse unsignedGet(String path, String aqc, Map<String, String> params);

    HttpServiceResponse signedPostForm(String path, String aqc, Map<String, String> params, Map<String, String> formParams);

    HttpServiceResponse signedPostFile(String path, String aqc, String formControlName, File file, String fileName);

    HttpServiceResponse signedPostFileContent(String path, String aqc, String formControlName, byte[] content, String fileName);

    /**
     * Multipart variants combine query parameters, form fields and one file in a single request.
     */
    HttpServiceResponse signedMultipartPostFile(String path,
                String aqc, Map<String, String> params, Map<String, String> formParams,
                File file, String fileName);

    /**
     * Same as the File variant but takes the bytes directly, with fileParam naming the form
     * control.
     */
    HttpServiceResponse signedMultipartPostFileContent(String path, String aqc, Map<String, String> params,
                Map<String, String> formParams, String fileParam, byte[] content, String fileName);

    HttpServiceResponse signedDelete(String path, String aqc, Map<String, String> params);

    // Client settings.
    void setNoop(boolean noop);
    void setTimeout(int timeout);
}
