package gov.priretec.pmel.tws.auth;

import gov.priretec.pmel.tws.util.ApplicationConfiguration;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeSet;

/**
 * A header for a particular request. 
 *
 */
public abstract class RequestSignature {
    /**
     * The character set used when encoding strings for signing.
     */
    public static final Charset CHARSET = StandardCharsets.UTF_8; 

    /**
     * The default algorithm.
     */
    public static final String DEFAULT_SIGNING_ALGORITHM = "SHA256withRSA";

    /**
     * The signature length that _should_ be accepted.
     */
    public final static int SIGNATURE_LENGTH = 256;
    /**
     * Subclasses choose another algorithm only through the constructor; there is no setter.
     */
    private String algorithm = DEFAULT_SIGNING_ALGORITHM;
    /**
     * Parameter name for the client ID.
     */
    public static final String MSG_CLIENT = "tw-client-id";

    /**
     * Parameter name for the content hash.
     */
    public static final String MSG_CONTENT = "tw-msg-hash";

    /**
     * Parameter name for nonce.
     */
    public static final String MSG_NONCE = "tw-nonce";

    /**
     * Parameter name for signature.
     */
    public static final String MSG_SIGNATURE = "tw-signature";

    /**
     * Parameter name for timestamp.
     */
    public static final String MSG_TIMESTAMP = "tw-timestamp";

    /**
     * Contains the names of the parameters that were signed to fill the
     * MSG_SIGNATURE parameter.
     */
    protected final static String SIGNED_PARAMS = "tw-signed-params";

    /**
     * Returns the parameter names--in no particular order--needed for a
     * canonical request.
     *
     * @return The array of keys that must be present as parameters in a
     * request, including the keys in the specific request signature
     * spec.
     */
    protected static String[] getRequiredParameters() {
        // A new array each call, so callers may alter it without affecting other callers.
        return new String[] {
                MSG_CLIENT,
                MSG_SIGNATURE,
                SIGNED_PARAMS,
                MSG_NONCE,
                MSG_TIMESTAMP};
    }

    protected RequestSignature() {
        super();
    }

    protected RequestSignature(final String algorithm) {
        super();
        this.algorithm = algorithm;
    }

    /**
     * Helper method for maps that have collections in them. Adds the value
     * to the collection for the key. Will create the TreeSet for the key if
     * it doesn't exist.
     */
    protected static void multimapAdd(final Map<String,Collection<String>> map,
                                      final String key,
                                      final String value) {
        Collection<String> q;
        synchronized(map) {
            q = map.get(key);
            if(q == null) {
                // A TreeSet keeps each key's values sorted and drops duplicates, so adding the
                // same value twice has no effect.
                q = new TreeSet<>();
                map.put(key, q);
            }
        }
        // The value is added outside the lock, so TreeSet insertion is not guarded against
        // concurrent adds to the same key; only the get-or-create step is serialized.
        q.add(value);
    }    

    /**
     * @return the algorithm
     */
    public final String getAlgorithm() {
        return algorithm;
    }

    
    /**
     * Displays a hex representation of the bytes with header.
     */
    protected static void debug(final String header, final byte[] values) {
        // Returns before building the hex string, so the conversion cost is paid only when
        // debugging is on.
        if(!debug()) {
            return;
        }
        StringBuilder sb = new StringBuilder(header);
        if(values == null) {
            sb.append("null");
        } else {
            sb.append("[")
                    .append(values.length)
                    .append("]::")
                    .append(toString(values))
                    .append("::");
        }
        debug(sb.toString());
    }

    /**
     * Displays the string with header.
     */
    protected static void debug(final String header, final String value) {
        // String.valueOf turns a null header into "null" rather than throwing.
        debug(new StringBuilder(String.valueOf(header)).append("::").append(value).append("::").toString());
    }

    /**
     * Returns a lowercase hex representation of the bytes.
     */
    protected static String toString(final byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Print debug message .
     */
    protected static void debug(final String msg) {
        if(debug()) {
            System.out.println(msg);
        }
    }

    private static boolean _debug = false;

    protected static boolean debug() {
        return _debug;
    }

    protected static void checkDebug() {
        // The flag stays false until this is called; it reads the setting once, so later
        // configuration changes need another call.
        _debug = ApplicationConfiguration.getProperty("tws.pkauth.debug", false);
    }
}
