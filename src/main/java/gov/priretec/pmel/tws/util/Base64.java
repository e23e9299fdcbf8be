package gov.priretec.pmel.tws.util;

/**
 * Base64 encoding for HTTP headers (basic authorization, content digests), handed on to java.util.Base64.
 */
public class Base64 {

    /**
     * Uses the basic encoder: output is padded with "=" and never split into lines.
     */
    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
